package com.misalor.nuts.thingstv.smarttv;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.misalor.nuts.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.concurrent.atomic.AtomicReference;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The ongoing notification of a connected TV: its buttons reach the TV through the receiver and the service. */
@RunWith(RobolectricTestRunner.class)
public class OnGoingTVControllerServiceTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    /** Waits for the receiver to start the service with this action. */
    private static Intent started(Application app, String action) throws Exception {
        // Drains every recorded start and keeps the last one with this action. Other starts are
        // consumed and lost to later calls.
        AtomicReference<Intent> found = new AtomicReference<>();
        waitFor("the service is started for " + action, () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(next.getStringExtra("action"))) {
                    found.set(next);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    @Test
    public void notificationButtonsReachTheTv() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            RegisteredTv.register(lms, tv.pinCode);
            // the connected TV makes the TV manager ask the receiver for its controller
            ServiceController<OnGoingTVControllerService> service = Robolectric.buildService(OnGoingTVControllerService.class,
                    started(app, OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_UPDATE)).create().startCommand(0, 1);
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            AtomicReference<Notification> controller = new AtomicReference<>();
            waitFor("the controller is shown", () -> {
                for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                    // The controller is the notification that has a big content view; other
                    // notices are ignored.
                    if (notification.bigContentView != null) {
                        controller.set(notification);
                    }
                }
                return controller.get() != null;
            });

            // Inflating the expanded view and clicking its button fires its pending intent. The
            // receiver then starts the service with the volume-up action.
            controller.get().bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.volume_up_button).performClick();
            // The same service instance gets the new intent, as a second start with start id 2.
            service.withIntent(started(app, OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_VOL_UP)).startCommand(0, 2);
            // One volume-up press is expected to leave the TV at 11. The message adds what the TV
            // received.
            waitFor("volume: " + tv.getReceived(), () -> tv.getVolume() == 11);
        } finally {
            tv.unplug();
        }
    }
}
