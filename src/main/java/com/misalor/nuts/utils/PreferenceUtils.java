package com.misalor.nuts.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values the TV part keeps (notification ids, channel logos), in their own preferences.
 */
public class PreferenceUtils {
    /**
     * A file of its own, so its keys cannot collide with keys kept in other preference files.
     */
    static final String NAME = "solnolia_tv";

    private final SharedPreferences preferences;

    public PreferenceUtils(Context context) {
        // The application context is used, so this object holds no activity.
        preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public int getData(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public String getData(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void putData(String key, int value) {
        // apply writes to disk in the background. A read through the same preferences sees the new
        // value at once.
        preferences.edit().putInt(key, value).apply();
    }

    public void putData(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
