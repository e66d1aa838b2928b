/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The callbacks the SDK sends to an app.
 */
package com.philips.lighting.hue.sdk;

import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

public interface PHSDKListener {

    void onAccessPointsFound(List<PHAccessPoint> accessPointList);

    void onAuthenticationRequired(PHAccessPoint accessPoint);

    void onBridgeConnected(PHBridge bridge, String userName);

    void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge);

    void onConnectionLost(PHAccessPoint accessPoint);

    void onConnectionResumed(PHBridge bridge);

    void onError(int code, String message);

    void onParsingErrors(List<PHHueParsingError> parsingErrorsList);
}
