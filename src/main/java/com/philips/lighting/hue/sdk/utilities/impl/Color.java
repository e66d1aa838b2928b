package com.philips.lighting.hue.sdk.utilities.impl;

import java.util.HashMap;

public class Color {

	/**
	 * Keys are lower-case names; values are packed as 0xAARRGGBB ints, so "red" is 0xFF0000 with
	 * alpha 0xFF in the top byte.
	 */
	private static final HashMap<String, Integer> namedColors = new HashMap<String, Integer>();

	static {

		namedColors.put("black", 0xFF000000);
		namedColors.put("darkgray", 0xFF444444);
		namedColors.put("gray", 0xFF888888);
		namedColors.put("lightgray", 0xFFCCCCCC);
		namedColors.put("white", 0xFFFFFFFF);
		namedColors.put("red", 0xFFFF0000);
		namedColors.put("green", 0xFF00FF00);
		namedColors.put("blue", 0xFF0000FF);
		namedColors.put("yellow", 0xFFFFFF00);
		namedColors.put("cyan", 0xFF00FFFF);
		namedColors.put("magenta", 0xFFFF00FF);
		// From here on several entries have a zero top byte, unlike the basic colours above, so
		// their alpha is 0 if the top byte is read as alpha.
		namedColors.put("aqua", 0x0000FFFF);
		namedColors.put("fuchsia", 0x00FF00FF);
		// Grey spellings map to the same values as the gray entries, so either spelling gives one
		// colour.
		namedColors.put("darkgrey", 0xFF444444);
		namedColors.put("grey", 0xFF888888);
		namedColors.put("lightgrey", 0xFFCCCCCC);
		namedColors.put("lime", 0x0000FF00);
		namedColors.put("maroon", 0x00800000);
		namedColors.put("navy", 0x00000080);
		namedColors.put("olive", 0x00808000);
		namedColors.put("purple", 0x00800080);
		namedColors.put("silver", 0x00C0C0C0);
		namedColors.put("teal", 0x00008080);
	}



}
