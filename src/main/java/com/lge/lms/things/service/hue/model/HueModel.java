package com.lge.lms.things.service.hue.model;

import com.lge.common.CLog;

/**
 * JSON keys the bridge uses for lights, and helpers for ids built from a bridge id and a device
 * id.
 */
public class HueModel {

    /**
     * Log tag for the ServiceId helpers.
     */
    public static final String TAG = "HueModel";

    public static class Cmd {
        public static final String STATE = "state";
        public static final String TYPE = "type";
        public static final String NAME = "name";
        public static final String MODEL_ID = "modelid";
        public static final String POINT_SYMBOL = "pointsymbol";
        public static final String SW_VERSION = "swversion";
    }
    public static class StateValue {
        public static final String ON = "on";
        public static final String REACHABLE = "reachable";

        public static final String HUE = "hue";
        public static final String SAT = "sat";
        public static final String BRI = "bri";

        public static final String XY = "xy";
        public static final String CT = "ct";
        public static final String COLORMODE = "colormode";

        public static final String EFFECT = "effect";

        public static final String ALERT = "alert";
    }

    /**
     * A service id is bridgeId + ":" + deviceId, e.g. "b1" and "3" give "b1:3".
     */
    public static class ServiceId {
        private static final String DIVIDER = ":";

        public static String getBridgeId(String serviceId) {
            if (serviceId == null) return null;
            try {
                // With no ":" indexOf gives -1, substring throws, and this returns null.
                return serviceId.substring(0, serviceId.indexOf(DIVIDER));
            } catch (Exception e) {
                CLog.exception(TAG, e);
                return null;
            }
        }
        public static String getDeviceId(String serviceId) {
            if (serviceId == null) return null;
            try {
                // Splits at the first ":" only, so "b1:3:x" yields "3:x"; with no ":" the whole
                // string comes back.
                return serviceId.substring(serviceId.indexOf(DIVIDER)+1);
            } catch (Exception e) {
                CLog.exception(TAG, e);
                return null;
            }
        }
        public static String getServiceId(String bridgeId, String deviceId) {
            // Null parts come out as the text "null"; a bridge id that holds ":" cannot be split
            // back correctly.
            return bridgeId+DIVIDER+deviceId;
        }
    }
}
