package com.misalor.nuts.npm.geofence;

import com.misalor.nuts.ifttt.IftttIGeofenceInterface;

/**
 * The geofence plugin's hold on the geofence interface of the screen that is open: registered by
 * the screen when it starts, unregistered when it ends.
 */
public class GeoFenceManager {
    /**
     * This is null while no screen is registered. It is only read or written under the class lock.
     */
    private static IftttIGeofenceInterface geofenceInterface;

    private GeoFenceManager() {
    }

    public static synchronized void registerIGeofenceInterface(IftttIGeofenceInterface iGeofenceInterface) {
        geofenceInterface = iGeofenceInterface;
    }

    /**
     * This clears whichever interface is held, even one registered by a screen that started later.
     */
    public static synchronized void unregisterIGeofenceInterface() {
        geofenceInterface = null;
    }
}
