package com.misalor.nuts.utils;

import android.content.Context;

import org.json.JSONException;

/**
 * The app's translated texts looked up by their key (the CP_... string names), as the server's
 * suggestions name them.
 */
public class LanguagePackUtils {
    private static LanguagePackUtils instance;

    private final Context context;

    private LanguagePackUtils(Context context) {
        this.context = context;
    }

    public static synchronized LanguagePackUtils getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the singleton holds no activity.
            instance = new LanguagePackUtils(context.getApplicationContext());
        }
        return instance;
    }

    /** The text of the key in the app's language; null when the app has no such text. */
    public String getStringFromCpPack(String key) throws JSONException {
        // getIdentifier returns 0 when this package has no string of that name. A null key takes
        // the same path, and both give null.
        int id = key == null ? 0 : context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
