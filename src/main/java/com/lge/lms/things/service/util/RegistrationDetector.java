package com.lge.lms.things.service.util;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;

import java.util.Hashtable;

/**
 * Process-wide registry that fans device register/unregister events out to listeners; every notify
 * holds the table lock for the whole loop, so a listener that registers or unregisters from inside
 * its callback on another thread waits until the loop ends.
 */
public class RegistrationDetector {
    public static final String TAG = RegistrationDetector.class.getSimpleName();

    private static RegistrationDetector sInstance = new RegistrationDetector();

    public static final String DATA_REGISTER_WAKE_UP = "data_register_wake_up";
    public static final String DATA_ACCOUNT_SYNC_SUPPORTED = "data_support_account";
    public static final String DATA_AISPEAKER_SUPPORTED = "data_aispeaker_supported";
    public static final String DATA_SEAMLESS_SUPPORTED = "data_seamless_supported";
    public static final String DATA_IS_REGISTER_ACCOUNT = "data_is_register_account";

    /**
     * Keyed by listener.hashCode(), so two distinct listeners with equal hash codes share one slot
     * and the later registration replaces the earlier one.
     */
    private Hashtable<Integer, Listener> mListenerTable;

    public static RegistrationDetector getInstance() {
        return sInstance;
    }

    private RegistrationDetector() {
        mListenerTable = new Hashtable<>();
    }

    public void initialize() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        // Drops every listener; callers must register again after initialize.
        mListenerTable.clear();
    }

    /**
     * Listeners are called on the caller's thread while the lock is held; an exception from one
     * listener stops delivery to the rest.
     */
    public void notifyRegisterDevice(ThingsModel.ServiceType serviceType, ThingsDevice device) {
        synchronized (mListenerTable) {
            for (Listener listener : mListenerTable.values()) {
                listener.onRegistered(serviceType, device);
            }
        }
    }

    public void notifyUnregisterDevice(ThingsModel.ServiceType serviceType, String deviceId) {
        synchronized (mListenerTable) {
            for (Listener listener : mListenerTable.values()) {
                listener.onUnregistered(serviceType, deviceId);
            }
        }
    }

    public void registerListener(Listener listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }
        synchronized (mListenerTable) {
            // Registering the same listener twice keeps a single entry, so it is notified once per
            // event.
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        mListenerTable.clear();
    }

    public void unregisterListener(Listener listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }
        synchronized (mListenerTable) {
            // Removal is by hash code, so an equal-hash listener that was never registered removes
            // whichever listener occupies that slot.
            Listener removed = mListenerTable.remove(listener.hashCode());
            if (removed == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    public interface Listener {

        void onRegistered(ThingsModel.ServiceType serviceType, ThingsDevice registeredDevice);

        void onUnregistered(ThingsModel.ServiceType serviceType, String deviceId);
    }
}
