package com.lge.lms.connectivity.advertiser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.content.Context;
import android.os.ParcelUuid;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.external.util.LGBluetoothLeAdvertiser;
import com.lge.lms.external.util.QuietModeManager;
import com.lge.lms.model.BleModel.BleService;
import com.lge.lms.model.LmsModel.OnOffStatus;

/**
 * Starts and stops BLE advertising and opens a GATT server once advertising is confirmed.
 * mIsListen holds the state reported by isStarted().
 */
public class BleAdvertiser {
    public static final String TAG = "BleAdvertiser";

    private BluetoothManager mBluetoothManager = null;
    private BluetoothGattServer mBluetoothGattServer = null;
    /**
     * Null on devices without Bluetooth. start() and stop() then return false.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private boolean mIsListen = false;
    private Context mContext = null;
    private boolean mIsServiceAdded = false;
    /**
     * Static, so one service object is shared by every instance. mIsServiceAdded tracks whether it
     * is registered on the current server.
     */
    private static BluetoothGattService sLeccpService = new BluetoothGattService(
            BleService.UUID_LECCP_CONTROL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private IBleAdvertiser mListener = null;

    /**
     * BleAdvertiser internal listener interface class.
     */
    public interface IBleAdvertiser {
        void onAdvStatusChanged(OnOffStatus status);
    }

    private BluetoothGattServerCallback mServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onConnectionStateChange addr: " + device.getAddress() + ", status: "
                        + status + ", newState:" + newState);
            }

            // Retries adding the service on any connection change if the earlier add has not been
            // confirmed.
            if (!mIsServiceAdded && mBluetoothGattServer != null) {
                mBluetoothGattServer.addService(sLeccpService);
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onConnectionStateChange addService");
                }
            }
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onServiceAdded status: " + status + ", service:" + service.getUuid());
            }

            // Sets the flag only when the reported UUID matches this constant. Any other UUID
            // leaves it false, so later connection changes call addService again.
            if (service.getUuid().equals(BleService.UUID_LECCP_SERVICE)) {
                mIsServiceAdded = true;
            }
        }
    };

    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        private void onFailure() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onFailure");
            }

            try {
                // Cleared before notifying, so isStarted() is already false inside the OFF
                // callback.
                mIsListen = false;

                if (mListener != null) {
                    mListener.onAdvStatusChanged(OnOffStatus.OFF);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        private void onSuccess() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onSuccess");
            }

            try {
                // Opens the server only once. Repeated success callbacks, such as an
                // already-started result, reuse the existing server.
                if (mBluetoothGattServer == null && mBluetoothManager != null) {
                    mBluetoothGattServer = mBluetoothManager.openGattServer(mContext,
                            mServerCallback);
                    if (mBluetoothGattServer == null) {
                        CLog.w(TAG, "onSuccess openGattServer fail");
                        
                        // stop() clears mIsListen, closes any server and releases quiet mode, then
                        // returns without sending an ON status.
                        stop();
                        return;
                    }

                    if (!mIsServiceAdded) {
                        mBluetoothGattServer.addService(sLeccpService);
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onSuccess addService");
                        }
                    }
                }

                // Set only after the GATT server exists, so isStarted() never reports true without
                // one.
                mIsListen = true;

                if (mListener != null) {
                    mListener.onAdvStatusChanged(OnOffStatus.ON);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        @Override
        public void onStartFailure(int errorCode) {
            CLog.e(TAG, "onStartFailure errorCode:  " + errorCode);

            // An already started advertisement (3) or code 0 is treated as success.
            if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED
                    || errorCode == 0) {
                // Both cases lead to the same path as onStartSuccess.
                onSuccess();
            } 

            else {
                onFailure();
            }
        }

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStartSuccess settingsInEffect:  " + settingsInEffect);
            }

            onSuccess();
        }
    };

    /**
     * Initializes BleAdvertiser.
     *
     * @param context Application context.
     * @param listener Listener to receive Ble Advertiser callbacks
     */
    public void initialize(Context context, IBleAdvertiser listener) {
        if (context == null) {
            CLog.e(TAG, "initialize invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context);
        }

        // Resets the state but leaves any existing server untouched. A prior terminate() or stop()
        // has already closed it.
        mIsListen = false;
        mContext = context;
        mListener = listener;
        mBluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Check ble advertise is running. Success open BluetoothGattServer when onStartsuccess <br>
     * <br>
     *
     * @return True when ble advertise is running.
     */
    public boolean isStarted() {
        return mIsListen;
    }

    /**
     * Start ble advertise. Open BluetoothGattServer when onSuccess.onStartsuccess <br>
     *
     * @param data Advertise data for ble
     * @return True when on success.
     */
    public boolean start(byte[] data) {
        if (mBluetoothAdapter == null) {
            CLog.w(TAG, "start not initialized");
            return false;
        }

        // A null payload is rejected before Bluetooth or quiet mode is touched.
        if (data == null) {
            CLog.e(TAG, "start invalid parameter");
            return false;
        }

        // If the adapter is off, quiet mode is tried as a fallback. Advertising proceeds only if
        // the adapter is on or enableQuietMode succeeds.
        if (!mBluetoothAdapter.isEnabled()
                && !QuietModeManager.getInstance().enableQuietMode(TAG)) {
            CLog.w(TAG,
                    "start bt not enabled fail adapter: " + mBluetoothAdapter.isEnabled()
                            + ", quiteMode: " + QuietModeManager.getInstance().isEnabled());
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "start");
        }

        try {
            // Logging errors are contained so that formatting the payload cannot stop advertising
            // from starting.
            try {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG,
                            "start manufactureData: " + CUtil.byteArrayToString(data));
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            LGBluetoothLeAdvertiser.startAdvertising(mBluetoothAdapter, AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY,
                    new ParcelUuid(BleService.UUID_LECCP_CONTROL), 196,
                    data, false, true, mAdvertiseCallback);

            // True means the request was issued, not that advertising started. The result comes
            // later through mAdvertiseCallback.
            return true;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return false;
    }

    /**
     * Stop ble advertise. Clear BluetoothGattServer.
     *
     * @return True on success.
     */
    public boolean stop() {
        // Cleared first, so isStarted() is false even when the adapter is missing.
        mIsListen = false;

        if (mBluetoothAdapter == null) {
            CLog.w(TAG, "stop not initialized");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stop");
        }

        try {
            LGBluetoothLeAdvertiser.stopAdvertising(mBluetoothAdapter, mAdvertiseCallback);
            // The finally block still runs, so the server is closed and quiet mode is released on
            // both the success and exception paths.
            return true;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (mBluetoothGattServer != null) {
                try {
                    mBluetoothGattServer.clearServices();
                    mBluetoothGattServer.close();
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                // Nulled even if close() threw, so the next success opens a fresh server.
                mBluetoothGattServer = null;
            }

            mIsServiceAdded = false;

            // Always called, even if start() never enabled quiet mode.
            QuietModeManager.getInstance().disableQuietMode(TAG);
        }

        return false;
    }

    /**
     * Terminate BleAdvertiser.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // stop() runs first, while the manager and listener are still set, so cleanup finishes
        // before the references are dropped. No OFF status is sent to the listener.
        stop();
        mBluetoothManager = null;
        mBluetoothGattServer = null;
        mListener = null;
        mContext = null;
    }
}
