package com.misalor.nuts.utils.livedata;

import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

/**
 * The string stored under a key, followed while observed.
 */
public class SharedPreferenceLiveData<T extends String> extends LiveData<String> {
    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly. A lambda held nowhere
     * else could be collected.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public SharedPreferenceLiveData(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
        listener = (prefs, changed) -> {
            // changed can be null when the preferences are cleared; key.equals(null) is false, so
            // that case is ignored.
            if (key.equals(changed)) {
                setValue(prefs.getString(key, defaultValue));
            }
        };
    }

    @Override
    protected void onActive() {
        // Reads before listening, so observers get the current value even if it changed while this
        // was inactive.
        setValue(preferences.getString(key, defaultValue));
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    @Override
    protected void onInactive() {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
