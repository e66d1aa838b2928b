package com.lge.lms.things.service.solnolia.t20.common;

/**
 * Key names stored in device data or exchanged between components; renaming one breaks lookups of
 * data that is already stored under the old name.
 */
public class SolnoliaConstants {
    public static final String KEY_DEVICE_SSID           = "device_ssid";
    public static final String KEY_DEVICE_AP_BSSID       = "bssid";

    public static final String KEY_DEVICE_SCAN_DATA = "scan_data";

    public static final String KEY_DEVICE_IS_T20      = "is_t20";
    public static final String KEY_DEVICE_IS_BLE_T20  = "is_ble_t20";

    public static final String KEY_ENCRYPT_VALUE  = "encrypt_val";
    public static final String KEY_GET_DEVICE_INFO  = "device_info";

    public static final String SOLNOLIA_MQTT_CERT_ID = "SOLNOLIA_MQTT_CERT_ID";
    public static final String SOLNOLIA_MQTT_SUB = "SOLNOLIA_MQTT_SUB";
}
