package com.lge.emplogin.util;

import android.content.Context;

/**
 * Stand-in for the EMP sign-in library's settings: which sign-in server mode (OP, QA, ST) to use.
 */
public final class PreferenceUtil {
    private static final String PREFERENCES = "emp_login";

    private PreferenceUtil() {
    }

    public static void setServerMode(Context context, String mode) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("serverMode", mode).apply();
    }

    public static String getServerMode(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("serverMode", "OP");
    }
}
