package com.misalor.nuts;

import android.view.View;

import com.misalor.nuts.viewmodels.AddProductCardViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void splashVideo() {
        // The shadow media player must know the splash resource and its length (1000 ms, no delay)
        // before it is played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.misalor.nuts/"
                + R.raw.res_splash_v2), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Start: the splash covers the screen; once it ends, the main screen shows the empty guide, whose tap starts registration. */
    @Test
    public void splashGivesWayToMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The splash is found by its tag; it must exist before the splash ends.
        SplashFragment splash = (SplashFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(MainActivity.SPLASH_TAG);
        assertNotNull(splash);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_container).getVisibility());

        controller.pause();   // leaving the screen ends the splash: start, then complete
        // Idling runs the work posted when the splash ends, which removes it and shows the main
        // screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.splash_container).getVisibility());
        // The splash fragment is removed, not only hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.SPLASH_TAG));
        assertEquals(View.VISIBLE, activity.mDashBoardMainLayout.getVisibility());
        // With no products, the empty guide shows and the progress bar is gone.
        assertEquals(View.VISIBLE, activity.mEmptyGuideLayout.getVisibility());
        assertEquals(View.GONE, activity.mProgressBar.getVisibility());

        activity.mEmptyGuide.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();   // the tap's debounce lets the next tap through
        assertEquals(AddProductCardViewModel.REGISTER_SCREEN, shadowOf(activity).getNextStartedActivity()
                .getStringExtra(DashboardActivity.EXTRA_FRAGMENT_NAME));
    }
}
