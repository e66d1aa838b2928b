package com.misalor.nuts.utils;

import android.os.SystemClock;

/**
 * Filters repeated touches.
 */
public final class TimeUtils {
    /** Touches closer together than this count as one. */
    static final long TOUCH_INTERVAL = 1000;

    /**
     * Starting at -TOUCH_INTERVAL lets the first touch pass even when elapsedRealtime is still
     * below 1000.
     */
    private static long lastTouchTime = -TOUCH_INTERVAL;

    private TimeUtils() {
    }

    /** True for a touch that comes at least TOUCH_INTERVAL after the last one taken; it is then the last one. */
    public static synchronized boolean checkLastTouchTime() {
        // Counts since boot and does not jump when the wall clock changes. The state is static, so
        // a tap on one listener blocks all others for a second.
        long now = SystemClock.elapsedRealtime();
        if (now - lastTouchTime < TOUCH_INTERVAL) {
            return false;
        }
        lastTouchTime = now;
        return true;
    }
}
