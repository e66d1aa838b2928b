package com.lge.lms.things.service.solnolia.t20.model;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;

public class SolnoliaModelUtils {
    private static final String TAG = "SolnoliaModelUtils";

    /**
     * Maps a SolnoLia control result code string to a ControlReason. Both null and unlisted codes
     * give UNKNOWN, with a warning logged, so this method never throws.
     */
    public static ThingsModel.ControlReason convertControlReason(String resultCode) {
        if (resultCode == null) {
            CLog.w(TAG, "getControlReason resultCode is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // Codes are grouped by outcome, not by numeric range. For example, "0004" is LOGIN_FAIL
        // and "0009" is DEVICE_NOT_FOUND. Add each new code to exactly one group, because a
        // repeated case label will not compile.
        switch (resultCode) {
            // "0010" counts as success alongside "0000".
            case "0000":
            case "0010":
                return ThingsModel.ControlReason.SUCCESS;

            case "0101":
            case "0009":
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            case "0103":
            case "0104":
            case "0106":
            case "0111":
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            case "0004":
            case "0102":
            case "0110":
            case "0114":
                return ThingsModel.ControlReason.LOGIN_FAIL;

            case "8000":
                return ThingsModel.ControlReason.NOT_SUPPORTED_COUNTRY;
            case "0005":
            case "0012":
            case "8001":
                return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            case "0008":
            case "0013":
                return ThingsModel.ControlReason.DUPLICATED_DATA;
            case "8101":
            case "8102":
            case "8103":
            case "8104":
            case "8105":
            case "8106":
            case "8107":
            case "9003":
            case "9004":
            case "9005":
                return ThingsModel.ControlReason.SERVER_ERROR;
            case "0011":
            case "0113":
            case "9006":
                return ThingsModel.ControlReason.ACCESS_DENIED;
            case "9020":
                return ThingsModel.ControlReason.NETWORK_FAIL;
            default:
                CLog.w(TAG, "convertControlReason unknown. errorCode: " + resultCode);
                return ThingsModel.ControlReason.UNKNOWN;
        }
    }
}
