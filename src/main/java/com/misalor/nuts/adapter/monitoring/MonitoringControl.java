package com.misalor.nuts.adapter.monitoring;

import android.content.Context;

import timber.log.Timber;

/**
 * Control of the monitoring of the user's Amazon DRS products, started again by the screens that
 * paused it. Nothing in the app watches the products itself yet, so starting is only logged.
 */
public class MonitoringControl {
    private static MonitoringControl instance;

    private MonitoringControl() {
    }

    /**
     * Creates the one shared instance on first use; synchronized so concurrent first calls get the
     * same one. The context is not used.
     */
    public static synchronized MonitoringControl getInstance(Context context) {
        if (instance == null) {
            instance = new MonitoringControl();
        }
        return instance;
    }

    public void amazonStartMonitoring() {
        Timber.d("Amazon DRS monitoring started");
    }
}
