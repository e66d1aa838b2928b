/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * An error reported by the bridge: code, message and the resource address it concerns.
 */
package com.philips.lighting.model;

public class PHHueError {

    private final int code;
    private final String message;
    private final String address;

    public PHHueError(int code, String message, String address) {
        this.code = code;
        this.message = message;
        this.address = address;
    }
}
