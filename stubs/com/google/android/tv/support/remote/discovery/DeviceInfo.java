/*
 * Stand-in for the Google TV remote API (com.google.android.tv.support.remote, not served by any
 * registry): a TV found on the LAN, its name and address.
 */
package com.google.android.tv.support.remote.discovery;

import android.net.Uri;

public class DeviceInfo {

    private final CharSequence name;
    private final Uri uri;

    public DeviceInfo(CharSequence name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public CharSequence getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return name + " " + uri;
    }
}
