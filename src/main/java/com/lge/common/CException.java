package com.lge.common;

/**
 * Checked exception that wraps either a message or a cause.
 */
public class CException extends Exception {
    public CException(String message) {
        super(message);
    }

    public CException(Exception exception) {
        super(exception);
    }

    public static final String TAG = "CException";
}
