package com.lge.common;

import android.util.Log;

/**
 * The app's logger: tagged lines to android.util.Log while sIsEnabled is set.
 * h() logs a Throwable that was handled, exception() one that was not expected, full() a long message whole.
 */
public class CLog {
    public static boolean sIsEnabled = true;

    private static final int MAX_LINE = 4000;

    public static void d(String tag, String msg) {
        if (sIsEnabled) Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        if (sIsEnabled) Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        if (sIsEnabled) Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void h(String tag, Throwable t) {
        if (sIsEnabled) Log.w(tag, "handled: " + t, t);
    }

    public static void exception(String tag, Throwable t) {
        Log.e(tag, "exception: " + t, t);
    }

    public static void full(String tag, String msg) {
        if (!sIsEnabled) return;
        String s = String.valueOf(msg);
        for (int i = 0; i < s.length(); i += MAX_LINE) {
            Log.d(tag, s.substring(i, Math.min(s.length(), i + MAX_LINE)));
        }
    }
}
