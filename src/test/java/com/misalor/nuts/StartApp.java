package com.misalor.nuts;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.ServerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import standin.backend.BackendServer;

import static com.misalor.nuts.repository.ProductsJobTest.background;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the host's part (Robolectric is the device), launches the app's
 * launcher, lets the splash play to its end and prints what the screen shows: the dashboard, as a user is signed in
 * (the sign-in screen is not part of the app's code) with one home that holds a washer and a registered TV, and the
 * backend is the stand-in on loopback.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server runs for this whole test and is stopped only after printing.
        BackendServer server = new BackendServer().start();
        ServerModeRepository modes = InjectorUtils.getServerModeRepository(context);
        // URLs are stored per backend mode, so only the current mode's point to loopback.
        String mode = modes.getServerMode().backendMode;
        modes.setServerUrl(ServerType.SOLNOLIA_SERVER, mode, server.url());
        modes.setServerUrl(ServerType.WEATHER_SERVER, mode, server.url());
        User user = new User();
        user.userNo = "user";
        HomeInfo home = new HomeInfo();
        home.homeId = "home";
        home.homeName = "Home";
        // A fixed id keeps the printed dashboard the same from run to run.
        Product washer = new Product("washer", "MODEL", DeviceType.PRODUCT_TYPE_WASHER.getType(), "washer", "", "Washer");
        washer.homeId = home.homeId;
        background(() -> {
            InjectorUtils.getUserRepository(context).setUser(user);
            InjectorUtils.getHomeInfoRepository(context).addHomeInfo(home);
            InjectorUtils.getProductsRepository(context).insert(washer);
            // what the TV part writes once a TV is registered (add-device search, PIN)
            SmartTvServiceDelegate.getInstance(context).insertTVDatabase("tv", "Living room TV");
            return null;
        });

        // The host's part: the media player learns how long the splash video lasts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.misalor.nuts/"
                + R.raw.res_splash_v2), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.SPLASH_TAG);
        // If no splash is shown, there is nothing to end, and the launcher's own screen is what
        // gets printed.
        if (splash != null) {
            splash.onPause();   // the splash ends as when the video completes or the screen is left
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // If the launcher started nothing, the launcher itself is printed.
        android.app.Activity shown = next == null ? activity : Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next)
                .setup().visible().get();
        // About one second of 50 ms rounds lets background loads land and their results reach the
        // screen before printing.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }

        System.out.println("== " + shown.getClass().getName() + " ==");
        print(shown.getWindow().getDecorView(), shown.getResources(), "");
        server.stop();
    }

    /**
     * A view that is not VISIBLE is skipped with its whole subtree. Only views with an id or text
     * are printed, two spaces deeper per level.
     */
    private static void print(View v, Resources res, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no resource entry and throw NotFoundException, so they
                // print without a name.
                id = " #" + res.getResourceEntryName(v.getId());
            } catch (Resources.NotFoundException e) {
                id = "";
            }
        }
        String text = v instanceof TextView && ((TextView) v).getText().length() > 0
                ? " \"" + ((TextView) v).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + v.getClass().getSimpleName() + id + text);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                print(g.getChildAt(i), res, indent + "  ");
            }
        }
    }
}
