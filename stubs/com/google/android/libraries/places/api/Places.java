/*
 * Stand-in for Google's Places SDK (com.google.android.libraries.places, a Google service client
 * that Maven Central does not serve): Places.initialize/isInitialized. The key is only kept; no
 * Places server is called.
 */
package com.google.android.libraries.places.api;

import android.content.Context;

public final class Places {
    private static String apiKey;

    private Places() {
    }

    public static synchronized void initialize(Context context, String key) {
        apiKey = key;
    }

    public static synchronized boolean isInitialized() {
        return apiKey != null;
    }
}
