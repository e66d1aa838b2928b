/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * A type only: switch metadata lists them.
 */
package com.philips.lighting.model.sensor.metadata;

public class PHSwitchButtonInfo {
}
