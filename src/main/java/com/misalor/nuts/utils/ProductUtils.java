package com.misalor.nuts.utils;

import com.misalor.nuts.database.entities.DeviceType;

import java.util.EnumSet;
import java.util.Set;

/**
 * Kinds of products.
 */
public final class ProductUtils {
    /**
     * Each IoT type must be listed here. A type missing from this set is treated as an appliance
     * by isIotProduct.
     */
    private static final Set<DeviceType> IOT_TYPES = EnumSet.of(
            DeviceType.PRODUCT_TYPE_SMART_LAMP, DeviceType.PRODUCT_TYPE_ARCH, DeviceType.PRODUCT_TYPE_MISSG,
            DeviceType.PRODUCT_TYPE_AQARA_MOTION_SENSOR, DeviceType.PRODUCT_TYPE_AQARA_TEMPHUMI_SENSOR,
            DeviceType.PRODUCT_TYPE_AQARA_DOOR_SENSOR, DeviceType.PRODUCT_TYPE_AQARA_PLUG_SENSOR,
            DeviceType.PRODUCT_TYPE_SOLNOLIA_SENSOR, DeviceType.PRODUCT_TYPE_SOLAR_SENSOR,
            DeviceType.PRODUCT_TYPE_IOT_LG_SMART_BULB, DeviceType.PRODUCT_TYPE_IOT_DG_MOTION_SENSOR,
            DeviceType.PRODUCT_TYPE_IOT_DW_SMART_PLUG, DeviceType.PRODUCT_TYPE_IOT_DUST_SENSOR,
            DeviceType.PRODUCT_TYPE_IOT_EASY_SMART_PLUG, DeviceType.PRODUCT_TYPE_IOT_PACKAGE_LIGHTING_GROUP_TYPE,
            DeviceType.PRODUCT_TYPE_SMOKE_SENSOR, DeviceType.PRODUCT_TYPE_EMS_AIR_STATION,
            DeviceType.PRODUCT_TYPE_AIR_SENSOR, DeviceType.PRODUCT_TYPE_DUST_SENSOR);

    private ProductUtils() {
    }

    /** Sensors, lamps and plugs of the IoT server, as against the appliances. */
    public static boolean isIotProduct(String type) {
        // If DeviceType.get gives null for an unknown type, EnumSet.contains returns false rather
        // than throwing.
        return IOT_TYPES.contains(DeviceType.get(type));
    }
}
