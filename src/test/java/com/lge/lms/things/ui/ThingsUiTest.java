package com.lge.lms.things.ui;

import static com.lge.lms.things.LmsServiceRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;

import com.lge.lms.things.LmsServiceRule;
import com.lge.lms.things.database.ChannelDb;
import com.lge.lms.things.ui.activity.NfcActivity;
import com.lge.lms.things.ui.dialog.BaseAlertDialogActivity;
import com.lge.lms.things.ui.dialog.DialogManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.BroadcastMessanger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThingsUiTest {
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();

    @Test
    public void tagDialogNotificationAndChannelTable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();

        // a tap on the TV's tag: NfcActivity hands its addresses on
        final List<Bundle> messages = new CopyOnWriteArrayList<>();
        BroadcastMessanger.getInstance().registerListener((key, what, arg1, arg2, data) -> {
            if (NfcActivity.KEY.equals(key)) messages.add(data);
        });
        byte[] payload = {7, 1, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f};
        NdefMessage tag = new NdefMessage(NdefRecord.createExternal("com.lge.lms", "tvnfc", payload));
        Intent nfc = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {tag});
        Robolectric.buildActivity(NfcActivity.class, nfc).create();
        waitFor("nfc message", () -> !messages.isEmpty());
        assertEquals("0a:0b:0c:0d:0e:0f", messages.get(0).getString("wifiAddress").toLowerCase());

        // a popup: its answer goes back to the one who asked
        final List<String> answers = new CopyOnWriteArrayList<>();
        DialogManager.getInstance().startBasePopup("popup-1", DialogManager.TYPE_BASE, "Title", "Message", null, "OK",
                "Cancel", null, null, false, new DialogManager.IAlertDialogResult() {
                    public void onResultOk(boolean checked) { answers.add("ok"); }
                    public void onResultCancel(boolean checked) { answers.add("cancel"); }
                    public void onDismiss() { answers.add("dismiss"); }
                });
        Intent popup = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BaseAlertDialogActivity.class.getName(), popup.getComponent().getClassName());
        Robolectric.buildActivity(BaseAlertDialogActivity.class, popup).create();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ok, dismiss]", answers.toString());

        // a notification (singletons that earlier tests started may have posted theirs: count this one)
        int before = shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
        NotificationManager.getInstance().makeWirelessChargeTagNotification(new Intent(), null);
        List<Notification> notifications = shadowOf((android.app.NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(before + 1, notifications.size());

        // the channel table behind ThingsProvider
        ChannelDb.ChannelInfo channel = new ChannelDb.ChannelInfo();
        channel.deviceId = "3_tv-1";
        channel.serviceId = "1-1";
        channel.displayNumber = "7";
        channel.name = "News";
        ChannelDb.deleteInfosWithDeviceId(context, "3_tv-1");   // rows that earlier tests' TVs left in the shared table
        int total = ChannelDb.getTotal(context);
        Long id = ChannelDb.insertInfo(context, channel);
        assertNotNull(id);
        assertEquals(total + 1, ChannelDb.getTotal(context));
        assertEquals("News", ChannelDb.getInfo(context, id).name);
        assertTrue(ChannelDb.deleteInfosWithDeviceId(context, "3_tv-1") > 0);
        assertEquals(total, ChannelDb.getTotal(context));
    }

    @Test
    public void aPopupThatReplacesOneWithTheSameIdGetsItsAnswer() {
        // the same id asked again while the first popup is up: the first one closes, the second answers
        final List<String> answers = new CopyOnWriteArrayList<>();
        for (final String who : new String[] {"first", "second"}) {
            DialogManager.getInstance().startBasePopup("popup-2", DialogManager.TYPE_BASE, "Title", "Message", null, "OK",
                    "Cancel", null, null, false, new DialogManager.IAlertDialogResult() {
                        public void onResultOk(boolean checked) { answers.add(who + " ok"); }
                        public void onResultCancel(boolean checked) { answers.add(who + " cancel"); }
                        public void onDismiss() { answers.add(who + " dismiss"); }
                    });
            Robolectric.buildActivity(BaseAlertDialogActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).create();
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[first dismiss, second ok, second dismiss]", answers.toString());
    }
}
