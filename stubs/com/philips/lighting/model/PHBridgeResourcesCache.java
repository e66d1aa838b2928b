/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The cached resources of a connected bridge; here only its configuration.
 */
package com.philips.lighting.model;

public class PHBridgeResourcesCache {

    private final PHBridgeConfiguration bridgeConfiguration = new PHBridgeConfiguration();

    public PHBridgeConfiguration getBridgeConfiguration() {
        return bridgeConfiguration;
    }
}
