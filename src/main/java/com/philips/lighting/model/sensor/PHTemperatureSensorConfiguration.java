package com.philips.lighting.model.sensor;

/**
 * Sensor configuration
 */
public class PHTemperatureSensorConfiguration extends PHSensorConfiguration {
}
