package com.misalor.nuts.network;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NetworkUtils {
    /**
     * The context is not used, and the only method is static.
     */
    public NetworkUtils(Context context) {
    }

    /** Lower-case hex SHA-256 of the UTF-8 bytes of text. */
    public static String encodeSHA256(String text) {
        try {
            // A null text throws NullPointerException.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : hash) {
                // %02x pads each byte, negative ones included, to two digits, so the result is
                // always 64 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
