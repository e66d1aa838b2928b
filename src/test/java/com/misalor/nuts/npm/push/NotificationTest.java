package com.misalor.nuts.npm.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.misalor.nuts.MainActivity;
import com.misalor.nuts.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push that arrives shows as a status-bar notification when the page asks for one, and in the
 * push popup; a tap opens the app at the push's page.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    private final List<String> received = new ArrayList<>();
    private Push push;
    private ActivityController<NotiPopupActivity> popup;

    /** The page's listener. */
    private final CallbackContext listener = new CallbackContext("push", null) {
        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            received.add(pluginResult.getMessage());
        }
    };

    @Before
    public void setUp() throws JSONException {
        AppCompatActivity page = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(page);
        push = new Push();
        push.privateInitialize("Push", cordova, null, new CordovaPreferences());
        push.initialize(cordova, null);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), android.os.Process.myPid(), null);
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
        push.execute("startReceivePushMsg", new CordovaArgs(new JSONArray()), listener);
    }

    @After
    public void tearDown() throws JSONException {
        if (popup != null) {
            popup.pause().stop().destroy();
        }
        push.execute("stopReceivePushMsg", new CordovaArgs(new JSONArray()), listener);
    }

    /** A GCM message with these extras, as the GCM receiver hands it to its service. */
    private static void receiveGcm(String... extras) {
        Intent intent = new Intent();
        intent.putExtra("message_type", "gcm");
        intent.putExtra("from", "sender");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Robolectric.buildIntentService(GcmIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /** The payload of the last push that the listener received. */
    private JSONObject lastPayload() throws JSONException {
        JSONObject last = new JSONObject(received.get(received.size() - 1));
        return new JSONObject(new JSONArray(last.getString("data")).getJSONObject(0).getString("payload"));
    }

    @Test
    public void pushAskedToShowBecomesANotificationThatOpensItsPage() throws JSONException {
        receiveGcm("title", "Dryer", "message", "Drying finished", "go", "dryer%2Fstatus", "id", "d1");
        JSONObject payload = lastPayload();

        // the page shows it as a notification
        assertTrue(push.execute("showNotification", new CordovaArgs(new JSONArray().put(payload)), listener));

        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals("Dryer", shadowOf(shown).getContentTitle().toString());
        assertEquals("Drying finished", shadowOf(shown).getContentText().toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("dryer/status", tap.getStringExtra("START_STATE"));
        assertEquals("d1", tap.getStringExtra("DEVICE_ID"));
    }

    @Test
    public void pushPopupWithoutAPageOpensTheApp() throws JSONException {
        receiveGcm("message", "Filter is low", "id", "p1", "positiveButtonText", "View");
        PushInfo info = new Gson().fromJson(lastPayload().toString(), PushInfo.class);

        popup = Robolectric.buildActivity(NotiPopupActivity.class, NotiPopupActivity.createNotiIntent(context, info)).setup();
        NotiPopupActivity screen = popup.get();
        screen.findViewById(R.id.Noti_View).performClick();
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("", opened.getStringExtra("START_STATE"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void pushPopupShowsThePushKeepsLaterOnesAndOpensItsPage() throws JSONException {
        receiveGcm("message", "Filter is low", "goPage", "purifier%2Ffilter", "id", "p1", "positiveButtonText", "View");
        PushInfo info = new Gson().fromJson(lastPayload().toString(), PushInfo.class);
        int delivered = received.size();

        popup = Robolectric.buildActivity(NotiPopupActivity.class, NotiPopupActivity.createNotiIntent(context, info)).setup();
        NotiPopupActivity screen = popup.get();
        assertEquals(context.getString(R.string.app_name), ((TextView) screen.findViewById(R.id.Noti_Title)).getText().toString());
        assertEquals("Filter is low", ((TextView) screen.findViewById(R.id.Noti_Content)).getText().toString());
        TextView view = screen.findViewById(R.id.Noti_View);
        assertEquals("View", view.getText().toString());

        // a push that comes while the popup shows waits in the queue
        receiveGcm("message", "Washer done");
        assertEquals(delivered, received.size());
        assertTrue(context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString(Push.PREF_KEY_SAVED_PUSH_MESSAGE, "").contains("Washer done"));

        NotiUtils.showCustomNoti(context, "Purifier", "Filter is low");
        view.performClick();
        assertNull(shadowOf(notifications).getNotification(1));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("purifier/filter", opened.getStringExtra("START_STATE"));
        assertEquals("p1", opened.getStringExtra("DEVICE_ID"));
        assertTrue(screen.isFinishing());
    }
}
