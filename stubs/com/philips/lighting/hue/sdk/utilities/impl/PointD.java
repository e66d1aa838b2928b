/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * A point with double coordinates.
 */
package com.philips.lighting.hue.sdk.utilities.impl;

public class PointD {

    public final double x;
    public final double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
