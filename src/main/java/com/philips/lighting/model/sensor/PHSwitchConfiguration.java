package com.philips.lighting.model.sensor;

/**
 * Adds nothing to PHSensorConfiguration; it exists only as a distinct type for switch sensors.
 */
public class PHSwitchConfiguration extends PHSensorConfiguration {
}
