package com.philips.lighting.model;

public interface PHBridge {

    /**
     * Returns the {@link PHBridgeResourcesCache} for this bridge.
     * 
     * @return the {@link PHBridgeResourcesCache} for this bridge.
     */
    public PHBridgeResourcesCache getResourcesCache();

}
