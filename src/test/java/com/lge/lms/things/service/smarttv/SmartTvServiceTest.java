package com.lge.lms.things.service.smarttv;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Process;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.standin.StandInTv;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.Things;
import com.lge.lms.things.ThingsManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.smarttv.remoteSound.RemoteSoundManager;
import com.lge.lms.util.AudioRecordManager;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmartTvServiceTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    private final List<String> mResults = new CopyOnWriteArrayList<>();

    private void control(ApiClient apiClient, String deviceId, ThingsFeature.Feature feature) throws Exception {
        int before = mResults.size();
        Things.ThingsApi.control(apiClient, deviceId, feature, (success, reason) -> mResults.add(success + " " + reason));
        waitFor("answer to " + feature, () -> mResults.size() > before);
    }

    private static ThingsFeature.RegisterFeature register(int requestType, String pincode) {
        ThingsFeature.RegisterValue value = new ThingsFeature.RegisterValue(requestType, 0);
        value.setPincode(pincode);
        return new ThingsFeature.RegisterFeature(true, value);
    }

    @Test
    public void tvIsPairedAndControlled() throws Exception {
        StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
        tv.plugIn();
        try {
            ApiClient apiClient = lms.connect(ServiceType.SMART_TV.getValue());
            lms.login();
            apiClient.getThingsService().active(ServiceType.SMART_TV.getValue());
            waitFor("active", () -> ThingsManager.getInstance().isActive(ServiceType.SMART_TV));
            Things.ThingsApi.startLocalDiscovery(apiClient);
            waitFor("found", () -> lms.events.contains("added Living room TV"));
            String deviceId = Things.ThingsApi.getDevices(apiClient).get(0).getDeviceId();

            // pairing: the TV asks for its PIN, a wrong one is refused, the right one pairs
            control(apiClient, deviceId, register(1, null));
            assertEquals("true " + ControlReason.SUCCESS.getValue(), mResults.get(0));
            control(apiClient, deviceId, register(0, "0000"));
            assertEquals("false " + ControlReason.PINCODE_ERROR.getValue(), mResults.get(1));
            control(apiClient, deviceId, register(1, null));
            control(apiClient, deviceId, register(0, "12345678"));
            assertEquals("true " + ControlReason.SUCCESS.getValue(), mResults.get(3));
            control(apiClient, deviceId, register(3, null));
            waitFor("registered", () -> Things.ThingsApi.getDevice(apiClient, deviceId).isRegistered());

            control(apiClient, deviceId, new ThingsFeature.KeyControl(true, 19));
            control(apiClient, deviceId, new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(ThingsFeature.UpDownValue.UP), 0));
            control(apiClient, deviceId, new ThingsFeature.ChannelUpDown(true, new ThingsFeature.UpDownValue(ThingsFeature.UpDownValue.UP), null));
            waitFor("commands reach the TV: " + tv.getReceived(), () -> tv.getReceived().contains("key:UP")
                    && tv.getReceived().contains("volume:up") && tv.getReceived().contains("channel:up"));
            assertEquals(11, tv.getVolume());
            assertEquals("1-2", tv.getCurrentChannel().getId());

            // a change made at the TV comes back to the client
            tv.tuneWithTvRemote(2);
            waitFor(() -> "channel update: " + lms.events + tv.getReceived(), () -> lms.events.stream().anyMatch(e -> e.startsWith("feature Channel[")
                    && e.contains("name: Movies")));
            assertTrue(mResults.toString(), mResults.subList(4, mResults.size()).stream().allMatch(r -> r.startsWith("true")));
        } finally {
            tv.unplug();
        }
    }

    @Test
    public void stopInTheSoundSendersNotificationStopsTheSender() throws Exception {
        StandInTv tv = new StandInTv("tv-sender", "Kitchen TV", "87654321");
        tv.plugIn();
        try {
            ApiClient apiClient = lms.connect(ServiceType.SMART_TV.getValue());
            lms.login();
            apiClient.getThingsService().active(ServiceType.SMART_TV.getValue());
            waitFor("active", () -> ThingsManager.getInstance().isActive(ServiceType.SMART_TV));
            Things.ThingsApi.startLocalDiscovery(apiClient);
            waitFor("found", () -> lms.events.contains("added Kitchen TV"));
            String deviceId = Things.ThingsApi.getDevices(apiClient).stream().filter(d -> "Kitchen TV".equals(d.getName()))
                    .findFirst().get().getDeviceId();
            control(apiClient, deviceId, register(1, null));
            control(apiClient, deviceId, register(0, "87654321"));
            control(apiClient, deviceId, register(3, null));
            waitFor("registered", () -> Things.ThingsApi.getDevice(apiClient, deviceId).isRegistered());

            // only the preloaded system app may send the phone's sound
            Application context = RuntimeEnvironment.getApplication();
            context.getApplicationInfo().uid = Process.SYSTEM_UID;
            AudioRecordManager.getInstance().initialize(context);
            Thread.sleep(200);
            int port;
            try (DatagramSocket free = new DatagramSocket(0)) {
                port = free.getLocalPort();
            }

            // the user starts sending the phone's sound; the TV answers through its connection app
            int before = mResults.size();
            Things.ThingsApi.control(apiClient, deviceId, new ThingsFeature.RemoteSound(ThingsFeature.SubCategoryValue.SOUND_SENDER, true,
                    ThingsFeature.PowerValue.ON), (success, reason) -> mResults.add(success + " " + reason));
            ThingsDevice thingsDevice = Things.ThingsApi.getDevice(apiClient, deviceId);
            ConnectableDevice device = DiscoveryManager.getInstance().getCompatibleDevices().get(tv.id);
            waitFor("status asked", () -> tv.getReceived().contains("ssg:ssap://com.webos.service.soundshare/getStreamInStatus"));
            RemoteSoundManager.getInstance().handleMessageFromMobileConnection(thingsDevice, device,
                    new JSONObject().put("command", "streamInStatus").put("state", "STATE_IDLE"));
            waitFor("stream in asked", () -> tv.getReceived().contains("ssg:ssap://com.webos.service.soundshare/startStreamIn"));
            RemoteSoundManager.getInstance().handleMessageFromMobileConnection(thingsDevice, device,
                    new JSONObject().put("command", "startStreamIn").put("result", "SUCCESS").put("addr", "127.0.0.1").put("port", port));
            waitFor("sender started", () -> mResults.size() > before);
            assertEquals("true " + ControlReason.SUCCESS.getValue(), mResults.get(before));
            assertTrue(AudioRecordManager.getInstance().isStreaming());

            // the stop action of its ongoing notification ends the sending
            NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent stop = null;
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                for (Notification.Action action : notification.actions == null ? new Notification.Action[0] : notification.actions) {
                    if (RemoteSoundManager.ACTION_STOP_REMOTESOUND.equals(shadowOf(action.actionIntent).getSavedIntent().getAction())) {
                        stop = action.actionIntent;
                    }
                }
            }
            assertTrue("sender notification", stop != null);
            stop.send();
            waitFor("sender stopped", () -> !AudioRecordManager.getInstance().isStreaming());
            assertFalse(tv.getReceived().contains("ssg:ssap://com.webos.service.soundshare/stopStreamOut"));
        } finally {
            AudioRecordManager.getInstance().terminate();
            tv.unplug();
        }
    }
}
