package com.lge.lms.things.service.hue.model;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.hue.common.HueDeviceInfo;

/**
 * Turns a feature change into the JSON body for a light state request.
 */
public class HueModelControl {

    public static final String TAG = "HueModelControl";

    public static class Action {
        public static class On {
            public static final boolean OFF = false;
            public static final boolean ON = true;
        }

        public static class Bri {
            public static final int MINIMUM = 1;
            /**
             * Brightness goes out in the range 1..254; values outside are clamped, not rejected.
             */
            public static final int MAXIMUM = 254;
        }

        public static class Hue {
            public static final int MINIMUM = 0;
            /**
             * Hue goes out in the range 0..65535.
             */
            public static final int MAXIMUM = 65535;
        }
    }

    /**
     * Returns null for devices other than LIGHT, for unknown features, or when a feature cannot be
     * set.
     */
    public static JsonObject getControl(ThingsModel.DeviceType type, ThingsFeature.Feature feature) {
        JsonObject control = null;
        if (type == ThingsModel.DeviceType.LIGHT) {
            if (feature instanceof ThingsFeature.Power) {
                ThingsFeature.Power power = (ThingsFeature.Power) feature;
                if (power.isConfigurable()) {
                    // Any power value other than ON or OFF sends off.
                    boolean value = Action.On.OFF;
                    if (power.getValue() == ThingsFeature.PowerValue.OFF) {
                        value = Action.On.OFF;
                    } else if (power.getValue() == ThingsFeature.PowerValue.ON) {
                        value = Action.On.ON;
                    }
                    if (CLog.sIsEnabled) CLog.d(TAG, "getControl on value: "+value);
                    control = HueDeviceInfo.Lights.SetLightState.Request.On.getJson(value);
                }
            } else if (feature instanceof ThingsFeature.Brightness) {
                ThingsFeature.Brightness brightness = (ThingsFeature.Brightness) feature;
                if (brightness.isConfigurable()) {
                    int value = brightness.getValue().getValue();
                    if (value < Action.Bri.MINIMUM) {
                        CLog.w(TAG, "getControl brightness invaild value: "+value);
                        value = Action.Bri.MINIMUM;
                    } else if (value > Action.Bri.MAXIMUM) {
                        CLog.w(TAG, "getControl brightness invaild value: "+value);
                        value = Action.Bri.MAXIMUM;
                    }
                    if (CLog.sIsEnabled) CLog.d(TAG, "getControl brightness value: "+value);
                    // A (byte) cast makes 200 into -56; the values between 128 and 254 come out
                    // negative.
                    control = HueDeviceInfo.Lights.SetLightState.Request.Bright.getJson((byte) value);
                }
            } else if (feature instanceof ThingsFeature.Hue) {
                ThingsFeature.Hue hue = (ThingsFeature.Hue) feature;
                if (hue.isConfigurable()) {
                    int value = hue.getValue().getValue();
                    if (value < Action.Hue.MINIMUM) {
                        CLog.w(TAG, "getControl hue invaild value: "+value);
                        value = Action.Hue.MINIMUM;
                    } else if (value > Action.Hue.MAXIMUM) {
                        CLog.w(TAG, "getControl hue invaild value: "+value);
                        value = Action.Hue.MAXIMUM;
                    }
                    if (CLog.sIsEnabled) CLog.d(TAG, "getControl hue value: "+value);
                    // A (short) cast makes 40000 into -25536; the values above 32767 wrap to
                    // negative.
                    control = HueDeviceInfo.Lights.SetLightState.Request.Hue.getJson((short) value);
                }
            }
        }
        return control;
    }

}
