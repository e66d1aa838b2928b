/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The SDK's log: a(tag, message) debug, b(tag, message) error, a() whether logging is on.
 */
package com.philips.lighting.hue.sdk.utilities.impl;

import android.util.Log;

public class PHLog {

    public static boolean a() {
        return Log.isLoggable("PHHueSDK", Log.DEBUG);
    }

    public static void a(String tag, String message) {
        if (a()) {
            Log.d(tag, message);
        }
    }

    public static void b(String tag, String message) {
        Log.e(tag, message);
    }
}
