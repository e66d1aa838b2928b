package com.lge.lms.things.service.hue.model;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsModel;

/**
 * Maps bridge responses onto ThingsModel.ControlReason.
 */
public class HueModelUtils {

    public static final String TAG = "HueModelUtils";

    /**
     * The body error code is read only when the HTTP status maps to SUCCESS; any other status
     * wins.
     */
    public static ThingsModel.ControlReason convertReason(int httpStatus, int errorCodeOnBodyResponse) {
        ThingsModel.ControlReason reason = convertReasonFromHttpStatus(httpStatus);
        if (ThingsModel.ControlReason.SUCCESS.equals(reason)) {
            // 0xFFFFFFFF is -1 as an int and means the body held no error.
            if (errorCodeOnBodyResponse == 0xFFFFFFFF) {
                return ThingsModel.ControlReason.SUCCESS;
            } else {
                reason = convertReasonFromErrorCode(errorCodeOnBodyResponse);
            }
        }
        return reason;
    }

    /**
     *
     * @param errorCode	Error code in the response body
     * @return ControlReason
     */
    private static ThingsModel.ControlReason convertReasonFromErrorCode(int errorCode) {
        // Only -1 and up are taken; -1 never reaches this point because convertReason handles it
        // first.
        if (errorCode < -1) {
            CLog.w(TAG, "convertReasonFromErrorCode invalid errorCode: " + errorCode);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        switch (errorCode) {
            case 1:
                return ThingsModel.ControlReason.ACCESS_DENIED;
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
                // These codes are logged as internal errors and not passed on as a specific
                // reason.
                CLog.w(TAG, "convertReasonFromErrorCode internal error errorCode: " + errorCode);
                return ThingsModel.ControlReason.UNKNOWN;
            case 4:
            case 8:
                // Codes 4 and 8 are taken to mean the control is not supported.
                return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            case 11:
                CLog.w(TAG, "convertReasonFromErrorCode internal error errorCode: " + errorCode);
                return ThingsModel.ControlReason.UNKNOWN;
            case 201:
                // 201 is taken to mean the device did not respond.
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            case 203:
                return ThingsModel.ControlReason.CAPACITY_FULL;
            case 901:
                // 901 maps to ACCESS_DENIED, the same as code 1.
                return ThingsModel.ControlReason.ACCESS_DENIED;
        }

        CLog.w(TAG, "convertReasonFromErrorCode unexpected errorCode: " + errorCode);
        // Codes not listed, including 0, give UNKNOWN.
        return ThingsModel.ControlReason.UNKNOWN;
    }

    /**
     *
     * @param httpStatus	HTTP status of the response
     * @return ControlReason
     */
    private static ThingsModel.ControlReason convertReasonFromHttpStatus(int httpStatus) {
        // Negative statuses are rejected before the switch, since no real HTTP status is negative.
        if (httpStatus < 0) {
            CLog.w(TAG, "convertReasonFromHttpStatus invalid httpStatus: " + httpStatus);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        switch (httpStatus) {
            case 200:               // OK
                return ThingsModel.ControlReason.SUCCESS;
            case 400:               // Bad request
            case 403:               // Forbidden
            case 404:               // Not Found
            case 415:               // Unsupported media type
                CLog.w(TAG, "convertReasonFromHttpStatus internal error httpStatus: " + httpStatus);
                return ThingsModel.ControlReason.UNKNOWN;
            case 401:               // Unauthorized
            case 500:               // Internal Server Error
                // 500 is grouped with 401 as ACCESS_DENIED, not as a server fault.
                return ThingsModel.ControlReason.ACCESS_DENIED;
            case 405:               // Method not allowed
                return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            case 504:               // Gateway timeout
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
        }

        // Statuses not listed, 2xx other than 200 included, give UNKNOWN.
        CLog.w(TAG, "convertReasonFromHttpStatus unexpected httpStatus: " + httpStatus);
        return ThingsModel.ControlReason.UNKNOWN;
    }
}
