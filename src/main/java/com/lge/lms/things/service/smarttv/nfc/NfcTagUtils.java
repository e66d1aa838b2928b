package com.lge.lms.things.service.smarttv.nfc;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Parcelable;

import com.lge.lms.model.NfcModel.LmsNfcPayloadInfo;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;

import java.util.List;

/** What NfcTagManager reads from a TV's NFC tag and from the TVs it knows. */
class NfcTagUtils {
    /** The record type of the lms payload in a TV's tag, as NfcActivity reads it. */
    private static final String LMS_RECORD_TYPE = "com.lge.lms:tvnfc";

    static final String ACTION_FIREBASE_EVENT = "com.lge.lms.action.FIREBASE_EVENT";
    static final String EVENT_MAGICTAP = "magictap";

    /** The addresses of the first lms record in the NDEF messages, or null without one. */
    static LmsNfcPayloadInfo getPayload(Parcelable[] parcelables) {
        // parcelables must not be null. The first matching record of the first message that has
        // one wins.
        for (Parcelable parcelable : parcelables) {
            if (!(parcelable instanceof NdefMessage)) continue;
            NdefRecord[] records = ((NdefMessage) parcelable).getRecords();
            if (records == null) continue;
            for (NdefRecord record : records) {
                // Compared exactly and case-sensitively. The bytes are decoded with the platform
                // charset, which is UTF-8 on Android.
                if (LMS_RECORD_TYPE.equals(new String(record.getType()))) {
                    return LmsNfcPayloadInfo.create(record.getPayload());
                }
            }
        }
        return null;
    }

    static boolean isPowerOn(ThingsDevice thingsDevice) {
        // Features are keyed by id. A missing feature, or one of another class, fails the
        // instanceof check and gives false.
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get(ThingsFeature.Power.ID);
        return feature instanceof ThingsFeature.Power
                && ThingsFeature.PowerValue.ON.equals(((ThingsFeature.Power) feature).getValue());
    }

    /** Whether this phone mirrors its screen to one of the TVs (a connected Miracast connection). */
    static boolean isMirroringAnyDevice(ConnectSdkHandler connectSdkHandler) {
        if (connectSdkHandler == null) return false;
        List<ThingsDevice> devices = connectSdkHandler.getDevices();
        if (devices == null) return false;
        // Connection features are keyed by Connection.ID and the service type, joined with a dot.
        String miracastId = ThingsFeature.Connection.ID + "." + ThingsFeature.Connection.SERVICE_TYPE_MIRACAST;
        for (ThingsDevice device : devices) {
            ThingsFeature.Feature feature = device.getFeatures().get(miracastId);
            if (feature instanceof ThingsFeature.Connection) {
                ThingsFeature.ConnectionValue value = ((ThingsFeature.Connection) feature).getValue();
                // Only STATE_CONNECTED counts. A connection with a null value is skipped.
                if (value != null && value.getState() == ThingsFeature.ConnectionValue.STATE_CONNECTED) return true;
            }
        }
        return false;
    }

    /** Tells the app's analytics (inside this package) that a TV was tapped. */
    static void sendBroadcastFirebaseMagictap(Context context, String deviceId) {
        Intent intent = new Intent(ACTION_FIREBASE_EVENT);
        // The package restriction delivers the broadcast only to receivers inside this app.
        intent.setPackage(context.getPackageName());
        intent.putExtra("event", EVENT_MAGICTAP);
        intent.putExtra("deviceId", deviceId);
        context.sendBroadcast(intent);
    }
}
