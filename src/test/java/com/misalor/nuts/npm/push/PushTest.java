package com.misalor.nuts.npm.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GCM message reaches the web page's listener through the Cordova push plugin: at once while
 * the app is in front, or from the saved queue once the page starts listening.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Push push;
    private final List<String> received = new ArrayList<>();

    /** The page's listener: records the data of each plugin result. */
    private final CallbackContext listener = new CallbackContext("push", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            received.add(pluginResult.getMessage());
        }
    };

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        push = new Push();
        push.privateInitialize("Push", cordova, null, new CordovaPreferences());
        push.initialize(cordova, null);
    }

    @After
    public void tearDown() throws JSONException {
        push.execute("stopReceivePushMsg", new CordovaArgs(new JSONArray()), new CallbackContext("stop", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
            }
        });
    }

    public static void receiveGcm(String message) {
        Intent intent = new Intent();
        intent.putExtra("message_type", "gcm");
        intent.putExtra("msg", message);
        intent.putExtra("from", "sender");
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    public static void setAppInForeground(boolean foreground) {
        Context context = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void messageInForegroundGoesStraightToListener() throws JSONException {
        setAppInForeground(true);
        assertTrue(push.execute("startReceivePushMsg", new CordovaArgs(new JSONArray()), listener));

        receiveGcm("washer done");

        String last = received.get(received.size() - 1);
        assertTrue(last, last.contains("washer done"));
        assertTrue(last, !last.contains("sender"));
    }

    @Test
    public void messageInBackgroundIsKeptUntilListenerStarts() throws JSONException {
        setAppInForeground(false);
        receiveGcm("filter low");
        assertTrue(received.isEmpty());

        push.execute("startReceivePushMsg", new CordovaArgs(new JSONArray()), listener);

        assertEquals(2, received.size());
        assertTrue(received.get(1), received.get(1).contains("filter low"));
    }

    @Test
    public void messageInForegroundWithoutListenerIsKeptUntilListenerStarts() throws JSONException {
        setAppInForeground(true);
        receiveGcm("dryer done");
        assertTrue(received.isEmpty());

        push.execute("startReceivePushMsg", new CordovaArgs(new JSONArray()), listener);

        assertEquals(2, received.size());
        assertTrue(received.get(1), received.get(1).contains("dryer done"));
    }

    @Test
    public void customNotificationIsShownAndReported() throws JSONException {
        JSONArray args = new JSONArray().put("Dryer").put("Drying finished");

        assertTrue(push.execute("showCustomNoti", new CordovaArgs(args), listener));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getNotification(1);
        assertEquals("Dryer", shadowOf(notification).getContentTitle().toString());
    }
}
