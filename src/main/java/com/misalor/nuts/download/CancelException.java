package com.misalor.nuts.download;

/**
 * Thrown when an unzip is stopped because its worker was cancelled.
 */
public class CancelException extends Exception {
    /**
     * Unzipper puts the output folder of the stopped unzip in the message.
     */
    public CancelException(String message) {
        super(message);
    }
}
