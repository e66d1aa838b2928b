/*
 * Stand-in for a class of the Philips Hue Java SDK (not served by any registry; the app holds only part of it).
 * The contract of a bridge delegator; the local delegator implements it.
 */
package com.philips.lighting.hue.sdk.bridge.impl;

public interface PHBridgeDelegator {
}
