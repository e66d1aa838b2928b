package com.misalor.nuts;

import android.app.Activity;
import android.os.Handler;

import com.misalor.nuts.dashboard.web.CordovaWebInterface;

/**
 * The web app bridge of the screen that shows the web app (or the dashboard): made by that screen
 * (its handler takes the web app's messages), found by the views inside it through getInstance.
 */
public class CordovaDashboardInterface {
    private static CordovaDashboardInterface instance;
    private final CordovaWebInterface webInterface;

    public CordovaDashboardInterface(Activity activity, Handler handler) {
        webInterface = new CordovaWebInterface(activity, handler);
        // Each new bridge replaces the one before in instance. Nothing here clears it.
        instance = this;
    }

    /** The bridge made last, or null before a screen made one. */
    public static CordovaDashboardInterface getInstance() {
        return instance;
    }

    public CordovaWebInterface getInterface() {
        return webInterface;
    }
}
