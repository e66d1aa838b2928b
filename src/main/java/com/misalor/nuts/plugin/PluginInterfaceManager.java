package com.misalor.nuts.plugin;

import android.content.Context;
import android.content.Intent;

/**
 * The host's side of the plug-in interface: tells the app's plug-in parts (the TV part among them)
 * where the dashboard is in its life cycle, as the broadcast ACTION_DASHBOARD_LIFECYCLE within the
 * app's package, with EXTRA_STATE 0 created, 1 resumed, 2 paused, 3 destroyed.
 */
public class PluginInterfaceManager {
    public static final String ACTION_DASHBOARD_LIFECYCLE = "com.misalor.nuts.plugin.action.DASHBOARD_LIFECYCLE";
    public static final String EXTRA_STATE = "state";

    private static PluginInterfaceManager sInstance;

    private final Context context;

    private PluginInterfaceManager(Context context) {
        this.context = context;
    }

    public static synchronized PluginInterfaceManager getInstance(Context context) {
        if (sInstance == null) {
            // Only the application context is kept, so the singleton never holds on to a screen.
            sInstance = new PluginInterfaceManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void sendDashboardActivityLifeCycle(int state) {
        Intent intent = new Intent(ACTION_DASHBOARD_LIFECYCLE);
        // setPackage keeps the broadcast inside this app, so other apps cannot receive it.
        intent.setPackage(context.getPackageName());
        // The state is sent as given and is not checked against 0 to 3.
        intent.putExtra(EXTRA_STATE, state);
        context.sendBroadcast(intent);
    }
}
