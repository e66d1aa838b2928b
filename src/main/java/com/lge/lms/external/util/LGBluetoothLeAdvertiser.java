package com.lge.lms.external.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.Process;
import android.text.TextUtils;

import com.lge.bluetooth.le.LGAdvertiseData;
import com.lge.common.CLog;
import com.lge.common.CUtil;

/**
 * Class representing the Bluetooth LE advertising.
 */
public class LGBluetoothLeAdvertiser {

    public static final String TAG = LGBluetoothLeAdvertiser.class.getSimpleName();
    private static final int MAX_LEGACY_ADVERTISING_DATA_BYTES = 31;

    /**
     * Starts legacy BLE advertising, or the extended advertiser when running as the system uid and
     * that API is present. The service UUID and manufacturer data always go in the advertising
     * packet, the device name only in the scan response. Failures are logged, never thrown.
     */
    public static void startAdvertising(
            BluetoothAdapter bluetoothAdapter,
            int advertiseMode,
            ParcelUuid serviceUuid,
            int manufacturerId, byte[] manufacturerData,
            boolean includeDeviceAddressInAdvData, boolean includeDeviceName,
            AdvertiseCallback callback) {
        // The BLE advertising API first appears in Lollipop, so older releases only log and
        // return.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "startAdvertising not supported");
            return;
        }

        try {
            AdvertiseSettings settings = null;
            // The vendor path needs both the system uid and the class and method found at run
            // time; otherwise the standard advertiser is used.
            if (Process.myUid() == Process.SYSTEM_UID
                    && CUtil.isClass("com.lge.bluetooth.le.LGAdvertiseData")
                    && CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "getLGBluetoothLeAdvertiser")) {
                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
                settingsBuilder.setAdvertiseMode(advertiseMode);
                settings = settingsBuilder.build();

                LGAdvertiseData.Builder advertiseDataBuilder = new LGAdvertiseData.Builder();
                advertiseDataBuilder.addManufacturerData(manufacturerId, manufacturerData);
                advertiseDataBuilder.addServiceUuid(serviceUuid);
                // Only this path can carry the device address; the standard path ignores
                // includeDeviceAddressInAdvData.
                advertiseDataBuilder.setIncludeDeviceAddress(includeDeviceAddressInAdvData);
                LGAdvertiseData advertiseData = advertiseDataBuilder.build();

                LGAdvertiseData.Builder scanResponseBuilder = new LGAdvertiseData.Builder();
                scanResponseBuilder.setIncludeDeviceName(includeDeviceName);
                LGAdvertiseData scanResponse = scanResponseBuilder.build();

                getLGBluetoothLeAdvertiser(bluetoothAdapter).startAdvertising(settings, advertiseData, scanResponse, callback);
            } else {
                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
                settingsBuilder.setAdvertiseMode(advertiseMode);
                settings = settingsBuilder.build();

                AdvertiseData.Builder advertiseDataBuilder = new AdvertiseData.Builder();
                advertiseDataBuilder.addManufacturerData(manufacturerId, manufacturerData);
                advertiseDataBuilder.addServiceUuid(serviceUuid);
                AdvertiseData advertiseData = advertiseDataBuilder.build();

                // The length check uses the name from DeviceNameManager, while the scan response
                // carries the adapter's own name, so the two should match.
                String deviceName = DeviceNameManager.getInstance().getDeviceName();
                if (!TextUtils.isEmpty(deviceName)) {
                    // Counted in encoded bytes, not characters, plus the two-byte length and type
                    // header of the name field: nine characters of three bytes each give 27 bytes,
                    // which passes, while ten give 30 and the name is dropped.
                    int numBytes = deviceName.getBytes().length;
                    // A longer name cannot fit in a legacy scan response, so the request would
                    // fail rather than advertise without the name.
                    if (numBytes + 2 > MAX_LEGACY_ADVERTISING_DATA_BYTES) {
                        // do not send device name if it's too long
                        if (CLog.sIsEnabled) CLog.d(TAG, "startAdvertising too long deviceName: " + deviceName);
                        includeDeviceName = false;
                    }
                }

                AdvertiseData.Builder scanResponseBuilder = new AdvertiseData.Builder();
                scanResponseBuilder.setIncludeDeviceName(includeDeviceName);
                AdvertiseData scanResponse = scanResponseBuilder.build();

                // This advertiser can be null when Bluetooth is off; the resulting exception is
                // caught and logged below.
                BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                bluetoothLeAdvertiser.startAdvertising(settings, advertiseData, scanResponse, callback);
            }
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * BluetoothAdapter.getLGBluetoothLeAdvertiser() exists only in LG's framework, so it is looked
     * up at run time.
     */
    private static com.lge.bluetooth.le.LGBluetoothLeAdvertiser getLGBluetoothLeAdvertiser(BluetoothAdapter bluetoothAdapter) throws Exception {
        return (com.lge.bluetooth.le.LGBluetoothLeAdvertiser) BluetoothAdapter.class.getMethod("getLGBluetoothLeAdvertiser").invoke(bluetoothAdapter);
    }

    /**
     * The callback must be the same instance passed to startAdvertising, and the same branch test
     * decides which advertiser stops it.
     */
    public static void stopAdvertising(BluetoothAdapter bluetoothAdapter, AdvertiseCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "stopAdvertising not supported");
            return;
        }

        try {
            if (Process.myUid() == Process.SYSTEM_UID
                    && CUtil.isClass("com.lge.bluetooth.le.LGAdvertiseData")
                    && CUtil.hasMethod("android.bluetooth.BluetoothAdapter", "getLGBluetoothLeAdvertiser")) {
                getLGBluetoothLeAdvertiser(bluetoothAdapter).stopAdvertising(callback);
            } else {
                BluetoothLeAdvertiser bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
                bluetoothLeAdvertiser.stopAdvertising(callback);
            }
        } catch (Error e) {
            CLog.exception(TAG, e);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
