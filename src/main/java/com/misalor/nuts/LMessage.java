package com.misalor.nuts;

import android.util.Log;

/**
 * The app's log: debug and info lines are written only while enabled (hidden menu), errors always.
 */
public final class LMessage {
    /**
     * Volatile, so a switch from the hidden menu is seen by logging on every thread.
     */
    private static volatile boolean enabled;

    private LMessage() {
    }

    public static void enable(boolean enable) {
        enabled = enable;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void d(String tag, String message) {
        if (enabled) {
            // String.valueOf writes a null message as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void i(String tag, String message) {
        if (enabled) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
