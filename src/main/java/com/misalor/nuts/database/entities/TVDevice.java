package com.misalor.nuts.database.entities;

import com.misalor.nuts.database.entities.stateData.TVStateData;

/**
 * A TV as the dashboard shows it: its id and name, the device model object of the TV service and
 * its current state.
 */
public final class TVDevice {
    private final String deviceId;
    private final String alias;
    /**
     * Kept as a plain Object. Callers must cast it to the TV service's model type.
     */
    private final Object modelJson;
    private final TVStateData stateData;

    public TVDevice(String deviceId, String alias, Object modelJson, TVStateData stateData) {
        this.deviceId = deviceId;
        this.alias = alias;
        this.modelJson = modelJson;
        this.stateData = stateData;
    }

    public String deviceId() {
        return deviceId;
    }

    public String alias() {
        return alias;
    }

    public Object modelJson() {
        return modelJson;
    }

    public TVStateData stateData() {
        return stateData;
    }
}
