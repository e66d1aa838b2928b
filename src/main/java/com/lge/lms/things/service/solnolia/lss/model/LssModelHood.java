package com.lge.lms.things.service.solnolia.lss.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class LssModelHood {
    private static final String TAG = "LssModelHood";

    /**
     * Always returns null, because the hood exposes no controllable feature through this path.
     */
    public static JsonObject getControl(ThingsFeature.Feature feature) {
        JsonObject controlJson = null;
        CLog.w(TAG, "getControl can't control");
        return controlJson;
    }

    /**
     * Maps a mode name to its numeric mode. STANDBY and any unrecognised name both give 21002. A
     * null value throws NullPointerException, because a switch on a null String does.
     */
    private static int getModeValue(String value) {
        int modeValue = 21002;

        switch (value) {
            case "AUTO_MODE":
            case "COOKTOP_CONNECT":
                modeValue = 21004;
                break;
            case "USER_MODE":
                modeValue = 21003;
                break;
            case "NOT_SET":
                modeValue = 21001;
                break;
            case "STANDBY":
                modeValue = 21002;
                break;
            default:
                CLog.w(TAG, "getModeValue unknown value: " + value);
                modeValue = 21002;
                break;
        }

        return modeValue;
    }

    /**
     * Only "POWER_ON" gives ON. Any other text, including null, gives OFF.
     */
    private static ThingsFeature.PowerValue getPowerValue(String value) {
        ThingsFeature.PowerValue power;

        if ("POWER_ON".equals(value)) {
            power = ThingsFeature.PowerValue.ON;
        } else if ("POWER_OFF".equals(value)) {
            power = ThingsFeature.PowerValue.OFF;
        } else {
            power = ThingsFeature.PowerValue.OFF;
        }

        return power;
    }

    /**
     * Registers which features the hood has, reading only property[0]. Values are zero
     * placeholders; setFeatures fills in real values later. Every feature is registered as not
     * configurable.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice,
                                            JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        JsonArray jsonArraySnapshot = JsonHelper.getJsonArray(deviceState, "property");
        if (jsonArraySnapshot != null) {
            // Only the first property entry is read
            Iterator<JsonElement> iterator = jsonArraySnapshot.iterator();
            if (iterator.hasNext()) {
                JsonElement element = iterator.next();
                // getAsJsonObject throws if the first property entry is not a JSON object.
                if (!JsonHelper.isNull(element.getAsJsonObject(), "ventilation")) {
                    if (!JsonHelper.isNull(JsonHelper.getJsonObject(element.getAsJsonObject(), "ventilation"), "fanSpeed")) {
                        thingsDevice.addSupportedFeature(new ThingsFeature.WindStrength(false, new ThingsFeature.RangeValue(0,0,0,0)));
                    }
                }

                if (!JsonHelper.isNull(element.getAsJsonObject(), "lamp")) {
                    if (!JsonHelper.isNull(JsonHelper.getJsonObject(element.getAsJsonObject(), "lamp"), "lampBrightness")) {
                        ThingsFeature.Brightness brightness = new ThingsFeature.Brightness(false);

                        ThingsFeature.RangeValue rangeValue = new ThingsFeature.RangeValue(0, 0, 0, 0);

                        brightness.setValue(rangeValue);

                        thingsDevice.addSupportedFeature(brightness);
                    }
                }

                if (!JsonHelper.isNull(element.getAsJsonObject(), "operation")) {
                    JsonObject ventMode = JsonHelper.getJsonObject(JsonHelper.getJsonObject(element.getAsJsonObject(), "operation"), "ventMode");
                    if (ventMode != null) {
                        // The "r" list holds the mode names the hood supports. Each is mapped to a
                        // numeric mode, so a name that is not recognised becomes 21002 and can
                        // repeat in the list.
                        JsonArray r = JsonHelper.getJsonArray(JsonHelper.getJsonObject(ventMode, "value"), "r");
                        if (r != null) {
                            ArrayList<Integer> supportedList = new ArrayList<>();
                            for (JsonElement supportedValue : r) {
                                // getAsString throws on a JSON null or a nested object inside "r".
                                int modeValue = getModeValue(supportedValue.getAsString());
                                supportedList.add(modeValue);
                            }

                            thingsDevice.addSupportedFeature(new ThingsFeature.Mode(false,
                                    new ThingsFeature.ModeValue(ThingsModel.DeviceType.HOOD.getValue(), 21002, supportedList)));
                        }
                    }

                    JsonObject hoodOperationMode = JsonHelper.getJsonObject(JsonHelper.getJsonObject(element.getAsJsonObject(), "operation"), "hoodOperationMode");
                    if (hoodOperationMode != null) {
                        JsonArray r = JsonHelper.getJsonArray(JsonHelper.getJsonObject(hoodOperationMode, "value"), "r");
                        if (r != null) {
                            // Power is registered only when at least one operation mode is listed;
                            // an empty list adds nothing.
                            if (r.size() > 0) {
                                thingsDevice.addSupportedFeature(new ThingsFeature.Power(false, ThingsFeature.PowerValue.OFF));
                            }
                        }
                    }
                }

                if (!JsonHelper.isNull(element.getAsJsonObject(), "timer")) {
                    JsonObject timerJson = JsonHelper.getJsonObject(element.getAsJsonObject(), "timer");
                    // Both remainMinute and remainSecond must be present, matching the check made
                    // in setFeatures.
                    if (!JsonHelper.isNull(timerJson, "remainMinute") && !JsonHelper.isNull(timerJson, "remainSecond")) {
                        thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false, new ThingsFeature.TimeValue(0, 0, 0)));
                    }
                }
            }
        }
    }

    /**
     * Applies a state update read from top-level keys, unlike getSupportedFeatures, which reads
     * property[0]. Returns true if any feature was added or changed. Keys that are missing or null
     * are skipped and leave the existing features untouched.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice,
                                      JsonObject deviceState, IThingsListener listener) {
        boolean isChanged = false;

        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }

        if (!JsonHelper.isNull(deviceState, "ventilation")) {
            JsonObject ventilationJson = JsonHelper.getJsonObject(deviceState, "ventilation");

            if (!JsonHelper.isNull(ventilationJson, "fanSpeed")) {
                int fanSpeed = JsonHelper.getInt(ventilationJson, "fanSpeed");

                ThingsFeature.WindStrength windStrength = new ThingsFeature.WindStrength(false, new ThingsFeature.RangeValue(0, 0, 0, fanSpeed));
                // This is the first update in the method, so it assigns directly. Every later
                // update is ORed into isChanged.
                isChanged = updateFeature(thingsDevice, windStrength, listener);

            }
        }

        if (!JsonHelper.isNull(deviceState,"lamp")) {
            JsonObject lampJson = JsonHelper.getJsonObject(deviceState, "lamp");

            if (!JsonHelper.isNull(lampJson, "lampBrightness")) {
                int lampBrightness = JsonHelper.getInt(lampJson, "lampBrightness");

                ThingsFeature.Brightness brightness = new ThingsFeature.Brightness(false);

                ThingsFeature.RangeValue rangeValue = new ThingsFeature.RangeValue(0, 0, 0, lampBrightness);

                brightness.setValue(rangeValue);

                // updateFeature is called before the OR so that short-circuiting never skips the
                // update once isChanged is already true.
                isChanged = updateFeature(thingsDevice, brightness, listener) || isChanged;
            }
        }

        if (!JsonHelper.isNull(deviceState, "operation")) {
            // ventMode is read as a plain string here, whereas getSupportedFeatures treats it as
            // an object with a value list.
            String ventMode = JsonHelper.getString(JsonHelper.getJsonObject(deviceState, "operation"), "ventMode");
            if (ventMode != null) {
                // A null supported list is passed because only the current mode value is being
                // updated.
                ThingsFeature.Mode mode = new ThingsFeature.Mode(false, new ThingsFeature.ModeValue(ThingsModel.DeviceType.HOOD.getValue(), getModeValue(ventMode), null));
                isChanged = updateFeature(thingsDevice, mode, listener) || isChanged;
            }

            String hoodOperationMode = JsonHelper.getString(JsonHelper.getJsonObject(deviceState, "operation"), "hoodOperationMode");
            if (hoodOperationMode != null) {
                ThingsFeature.Power power = new ThingsFeature.Power(false, getPowerValue(hoodOperationMode));
                isChanged = updateFeature(thingsDevice, power, listener) || isChanged;
            }
        }

        if (!JsonHelper.isNull(deviceState, "timer")) {
            JsonObject timerJson = JsonHelper.getJsonObject(deviceState, "timer");
            if (!JsonHelper.isNull(timerJson, "remainMinute") && !JsonHelper.isNull(timerJson, "remainSecond")) {
                int remainMinute = JsonHelper.getInt(timerJson, "remainMinute");
                int remainSecond = JsonHelper.getInt(timerJson, "remainSecond");

                // Hours are always 0; the remaining time is carried only in minutes and seconds.
                ThingsFeature.Schedule schedule = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false, new ThingsFeature.TimeValue(0, remainMinute, remainSecond));
                isChanged = updateFeature(thingsDevice, schedule, listener) || isChanged;
            }
        }

        return isChanged;
    }

    /**
     * Adds the feature if the device has none with the same id. Otherwise it copies the new value
     * onto the existing feature when its type-specific comparison differs. Returns true on add or
     * change. The listener is told in both cases, but only if it is non-null.
     */
    private static boolean updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature, IThingsListener listener) {
        boolean isUpdated = false;
        String before = null;
        // A null device or feature is logged as an error and reported as unchanged.
        if (thingsDevice != null && updatedFeature != null) {
            ThingsFeature.Feature feature = thingsDevice.getFeatures().get(updatedFeature.getId());
            if (feature == null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId() + ", feature added: " + updatedFeature.getId() + ", value: " + updatedFeature.getValue());
                }

                thingsDevice.addFeature(updatedFeature);

                if (listener != null) {
                    listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), updatedFeature);
                }

                isUpdated = true;
            } else {
                // The cast of updatedFeature assumes that a feature with the same id has the same
                // class as the stored one. A mismatch throws ClassCastException.
                if (feature instanceof ThingsFeature.Mode) {
                    ThingsFeature.Mode modeFeature = (ThingsFeature.Mode) feature;
                    ThingsFeature.Mode modeUpdatedFeature = (ThingsFeature.Mode)updatedFeature;

                    // Mode and Brightness also count a change in the configurable flag as an
                    // update, but only the value is copied onto the stored feature.
                    if (modeFeature.getValue().getCurrentModeValue() != modeUpdatedFeature.getValue().getCurrentModeValue() ||
                            modeFeature.isConfigurable() != modeUpdatedFeature.isConfigurable()) {
                        before = modeFeature.getValue().toString();
                        modeFeature.setValue(modeUpdatedFeature.getValue());
                        isUpdated = true;
                    }
                } else if (feature instanceof ThingsFeature.Power) {
                    ThingsFeature.Power powerFeature = (ThingsFeature.Power) feature;
                    ThingsFeature.Power powerUpdatedFeature = (ThingsFeature.Power)updatedFeature;

                    if (powerFeature.getValue().getValue() != powerUpdatedFeature.getValue().getValue()) {
                        before = powerFeature.getValue().toString();
                        powerFeature.setValue(powerUpdatedFeature.getValue());
                        isUpdated = true;
                    }
                } else if (feature instanceof ThingsFeature.WindStrength) {
                    ThingsFeature.WindStrength windStrengthFeature = (ThingsFeature.WindStrength) feature;
                    ThingsFeature.WindStrength windStrengthUpdatedFeature = (ThingsFeature.WindStrength)updatedFeature;
                    if (windStrengthFeature.getValue().getValue() != windStrengthUpdatedFeature.getValue().getValue()) {
                        before = windStrengthFeature.getValue().toString();
                        windStrengthFeature.setValue(windStrengthUpdatedFeature.getValue());
                        isUpdated = true;
                    }
                } else if (feature instanceof ThingsFeature.Brightness) {
                    ThingsFeature.Brightness currentFeature = (ThingsFeature.Brightness) feature;
                    ThingsFeature.Brightness updatedBrightness = (ThingsFeature.Brightness)updatedFeature;

                    if (currentFeature.getValue().getValue() != updatedBrightness.getValue().getValue() ||
                            currentFeature.isConfigurable() != updatedBrightness.isConfigurable()) {
                        before = currentFeature.getValue().toString();
                        currentFeature.setValue(updatedBrightness.getValue());
                        isUpdated = true;
                    }
                } else if (feature instanceof ThingsFeature.Schedule) {
                    ThingsFeature.Schedule scheduleFeature = (ThingsFeature.Schedule) feature;
                    ThingsFeature.Schedule scheduleUpdatedFeature = (ThingsFeature.Schedule)updatedFeature;

                    ThingsFeature.TimeValue time = scheduleFeature.getValue();

                    // A negative minute or second in the update leaves the stored part as it is,
                    // so each part is checked and copied on its own. For example, stored 5:30 with
                    // update 5:-1 changes nothing and returns false.
                    if (scheduleUpdatedFeature.getValue().getMin() >= 0) {
                        if (time.getMin() != scheduleUpdatedFeature.getValue().getMin()) {
                            time.setMin(scheduleUpdatedFeature.getValue().getMin());
                            isUpdated = true;
                        }
                    }

                    if (scheduleUpdatedFeature.getValue().getSecond() >= 0) {
                        if (time.getSecond() != scheduleUpdatedFeature.getValue().getSecond()) {
                            time.setSecond(scheduleUpdatedFeature.getValue().getSecond());
                            isUpdated = true;
                        }
                    }
                    if (isUpdated) {
                        before = scheduleFeature.getValue().toString();
                    }
                }

                if (listener != null && isUpdated) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId() + ", feature updated: " + updatedFeature.getId() + ", " + before + " -> " + updatedFeature.getValue());
                    }

                    // The listener receives the stored feature instance, now holding the new
                    // value, not the temporary object built by the caller.
                    listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), feature);
                }
            }
        } else {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + thingsDevice + ", updatedFeature: " + updatedFeature);
        }

        return isUpdated;
    }
}
