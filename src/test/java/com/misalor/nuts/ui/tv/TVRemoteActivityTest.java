package com.misalor.nuts.ui.tv;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import android.databinding.DataBindingUtil;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.misalor.nuts.R;
import com.misalor.nuts.databinding.ActivityTvremoteBinding;
import com.misalor.nuts.thingstv.smarttv.RegisteredTv;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The remote's buttons and touchpad reach the stand-in TV through SmartTVController and the TV manager. */
@RunWith(RobolectricTestRunner.class)
public class TVRemoteActivityTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void buttonsReachTheTv() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Returns the product id that the remote is opened with as "productId".
            String id = RegisteredTv.register(lms, tv.pinCode);
            SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(app);

            TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class,
                    new Intent(app, TVRemoteActivity.class).putExtra("productId", id)).setup().get();
            // the TV's state reaches the remote with the next update of the TV
            delegate.renameDevice(id, "Bedroom TV", null);
            TVControlFragment control = (TVControlFragment) remote.getSupportFragmentManager().getFragments().get(0);
            // The message supplier is evaluated only for the report, which then names the state
            // the remote has. Volume up becomes enabled once the remote knows the TV.
            waitFor(() -> "the remote knows the TV: " + (control.stateData == null ? "no state" : control.stateData.state() + " power " + control.stateData.powerStatus()) + " device state " + delegate.getDevice(id).getConnectionState(), () -> control.binding.tvRemoteVolumeUp.isEnabled());

            control.binding.tvRemoteVolumeUp.performClick();
            waitFor("volume: " + tv.getReceived(), () -> tv.getVolume() == 11);
            control.binding.tvRemoteChUp.performClick();
            waitFor("channel: " + tv.getReceived(), () -> tv.getReceived().contains("channel:up"));
            control.binding.tvRemoteMute.performClick();
            waitFor("mute: " + tv.getReceived(), tv::isMute);

            // the remote lists the TV's inputs, and one chosen is shown on the TV
            control.binding.tvRemoteInput.performClick();
            // The inputs dialog's ListView is found by searching its view tree.
            ListView inputs = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
            for (int i = 0; i < inputs.getCount(); i++) {
                // Clicks the "HDMI 1" entry, if any. The item view is not needed, so it is null.
                if ("HDMI 1".equals(inputs.getItemAtPosition(i))) inputs.performItemClick(null, i, i);
            }
            waitFor("input: " + tv.getReceived(), () -> "com.webos.app.hdmi1".equals(tv.getRunningAppId()));
            // Offered here because the TV has magic link on, unlike the one in the other test.
            assertTrue(control.stateData.magicLinkEnable());

            // a drag on the touchpad moves the TV's pointer by as much
            ActivityTvremoteBinding pad = DataBindingUtil.findBinding(remote.findViewById(R.id.toolbar));
            // Switches the remote to touchpad mode before touches are sent.
            pad.tvRemoteTouchpad.performClick();
            // Down at (10, 10) and a move to (25, 5) give a drag of (15, -5), the
            // "mouse:move:15.0,-5.0" expected below.
            pad.tvTouchpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.tvTouchpad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 25, 5, 0));
            waitFor("pointer: " + tv.getReceived(), () -> tv.getReceived().contains("mouse:move:15.0,-5.0"));

            // the TV tells it goes to standby and drops the phone: a second on, the remote shows it off and its buttons go
            control.binding.tvRemotePower.performClick();
            waitFor(() -> "off: " + tv.getReceived() + " device state " + delegate.getDevice(id).getConnectionState(), () -> {
                // Each poll moves the clock 100 ms, so the second before the remote shows the TV
                // off passes after about ten polls.
                ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                return !tv.isPowerOn() && !control.binding.tvRemoteVolumeUp.isEnabled() && !control.stateData.powerStatus();
            });
        } finally {
            // Unplugged in finally, so a failed test leaves no TV running for the next one.
            tv.unplug();
        }
    }

    @Test
    public void aTvWithMagicLinkOffOffersNone() throws Exception {
        StandInTv tv = new StandInTv("tv-2", "Kitchen TV", "12345678");
        tv.magicLink = false;
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            String id = RegisteredTv.register(lms, tv.pinCode);
            TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class,
                    new Intent(app, TVRemoteActivity.class).putExtra("productId", id)).setup().get();
            SmartTvServiceDelegate.getInstance(app).renameDevice(id, "Kitchen", null);
            TVControlFragment control = (TVControlFragment) remote.getSupportFragmentManager().getFragments().get(0);
            waitFor("the remote knows the TV", () -> control.binding.tvRemoteVolumeUp.isEnabled());
            // With magic link off on the TV, the remote does not offer it.
            assertFalse(control.stateData.magicLinkEnable());
        } finally {
            tv.unplug();
        }
    }

    /**
     * Depth-first search that returns the first view of the type, or null if none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
