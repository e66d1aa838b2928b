package com.lge.conv.thingstv.smarttv;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lge.conv.thingstv.LLog;

/**
 * Entry point for what the TV service hands to the TV screens: an item the TV shares (its web
 * address opens), an NFC tag of Magic Link (Magic Link of that TV), and the other TV actions
 * (NFC, scene, screen share), which open the remote of the TV. It shows nothing itself.
 */
public class IntentReceiverActivity extends Activity {
    private static final String TAG = "IntentReceiverActivity";

    static final String ACTION_ITEM_LINK = "com.misalor.nuts.action.WWW_SHARE_ITEM";
    static final String ACTION_NFC_MAGIC_LINK = "com.misalor.nuts.action.NFC_MAGICLINK";
    static final String EXTRA_WWW_DEVICE_ID = "WWW_DEVICE_ID";
    static final String EXTRA_WWW_ITEM_URL = "WWW_ITEM_URL";
    static final String MAGIC_LINK_ACTIVITY = "com.misalor.nuts.thingstv.magiclink.MagicLinkMainActivity";
    static final String REMOTE_ACTIVITY = "com.misalor.nuts.ui.tv.TVRemoteActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent received = getIntent();
        String action = received.getAction();
        String deviceId = received.getStringExtra(EXTRA_WWW_DEVICE_ID);
        // The older "DEVICE_ID" extra is used when the www one is absent.
        if (deviceId == null) {
            deviceId = received.getStringExtra("DEVICE_ID");
        }
        LLog.d(TAG, "action: " + action + ", deviceId: " + deviceId);

        Intent next;
        if (ACTION_ITEM_LINK.equals(action)) {
            next = new Intent(Intent.ACTION_VIEW, Uri.parse(received.getStringExtra(EXTRA_WWW_ITEM_URL)));
        } else if (ACTION_NFC_MAGIC_LINK.equals(action)) {
            next = new Intent().setClassName(this, MAGIC_LINK_ACTIVITY);
            // Each target takes the id under its own key: "deviceId" here, "productId" for the
            // remote.
            next.putExtra("deviceId", deviceId);
        } else {
            next = new Intent().setClassName(this, REMOTE_ACTIVITY);
            next.putExtra("productId", deviceId);
        }
        // This activity finishes at once, so the target is started as a new task rather than on
        // top of it.
        next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(next);
        } catch (Exception e) {
            LLog.e(TAG, "cannot open " + next + ": " + e);
        }
        finish();
    }
}
