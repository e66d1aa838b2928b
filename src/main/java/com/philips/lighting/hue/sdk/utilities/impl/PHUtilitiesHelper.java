package com.philips.lighting.hue.sdk.utilities.impl;

public class PHUtilitiesHelper {

}
