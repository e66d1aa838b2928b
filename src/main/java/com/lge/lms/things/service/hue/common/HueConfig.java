package com.lge.lms.things.service.hue.common;

/**
 * Empty holder; nothing reads configuration from it yet, so adding fields changes no behaviour
 * here.
 */
public class HueConfig {
}
