package com.lge.lms.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Looper thread that fills BatteryTrigger's worker handler and looper fields; they stay null until
 * run starts.
 */
class BatteryWorkerThread extends Thread {
    final BatteryTrigger batteryTrigger;

    BatteryWorkerThread(BatteryTrigger trigger) {
        super();
        batteryTrigger = trigger;
    }

    @Override
    public void run() {
        Looper.prepare();
        batteryTrigger.mWorkerHandler = new Handler();
        batteryTrigger.mWorkerLooper = Looper.myLooper();
        Looper.loop();
    }
}
