package com.misalor.nuts;

import android.app.Application;
import android.content.Intent;

import timber.log.Timber;

/**
 * The app's process: plants the log tree and starts the lms service that hosts the device layer.
 */
public class STQApplication extends Application {
    /** Named by string, as LmsUtil names it. */
    static final String LMS_SERVICE = "com.lge.lms.LmsService";

    @Override
    public void onCreate() {
        super.onCreate();
        // Plants the debug tree only when none is planted, so trees are not doubled.
        if (Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        // A refused start, from the background or for lack of permission, is logged and the app
        // runs on.
        try {
            startService(new Intent().setClassName(this, LMS_SERVICE));
        } catch (IllegalStateException | SecurityException e) {
            Timber.w(e, "lms service not started");
        }
    }
}
