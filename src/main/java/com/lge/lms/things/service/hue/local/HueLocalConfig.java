package com.lge.lms.things.service.hue.local;

/**
 * Holds no members.
 */
public class HueLocalConfig {
}
