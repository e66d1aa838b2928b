/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * A temperature sensor resource with its type, state and configuration.
 */
package com.philips.lighting.model.sensor;

import com.philips.lighting.model.PHBridgeResource;

public class PHTemperatureSensor extends PHBridgeResource {

    /** The sensor kinds; a() gives the "type" value the bridge reports for each. */
    public enum Type {
        CLIP("CLIPTemperature"),
        ZLL("ZLLTemperature");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public String a() {
            return value;
        }
    }

    private final Type type;
    private PHTemperatureSensorState state;
    private PHTemperatureSensorConfiguration configuration;

    public PHTemperatureSensor(String name, String identifier, Type type) {
        super(identifier, name);
        this.type = type;
    }

    /** Sets the state. */
    public void a(PHTemperatureSensorState state) {
        this.state = state;
    }

    /** Sets the configuration. */
    public void a(PHTemperatureSensorConfiguration configuration) {
        this.configuration = configuration;
    }
}
