package com.philips.lighting.hue.sdk.utilities.impl;

/**
 * Holds two corners as given; no ordering of x1/x2 or y1/y2 is enforced.
 */
public class RectangleD {
	
	private PointD topLeft;
	private PointD bottomRight;
	
	public RectangleD(double x1, double y1, double x2, double y2) {
		
		topLeft = new PointD(x1, y1);
		bottomRight = new PointD(x2, y2);
	}

}
