/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging
 * (play-services-gcm is not served by Maven Central): reads the type of a received GCM intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** The intent's "message_type" extra; a message without one is a plain message. */
    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
