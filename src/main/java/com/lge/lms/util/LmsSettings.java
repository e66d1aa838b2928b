package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.database.SettingsDb;

/**
 * Singleton for settings persisted through SettingsDb on its own looper thread; the in-memory flag
 * is the value read by callers.
 */
public class LmsSettings {
    public static final String TAG = LmsSettings.class.getSimpleName();

    private static final String USE_VOICE_UNLOCK_BY_TV = "use.voice.unlock.by.tv";

    private static LmsSettings sInstance = new LmsSettings();

    private Context mContext = null;
    private boolean mUseVoiceUnlockByTv = false;
    private boolean mUseVoiceUnlockByTvChanged = false;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private LmsSettings() {}

    public static LmsSettings getInstance() {
        return sInstance;
    }

    private void initializeSettings() {
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Stored as an integer, where only 1 means enabled.
                    boolean stored = (SettingsDb
                            .getInteger(mContext,
                                    USE_VOICE_UNLOCK_BY_TV, 0) == 1);
                    synchronized (LmsSettings.this) {
                        if (!mUseVoiceUnlockByTvChanged) {
                            mUseVoiceUnlockByTv = stored;
                        }
                    }
                }
            });
        }
    }

    private void terminateSettings() {
        synchronized (this) {
            mUseVoiceUnlockByTv = false;
            mUseVoiceUnlockByTvChanged = false;
        }
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }
        mContext = context;
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // The handler is created on the worker thread, so until it exists, posts are
                // skipped and writes are not persisted.
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                initializeSettings();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    public boolean isUseVoiceUnlockByTv() {
        return mUseVoiceUnlockByTv;
    }

    public boolean setUseVoiceUnlockByTv(final boolean enable) {
        // The memory value changes at once and returns true only on an actual change; the database
        // write happens later on the worker.
        if (mUseVoiceUnlockByTv != enable) {
            synchronized (this) {
                mUseVoiceUnlockByTv = enable;
                mUseVoiceUnlockByTvChanged = true;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SettingsDb.setIntegerValue(mContext,
                                USE_VOICE_UNLOCK_BY_TV, (enable ? 1 : 0));
                    }
                });
            }
            return (true);
        }
        return (false);
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                // Quitting drops posted writes that have not run yet.
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        terminateSettings();
        mContext = null;
    }
}
