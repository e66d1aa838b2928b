/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The SDK entry point: a() the instance, a(1) the bridge search service, d() the notification manager.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.hue.sdk.notification.impl.PHNotificationManagerImpl;

public class PHHueSDK {

    public static final byte SEARCH_BRIDGE = 1;

    private static final PHHueSDK sInstance = new PHHueSDK();

    private final PHBridgeSearchManager searchManager = new PHBridgeSearchManager();

    public static PHHueSDK a() {
        return sInstance;
    }

    public Object a(byte serviceType) {
        return serviceType == SEARCH_BRIDGE ? searchManager : null;
    }

    public PHNotificationManagerImpl d() {
        return PHNotificationManagerImpl.c();
    }
}
