package com.lge.lms.things.service.solnolia.lss.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class LssModelAirpuri {
    private static final String TAG = "LssModelAirpuri";

    /**
     * Fallback supported modes used by setFeatures when no Mode feature was registered from the
     * device property.
     */
    private static final ArrayList<Integer> SUPPORTED_MODE_VALUE_LIST = new ArrayList<>(
            Arrays.asList(21205, 21201, 21208, 21207));

    /**
     * Builds the control JSON for one configurable feature, shaped as { controlPath: request };
     * returns null for non-configurable, unsupported or empty requests.
     */
    public static JsonObject getControl(ThingsFeature.Feature feature) {
        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject deviceControl = new JsonObject();

        Hashtable<String, Object> propertyList = new Hashtable<String, Object>();

        String controlPath = null;
        if (feature instanceof ThingsFeature.Power) {
            ThingsFeature.PowerValue power = ((ThingsFeature.Power) feature).getValue();

            // Only a plain power feature is sent; a Power with a sub category such as MONITORING
            // leaves propertyList empty and getControl returns null.
            if (((ThingsFeature.Power) feature).getSubCategoryValue() == null) {
                // power is on/off
                controlPath = "operation";

                if (power == ThingsFeature.PowerValue.OFF) {
                    propertyList.put("airPurifierOperationMode", "POWER_OFF");
                } else if (power == ThingsFeature.PowerValue.ON) {
                    propertyList.put("airPurifierOperationMode", "POWER_ON");
                }
            }
        } else if (feature instanceof ThingsFeature.Operation) {
            ThingsFeature.Operation operation = (ThingsFeature.Operation) feature;
            // A requested operation outside the device's available list produces no property, so
            // the method returns null instead of sending an unsupported mode.
            if (operation.getAvailableValues().contains(operation.getValue())) {
                controlPath = "airPurifierJobMode";
                propertyList.put("currentJobMode", getJobMode(operation.getValue()));
            }
        } else if (feature instanceof ThingsFeature.Mode) {
            ThingsFeature.Mode mode = (ThingsFeature.Mode) feature;
            // Same guard for Mode: the current mode value must be one the device reported as
            // supported.
            if (mode.getValue().getSupportedModeValues().contains(mode.getValue().getCurrentModeValue())) {
                controlPath = "airPurifierJobMode";
                propertyList.put("currentJobMode", getJobMode(mode.getValue()));
            }
        } else if (feature instanceof ThingsFeature.WindStrength) {
            propertyList.put("windStrength", getWindStrengthValue(((ThingsFeature.WindStrength) feature).getStepValue()));
            controlPath = "airFlow";
        } else if (feature instanceof ThingsFeature.Schedule) {
            // -1 marks "no time"; a null TimeValue or a negative field sends nothing but still
            // sets controlPath, so the empty-property check below returns null.
            int hour = -1;
            int minute = -1;

            ThingsFeature.TimeValue timeValue = ((ThingsFeature.Schedule) feature).getValue();
            if (timeValue != null) {
                hour = timeValue.getHour();
                minute = timeValue.getMin();
            }

            if (hour >= 0 && minute >= 0) {
                // Status picks the start or stop property pair; any other status also ends with an
                // empty property list.
                if (((ThingsFeature.Schedule) (feature)).getStatus() == ThingsFeature.Schedule.Status.START) {
                    propertyList.put("absoluteHourToStart", hour);
                    propertyList.put("absoluteMinuteToStart", minute);
                } else if (((ThingsFeature.Schedule) (feature)).getStatus() == ThingsFeature.Schedule.Status.END) {
                    propertyList.put("absoluteHourToStop", hour);
                    propertyList.put("absoluteMinuteToStop", minute);
                }
            }
            controlPath = "timer";
        } else {
            CLog.w(TAG, "getControl not supported feature " + feature.getId());
            return null;
        }

        // Returns null rather than an empty request whenever a branch matched but produced no
        // property.
        if ((controlPath == null) || (propertyList.isEmpty())) {
            return null;
        }

        deviceControl.add(controlPath, LssApi.ControlDevice.Request.getJson(propertyList));
        return deviceControl;
    }

    /**
     * Maps a job mode name to its numeric mode value; unknown names are logged and fall back to
     * the CLEAN value, so an unknown entry in a device list becomes a duplicate CLEAN.
     */
    private static int getCurrentModeValue(String opValue) {
        switch (opValue) {
            case "CLEAN":
                return 21201;
            case "SLEEP":
                return 21202;
            case "SILENT":
                return 21203;
            case "HUMIDITY":
                return 21204;
            case "CIRCULATOR":
                return 21205;
            case "BABY_CARE":
                return 21206;
            case "DUAL_CLEAN":
                return 21207;
            case "AUTO":
                return 21208;
            default:
                CLog.w(TAG, "getCurrentModeValue unknown opValue: " + opValue);
                return 21201;
        }
    }

    /**
     * Inverse of getCurrentModeValue; unknown numbers fall back to "CLEAN".
     */
    private static String getJobMode(ThingsFeature.ModeValue mode) {
        switch (mode.getCurrentModeValue()) {
            case 21201:
                return "CLEAN";
            case 21202:
                return "SLEEP";
            case 21203:
                return "SILENT";
            case 21204:
                return "HUMIDITY";
            case 21205:
                return "CIRCULATOR";
            case 21206:
                return "BABY_CARE";
            case 21207:
                return "DUAL_CLEAN";
            case 21208:
                return "AUTO";
            default:
                CLog.w(TAG, "getJobMode unknown opValue: " + mode);
                return "CLEAN";
        }
    }

    /**
     * Only AIR_CLEAN, FAN, TURBO, AUTO, SILENT, ENERGY_SAVING and HUMIDITY have a job mode name;
     * any other operation is sent as "CLEAN".
     */
    private static String getJobMode(ThingsFeature.OperationValue opValue) {
        switch (opValue) {
            case AIR_CLEAN:
                return "CLEAN";
            case FAN:
                return "CIRCULATOR";
            case TURBO:
                return "DUAL_CLEAN";
            case AUTO:
                return "AUTO";
            case SILENT:
                return "SILENT";
            case ENERGY_SAVING:
                return "SLEEP";
            case HUMIDITY:
                return "HUMIDITY";
            default:
                CLog.w(TAG, "getJobMode unknown opValue: " + opValue);
                return "CLEAN";
        }
    }

    /**
     * Only "ALWAYS" reads as ON; "ONLY_ON_WORKING", null or any other string is OFF.
     */
    private static ThingsFeature.PowerValue getMonitoringEnabled(String value) {
        if ("ONLY_ON_WORKING".equals(value)) {
            return ThingsFeature.PowerValue.OFF;
        } else if ("ALWAYS".equals(value)) {
            return ThingsFeature.PowerValue.ON;
        } else {
            return ThingsFeature.PowerValue.OFF;
        }
    }

    /**
     * CLEAN and BABY_CARE both map to AIR_CLEAN, so sending the operation back yields "CLEAN" and
     * BABY_CARE does not survive the round trip.
     */
    private static ThingsFeature.OperationValue getOperationValue(String opValue) {
        switch (opValue) {
            case "CLEAN":
            case "BABY_CARE":
                return ThingsFeature.OperationValue.AIR_CLEAN;
            case "CIRCULATOR":
                return ThingsFeature.OperationValue.FAN;
            case "SILENT":
                return ThingsFeature.OperationValue.SILENT;
            case "SLEEP":
                return ThingsFeature.OperationValue.ENERGY_SAVING;
            case "HUMIDITY":
                return ThingsFeature.OperationValue.HUMIDITY;
            case "DUAL_CLEAN":
                return ThingsFeature.OperationValue.TURBO;
            case "AUTO":
                return ThingsFeature.OperationValue.AUTO;
            default:
                CLog.w(TAG, "getOperationValue unknown opValue: " + opValue);
                return ThingsFeature.OperationValue.AIR_CLEAN;
        }
    }

    /**
     * Anything other than "POWER_ON", including null, reads as OFF.
     */
    private static ThingsFeature.PowerValue getPowerValue(String value) {
        if ("POWER_ON".equals(value)) {
            return ThingsFeature.PowerValue.ON;
        } else if ("POWER_OFF".equals(value)) {
            return ThingsFeature.PowerValue.OFF;
        } else {
            return ThingsFeature.PowerValue.OFF;
        }
    }

    /**
     * Returns the first feature whose id matches, or null for a null or empty list.
     */
    private static ThingsFeature.Feature getSupportedFeature(String id, List<ThingsFeature.Feature> features) {
        if ((features == null) || (features.isEmpty())) {
            return null;
        }

        for (ThingsFeature.Feature feature: features) {
            if (feature.getId().equals(id)) {
                return feature;
            }
        }

        return null;
    }

    /**
     * Registers the features the device supports based on which keys exist under "property";
     * initial values are placeholders and are filled in later by setFeatures.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        JsonObject deviceProperty = JsonHelper.getJsonObject(deviceState, "property");

        if (deviceProperty != null) {
            if (!JsonHelper.isNull(deviceProperty, "airPurifierJobMode")) {
                JsonObject tempObject = JsonHelper.getJsonObject(deviceProperty, "airPurifierJobMode");
                tempObject = JsonHelper.getJsonObject(tempObject, "currentJobMode");
                if (tempObject != null) {
                    // The supported job modes sit in currentJobMode.value.r; each entry feeds both
                    // the operation list and the mode list, in the same order.
                    JsonArray jsonArray = JsonHelper.getJsonArray(JsonHelper.getJsonObject(tempObject, "value"), "r");
                    if (jsonArray != null) {
                        List<ThingsFeature.OperationValue> availableOpValues = new ArrayList<>();
                        ArrayList<Integer> availableModeValues = new ArrayList<>();
                        Iterator i = jsonArray.iterator();
                        while (i.hasNext()) {
                            JsonElement element = (JsonElement) i.next();
                            availableOpValues.add(getOperationValue(element.getAsString()));
                            availableModeValues.add(getCurrentModeValue(element.getAsString()));
                        }

                        thingsDevice.addSupportedFeature(new ThingsFeature.Operation(false,
                                ThingsFeature.OperationValue.IDLE, availableOpValues));

                        // The mode starts at CLEAN's value until a state update sets the real one.
                        ThingsFeature.ModeValue mode = new ThingsFeature.ModeValue(ThingsModel.DeviceType.AIR_PURIFIER.getValue(),
                                21201, availableModeValues);
                        thingsDevice.addSupportedFeature(new ThingsFeature.Mode(false, mode));
                    }
                }
            }
        }

        if (deviceProperty != null) {
            if (!JsonHelper.isNull(deviceProperty, "operation")) {
                JsonObject tempObject = JsonHelper.getJsonObject(deviceProperty, "operation");
                tempObject = JsonHelper.getJsonObject(tempObject, "airPurifierOperationMode");
                if (tempObject != null) {
                    thingsDevice.addSupportedFeature(new ThingsFeature.Power(false, ThingsFeature.PowerValue.OFF));
                }
            }
        }

        // Unlike the blocks above, this and later checks pass deviceProperty without a null test,
        // relying on JsonHelper.isNull to cope with a null object.
        if (!JsonHelper.isNull(deviceProperty, "timer")) {
            JsonObject timerJsonObject = JsonHelper.getJsonObject(deviceProperty, "timer");
            JsonObject timeHourStartObject = JsonHelper.getJsonObject(timerJsonObject, "absoluteHourToStart");
            JsonObject timeMinuteStartObject = JsonHelper.getJsonObject(timerJsonObject, "absoluteMinuteToStart");

            // Start and stop schedules are registered independently; each needs both its hour and
            // minute keys.
            if ((timeHourStartObject != null) && (timeMinuteStartObject != null)) {
                thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.START, false,
                        new ThingsFeature.TimeValue(0, 0, 0)));
            }

            JsonObject timeHourStopObject = JsonHelper.getJsonObject(timerJsonObject, "absoluteHourToStop");
            JsonObject timeMinuteStopObject = JsonHelper.getJsonObject(timerJsonObject, "absoluteMinuteToStop");

            if ((timeHourStopObject != null) && (timeMinuteStopObject != null)) {
                thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.END, false,
                        new ThingsFeature.TimeValue(0, 0, 0)));
            }
        }

        if (!JsonHelper.isNull(deviceProperty, "airFlow")) {
            JsonObject tempObject = JsonHelper.getJsonObject(deviceProperty, "airFlow");
            JsonObject windStrengthObject = JsonHelper.getJsonObject(tempObject, "windStrength");
            if (windStrengthObject != null) {
                // Registered as step 5, which getWindStrengthValue sends as "AUTO".
                thingsDevice.addSupportedFeature(new ThingsFeature.WindStrength(true,
                        new ThingsFeature.WindStrength.WindStrengthStep(5)));
            }
        }

        if (!JsonHelper.isNull(deviceProperty, "airQualitySensor")) {
            JsonObject airQualitySensorObject = JsonHelper.getJsonObject(deviceProperty, "airQualitySensor");
            if (airQualitySensorObject != null) {
                if (!JsonHelper.isNull(airQualitySensorObject, "PM1")) {
                    // Range arguments follow RangeValue's constructor order; PM values use 999 as
                    // the upper bound and totalPollution and odor use 1000.
                    thingsDevice.addSupportedFeature(new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM1, false,
                            new ThingsFeature.RangeValue(999, 0, 1, 0)));
                }

                if (!JsonHelper.isNull(airQualitySensorObject, "PM2")) {
                    thingsDevice.addSupportedFeature(new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM, false,
                            new ThingsFeature.RangeValue(999, 0, 1, 0)));
                }

                if (!JsonHelper.isNull(airQualitySensorObject, "PM10")) {
                    thingsDevice.addSupportedFeature(new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM10, false,
                            new ThingsFeature.RangeValue(999, 0, 1, 0)));
                }

                if (!JsonHelper.isNull(airQualitySensorObject, "totalPollution")) {
                    thingsDevice.addSupportedFeature(new ThingsFeature.Quality(ThingsFeature.Quality.Status.TOTAL, false,
                            new ThingsFeature.RangeValue(1000, 0, 1, 0)));
                }

                // Key spelled "oder" here while setFeatures reads "odor"; a state that only
                // carries one spelling registers the feature here but never refreshes it there, or
                // the reverse.
                if (!JsonHelper.isNull(airQualitySensorObject, "oder")) {
                    thingsDevice.addSupportedFeature(new ThingsFeature.Quality(ThingsFeature.Quality.Status.ODOR, false,
                            new ThingsFeature.RangeValue(1000, 0, 1, 0)));
                }

                if (!JsonHelper.isNull(airQualitySensorObject, "humidity")) {
                    // Humidity is bounded 35 to 90 here and again in setFeatures; the two must
                    // stay in step.
                    thingsDevice.addSupportedFeature(new ThingsFeature.Humidity(ThingsFeature.Humidity.Status.CURRENT_HUMI, true,
                            new ThingsFeature.RangeValue(90, 35, 1, 0)));
                }

                if (!JsonHelper.isNull(airQualitySensorObject, "monitoringEnabled")) {
                    thingsDevice.addSupportedFeature(new ThingsFeature.Power(ThingsFeature.SubCategoryValue.MONITORING, false,
                            ThingsFeature.PowerValue.OFF));
                }
            }
        }
    }

    /**
     * Maps a wind strength name to steps 0 to 5; getWindStrengthValue is its inverse, so both
     * tables must change together.
     */
    private static ThingsFeature.WindStrength.WindStrengthStep getWindStrength(String value) {
        // unknown values fall back to AUTO
        int windStep = 5;
        switch (value) {
            case "SLOW":
                windStep = 0;
                break;
            case "LOW":
                windStep = 1;
                break;
            case "MID":
                windStep = 2;
                break;
            case "HIGH":
                windStep = 3;
                break;
            case "POWER":
                windStep = 4;
                break;
            case "AUTO":
                windStep = 5;
                break;
        }

        return new ThingsFeature.WindStrength.WindStrengthStep(windStep);
    }

    /**
     * Steps outside 0 to 5 are logged and sent as "AUTO".
     */
    private static String getWindStrengthValue(ThingsFeature.WindStrength.WindStrengthStep windStrength) {
        switch (windStrength.getValue()) {
            case 0:
                return "SLOW";
            case 1:
                return "LOW";
            case 2:
                return "MID";
            case 3:
                return "HIGH";
            case 4:
                return "POWER";
            case 5:
                return "AUTO";
            default:
                CLog.w(TAG, "getWindStrengthValue unknown value: " + windStrength);
                return "AUTO";
        }
    }

    /**
     * Applies one state JSON to the device's features and returns true if any feature was added or
     * changed; a null state returns false with no change.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject deviceState, IThingsListener listener) {
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }

        boolean updated = false;
        List<ThingsFeature.Feature> features = thingsDevice.getSupportedFeatures();
        if (!JsonHelper.isNull(deviceState, "airPurifierJobMode")) {
            JsonObject jobModeObject = JsonHelper.getJsonObject(deviceState, "airPurifierJobMode");
            String jobMode = JsonHelper.getString(jobModeObject, "currentJobMode");
            if (jobMode != null) {
                ThingsFeature.Feature feature = getSupportedFeature("feature.operation.status", features);
                // The operation is built with a null available list and takes the list from the
                // registered feature when one exists.
                ThingsFeature.Operation operationFeature = new ThingsFeature.Operation(true, getOperationValue(jobMode), null);
                if (feature != null) {
                    operationFeature.setAvailableValues(((ThingsFeature.Operation) (feature)).getAvailableValues());
                }

                ThingsFeature.ModeValue modeFeature = null;
                feature = getSupportedFeature("feature.mode", features);
                if (feature != null) {
                    // Keeps the supported mode list from the registered Mode feature; without one
                    // the fixed SUPPORTED_MODE_VALUE_LIST is used.
                    ThingsFeature.ModeValue mode = (ThingsFeature.ModeValue) feature.getValue();
                    modeFeature = new ThingsFeature.ModeValue(ThingsModel.DeviceType.AIR_PURIFIER.getValue(),
                            getCurrentModeValue(jobMode), mode.getSupportedModeValues());
                } else {
                    modeFeature = new ThingsFeature.ModeValue(ThingsModel.DeviceType.AIR_PURIFIER.getValue(),
                            getCurrentModeValue(jobMode), SUPPORTED_MODE_VALUE_LIST);
                }
                ThingsFeature.Mode modeUpdate = new ThingsFeature.Mode(true, modeFeature);

                // both features are updated, even if the first one changed
                if (updateFeature(thingsDevice, operationFeature, listener) | updateFeature(thingsDevice, modeUpdate, listener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "operation")) {
            JsonObject operationObject = JsonHelper.getJsonObject(deviceState, "operation");
            String operationMode = JsonHelper.getString(operationObject, "airPurifierOperationMode");
            if (operationMode != null) {
                if (updateFeature(thingsDevice, new ThingsFeature.Power(true, getPowerValue(operationMode)), listener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "timer")) {
            JsonObject timerObject = JsonHelper.getJsonObject(deviceState, "timer");

            // A start or stop time is applied only when both its hour and minute are present.
            if (!JsonHelper.isNull(timerObject, "absoluteHourToStart")
                    && !JsonHelper.isNull(timerObject, "absoluteMinuteToStart")) {
                int timeHourStartValue = JsonHelper.getInt(timerObject, "absoluteHourToStart");
                int timeMinuteStartValue = JsonHelper.getInt(timerObject, "absoluteMinuteToStart");
                if (updateFeature(thingsDevice, new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.START, true,
                        new ThingsFeature.TimeValue(timeHourStartValue, timeMinuteStartValue, 0)), listener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(timerObject, "absoluteHourToStop")
                    && !JsonHelper.isNull(timerObject, "absoluteMinuteToStop")) {
                int timeHourStopValue = JsonHelper.getInt(timerObject, "absoluteHourToStop");
                int timeMinuteStopValue = JsonHelper.getInt(timerObject, "absoluteMinuteToStop");
                if (updateFeature(thingsDevice, new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.END, true,
                        new ThingsFeature.TimeValue(timeHourStopValue, timeMinuteStopValue, 0)), listener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "airFlow")) {
            JsonObject tempObject = JsonHelper.getJsonObject(deviceState, "airFlow");
            String windStrength = JsonHelper.getString(tempObject, "windStrength");
            if (windStrength != null) {
                if (updateFeature(thingsDevice, new ThingsFeature.WindStrength(true, getWindStrength(windStrength)), listener)) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "airQualitySensor")) {
            JsonObject tempObject = JsonHelper.getJsonObject(deviceState, "airQualitySensor");
            if (!JsonHelper.isNull(tempObject, "PM1")) {
                int value = JsonHelper.getInt(tempObject, "PM1");
                if (updateFeature(thingsDevice, new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM1, false,
                        new ThingsFeature.RangeValue(999, 0, 1, value)), listener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(tempObject, "PM2")) {
                int value = JsonHelper.getInt(tempObject, "PM2");
                if (updateFeature(thingsDevice, new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM, false,
                        new ThingsFeature.RangeValue(999, 0, 1, value)), listener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(tempObject, "PM10")) {
                int value = JsonHelper.getInt(tempObject, "PM10");
                if (updateFeature(thingsDevice, new ThingsFeature.Quality(ThingsFeature.Quality.Status.PM10, false,
                        new ThingsFeature.RangeValue(999, 0, 1, value)), listener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(tempObject, "odor")) {
                int value = JsonHelper.getInt(tempObject, "odor");
                if (updateFeature(thingsDevice, new ThingsFeature.Quality(ThingsFeature.Quality.Status.ODOR, false,
                        new ThingsFeature.RangeValue(1000, 0, 1, value)), listener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(tempObject, "humidity")) {
                int value = JsonHelper.getInt(tempObject, "humidity");
                // Reported as non-configurable here, while getSupportedFeatures registers it as
                // configurable; updateFeature only changes the value, so the registered flag
                // stays.
                if (updateFeature(thingsDevice, new ThingsFeature.Humidity(ThingsFeature.Humidity.Status.CURRENT_HUMI, false,
                        new ThingsFeature.RangeValue(90, 35, 1, value)), listener)) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(tempObject, "totalPollution")) {
                int value = JsonHelper.getInt(tempObject, "totalPollution");
                if (updateFeature(thingsDevice, new ThingsFeature.Quality(ThingsFeature.Quality.Status.TOTAL, false,
                        new ThingsFeature.RangeValue(1000, 0, 1, value)), listener)) {
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Merges one freshly parsed feature into the device's live feature map and notifies the
     * listener on add or change; returns false without notifying when any argument is null or
     * nothing differs.
     */
    @SuppressWarnings("unchecked")
    private static boolean updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature, IThingsListener listener) {
        if ((thingsDevice == null) || (updatedFeature == null) || (listener == null)) {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + thingsDevice +
                    ", updatedFeature: " + updatedFeature + ", listener: " + listener);
            return false;
        }

        String oldValue = null;
        // Lookup is by feature id, so the Power feature and the MONITORING Power feature must
        // carry different ids or they overwrite each other.
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get(updatedFeature.getId());
        if (feature == null) {
            // Builds the debug string only when logging is on, to avoid string concatenation on
            // every state update.
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId() + ", feature added: " + updatedFeature.getId()
                        + ", value: " + updatedFeature.getValue());
            }
            // A feature seen for the first time is always reported as a change, even if its value
            // equals a default.
            thingsDevice.addFeature(updatedFeature);
            listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), updatedFeature);
            return true;
        }

        boolean updated = false;
        if (feature instanceof ThingsFeature.Power) {
            ThingsFeature.Power powerFeature = ((ThingsFeature.Power) feature);
            ThingsFeature.Power update = (ThingsFeature.Power) updatedFeature;
            // Compares the numeric value of the enum, not the enum instance, so two constants
            // sharing a value count as unchanged.
            if (powerFeature.getValue().getValue() != update.getValue().getValue()) {
                updated = true;
                oldValue = powerFeature.getValue().toString();
                powerFeature.setValue(update.getValue());
            }
        } else if (feature instanceof ThingsFeature.Operation) {
            ThingsFeature.Operation operationFeature = ((ThingsFeature.Operation) feature);
            ThingsFeature.Operation update = (ThingsFeature.Operation) updatedFeature;
            if (operationFeature.getValue().getValue() != update.getValue().getValue()) {
                updated = true;
                oldValue = operationFeature.getValue().toString();
                operationFeature.setValue(update.getValue());
            }
        } else if (feature instanceof ThingsFeature.Mode) {
            ThingsFeature.Mode modeFeature = ((ThingsFeature.Mode) feature);
            ThingsFeature.Mode update = (ThingsFeature.Mode) updatedFeature;
            if (modeFeature.getValue().getCurrentModeValue() != update.getValue().getCurrentModeValue()) {
                updated = true;
                oldValue = modeFeature.getValue().toString();
                modeFeature.setValue(update.getValue());
            }
        } else if (feature instanceof ThingsFeature.WindStrength) {
            ThingsFeature.WindStrength windStrengthFeature = ((ThingsFeature.WindStrength) feature);
            ThingsFeature.WindStrength update = (ThingsFeature.WindStrength) updatedFeature;
            if (windStrengthFeature.getStepValue().getValue() != update.getStepValue().getValue()) {
                updated = true;
                oldValue = windStrengthFeature.getStepValue().toString();
                windStrengthFeature.setStepValue(update.getStepValue());
            }
        } else if (feature instanceof ThingsFeature.Quality) {
            ThingsFeature.Quality qualityFeature = ((ThingsFeature.Quality) feature);
            ThingsFeature.Quality update = (ThingsFeature.Quality) updatedFeature;
            if (qualityFeature.getValue().getValue() != update.getValue().getValue()) {
                updated = true;
                oldValue = qualityFeature.getValue().toString();
                qualityFeature.setValue(update.getValue());
            }
        } else if (feature instanceof ThingsFeature.Humidity) {
            ThingsFeature.Humidity humidityFeature = ((ThingsFeature.Humidity) feature);
            ThingsFeature.Humidity update = (ThingsFeature.Humidity) updatedFeature;
            if (humidityFeature.getValue().getValue() != update.getValue().getValue()) {
                updated = true;
                oldValue = humidityFeature.getValue().toString();
                humidityFeature.setValue(update.getValue());
            }
        } else if (feature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule scheduleFeature = ((ThingsFeature.Schedule) feature);
            ThingsFeature.Schedule update = (ThingsFeature.Schedule) updatedFeature;
            // The stored TimeValue is mutated in place rather than replaced, so any other holder
            // of this object sees the new time too.
            ThingsFeature.TimeValue valueFeature = scheduleFeature.getValue();

            // Negative hour, minute or second in the update leaves that field untouched, so a
            // partial TimeValue only overwrites the parts that are set.
            if (update.getValue().getHour() >= 0 && valueFeature.getHour() != update.getValue().getHour()) {
                valueFeature.setHour(update.getValue().getHour());
                updated = true;
            }

            if (update.getValue().getMin() >= 0 && valueFeature.getMin() != update.getValue().getMin()) {
                valueFeature.setMin(update.getValue().getMin());
                updated = true;
            }

            if (update.getValue().getSecond() >= 0 && valueFeature.getSecond() != update.getValue().getSecond()) {
                valueFeature.setSecond(update.getValue().getSecond());
                updated = true;
            }

            if (updated) {
                // oldValue is taken after the fields were already overwritten, so the log shows
                // the new time on both sides of the arrow.
                oldValue = update.getValue().toString();
            }
        }

        if (updated) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId() + ", feature updated: " + updatedFeature.getId()
                        + ", " + oldValue + " -> " + updatedFeature.getValue());
            }
            // Notifies with the stored feature object, not the update, so listeners get the
            // instance kept in the device.
            listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), feature);
        }

        return updated;
    }

}
