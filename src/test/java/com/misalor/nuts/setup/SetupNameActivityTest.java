package com.misalor.nuts.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ProductsJobTest;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.lge.lms.things.LmsServiceRule.waitFor;

/**
 * The first-run name screen: the nickname entered names the first home, which the backend
 * registers, and the user; then the dashboard opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SetupNameActivityTest.LocationOff.class, instrumentedPackages = "com.google.android.gms.location")
public class SetupNameActivityTest {
    /**
     * The application context is shared by every repository call in this test, so they all read
     * and write the same preferences and database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    /** A device with location off: Play services' settings check fails, as it does then. */
    @Implements(SettingsClient.class)
    public static class LocationOff {
        @Implementation
        protected Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            // The task is created already failed, so any listener the screen adds runs at once
            // with this exception. It is a plain ApiException, not a resolvable one, so there is
            // no dialog to turn location on.
            return Tasks.forException(new ApiException(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }

    @Before
    public void setUp() throws Exception {
        // Runs first, so the server URL set below is not written into state that an earlier test
        // left behind.
        ProductsJobTest.freshProcess();
        server = new BackendServer().start();
        // Only the current backend mode's Solnolia URL is pointed at the local server, so the app
        // stays in the mode it already had.
        String mode = InjectorUtils.getServerModeRepository(context).getServerMode().backendMode;
        InjectorUtils.getServerModeRepository(context).setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void nicknameNamesTheFirstHomeAndTheUser() throws Exception {
        User user = new User();
        user.userNo = "user-1";
        user.userName = "mina.k";
        // The user is stored off the main thread before the screen starts. The screen fills its
        // field from this userName.
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            return null;
        });

        SetupNameActivity activity = Robolectric.buildActivity(SetupNameActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.edit_text);
        Button save = activity.findViewById(R.id.user_name_save);
        // The field is filled and the save button shown only after the stored user is read. Both
        // must be true before typing, or the prefill could overwrite "Mina".
        waitFor(() -> save.getVisibility() == View.VISIBLE && "mina.k".equals(name.getText().toString()));

        name.setText("Mina");
        save.performClick();
        // The screen finishes only after saving completes, so this waits for the backend round
        // trip.
        waitFor(activity::isFinishing);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // The home is named "Home of " plus the nickname, locally and on the server. The nickname
        // becomes displayName while userName stays "mina.k".
        HomeInfo home = background(() -> InjectorUtils.getHomeInfoRepository(context).getCurrentHomeInfo());
        assertEquals("Home of Mina", home.homeName);
        assertEquals("Home of Mina", server.getHome(home.homeId).get("homeName").getAsString());
        assertEquals("Mina", background(() -> InjectorUtils.getUserRepository(context).getUser()).displayName);
        assertTrue(InjectorUtils.getPrivateSharedPreference(context).getBoolean(SetupUtils.PREF_MIGRATION_COMPLETED, false));
    }
}
