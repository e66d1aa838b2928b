package com.misalor.nuts.widget;

import android.content.Intent;

import com.misalor.nuts.MainActivity;
import com.solnolia.widget.SolnoLiaWidgetBaseProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A widget tap goes through DeviceDetailIntentActivity; without a login it leads to the app's
 * start screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetailIntentActivityTest {
    @Test
    public void tapWithoutLoginOpensStartScreen() {
        Intent tap = SolnoLiaWidgetBaseProvider.getDashboardIntent(RuntimeEnvironment.getApplication(), "home-1");

        DeviceDetailIntentActivity activity = Robolectric.buildActivity(DeviceDetailIntentActivity.class, tap).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(true, activity.isFinishing());
    }
}
