/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * A type only: the bridge configuration holds one.
 */
package com.philips.lighting.model;

public class PHSoftwareUpdateStatus {
}
