package com.lge.lms.things.ui.notification;

import android.content.Intent;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Keeps one channel as the foreground-service notification (value true) and shows any other
 * channels as plain ongoing notifications (value false).
 */
public class ForegroundServiceManager {
    public static final String TAG = ForegroundServiceManager.class.getSimpleName();

    private static ForegroundServiceManager sInstance = new ForegroundServiceManager();

    private Hashtable<String, Boolean> mOngoingNotiTable = new Hashtable<>();

    private ForegroundServiceManager() {}

    /**
     * After the foreground channel stops, promotes the first remaining non-foreground channel, in
     * Hashtable iteration order, to foreground; only one is promoted.
     */
    private void changeForegroundNoti() {
        if (mOngoingNotiTable.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "changeForegroundNoti");

        // Iterates over a copy of the keys so concurrent puts or removes cannot break the loop.
        for (String key : new ArrayList<>(mOngoingNotiTable.keySet())) {
            Boolean value = mOngoingNotiTable.get(key);

            if (!value) {
                synchronized (mOngoingNotiTable) {
                    mOngoingNotiTable.put(key, true);
                }
                NotificationManager.getInstance().updateForegroundNotification(key);
                break;
            }
        }
    }

    public static ForegroundServiceManager getInstance() {
        return sInstance;
    }


    public void initialize() {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize");
        mOngoingNotiTable.clear();
    }

    public void startForgroundService(String channel, Intent intent, String notificationText) {
        if (channel == null || intent == null || notificationText == null) {
            return;
        }

        boolean existForegroundNoti = false;

        // An already-registered channel is ignored rather than restarted.
        for (String key : new ArrayList<>(mOngoingNotiTable.keySet())) {
            if (key.equals(channel)) {
                CLog.w(TAG, "startForgroundService already stared");
                return;
            }

            Boolean value = mOngoingNotiTable.get(key);

            if (value) {
                existForegroundNoti = true;
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "startForgroundService id: " + channel + ", existForegroundNoti: " + existForegroundNoti);

        // Only the first channel starts the foreground service; e.g. starting A then B makes A
        // true and B false.
        if (existForegroundNoti) {
            mOngoingNotiTable.put(channel, false);
            NotificationManager.getInstance().makeOnGoingNotification(channel, intent, notificationText, null);
        } else {
            mOngoingNotiTable.put(channel, true);
            NotificationManager.getInstance().startForegroundNotification(channel, intent, notificationText);
        }
    }

    public void stopForgroundService(String channel) {
        if (channel == null) {
            return;
        }

        if (!mOngoingNotiTable.containsKey(channel)) {
            CLog.w(TAG, "stopForgroundService not exist id: " + channel);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "stopForgroundService id: " + channel);

        boolean isForegroundNoti = false;

        // Re-checks under the lock because another thread may have removed the channel after the
        // earlier containsKey.
        synchronized (mOngoingNotiTable) {
            if (mOngoingNotiTable.containsKey(channel)) {
                isForegroundNoti = mOngoingNotiTable.remove(channel);
            }
        }

        if (isForegroundNoti) {
            NotificationManager.getInstance().stopForeground(channel);
            changeForegroundNoti();
        } else {
            NotificationManager.getInstance().clearOnGoingNotification(channel);
        }

    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        mOngoingNotiTable.clear();
    }
}
