package com.misalor.nuts.ui.settings.appsettings;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.ui.history.PushHistoryActivity;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's app settings list the settings screens; each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private AppCompatActivity host;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
    }

    /** Taps the row with that title and returns what it started. */
    static Intent tap(AppCompatActivity host, int title) throws InterruptedException {
        RecyclerView list = host.findViewById(R.id.app_settings_list);
        // The list lays out no rows until it is measured and laid out. 480 by 1600 px gives it
        // room to bind the rows, so a row below 1600 px would not be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's root view is cast to TextView. The loop does not break, so every row with
            // that title is clicked.
            if (host.getString(title).contentEquals(((TextView) list.getChildAt(i)).getText())) {
                list.getChildAt(i).performClick();
            }
        }
        Intent started = null;
        // The click may start its screen only after background work. This polls up to 200 times at
        // 20 ms, about 4 s, idling the main looper each turn so posted work runs.
        for (int i = 0; i < 200 && (started = shadowOf(host).getNextStartedActivity()) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when nothing was started within that time.
        assertNotNull(started);
        return started;
    }

    @Test
    public void eachRowOpensItsScreen() throws Exception {
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        // The home is made current so the location row can pass it along; the last check compares
        // its id with the HOME_INFO extra.
        HomeInfo home = homes.makeNewHome("Seaside", 0);
        background(() -> {
            homes.addHomeInfo(home);
            homes.setCurrentHomeId(home.homeId);
            return null;
        });
        // as the drawer opens it
        host = Robolectric.buildActivity(DashboardActivity.class,
                FragmentIntentUtils.getDashboardFragmentIntent(context, "AppSettingsActivity")).setup().visible().get();

        // Screens hosted in the dashboard come back as a dashboard intent naming the fragment.
        // Push history and location start their own activities instead.
        assertEquals("MyProfileFragment", tap(host, R.string.appsettings_profile).getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
        assertEquals("PushSettingActivity", tap(host, R.string.CP_UX30_SETTING_DEVICE_ALARM_W).getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
        assertEquals(PushHistoryActivity.class.getName(), tap(host, R.string.appsettings_push_history).getComponent().getClassName());
        Intent location = tap(host, R.string.CP_UX30_APP_GEOLOCATION);
        assertEquals(GeoLocationActivity.class.getName(), location.getComponent().getClassName());
        assertEquals(home.homeId, ((HomeInfo) location.getSerializableExtra("HOME_INFO")).homeId);
    }
}
