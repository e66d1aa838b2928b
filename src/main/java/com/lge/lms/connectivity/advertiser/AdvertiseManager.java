package com.lge.lms.connectivity.advertiser;

import android.content.Context;
import android.os.Build;

import com.lge.common.CLog;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.model.LmsModel.ScanNetworkType;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Singleton that forwards start, stop and status requests to a BleAdvertiser and fans its status
 * changes out to registered listeners. Only ScanNetworkType.BLE is acted on; other types are
 * ignored.
 */
public class AdvertiseManager {
    public static final String TAG = "AdvertiseManager";

    private static AdvertiseManager sInstance;

    private Context mContext = null;
    /**
     * Listeners are keyed by hashCode(), so two listeners with equal hash codes replace each
     * other, and registering the same listener twice keeps one entry.
     */
    private Hashtable<Integer, IAdvertiseManager> mListenerTable = new Hashtable<>();
    private BleAdvertiser mBleAdvertiser = null;

    private AdvertiseManager() {
    }

    /**
     * AdvertiseManager internal listener interface class.
     */
    public abstract class IAdvertiseManager {
        /**
         * Empty default so subclasses override only what they need. It is called while the
         * listener table is locked, so it should not block.
         */
        void onAdvStatusChanged(ScanNetworkType scanNetworkType, OnOffStatus status) {
        }
    }

    static {
        // Created eagerly at class load, so getInstance() never returns null. initialize() must
        // still run before advertising does anything.
        sInstance = new AdvertiseManager();
    }

    /**
     * Get singleton instance of AdvertiseManager.
     */
    public static AdvertiseManager getInstance() {
        return sInstance;
    }

    /**
     * Initializes AdvertiseManager
     *
     * @param context Application context
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        this.mContext = context;

        // Below Lollipop no BleAdvertiser is created. mBleAdvertiser then stays null and every
        // advertise call becomes a no-op or returns false.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleAdvertiser = new BleAdvertiser();
            mBleAdvertiser.initialize(context, new BleAdvertiser.IBleAdvertiser() {
                @Override
                public void onAdvStatusChanged(OnOffStatus status) {
                    // Holds the same lock as register and unregister, so other threads cannot
                    // change the table during iteration. A listener that unregisters itself from
                    // this callback still works, because the lock is reentrant on the same thread
                    // and the loop runs over a copy of the values.
                    synchronized (AdvertiseManager.this.mListenerTable) {
                        for (IAdvertiseManager listener : new ArrayList<>(AdvertiseManager.this.mListenerTable.values())) {
                            listener.onAdvStatusChanged(ScanNetworkType.BLE, status);
                        }
                    }
                }
            });
        }
    }

    /**
     * Check ble advertise is running. Success open BluetoothGattServer when onSuccess.onStartsuccess <br>
     * <br>
     *
     * @param scanNetworkType Ble only
     * @return on success true.
     */
    public boolean isAdvertising(ScanNetworkType scanNetworkType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isAdvertising scanNetworkType: " + scanNetworkType);
        }

        // Reports the last status set by the advertise callbacks, not a live query. It stays false
        // until the asynchronous start succeeds.
        if (scanNetworkType == ScanNetworkType.BLE && mBleAdvertiser != null) {
            return mBleAdvertiser.isStarted();
        } else {
            return false;
        }
    }

    /**
     * Register AdvertiseManager event listener. <br/>
     * <br/>
     * It needs to unregisterListener at corresponding callback. <br/>
     * <br/>
     *
     * @param listener To receive advertiser callbacks.
     */
    public void registerListener(IAdvertiseManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }

        synchronized (mListenerTable) {
            // put() overwrites any entry with the same hash code.
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    /**
     * Start ble advertise. Open BluetoothGattServer when onSuccess.onStartsuccess <br>
     * <br>
     *
     * @param scanNetworkType Ble only.
     * @param data Advertise data for ble.
     */
    public void startAdvertise(ScanNetworkType scanNetworkType, byte[] data) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startAdvertise scanNetworkType: " + scanNetworkType);
        }

        if (scanNetworkType == ScanNetworkType.BLE && mBleAdvertiser != null) {
            // The start is asynchronous. The outcome arrives later through onAdvStatusChanged, and
            // the boolean returned here is dropped.
            mBleAdvertiser.start(data);
        }
    }

    /**
     * Stop ble advertise. Clear BluetoothGattServer.
     *
     * @param scanNetworkType Ble only.
     */
    public void stopAdvertise(ScanNetworkType scanNetworkType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopAdvertise scanNetworkType: " + scanNetworkType);
        }

        if (scanNetworkType == ScanNetworkType.BLE && mBleAdvertiser != null) {
            mBleAdvertiser.stop();
        }
    }

    /**
     * Terminates AdvertiseManager. <br>
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // The listener table is not cleared here, so registered listeners stay in place across
        // terminate and initialize.
        if (mBleAdvertiser != null) {
            mBleAdvertiser.terminate();
        }

        mContext = null;
    }

    /**
     * Unregisters listener. Unregister at corresponding callback.
     *
     * @param listener IAdvertiseManager which unregister
     */
    public void unregisterListener(IAdvertiseManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }

        synchronized (mListenerTable) {
            // remove() uses only the hash code, so a different listener object with the same hash
            // code would be removed instead.
            if (mListenerTable.remove(listener.hashCode()) == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }
}
