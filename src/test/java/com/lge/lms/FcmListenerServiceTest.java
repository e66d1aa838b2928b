package com.lge.lms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.lge.lms.util.PushMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FcmListenerServiceTest {

    /**
     * keyValues are key/value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static RemoteMessage message(String from, String... keyValues) {
        Bundle bundle = new Bundle();
        bundle.putString("from", from);
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    @Test
    public void pushesFromTheConfiguredSenderReachTheListenersOthersAreDropped() {
        Context context = RuntimeEnvironment.getApplication();
        // The manager is a singleton, so the listener is unregistered at the end to keep it from
        // later tests.
        PushMessageManager.getInstance().initialize(context);
        final List<String[]> received = new ArrayList<String[]>();
        PushMessageManager.IPushMessageManager listener = new PushMessageManager.IPushMessageManager() {
            @Override
            public void onTokenRefresh(String token) {
            }

            @Override
            public void onMessageReceived(String[] data) {
                received.add(data);
            }
        };
        PushMessageManager.getInstance().registerListener(listener);

        FcmListenerService service = Robolectric.buildService(FcmListenerService.class).create().get();
        // Only pushes whose "from" equals this resource reach the listeners.
        String sender = context.getString(R.string.lms_push_sender_id);

        // A DEVICE_STATUS push yields pushType, deviceId and report. Another sender's push is
        // dropped. An aps push yields its alert and extra values. An unknown pushType is dropped.
        service.onMessageReceived(message(sender, "pushType", "DEVICE_STATUS", "deviceId", "d1", "report", "on"));
        service.onMessageReceived(message("another-sender", "pushType", "DEVICE_STATUS", "deviceId", "d2", "report", "on"));
        service.onMessageReceived(message(sender, "aps", "alert", "extra", "x"));
        service.onMessageReceived(message(sender, "pushType", "UNKNOWN", "deviceId", "d3"));

        // Two pushes of four get through, in send order.
        assertEquals(2, received.size());
        assertArrayEquals(new String[] {"DEVICE_STATUS", "d1", "on"}, received.get(0));
        assertArrayEquals(new String[] {"alert", "x"}, received.get(1));
        PushMessageManager.getInstance().unregisterListener(listener);
    }
}
