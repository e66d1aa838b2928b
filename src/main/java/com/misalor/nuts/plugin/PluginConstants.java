package com.misalor.nuts.plugin;

import com.misalor.nuts.database.entities.DeviceType;

import java.util.HashMap;
import java.util.Map;

public class PluginConstants {
    /** The TV plugin (com.lge.conv.thingstv), shipped as "thingstv_<major>_<minor>.apk". */
    public static final String PLUGIN_NAME_TV = "thingstv";

    /** Plugin name to the product type whose module it carries. */
    public static final Map<String, DeviceType> PLUGIN_TYPE_CODE_NAME = new HashMap<>();

    static {
        // A plugin name that is not put here maps to no product type, and get returns null for it.
        PLUGIN_TYPE_CODE_NAME.put(PLUGIN_NAME_TV, DeviceType.PRODUCT_TYPE_TV);
    }
}
