package com.lge.lms.things.service.solnolia.lss.model;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel.ControlReason;

public class LssModelUtils {
    private static final String TAG = LssModelUtils.class.getSimpleName();

    /**
     * Maps a server result code string to a ControlReason. A null code is reported as
     * SERVER_ERROR, while an unrecognised non-null code is logged and reported as UNKNOWN.
     */
    public static ControlReason convertControlReason(String errorCode) {
        if (errorCode == null) {
            CLog.w(TAG, "getControlReason resultCode is null");
            return ControlReason.SERVER_ERROR;
        }
        switch (errorCode) {
            // Only the single character "0" means success; "0000" is a distinct code and maps to
            // UNKNOWN.
            case "0": // Success
                return ControlReason.SUCCESS;
            case "0000":
                return ControlReason.UNKNOWN;
            case "1000":
            case "1101":
            case "1102":
            case "1103":
            case "1104":
            case "1201":
            case "1202":
            case "1203":
            case "1204":
            case "1205":
            case "1206":
            case "1207":
            case "1208":
            case "1209":
            case "1210":
            case "1211":
            case "1212":
            case "1213":
            case "1214":
            case "1215":
            case "1216":
            case "1217":
            case "1218":
                return ControlReason.SERVER_ERROR;
            case "1301":
            case "1302":
            case "1303":
            case "1304":
            case "1305":
            case "1306":
            case "1307":
            case "1308":
            case "1309":
            case "1310":
            case "1311":
            case "1312":
                return ControlReason.ACCESS_DENIED;
            // The 2xxx codes listed here share the SERVER_ERROR result with the 1000 and 12xx
            // group. Codes in these ranges that are not listed, such as "2203", fall to the
            // default.
            case "2000":
            case "2101":
            case "2201":
            case "2202":
            case "2204":
            case "2205":
            case "2206":
            case "2207":
            case "2208":
            case "2209":
                return ControlReason.SERVER_ERROR;
            default:
                CLog.w(TAG, "convertControlReason unknown. errorCode: " + errorCode);
                return ControlReason.UNKNOWN;
        }

    }
}
