/*
 * Stand-in for LG's BLE advertiser (com.lge.bluetooth.le, part of LG's device framework, which no registry
 * serves; LG's BluetoothAdapter.getLGBluetoothLeAdvertiser() hands it out). It advertises through the
 * platform's BluetoothLeAdvertiser.
 */
package com.lge.bluetooth.le;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

public class LGBluetoothLeAdvertiser {
    private final BluetoothLeAdvertiser mAdvertiser;

    public LGBluetoothLeAdvertiser(BluetoothLeAdvertiser advertiser) {
        mAdvertiser = advertiser;
    }

    public void startAdvertising(AdvertiseSettings settings, LGAdvertiseData advertiseData,
            LGAdvertiseData scanResponse, AdvertiseCallback callback) {
        mAdvertiser.startAdvertising(settings, advertiseData.mData, scanResponse.mData, callback);
    }

    public void stopAdvertising(AdvertiseCallback callback) {
        mAdvertiser.stopAdvertising(callback);
    }
}
