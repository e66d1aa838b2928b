package com.lge.lms.external.util;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.lge.common.CLog;

import java.util.Hashtable;

/**
 * The name the user gave this device, as other devices show it. Listeners hear when it changes.
 */
public class DeviceNameManager {
    public static final String TAG = DeviceNameManager.class.getSimpleName();

    private static DeviceNameManager sInstance = new DeviceNameManager();

    public interface IDeviceNameManager {
        void onNameChanged(String deviceName);
    }

    /**
     * Keyed by hashCode, as in ActivityManager: listeners with equal hash codes replace each
     * other.
     */
    private final Hashtable<Integer, IDeviceNameManager> mListenerTable = new Hashtable<Integer, IDeviceNameManager>();
    private Context mContext = null;
    private String mDeviceName = null;

    /**
     * onChange runs on the main thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            String before = mDeviceName;
            String after = readDeviceName();
            // readDeviceName never returns null, so this comparison is safe even when before is
            // null. Setting the same name again notifies no one.
            if (!after.equals(before)) {
                mDeviceName = after;
                synchronized (mListenerTable) {
                    for (IDeviceNameManager listener : mListenerTable.values()) {
                        listener.onNameChanged(after);
                    }
                }
            }
        }
    };

    private DeviceNameManager() {
    }

    public static DeviceNameManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
        mContext = context;
        // This read must come after mContext is set; without a context only Build.MODEL is read.
        mDeviceName = readDeviceName();
        try {
            // A failed registration is only logged, and the name then stays as read above.
            context.getContentResolver().registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVICE_NAME), false, mObserver);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        if (mContext != null) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
        }
        // Once the context is cleared, later reads give Build.MODEL, while getDeviceName keeps the
        // cached name.
        mContext = null;
    }

    /**
     * Never null: the device's settings name, else the model name.
     */
    public String getDeviceName() {
        // Before initialize this caches Build.MODEL, and initialize reads the name again.
        if (mDeviceName == null) {
            mDeviceName = readDeviceName();
        }
        return mDeviceName;
    }

    public void registerListener(IDeviceNameManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }
        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void unregisterListener(IDeviceNameManager listener) {
        if (listener == null) {
            CLog.w(TAG, "unregisterListener null parameter");
            return;
        }
        synchronized (mListenerTable) {
            mListenerTable.remove(listener.hashCode());
        }
    }

    private String readDeviceName() {
        String name = null;
        if (mContext != null) {
            name = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        // A missing or empty setting falls back to the model name.
        return TextUtils.isEmpty(name) ? Build.MODEL : name;
    }
}
