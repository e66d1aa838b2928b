package com.misalor.nuts.ui.tv;

import android.app.Application;
import android.content.Intent;
import android.view.MotionEvent;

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

import static com.lge.lms.things.LmsServiceRule.waitFor;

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
            String id = RegisteredTv.register(lms, tv.pinCode);
            SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(app);

            TVRemoteActivity remote = Robolectric.buildActivity(TVRemoteActivity.class,
                    new Intent(app, TVRemoteActivity.class).putExtra("productId", id)).setup().get();
            // the TV's state reaches the remote with the next update of the TV
            delegate.renameDevice(id, "Bedroom TV", null);
            TVControlFragment control = (TVControlFragment) remote.getSupportFragmentManager().getFragments().get(0);
            waitFor(() -> "the remote knows the TV: " + (control.stateData == null ? "no state" : control.stateData.state() + " power " + control.stateData.powerStatus()) + " device state " + delegate.getDevice(id).getConnectionState(), () -> control.binding.tvRemoteVolumeUp.isEnabled());

            control.binding.tvRemoteVolumeUp.performClick();
            waitFor("volume: " + tv.getReceived(), () -> tv.getVolume() == 11);
            control.binding.tvRemoteChUp.performClick();
            waitFor("channel: " + tv.getReceived(), () -> tv.getReceived().contains("channel:up"));
            control.binding.tvRemoteMute.performClick();
            waitFor("mute: " + tv.getReceived(), tv::isMute);

            // a drag on the touchpad moves the TV's pointer by as much
            ActivityTvremoteBinding pad = DataBindingUtil.findBinding(remote.findViewById(R.id.toolbar));
            pad.tvRemoteTouchpad.performClick();
            pad.tvTouchpad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            pad.tvTouchpad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 25, 5, 0));
            waitFor("pointer: " + tv.getReceived(), () -> tv.getReceived().contains("mouse:move:15.0,-5.0"));
        } finally {
            tv.unplug();
        }
    }
}
