package com.misalor.nuts.utils;

import android.content.Context;
import android.os.Bundle;

/**
 * Short forms of the usage events (see FirebaseUtils).
 */
public class UFirebaseUtils {
    private final FirebaseUtils firebaseUtils;

    private UFirebaseUtils(Context context) {
        firebaseUtils = FirebaseUtils.getInstance(context);
    }

    public static UFirebaseUtils with(Context context) {
        // Each call makes a new wrapper that holds nothing but the FirebaseUtils.
        return new UFirebaseUtils(context);
    }

    public void forLogEvent(String name, String key, String value) {
        // One string parameter per event.
        Bundle params = new Bundle();
        params.putString(key, value);
        firebaseUtils.logEvent(name, params);
    }

    public void forKeyEvent(String name, String key, String value) {
        // Logs exactly as forLogEvent does.
        forLogEvent(name, key, value);
    }

    /** The store was opened from a place of the app (menu, service card ...). */
    public void forStoreLogEvent(String from) {
        forLogEvent("store_open", "from", from);
    }

    public void forScLogEvent(boolean shown, String cardKey) {
        firebaseUtils.sendScLogEvent(shown, cardKey);
    }
}
