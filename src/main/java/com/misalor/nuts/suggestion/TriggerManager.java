package com.misalor.nuts.suggestion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.misalor.nuts.utils.InjectorUtils;

/**
 * Renews the suggestions when what their facts rest on changes: the app's suggestion records
 * (AppRecord). Ends with destroyManager.
 */
public class TriggerManager {
    private final Context context;
    private final SharedPreferences records;
    private final SharedPreferences.OnSharedPreferenceChangeListener listener;

    public TriggerManager(Context context) {
        this.context = context.getApplicationContext();
        records = InjectorUtils.getSuggestionSharedPreference(this.context);
        // Any change to the records, whatever the key, renews the suggestions. It runs off the
        // main thread because refresh fetches over the network.
        listener = (prefs, key) -> AsyncTask.execute(
                () -> InjectorUtils.getSuggestionRepository(this.context).refresh());
        // The listener is kept in a field because SharedPreferences holds registered listeners
        // only weakly.
        records.registerOnSharedPreferenceChangeListener(listener);
    }

    public void destroyManager() {
        records.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
