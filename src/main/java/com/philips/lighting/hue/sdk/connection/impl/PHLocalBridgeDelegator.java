package com.philips.lighting.hue.sdk.connection.impl;

import com.philips.lighting.hue.sdk.bridge.impl.PHBridgeDelegator;

/**
 * Declares the bridge delegator contract for local bridges and adds no members of its own.
 */
public class PHLocalBridgeDelegator implements PHBridgeDelegator {
}
