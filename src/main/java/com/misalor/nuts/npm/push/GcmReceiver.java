package com.misalor.nuts.npm.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands them to GcmIntentService while holding a wake lock, which the
 * service releases with completeWakefulIntent.
 */
public class GcmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent is copied so the service gets the message's action and extras.
        Intent service = new Intent(intent);
        // An explicit component in this package means only GcmIntentService receives it.
        service.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName()));
        // The wake lock stays held until the service calls completeWakefulIntent.
        startWakefulService(context, service);
    }
}
