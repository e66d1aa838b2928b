package com.misalor.nuts.setup;

import android.content.Context;

import com.misalor.nuts.utils.InjectorUtils;

/**
 * State of the first-run setup.
 */
public class SetupUtils {
    public static final String PREF_MIGRATION_COMPLETED = "setup_migration_completed";

    /** Records that the user's data has been moved into the first home. */
    public static void putMigrationCompleted(Context context, boolean completed) {
        // apply() updates memory at once but writes to disk in the background, so the flag can be
        // lost if the process dies immediately.
        InjectorUtils.getPrivateSharedPreference(context).edit().putBoolean(PREF_MIGRATION_COMPLETED, completed).apply();
    }
}
