/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * A type only: the bridge fetcher keeps an unused field of it.
 */
package com.philips.lighting.hue.sdk.util;

public class PHHueCountTimer {
}
