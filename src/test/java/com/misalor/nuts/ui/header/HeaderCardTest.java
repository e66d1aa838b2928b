package com.misalor.nuts.ui.header;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Notice;
import com.misalor.nuts.ui.dashboard.ActionListener;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The dashboard's header: one page per notice (weather, welcome, notifications), the dots follow
 * the page shown. The host here has only the header's views (the dashboard's host has more).
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderCardTest {

    /** A screen with the header's views, as the dashboard's layout has them. */
    public static class HeaderHost extends AppCompatActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout header = new FrameLayout(this);
            header.setId(R.id.header_item);
            ViewPager pager = new ViewPager(this);
            pager.setId(R.id.view_pager);
            header.addView(pager, new FrameLayout.LayoutParams(600, 300));
            LinearLayout dots = new LinearLayout(this);
            dots.setId(R.id.indicator_layout);
            header.addView(dots);
            setContentView(header);
        }
    }

    @Before
    public void freshProcess() throws Exception {
        for (Class<?> holder : new Class<?>[]{InjectorUtils.class, com.misalor.nuts.database.AppDatabase.class}) {
            for (Field field : holder.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()
                        && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static void settle(ViewPager pager, int pages) throws InterruptedException {
        for (int i = 0; i < 200 && (pager.getAdapter() == null || pager.getAdapter().getCount() != pages); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesShowTheNoticesAndTheDotsFollowThePage() throws Exception {
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        ActionListener listener = (ActionListener) java.lang.reflect.Proxy.newProxyInstance(
                ActionListener.class.getClassLoader(), new Class<?>[]{ActionListener.class}, (proxy, method, args) -> null);
        HeaderCard header = new HeaderCard(host, listener);
        header.setupAdapter();
        ViewPager pager = host.findViewById(R.id.view_pager);
        LinearLayout dots = host.findViewById(R.id.indicator_layout);

        settle(pager, 2);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());

        InjectorUtils.getNoticeRepository(host).addNotification("Filter", "Change the water filter", null);
        settle(pager, 3);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());

        boolean found = false;
        for (int page = 0; page < 3 && !found; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            View shown = host.findViewById(R.id.notification_title);
            found = shown != null && "Filter".contentEquals(((TextView) shown).getText());
        }
        assertTrue("the notification page shows its notice", found);
        assertEquals(3, dots.getChildCount());
    }

    @Test
    public void aStoredNoticeOfAnUnknownTypeStaysThroughAnUpdate() throws Exception {
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> InjectorUtils.getDatabase(RuntimeEnvironment.getApplication())
                .noticeDao().insert(new Notice("coupon", null, null, null, 0))).get();
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        new HeaderCard(host, null).setupAdapter();
        ViewPager pager = host.findViewById(R.id.view_pager);
        settle(pager, 3);

        InjectorUtils.getNoticeRepository(host).addNotification("Filter", "Change the water filter", null);
        settle(pager, 4);
        assertEquals(4, pager.getAdapter().getCount());
    }

    @Test
    public void tappingTheWarrantyCardOrItsButtonOpensTheWarrantyPage() throws Exception {
        java.util.concurrent.Executors.newSingleThreadExecutor().submit(() -> InjectorUtils.getDatabase(RuntimeEnvironment.getApplication())
                .noticeDao().insert(new Notice("warranty_service", null, null, null, 0))).get();
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        List<String> asked = new ArrayList<>();
        ActionListener listener = (ActionListener) java.lang.reflect.Proxy.newProxyInstance(
                ActionListener.class.getClassLoader(), new Class<?>[]{ActionListener.class}, (proxy, method, args) -> {
                    asked.add(method.getName());
                    return null;
                });
        new HeaderCard(host, listener).setupAdapter();
        ViewPager pager = host.findViewById(R.id.view_pager);
        settle(pager, 3);
        for (int page = 0; page < 3 && host.findViewById(R.id.warranty_service_view) == null; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View card = host.findViewById(R.id.warranty_service_view);

        card.performClick();   // a tap on the card beside its button
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onGoWarrantyPage"), asked);

        View button = card.findViewById(R.id.warranty_service_btn);
        float x = button.getLeft() + button.getWidth() / 2f;
        float y = button.getTop() + button.getHeight() / 2f;
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onGoWarrantyPage", "onGoWarrantyPage"), asked);
    }

    @Test
    public void tappingANoticeWhoseLinkNoAppOpensKeepsTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        HeaderHost host = Robolectric.buildActivity(HeaderHost.class).setup().get();
        new HeaderCard(host, null).setupAdapter();
        InjectorUtils.getNoticeRepository(host).addNotification("Filter", "Change the water filter", "market://details?id=filter");
        ViewPager pager = host.findViewById(R.id.view_pager);
        settle(pager, 3);
        for (int page = 0; page < 3 && host.findViewById(R.id.notification_view) == null; page++) {
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
        }

        host.findViewById(R.id.notification_view).performClick();
        assertTrue(host.findViewById(R.id.notification_view).isShown());
    }
}
