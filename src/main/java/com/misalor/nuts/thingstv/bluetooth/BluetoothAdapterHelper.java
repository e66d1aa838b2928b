package com.misalor.nuts.thingstv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.util.Log;

/**
 * Static helpers sharing one lazily fetched default adapter.
 */
public class BluetoothAdapterHelper {
    private static final String TAG = "BluetoothAdapterHelper";
    private static BluetoothAdapter sBtAdapter;

    /**
     * Returns true without a call when already off; otherwise returns whether the disable request
     * was accepted.
     */
    public static boolean disableBluetooth() {
        if (sBtAdapter == null) {
            sBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (isBluetoothEnable()) {
            Log.i(TAG, "bt disable");
            return sBtAdapter.disable();
        } else {
            return true;
        }
    }

    public static boolean enableBluetooth() {
        if (sBtAdapter == null) {
            sBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (!isBluetoothEnable()) {
            Log.i(TAG, "bt enable");
            return sBtAdapter.enable();
        } else {
            return true;
        }
    }

    /**
     * The default adapter is null on devices without Bluetooth, which makes isEnabled throw here.
     */
    public static boolean isBluetoothEnable() {
        if (sBtAdapter == null) {
            sBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return sBtAdapter.isEnabled();
    }
}
