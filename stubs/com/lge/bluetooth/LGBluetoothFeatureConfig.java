/*
 * Stand-in for LG's Bluetooth feature flags (com.lge.bluetooth, part of LG's device framework, which no
 * registry serves). The device this build runs on has none of LG's background BLE features.
 */
package com.lge.bluetooth;

public class LGBluetoothFeatureConfig {

    public static boolean isSupportBackgroundBle() {
        return false;
    }

    public static boolean isSupportBackgroundBleScan() {
        return false;
    }
}
