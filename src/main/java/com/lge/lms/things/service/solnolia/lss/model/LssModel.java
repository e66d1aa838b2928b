package com.lge.lms.things.service.solnolia.lss.model;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;

@SuppressWarnings("WeakerAccess")
public class LssModel {
    private static final String TAG = LssModel.class.getSimpleName();

    /**
     * Maps between LSS device code strings and ThingsModel.DeviceType; both directions must list
     * the same pairs so a code round-trips.
     */
    public static class DeviceType {
        private static final String UNKNOWN = "UNKNOWN";
        private static final String LAUNDRY = "DEVICE_WASHER";
        private static final String DRYER = "DEVICE_DRYER";
        private static final String REFRIGERATOR = "DEVICE_REFRIGERATOR";
        private static final String WATER = "DEVICE_WATER_PURIFIER";
        private static final String AIRCON = "DEVICE_AIR_CONDITIONER";
        private static final String AIR_PURIFIER = "DEVICE_AIR_PURIFIER";
        private static final String DISHWASHER = "DEVICE_DISH_WASHER";
        private static final String HOMBOT = "DEVICE_ROBOT_CLEANER";
        private static final String STYLER = "DEVICE_STYLER";
        private static final String OVEN = "DEVICE_OVEN";

        /**
         * Unknown codes are logged and mapped to UNKNOWN. A null code throws, since switching on a
         * null String raises NullPointerException.
         */
        public static ThingsModel.DeviceType getDeviceType(String deviceCode) {
            switch (deviceCode) {
            case LAUNDRY:
                return ThingsModel.DeviceType.LAUNDRY;
            case DRYER:
                return ThingsModel.DeviceType.DRYER;
            case REFRIGERATOR:
                return ThingsModel.DeviceType.REFRIGERATOR;
            case WATER:
                return ThingsModel.DeviceType.WATER;
            case AIRCON:
                return ThingsModel.DeviceType.AIRCON;
            case AIR_PURIFIER:
                return ThingsModel.DeviceType.AIR_PURIFIER;
            case DISHWASHER:
                return ThingsModel.DeviceType.DISHWASHER;
            case HOMBOT:
                return ThingsModel.DeviceType.HOMBOT;
            case STYLER:
                return ThingsModel.DeviceType.STYLER;
            case OVEN:
                return ThingsModel.DeviceType.OVEN;
            default:
                CLog.e(TAG, "getDeviceType not found: " + deviceCode);
                return ThingsModel.DeviceType.UNKNOWN;
            }
        }

        /**
         * Unmapped types return the string "UNKNOWN", which getDeviceType in turn maps back to
         * DeviceType.UNKNOWN. A null type throws NullPointerException from the enum switch.
         */
        public static String getDeviceCode(ThingsModel.DeviceType thingsDeviceType) {
            switch (thingsDeviceType) {
            case LAUNDRY:
                return LAUNDRY;
            case DRYER:
                return DRYER;
            case REFRIGERATOR:
                return REFRIGERATOR;
            case WATER:
                return WATER;
            case AIRCON:
                return AIRCON;
            case AIR_PURIFIER:
                return AIR_PURIFIER;
            case DISHWASHER:
                return DISHWASHER;
            case HOMBOT:
                return HOMBOT;
            case STYLER:
                return STYLER;
            case OVEN:
                return OVEN;
            default:
                CLog.e(TAG, "getDeviceCode not found: " + thingsDeviceType);
                return LssModel.DeviceType.UNKNOWN;
            }
        }
    }
}
