package com.misalor.nuts.npm.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.misalor.nuts.LMessage;

import org.json.JSONObject;

/**
 * Turns an incoming GCM intent into a JSON payload and passes it to Push when the message type is
 * "gcm".
 */
public class GcmIntentService extends IntentService {
    String tag = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LMessage.i(tag, "GcmIntentService onHandleIntent");
        // Extract the payload from the message
        Bundle extras = intent.getExtras();
        JSONObject json = new JSONObject();
        try {
            // A null extras bundle throws here and is caught below, so nothing is dispatched.
            for (String key : extras.keySet()) {
                // System and GCM bookkeeping keys are left out of the payload
                if (key.startsWith("google")) {
                } else if (key.equals("android.support.content.wakelockid")) {
                } else if (key.equals("collapse_key")) {
                } else if (key.equals("from")) {

                } else {
                    // Every value is read as a string, so the payload is a flat JSON object of
                    // string fields.
                    json.put(key, intent.getStringExtra(key));
                }
            }
        } catch (Exception e) {
            LMessage.e(tag, "Error parsing GCM payload: " + e);
            return;
        }

        String payload = json.toString();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // There are different types of message sent through GCM. We are only
        // concerned with receive type of message.
        if (!"deleted_messages".equals(messageType) && "gcm".equals(messageType)) {
            Push.uploadPushMessage(this.getApplicationContext(), payload);
        }
        // Releases the wake lock taken when this intent was started.
        GcmReceiver.completeWakefulIntent(intent);
    }
}
