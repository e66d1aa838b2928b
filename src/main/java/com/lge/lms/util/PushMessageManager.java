package com.lge.lms.util;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lge.common.CLog;
import com.lge.lms.R;

import java.util.Hashtable;

/**
 * Singleton that fetches the push token and fans tokens and messages out to listeners, keyed by
 * hashCode.
 */
public class PushMessageManager {
    /** Read from the setting R.string.lms_push_sender_id by initialize. */
    private static String SENDER_ID = null;

    public static final String TAG = "PushMessageManager";
    private static PushMessageManager sInstance = new PushMessageManager();

    public interface IPushMessageManager {
        public void onTokenRefresh(String token);
        public void onMessageReceived(String[] data);
    }

    private Hashtable<Integer, IPushMessageManager> mListenerTable = new Hashtable<Integer, IPushMessageManager>();
    private Context mContext = null;

    private PushMessageManager() {

    }

    /**
     * Accepts a message only when its sender equals SENDER_ID. A null sender returns false, and so
     * does any sender before initialize.
     */
    public static boolean checkFrom(String from) {
        if (SENDER_ID != null && SENDER_ID.equals(from)) {
            return true;
        }
        return false;
    }

    public static PushMessageManager getInstance() {
        return sInstance;
    }

    /**
     * Blocking token fetch scoped to SENDER_ID. Returns null on any failure, and listeners in
     * refreshToken then receive that null.
     */
    public String getToken() {
        String token = null;

        try {
            token = FirebaseInstanceId.getInstance().getToken(SENDER_ID, "FCM");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getToken token received: " + (token != null));
        }

        return token;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize: " + context);
        }

        mContext = context;
        SENDER_ID = context.getString(R.string.lms_push_sender_id);
    }

    public void refreshToken() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "refreshToken");
        }

        String token = getToken();

        synchronized(mListenerTable) {
            for (IPushMessageManager value : mListenerTable.values()) {
                value.onTokenRefresh(token);
            }
        }
    }

    public void registerListener(IPushMessageManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }

        synchronized(mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    /**
     * The same array instance goes to every listener, so one listener's changes are visible to the
     * rest. Logging the array prints its identity, not its contents.
     */
    public void sendMessage(String ... data) {
        if (data == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "sendMessage data: " + data);
        }

        synchronized(mListenerTable) {
            for (IPushMessageManager value : mListenerTable.values()) {
                value.onMessageReceived(data);
            }
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        mContext = null;
    }

    public void unregisterListener(IPushMessageManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }

        synchronized(mListenerTable) {
            IPushMessageManager notificationSettings = mListenerTable.remove(listener.hashCode());

            if (notificationSettings == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }
}
