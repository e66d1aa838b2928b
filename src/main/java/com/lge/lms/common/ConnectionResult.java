package com.lge.lms.common;

/**
 * Why an ApiClient could not connect to the lms service, or SUCCESS. The codes are those that
 * ApiAvailability.isServicesAvailable returns.
 */
public class ConnectionResult {
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
    public static final int BIND_FAILED = 5;
    public static final int SUCCESS = 7;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Only SUCCESS (7) counts as success, so any other code, 0 included, is a failure.
     */
    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    @Override
    public String toString() {
        // The text comes from the ApiAvailability singleton, not from this class.
        return "ConnectionResult[" + ApiAvailability.getInstance().getErrorString(mErrorCode) + "]";
    }
}
