package com.misalor.nuts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.viewmodels.AddProductCardViewModel;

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
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The dashboard: the current home's cards on the room page, ending with the "add product" card. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();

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

    private static <T> T background(Callable<T> job) throws Exception {
        return Executors.newSingleThreadExecutor().submit(job).get(20, TimeUnit.SECONDS);
    }

    private static RecyclerView cards(DashboardActivity activity, int count) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView list = activity.findViewById(R.id.product_list);
            if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= count) {
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                return list;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no cards");
    }

    private static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts(((android.view.ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    @Test
    public void withoutProductsTheAddCardStartsRegistration() throws Exception {
        InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId("home");
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        RecyclerView list = cards(activity, 1);
        assertEquals(1, ((ConcatAdapter) list.getAdapter()).getAdapters().get(0).getItemCount());
        list.getChildAt(0).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AddProductCardViewModel.REGISTER_SCREEN, next.getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
    }

    @Test
    public void theHomesProductsShowAsCards() throws Exception {
        InjectorUtils.getHomeInfoRepository(context).setCurrentHomeId("home");
        Product washer = new Product(UUID.randomUUID().toString(), "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(),
                "washer", "", "Washer");
        washer.homeId = "home";
        Product other = new Product(UUID.randomUUID().toString(), "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(),
                "washer", "", "Elsewhere");
        other.homeId = "another home";
        background(() -> {
            InjectorUtils.getProductsRepository(context).insert(washer, other);
            return null;
        });

        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        RecyclerView list = cards(activity, 2);
        List<String> shown = texts(list, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Washer"));
        assertTrue(shown.toString(), !shown.contains("Elsewhere"));
        assertNotNull(activity.findViewById(R.id.header_item));
    }
}
