/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * Holds the app's listeners and hands SDK events to them.
 */
package com.philips.lighting.hue.sdk.notification.impl;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHSDKListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PHNotificationManagerImpl {

    private static final PHNotificationManagerImpl sInstance = new PHNotificationManagerImpl();

    private final List<PHSDKListener> listeners = new CopyOnWriteArrayList<>();

    public static PHNotificationManagerImpl c() {
        return sInstance;
    }

    /** Registers a listener. */
    public void a(PHSDKListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Reports an error to every listener. */
    public void a(int code, String message) {
        for (PHSDKListener listener : listeners) {
            listener.onError(code, message);
        }
    }

    /** Reports the bridges a search found. */
    public void a(List<PHAccessPoint> accessPoints) {
        for (PHSDKListener listener : listeners) {
            listener.onAccessPointsFound(accessPoints);
        }
    }
}
