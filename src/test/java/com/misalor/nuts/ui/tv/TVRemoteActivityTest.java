package com.misalor.nuts.ui.tv;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.LmsService;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.ThingsManager;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;
import com.misalor.nuts.thingstv.smarttv.ThingsResultCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The remote's buttons reach the stand-in TV through SmartTVController and the TV manager. */
@RunWith(RobolectricTestRunner.class)
public class TVRemoteActivityTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();
    private final List<String> results = new CopyOnWriteArrayList<>();

    private void send(SmartTvServiceDelegate delegate, String id, ThingsFeature.Feature feature) throws Exception {
        int before = results.size();
        delegate.control(id, feature, new ThingsResultCallback() {
            @Override
            public void onThingsResult(boolean success, int reason) {
                results.add(success + " " + feature.getId());
            }
        });
        waitFor("answer to " + feature, () -> results.size() > before);
    }

    private static ThingsFeature.RegisterFeature register(int requestType, String pincode) {
        ThingsFeature.RegisterValue value = new ThingsFeature.RegisterValue(requestType, 0);
        value.setPincode(pincode);
        return new ThingsFeature.RegisterFeature(true, value);
    }

    @Test
    public void buttonsReachTheTv() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LmsService.class),
                    lms.bind(SmartTvServiceDelegate.TV_SERVICE_TYPE, SmartTvServiceDelegate.SEAMLESS_SERVICE_TYPE));
            SmartTvServiceDelegate delegate = SmartTvServiceDelegate.getInstance(app);
            delegate.connectService("en", "US");
            waitFor("connected", delegate::isConnected);
            lms.login();
            ApiClient host = lms.connect(ServiceType.SMART_TV.getValue());
            host.getThingsService().active(ServiceType.SMART_TV.getValue());
            waitFor("active", () -> ThingsManager.getInstance().isActive(ServiceType.SMART_TV));
            delegate.startLocalDiscovery();
            waitFor("found", () -> !delegate.getNotRegisteredDevices().isEmpty());
            String id = delegate.getNotRegisteredDevices().get(0).getDeviceId();
            send(delegate, id, register(1, null));
            send(delegate, id, register(0, "12345678"));
            send(delegate, id, register(3, null));
            waitFor("registered", () -> !delegate.getRegisteredDevices().isEmpty());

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
        } finally {
            tv.unplug();
        }
    }
}
