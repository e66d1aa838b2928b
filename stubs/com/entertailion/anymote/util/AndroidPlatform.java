/*
 * Stand-in for the Anymote library's AndroidPlatform (com.entertailion.anymote, not served by any registry):
 * the Android context the discovery runs in.
 */
package com.entertailion.anymote.util;

import android.content.Context;

public class AndroidPlatform {

    private final Context context;

    public AndroidPlatform(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
