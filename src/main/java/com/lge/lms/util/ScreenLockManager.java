package com.lge.lms.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.lge.common.CLog;

/**
 * Singleton that wakes the screen with a dim wake lock and dismisses the keyguard. initialize()
 * must run before wakeUp(), since mWakeLock and mContext are set only there.
 */
public class ScreenLockManager {
    public static final String TAG = ScreenLockManager.class.getSimpleName();

    private static final String ACTION_GRANT_TRUST = "com.lge.lms.trust.action.grant";
    private static final String ACTION_REVOKE_TRUST = "com.lge.lms.trust.action.revoke";
    private static final String EXTRA_MESSAGE = "com.lge.lms.trust.extra.message";
    private static final int DISPLAY_ON_DURATION = 5000;
    private static ScreenLockManager sInstance = new ScreenLockManager();
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private PowerManager.WakeLock mWakeLock = null;

    private ScreenLockManager() {
    }

    public static ScreenLockManager getInstance() {
        return sInstance;
    }

    private void doGrantTrust() {
        Intent intent = new Intent(ACTION_GRANT_TRUST);
        intent.setPackage("com.lge.lms");
        intent.putExtra(EXTRA_MESSAGE, "test test");
        try {
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void doRevokeTrust() {
        Intent intent = new Intent(ACTION_REVOKE_TRUST);
        intent.setPackage("com.lge.lms");
        try {
            mContext.sendBroadcast(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Releases the wake lock DISPLAY_ON_DURATION (5000 ms) later on the worker thread, or on the
     * main thread if the worker handler is not ready yet or terminate() has cleared it.
     */
    private void startWakelockTimer() {
        Handler handler = mWorkerHandler;
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Checked because several timers may be pending after repeated wakeUp()
                    // calls, and the first one to fire already released the lock.
                    if (mWakeLock.isHeld()) {
                        mWakeLock.release();
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        }, DISPLAY_ON_DURATION);
    }

    /**
     * Synchronized so concurrent wakeUp() calls do not interleave the held check with release and
     * acquire.
     */
    private synchronized void turnOnDisplay() {
        if (CLog.sIsEnabled) CLog.d(TAG, "turnOnDisplay");
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        } else {
            // ACQUIRE_CAUSES_WAKEUP only turns the screen on at acquire time, so a lock that is
            // already held cannot wake a screen that went off meanwhile.
            boolean isInteractive = false;
            try {
                // isInteractive() exists from API 20; older releases only offer isScreenOn().
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                    if (((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).isScreenOn() == true) {
                        isInteractive = true;
                    }
                } else {
                    if (((PowerManager)mContext.getSystemService(Context.POWER_SERVICE)).isInteractive() == true) {
                        isInteractive = true;
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            // Also reached when the power query threw, in which case the lock is cycled anyway.
            if (isInteractive == false) {
                CLog.e(TAG, "wake lock held but not in interactive, release and acquire to wake up device");
                mWakeLock.release();
                mWakeLock.acquire();
            }
        }
        // Each call schedules its own timer, so the first pending timer cuts every hold to 5000 ms
        // after the first acquire rather than the latest.
        startWakelockTimer();
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize: " + context);
        mContext = context;
        PowerManager manager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = manager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                PowerManager.ACQUIRE_CAUSES_WAKEUP,
                TAG);
        // Dedicated looper thread for the release timers. mWorkerHandler is set asynchronously, so
        // it can still be null right after initialize() returns.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        // The worker thread keeps running if the handler was never created.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        synchronized (this) {
            try {
                if (mWakeLock != null && mWakeLock.isHeld()) {
                    mWakeLock.release();
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        mContext = null;
    }

    public void wakeUp() {
        if (CLog.sIsEnabled) CLog.d(TAG, "wakeUp");
        turnOnDisplay();
        LmsUtil.dismissKeyguard();
    }
}
