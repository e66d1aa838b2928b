package com.lge.lms.things.service.uplusstb.discover;

import com.lge.common.CLog;

public class StbDevice {
    public static final String TAG = "StbDevice";

    public String id = null;
    public String name = null;
    public String modelName = null;
    public String ipAddress = null;
    public int port = 0;

    /**
     * Route descriptions must match one of these entries exactly, including case, to count as a
     * set-top box.
     */
    public static final String[] MODELS = {
        "TI320-DU",
        "ST940I-UP",
        "LAP250U",
        "LAP255U",
        "S60UPI",
        "S60UPA",
    };

    /**
     * Maps a known model to its display name. An unknown model is returned unchanged, and null
     * returns null.
     */
    public static String getName(String modelName) {
        if (modelName == null) {
            return null;
        }
        if (modelName.equals("S60UPI")) {
            return "U+tv UHD2";
        } else if (modelName.equals("S60UPA")) {
            return "U+tv soundbar";
        } else if (modelName.equals("ST940I-UP")) {
            return "U+tv UHD";
        } else if (modelName.equals("LAP255U")) {
            return "U+tv woofer IoT";
        } else if (modelName.equals("LAP250U")) {
            return "U+tv woofer";
        } else if (modelName.equals("TI320-DU")) {
            return "U+tv G";
        }
        return modelName;
    }

    /**
     * A null description is never a set-top box.
     */
    public static boolean isStbDevice(String description) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isStbDevice description: " + description);
        }
        if (description != null) {
            for (String modelName : MODELS) {
                if (description.equals(modelName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
