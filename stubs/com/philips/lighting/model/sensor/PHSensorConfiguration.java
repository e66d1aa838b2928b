/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The configuration part of a sensor; the temperature and switch configurations extend it.
 */
package com.philips.lighting.model.sensor;

public class PHSensorConfiguration {
}
