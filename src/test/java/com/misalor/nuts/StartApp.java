package com.misalor.nuts;

import android.content.res.Resources;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: does the host's part (Robolectric is the device), launches the app's
 * launcher, lets the splash play to its end and prints what the screen shows.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        // The host's part: the media player learns how long the splash video lasts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.misalor.nuts/"
                + R.raw.res_splash_v2), new ShadowMediaPlayer.MediaInfo(1000, 0));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.SPLASH_TAG);
        if (splash != null) {
            splash.onPause();   // the splash ends as when the video completes or the screen is left
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();

        System.out.println("== " + activity.getClass().getName() + " ==");
        print(activity.getWindow().getDecorView(), activity.getResources(), "");
    }

    private static void print(View v, Resources res, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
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
