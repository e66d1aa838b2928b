package com.misalor.nuts.ui.settings.appsettings;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.login.HiddenMenuPreferenceDialog;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.network.NetworkUtils;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/** The drawer's developer settings: the hidden menu saves the server mode and token check time once the backend accepts its key. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingsActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        for (String mode : new String[]{"OP", "QA"}) {
            for (ServerType type : ServerType.values()) {
                InjectorUtils.getServerModeRepository(context).setServerUrl(type, mode, server.url());
            }
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Taps the developer drawer entry with that title on the dashboard of a user with one home; the
     * screen it starts. (With no home, Robolectric's spinner hands position -1 to the drawer's home
     * list, where Android would call onNothingSelected.)
     */
    public static Intent openFromDrawer(Context context, String title) throws Exception {
        InjectorUtils.getPublicSharedPreference(context).edit().putBoolean("developer_ui", true).commit();
        HomeInfoRepository homes = InjectorUtils.getHomeInfoRepository(context);
        HomeInfo home = homes.makeNewHome("Home", 0);
        ProductsJobTest.background(() -> {
            homes.addHomeInfo(home);
            homes.setCurrentHomeId(home.homeId);
            return null;
        });
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        ((DrawerLayout) dashboard.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        RecyclerView list = dashboard.findViewById(R.id.drawer_list);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            ArrayList<View> found = new ArrayList<>();
            row.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                row.performClick();
                return shadowOf(dashboard).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer entry " + title);
    }

    private static void save(Dialog menu, String password) {
        ((EditText) menu.findViewById(R.id.password)).setText(password);
        menu.findViewById(R.id.save_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHiddenMenuSavesTheServerModeOnceItsKeyIsAccepted() throws Exception {
        server.setHiddenMenuKey(NetworkUtils.encodeSHA256("open sesame"));
        Intent open = openFromDrawer(context, context.getString(R.string.developer));
        assertEquals(DeveloperSettingsActivity.class.getName(), open.getComponent().getClassName());
        DeveloperSettingsActivity activity = Robolectric.buildActivity(DeveloperSettingsActivity.class, open).setup().get();
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof HiddenMenuPreferenceDialog && menu.isShowing());
        // the server sections are shown here, unlike in the old drawer's menu
        assertEquals(View.VISIBLE, menu.findViewById(R.id.backend_layout).getVisibility());
        menu.findViewById(R.id.runlevel_dev).performClick();
        menu.findViewById(R.id.backend_qa).performClick();
        ((EditText) menu.findViewById(R.id.token_expired)).setText("10");

        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        save(menu, "guess");
        waitFor(() -> "Password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("OP", modes.getServerMode().backendMode);
        assertEquals(TimeUnit.MINUTES.toMillis(5), LoginUtils.getTokenExpiredCheckTime(context));

        save(menu, "open sesame");
        waitFor(activity::isFinishing);
        assertEquals("QA", modes.getServerMode().backendMode);
        assertEquals("DEV", modes.getServerMode().runLevel);
        assertEquals(TimeUnit.MINUTES.toMillis(10), LoginUtils.getTokenExpiredCheckTime(context));
    }
}
