package com.lge.lms.util;

import android.content.Context;
import android.os.Bundle;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Singleton registry of connected services keyed by key, with listeners keyed by their hashCode().
 */
public class ServiceInfoManager {
    public static final String TAG = ServiceInfoManager.class.getSimpleName();

    public class Info {
        public String key = null;
        public String packageName = null;
        public long connectTime = -1;
        public Bundle data = new Bundle();
    }

    public interface IServiceInfoManager {
        void onServiceInfoAdded(Info info);
        void onServiceInfoRemoved(Info info);
    }

    private static ServiceInfoManager sInstance = new ServiceInfoManager();
    private Context mContext = null;
    private Hashtable<String, Info> mInfoTable = new Hashtable<>();
    private Hashtable<Integer, IServiceInfoManager> mListenerTable = new Hashtable<>();

    private ServiceInfoManager() {
    }

    public static ServiceInfoManager getInstance() {
        return sInstance;
    }

    public void addInfo(String key, String packageName) {
        if (key == null || packageName == null) {
            CLog.e(TAG, "addInfo invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "addInfo key: " + key + ", packageName: " + packageName);
        Info info = new Info();
        info.key = key;
        info.packageName = packageName;
        info.connectTime = System.currentTimeMillis();
        synchronized (mInfoTable) {
            // An existing entry with the same key is replaced, and listeners are still told about
            // an addition.
            mInfoTable.put(key, info);
        }
        synchronized (mListenerTable) {
            // Listeners are called while the table lock is held, so a callback that registers or
            // unregisters on another thread will block until notification finishes.
            for (Map.Entry<Integer, IServiceInfoManager> entry : mListenerTable.entrySet()) {
                IServiceInfoManager listener = entry.getValue();
                if (listener != null) {
                    listener.onServiceInfoAdded(info);
                }
            }
        }
    }

    public List<Info> getInfo() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getInfo");
        synchronized (mInfoTable) {
            List<Info> list = new ArrayList<>();
            list.addAll(mInfoTable.values());
            return list;
        }
    }

    public void initialize(Context context) {
        mContext = context;
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
        synchronized (mInfoTable) {
            // Clears entries but keeps registered listeners across re-initialization.
            mInfoTable.clear();
        }
    }

    public void registerListener(IServiceInfoManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "registerListener: " + listener.hashCode());
        synchronized (mListenerTable) {
            // Two distinct listeners with equal hashCode() overwrite each other; re-registering
            // the same listener is idempotent.
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void removeInfo(String key) {
        if (key == null) {
            CLog.e(TAG, "removeInfo invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "removeInfo key: " + key);
        Info info;
        synchronized (mInfoTable) {
            // info is null when the key was absent, and listeners receive that null.
            info = mInfoTable.remove(key);
        }
        synchronized (mListenerTable) {
            for (Map.Entry<Integer, IServiceInfoManager> entry : mListenerTable.entrySet()) {
                IServiceInfoManager listener = entry.getValue();
                if (listener != null) {
                    // Called even when nothing was removed, so implementations must accept a null
                    // info.
                    listener.onServiceInfoRemoved(info);
                }
            }
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        mContext = null;
    }

    public void unregisterListener(IServiceInfoManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        synchronized (mListenerTable) {
            if (mListenerTable.remove(listener.hashCode()) == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }
}
