package com.misalor.nuts.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Values the app hands to its web pages: gathered with put and stored together with commit in the
 * store that the pages' bridge reads ("solnolia_web_storage").
 */
public class WebStorageWriter {
    public static final String STORE = "solnolia_web_storage";

    private final SharedPreferences store;
    /**
     * Keeps put order. A key put twice keeps its first position and its last value.
     */
    private final Map<String, String> pending = new LinkedHashMap<>();

    public WebStorageWriter(Context context) {
        store = context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public WebStorageWriter put(String key, String value) {
        pending.put(key, value);
        return this;
    }

    /** Stores what was put, then runs onComplete. */
    public void commit(Runnable onComplete) {
        SharedPreferences.Editor editor = store.edit();
        for (Map.Entry<String, String> entry : pending.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // commit writes synchronously, so the values are stored before onComplete runs.
        editor.commit();
        // Cleared after writing, so the same writer can gather a new batch.
        pending.clear();
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
