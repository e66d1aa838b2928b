package com.lge.lms.things.service.solnolia.lss.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsDevice.ThingsSubDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Translates between the oven's JSON state/control documents and the generic ThingsFeature model.
 * The integer codes here are paired by hand with string names in several places (DEFAULT_* tables,
 * getCookMode/getCookModeValue, getOperationMode/getRunValue), so a code change must be made in
 * every pair.
 */
public class LssModelOven {
    private static final String TAG = LssModelOven.class.getSimpleName();

    private static final String OVEN = "oven";
    private static final String UPPER = "upper";
    private static final String LOWER = "lower";

    // start, stop, preheating
    private static final int[] DEFAULT_OPERATION_MODE = {
            10702,
            10703,
            10701
    };
    // bake, convection bake, convection roast
    private static final int[] DEFAULT_COOK_MODE = {
            20701,
            20702,
            20703
    };

    /**
     * Builds the control body for one configurable feature, shaped as { controlKey:
     * Request.getJson(controlWhat) }. Returns null for a non-configurable or unsupported feature
     * type. A supported type that yields no key (a temperature not in TARGET_TEMP, or a schedule
     * neither SETTING nor ALARM) returns an empty object rather than null.
     */
    public static JsonObject getControl(ThingsFeature.Feature controlFeature) {
        if (!controlFeature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject control = new JsonObject();
        String controlKey = null;
        Hashtable<String, Object> controlWhat = new Hashtable<>();

        if (controlFeature instanceof ThingsFeature.Run) {
            ThingsFeature.Run feature = (ThingsFeature.Run) controlFeature;
            // The mode is written only when the current value is in the supported list; otherwise
            // the "operation" key is still sent, with an empty body.
            if (feature.getValue().getSupportedRunValues().contains(
                    feature.getValue().getCurrentModeValue())) {
                controlWhat.put("ovenOperationMode",
                        getOperationMode(feature.getValue()));
            }
            controlKey = "operation";
        } else if (controlFeature instanceof ThingsFeature.Mode) {
            ThingsFeature.Mode feature = (ThingsFeature.Mode) controlFeature;
            if (feature.getValue().getSupportedModeValues().contains(
                    feature.getValue().getCurrentModeValue())) {
                controlWhat.put("cookMode",
                        getCookMode(feature.getValue()));
            }
            controlKey = "cook";
        } else if (controlFeature instanceof ThingsFeature.Temperature) {
            ThingsFeature.Temperature feature = (ThingsFeature.Temperature) controlFeature;
            // Only the target temperature is writable; a CURRENT_TEMP feature produces no key at
            // all.
            if (feature.getStatus() == ThingsFeature.Temperature.Status.TARGET_TEMP) {
                int value = feature.getValue().getValue();
                // Out-of-range values are dropped silently but the "temperature" key remains. With
                // min 40 and max 230, a value of 250 sends an empty body.
                if ((value >= feature.getValue().getMin()) &&
                        (value <= feature.getValue().getMax())) {
                    controlWhat.put("targetTemperature", value);
                }
                controlKey = "temperature";
            }
        } else if (controlFeature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule feature = (ThingsFeature.Schedule) controlFeature;
            int hour = feature.getValue().getHour();
            int min = feature.getValue().getMin();
            int second = feature.getValue().getSecond();
            // Both statuses share the "timer" key but use different field prefixes: "target*" for
            // SETTING and "timer*" for ALARM. REMAIN is read-only and falls to default, which
            // sends nothing.
            switch (feature.getStatus()) {
                case SETTING:
                    controlWhat.put("targetHour", hour);
                    controlWhat.put("targetMinute", min);
                    controlWhat.put("targetSecond", second);
                    controlKey = "timer";
                    break;
                case ALARM:
                    controlWhat.put("timerHour", hour);
                    controlWhat.put("timerMinute", min);
                    controlWhat.put("timerSecond", second);
                    controlKey = "timer";
                    break;
                default:
                    break;
            }
        } else {
            CLog.w(TAG, "getControl not supported feature " + controlFeature.getId());
            return null;
        }
        if (controlKey != null) {
            control.add(controlKey, LssApi.ControlDevice.Request.getJson(controlWhat));
        }
        return control;
    }

    /**
     * Unknown codes fall back to BAKE, so a bad value still sends a valid command instead of
     * failing.
     */
    private static String getCookMode(ThingsFeature.ModeValue modeValue) {
        switch (modeValue.getCurrentModeValue()) {
            case 20701:
                return "BAKE";
            case 20702:
                return "CONVECTION_BAKE";
            case 20703:
                return "CONVECTION_ROAST";
            default:
                CLog.w(TAG, "getCookMode unknown value: " + modeValue);
                return "BAKE";
        }
    }

    /**
     * Inverse of getCookMode. An unknown string maps to the BAKE code, so an unrecognised entry in
     * the supported list shows up as a duplicate BAKE rather than being skipped.
     */
    private static int getCookModeValue(String cookMode) {
        switch (cookMode) {
            case "BAKE":
                return 20701;
            case "CONVECTION_BAKE":
                return 20702;
            case "CONVECTION_ROAST":
                return 20703;
            default:
                CLog.w(TAG, "getCookModeValue unknown value: " + cookMode);
                return 20701;
        }
    }

    /**
     * An unknown code falls back to STOP, the conservative command.
     */
    private static String getOperationMode(ThingsFeature.RunValue runValue) {
        switch (runValue.getCurrentModeValue()) {
            case 10702:
                return "START";
            case 10703:
                return "STOP";
            case 10701:
                return "PREHEATING";
            default:
                CLog.w(TAG, "getOperationMode unknown value: " + runValue);
                return "STOP";
        }
    }

    /**
     * Maps the device's runState string to a (state, mode) pair. Any string not listed, including
     * "INITIAL", keeps the defaults 9902/10708. Several strings share state 9904 and differ only
     * in mode, so both numbers are needed to tell them apart.
     */
    private static ThingsFeature.RunStateValue getRunStateValue(String runState) {
        int state = 9902;
        int mode = 10708;
        switch (runState) {
            case "INITIAL":
                break;
            case "PREFERENCE":
                mode = 10709;
                break;
            case "OFF":
                state = 9901;
                mode = 10710;
                break;
            case "PAUSED":
                state = 9903;
                mode = 10702;
                break;
            case "COOKING_IN_PROGRESS":
                state = 9904;
                mode = 10701;
                break;
            case "PREHEATING_IS_DONE":
                state = 9904;
                mode = 10706;
                break;
            case "PREHEATING":
                state = 9904;
                mode = 10705;
                break;
            case "CLEANING":
                state = 9904;
                mode = 10707;
                break;
            case "COOLING":
                state = 9904;
                mode = 10704;
                break;
            case "DONE":
                state = 9906;
                mode = 10703;
                break;
            default:
                CLog.w(TAG, "getRunStateValue unknown value: " + runState);
                break;
        }
        return new ThingsFeature.RunStateValue(
                ThingsModel.DeviceType.OVEN.getValue(),
                state, mode);
    }

    /**
     * An unknown operation string maps to the STOP code. Note that the START and PREHEATING codes
     * here are the same numbers as the run-state modes for PAUSED and COOKING_IN_PROGRESS, so the
     * two code spaces must not be mixed.
     */
    private static int getRunValue(String run) {
        switch (run) {
            case "START":
                return 10702;
            case "STOP":
                return 10703;
            case "PREHEATING":
                return 10701;
            default:
                CLog.w(TAG, "getRunValue unknown value: " + run);
                return 10703;
        }
    }

    /**
     * Linear search by feature id. Returns null on a null or empty list and when nothing matches.
     */
    private static ThingsFeature.Feature getSupportedFeature(String featureId,
                                                             List<ThingsFeature.Feature> supportedFeatures) {
        if (supportedFeatures == null || supportedFeatures.isEmpty()) {
            return null;
        }

        for (ThingsFeature.Feature containedFeature : supportedFeatures) {
            if (containedFeature.getId().equals(featureId)) {
                return containedFeature;
            }
        }
        return null;
    }

    /**
     * Builds the list of features the device advertises from the capability document. The device
     * must be non-null. Only the first element of "property" is examined, and each feature type is
     * added at most once.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        JsonArray property = JsonHelper.getJsonArray(deviceState, "property");
        if (property == null) {
            return;
        }
        for (JsonElement propertyElement : property) {
            // check runState
            if (!JsonHelper.isNull(propertyElement.getAsJsonObject(), "runState")) {
                JsonObject runState = JsonHelper.getJsonObject(propertyElement.getAsJsonObject(), "runState");
                JsonObject currentState = JsonHelper.getJsonObject(runState, "currentState");
                if (currentState != null) {
                    JsonObject jsonValue = JsonHelper.getJsonObject(currentState, "value");
                    JsonArray jsonValueR = JsonHelper.getJsonArray(jsonValue, "r");
                    // The RunState placeholder uses 10708 for both state and mode; the live values
                    // come from setFeatures.
                    if (jsonValueR != null && jsonValueR.size() > 0) {
                        ThingsFeature.RunState feature = new ThingsFeature.RunState(
                                false, new ThingsFeature.RunStateValue(
                                ThingsModel.DeviceType.OVEN.getValue(),
                                10708,
                                10708));
                        thingsDevice.addSupportedFeature(feature);
                    }
                }
            }

            // check cook
            if (!JsonHelper.isNull(propertyElement.getAsJsonObject(), "cook")) {
                JsonObject cook = JsonHelper.getJsonObject(propertyElement.getAsJsonObject(), "cook");
                JsonObject cookMode = JsonHelper.getJsonObject(cook, "cookMode");
                if (cookMode != null) {
                    JsonObject jsonValue = JsonHelper.getJsonObject(cookMode, "value");
                    JsonArray jsonValueW = JsonHelper.getJsonArray(jsonValue, "w");
                    // The write list "w" sets the selectable cook modes. An empty "w" still adds a
                    // Mode feature, with no supported values, which makes getControl send an empty
                    // cook body.
                    if (jsonValueW != null) {
                        List<Integer> supportedModeValues = new ArrayList<>();
                        for (JsonElement modeElement : jsonValueW) {
                            String modeString = modeElement.getAsString();
                            supportedModeValues.add(getCookModeValue(modeString));
                        }
                        ThingsFeature.Mode feature = new ThingsFeature.Mode(
                                true, new ThingsFeature.ModeValue(
                                ThingsModel.DeviceType.OVEN.getValue(),
                                20701,
                                new ArrayList<>(supportedModeValues)));
                        thingsDevice.addSupportedFeature(feature);
                    }
                }
            }

            // check operation
            if (!JsonHelper.isNull(propertyElement.getAsJsonObject(), "operation")) {
                JsonObject operation = JsonHelper.getJsonObject(propertyElement.getAsJsonObject(), "operation");
                JsonObject operationMode = JsonHelper.getJsonObject(operation, "ovenOperationMode");
                if (operationMode != null) {
                    JsonObject jsonValue = JsonHelper.getJsonObject(operationMode, "value");
                    JsonArray jsonValueW = JsonHelper.getJsonArray(jsonValue, "w");
                    // Same as for cook: the "w" list sets which operations are allowed, with STOP
                    // as the starting value.
                    if (jsonValueW != null) {
                        List<Integer> supportedRunValues = new ArrayList<>();
                        for (JsonElement runElement : jsonValueW) {
                            String runString = runElement.getAsString();
                            supportedRunValues.add(getRunValue(runString));
                        }
                        ThingsFeature.Run feature = new ThingsFeature.Run(
                                true, new ThingsFeature.RunValue(
                                ThingsModel.DeviceType.OVEN.getValue(),
                                10703,
                                new ArrayList<>(supportedRunValues)));
                        thingsDevice.addSupportedFeature(feature);
                    }
                }
            }

            // check remoteControlEnable
            if (!JsonHelper.isNull(propertyElement.getAsJsonObject(), "remoteControlEnable")) {
                JsonObject remoteControlEnable = JsonHelper.getJsonObject(propertyElement.getAsJsonObject(), "remoteControlEnable");
                JsonObject remoteControlEnabled = JsonHelper.getJsonObject(remoteControlEnable, "remoteControlEnabled");
                if (remoteControlEnabled != null) {
                    JsonObject jsonValue = JsonHelper.getJsonObject(remoteControlEnabled, "value");
                    JsonArray jsonValueR = JsonHelper.getJsonArray(jsonValue, "r");
                    // Advertised only when the read-access list "r" is non-empty, and always with
                    // OFF; setFeatures later replaces the value with the live flag.
                    if (jsonValueR != null && jsonValueR.size() > 0) {
                        ThingsFeature.RemoteControl feature = new ThingsFeature.RemoteControl(
                                false, ThingsFeature.PowerValue.OFF);
                        thingsDevice.addSupportedFeature(feature);
                    }
                }
            }

            // check temperature
            if (!JsonHelper.isNull(propertyElement.getAsJsonObject(), "temperature")) {
                JsonArray temperatureArray = JsonHelper.getJsonArray(propertyElement.getAsJsonObject(), "temperature");
                if (temperatureArray != null) {
                    for (JsonElement temperatureElement : temperatureArray) {
                        // Fixed range: max 230, min 40, step 1, initial value 40. Whatever the
                        // device reports about its limits is not used.
                        if (!JsonHelper.isNull(temperatureElement.getAsJsonObject(), "targetTemperature")) {
                            ThingsFeature.Temperature feature = new ThingsFeature.Temperature(
                                    ThingsFeature.Temperature.Status.TARGET_TEMP,
                                    true, new ThingsFeature.RangeValue(230, 40, 1, 40));
                            thingsDevice.addSupportedFeature(feature);
                        }
                        if (!JsonHelper.isNull(temperatureElement.getAsJsonObject(), "currentTemperature")) {
                            ThingsFeature.Temperature feature = new ThingsFeature.Temperature(
                                    ThingsFeature.Temperature.Status.CURRENT_TEMP,
                                    false, new ThingsFeature.RangeValue(230, 40, 1, 40));
                            thingsDevice.addSupportedFeature(feature);
                        }
                        // only the first temperature entry is read
                        break;
                    }
                }
            }

            // check timer
            if (!JsonHelper.isNull(propertyElement.getAsJsonObject(), "timer")) {
                JsonObject timer = JsonHelper.getJsonObject(propertyElement.getAsJsonObject(), "timer");
                // timer : remain
                if (!JsonHelper.isNull(timer, "remainHour") && !JsonHelper.isNull(timer, "remainMinute")) {
                    ThingsFeature.Schedule feature = new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.REMAIN, false,
                            new ThingsFeature.TimeValue(0, 0, 0));
                    thingsDevice.addSupportedFeature(feature);
                }
                // timer : setting
                if (!JsonHelper.isNull(timer, "targetHour") && !JsonHelper.isNull(timer, "targetMinute")) {
                    ThingsFeature.Schedule feature = new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.SETTING, true,
                            new ThingsFeature.TimeValue(0, 0, 0));
                    thingsDevice.addSupportedFeature(feature);
                }
                // timer : alarm
                if (!JsonHelper.isNull(timer, "timerHour") && !JsonHelper.isNull(timer, "timerMinute")) {
                    ThingsFeature.Schedule feature = new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.ALARM, true,
                            new ThingsFeature.TimeValue(0, 0, 0));
                    thingsDevice.addSupportedFeature(feature);
                }
            }
            // only the first property entry is read
            break;
        }
    }

    /**
     * Applies one state snapshot. Each array element is one location, so a multi-cavity oven gets
     * one sub-device per element. Returns true if any feature was added or changed; the listener
     * may be null.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonArray deviceState,
                                      IThingsListener listener) {
        boolean isUpdated = false;
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return isUpdated;
        }

        List<ThingsFeature.Feature> supportedFeatures = thingsDevice.getSupportedFeatures();
        for (JsonElement property : deviceState) {
            // Stays null when the element has no recognised location. updateFeature rejects a null
            // id, so every update from such an element is dropped.
            String updateId = null;

            // check location
            if (!JsonHelper.isNull(property.getAsJsonObject(), "location")) {
                JsonObject location = JsonHelper.getJsonObject(property.getAsJsonObject(), "location");
                String locationName = JsonHelper.getString(location, "locationName");
                if ("OVEN".equals(locationName)) {
                    // Creates the sub-device lazily the first time its location appears, then
                    // routes all later features of this element to it.
                    if (thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), OVEN)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsSubDevice(
                                thingsDevice.getDeviceId(), OVEN, "Oven",
                                ThingsModel.SubDeviceType.OVEN, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    updateId = ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), OVEN);
                } else if ("UPPER".equals(locationName)) {
                    if (thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), UPPER)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsSubDevice(
                                thingsDevice.getDeviceId(), UPPER, "Upper",
                                ThingsModel.SubDeviceType.UPPER, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    updateId = ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), UPPER);
                } else if ("LOWER".equals(locationName)) {
                    if (thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), LOWER)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsSubDevice(
                                thingsDevice.getDeviceId(), LOWER, "Lower",
                                ThingsModel.SubDeviceType.LOWER, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    updateId = ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), LOWER);
                }
            }

            // check runState
            if (!JsonHelper.isNull(property.getAsJsonObject(), "runState")) {
                JsonObject runState = JsonHelper.getJsonObject(property.getAsJsonObject(), "runState");
                String currentState = JsonHelper.getString(runState, "currentState");
                if (currentState != null) {
                    ThingsFeature.RunState feature = new ThingsFeature.RunState(false,
                            getRunStateValue(currentState));
                    // updateFeature is called first so it always runs; the short-circuit cannot
                    // skip it once isUpdated is already true.
                    if (updateFeature(updateId, thingsDevice, feature, listener)
                            || isUpdated) {
                        isUpdated = true;
                    }
                }
            }

            // check remoteControlEnable
            if (!JsonHelper.isNull(property.getAsJsonObject(), "remoteControlEnable")) {
                JsonObject remoteControlEnable = JsonHelper.getJsonObject(property.getAsJsonObject(), "remoteControlEnable");
                if (!JsonHelper.isNull(remoteControlEnable, "remoteControlEnabled")) {
                    if (updateFeature(updateId, thingsDevice,
                            JsonHelper.getBoolean(remoteControlEnable, "remoteControlEnabled")
                                    ? new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.ON)
                                    : new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF),
                            listener) || isUpdated) {
                        isUpdated = true;
                    }
                }
            }

            // check temperature
            if (!JsonHelper.isNull(property.getAsJsonObject(), "temperature")) {
                JsonObject temperature = JsonHelper.getJsonObject(property.getAsJsonObject(), "temperature");
                if (!JsonHelper.isNull(temperature, "targetTemperature") && !JsonHelper.isNull(temperature, "currentTemperature")
                        && !JsonHelper.isNull(temperature, "unit")) {
                    int targetTemperature = JsonHelper.getInt(temperature, "targetTemperature");
                    int currentTemperature = JsonHelper.getInt(temperature, "currentTemperature");
                    // Any unit other than "C" is treated as Fahrenheit.
                    boolean isCelsius = "C".equals(JsonHelper.getString(temperature, "unit"));
                    int max = 0, min = 0, step = 0;
                    ThingsFeature.Temperature.Status status = ThingsFeature.Temperature.Status.TARGET_TEMP;
                    // The range is taken from the advertised target-temperature feature. If none
                    // exists, max, min and step stay 0, producing a 0..0 range that still carries
                    // the reported value.
                    ThingsFeature.Feature supportedFeature = getSupportedFeature(
                            ThingsFeature.Temperature.getId(status), supportedFeatures);
                    if (supportedFeature != null) {
                        ThingsFeature.RangeValue rangeValue = ((ThingsFeature.Temperature) supportedFeature).getValue();
                        if (rangeValue != null) {
                            max = rangeValue.getMax();
                            min = rangeValue.getMin();
                            step = rangeValue.getStep();
                        }
                    }
                    ThingsFeature.Temperature featureTarget = new ThingsFeature.Temperature(status,
                            true, new ThingsFeature.RangeValue(max, min, step, targetTemperature));
                    featureTarget.setIsCelsius(isCelsius);
                    ThingsFeature.Temperature featureCurrent = new ThingsFeature.Temperature(
                            ThingsFeature.Temperature.Status.CURRENT_TEMP,
                            false, new ThingsFeature.RangeValue(max, min, step, currentTemperature));
                    featureCurrent.setIsCelsius(isCelsius);
                    // Both calls are made before combining the results so that neither update is
                    // skipped by short-circuiting.
                    boolean targetUpdated = updateFeature(updateId, thingsDevice, featureTarget, listener);
                    boolean currentUpdated = updateFeature(updateId, thingsDevice, featureCurrent, listener);
                    if (targetUpdated || currentUpdated || isUpdated) {
                        isUpdated = true;
                    }
                }
            }

            // check timer
            if (!JsonHelper.isNull(property.getAsJsonObject(), "timer")) {
                JsonObject timer = JsonHelper.getJsonObject(property.getAsJsonObject(), "timer");
                // timer : remain
                if (!JsonHelper.isNull(timer, "remainHour") && !JsonHelper.isNull(timer, "remainMinute")
                        && !JsonHelper.isNull(timer, "remainSecond")) {
                    int remainHour = JsonHelper.getInt(timer, "remainHour");
                    int remainMinute = JsonHelper.getInt(timer, "remainMinute");
                    int remainSecond = JsonHelper.getInt(timer, "remainSecond");
                    ThingsFeature.Schedule feature = new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.REMAIN, false, new ThingsFeature.TimeValue(
                            remainHour, remainMinute, remainSecond));
                    if (updateFeature(updateId, thingsDevice, feature, listener) ||
                            isUpdated) {
                        isUpdated = true;
                    }
                }
                // timer : setting
                if (!JsonHelper.isNull(timer, "targetHour") && !JsonHelper.isNull(timer, "targetMinute")
                        && !JsonHelper.isNull(timer, "targetSecond")) {
                    int targetHour = JsonHelper.getInt(timer, "targetHour");
                    int targetMinute = JsonHelper.getInt(timer, "targetMinute");
                    int targetSecond = JsonHelper.getInt(timer, "targetSecond");
                    ThingsFeature.Schedule feature = new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.SETTING, true, new ThingsFeature.TimeValue(
                            targetHour, targetMinute, targetSecond));
                    if (updateFeature(updateId, thingsDevice, feature, listener) ||
                            isUpdated) {
                        isUpdated = true;
                    }
                }
                // timer : alarm
                if (!JsonHelper.isNull(timer, "timerHour") && !JsonHelper.isNull(timer, "timerMinute")
                        && !JsonHelper.isNull(timer, "timerSecond")) {
                    ThingsFeature.Schedule feature = new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.ALARM, true, new ThingsFeature.TimeValue(
                            JsonHelper.getInt(timer, "timerHour"), JsonHelper.getInt(timer, "timerMinute"),
                            JsonHelper.getInt(timer, "timerSecond")));
                    if (updateFeature(updateId, thingsDevice, feature, listener) ||
                            isUpdated) {
                        isUpdated = true;
                    }
                }
            }

            // cook mode & operation from the supported features or the defaults
            ThingsFeature.Feature supportedFeature = getSupportedFeature("feature.mode", supportedFeatures);
            ThingsFeature.ModeValue modeValue = null;
            if (supportedFeature != null) {
                modeValue = (ThingsFeature.ModeValue) supportedFeature.getValue();
                modeValue = new ThingsFeature.ModeValue(
                        ThingsModel.DeviceType.OVEN.getValue(),
                        20701,
                        modeValue.getSupportedModeValues()
                );
            } else {
                List<Integer> modes = new ArrayList<>();
                for (int mode : DEFAULT_COOK_MODE) {
                    modes.add(mode);
                }
                modeValue = new ThingsFeature.ModeValue(
                        ThingsModel.DeviceType.OVEN.getValue(),
                        20701,
                        new ArrayList<>(modes)
                );
            }
            ThingsFeature.Mode Cook = new ThingsFeature.Mode(true, modeValue);
            if (updateFeature(updateId, thingsDevice, Cook, listener) || isUpdated) {
                isUpdated = true;
            }
            // The lookup id is "feature.run." with a trailing dot. If that id does not match what
            // Run.getId() returns, the default operation list is used.
            supportedFeature = getSupportedFeature("feature.run.", supportedFeatures);
            ThingsFeature.RunValue runValue = null;
            if (supportedFeature != null) {
                runValue = (ThingsFeature.RunValue) supportedFeature.getValue();
                runValue = new ThingsFeature.RunValue(
                        ThingsModel.DeviceType.OVEN.getValue(),
                        10703,
                        runValue.getSupportedRunValues()
                );
            } else {
                List<Integer> modes = new ArrayList<>();
                for (int mode : DEFAULT_OPERATION_MODE) {
                    modes.add(mode);
                }
                runValue = new ThingsFeature.RunValue(
                        ThingsModel.DeviceType.OVEN.getValue(),
                        10703,
                        new ArrayList<>(modes)
                );
            }
            ThingsFeature.Run Operation = new ThingsFeature.Run(true, runValue);
            if (updateFeature(updateId, thingsDevice, Operation, listener) || isUpdated) {
                isUpdated = true;
            }
        }
        return isUpdated;
    }

    /**
     * Adds the feature if the target does not hold it yet, otherwise merges it into the existing
     * instance. Returns whether anything changed. The listener receives the stored instance, not
     * the argument. An id that looks like a sub-device but has no sub-device is added to the root
     * device.
     */
    private static boolean updateFeature(String updateId, ThingsDevice thingsDevice,
                                         ThingsFeature.Feature updatedFeature,
                                         IThingsListener stateListener) {
        boolean isUpdated = false;
        if (updateId == null || thingsDevice == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter updateId: + "
                    + updateId + ", thingsDevice: " + thingsDevice + ", updatedFeature: " + updatedFeature);
            return isUpdated;
        }

        ThingsFeature.Feature containedFeature = null;
        ThingsSubDevice subDevice = null;
        if (ThingsSubDevice.isSubDeviceId(updateId)) {
            subDevice = thingsDevice.getThingsSubDevices(updateId);
            if (subDevice != null) {
                containedFeature = subDevice.getFeatures().get(updatedFeature.getId());
            }
        } else {
            containedFeature = thingsDevice.getFeatures().get(updatedFeature.getId());
        }

        if (containedFeature == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + updateId + ", feature added: " + updatedFeature.getId()
                        + ", value: " + updatedFeature.getValue());
            }
            if (subDevice != null) {
                subDevice.addFeature(updatedFeature);
            } else {
                thingsDevice.addFeature(updatedFeature);
            }
            if (stateListener != null) {
                stateListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA,
                        updateId, updatedFeature);
            }
            isUpdated = true;
            return isUpdated;
        }

        ThingsFeature.Feature feature = containedFeature;

        // check each features
        String beforeUpdate = null;
        if (feature instanceof ThingsFeature.RunState) {
            ThingsFeature.RunState temp = (ThingsFeature.RunState) feature;
            ThingsFeature.RunState updatedTemp = (ThingsFeature.RunState) updatedFeature;
            if (temp.getValue().getCommonValue() != updatedTemp.getValue().getCommonValue()
                    || temp.getValue().getDetailValue() != updatedTemp.getValue().getDetailValue()
                    || temp.isConfigurable() != updatedTemp.isConfigurable()) {
                beforeUpdate = temp.getValue().toString();
                temp.setValue(updatedTemp.getValue());
                isUpdated = true;
            }
        } else if (feature instanceof ThingsFeature.RemoteControl) {
            ThingsFeature.RemoteControl temp = (ThingsFeature.RemoteControl) feature;
            ThingsFeature.RemoteControl updatedTemp = (ThingsFeature.RemoteControl) updatedFeature;
            // Only the inner power value is compared, not the configurable flag.
            if (temp.getValue().getValue() != updatedTemp.getValue().getValue()) {
                beforeUpdate = temp.getValue().toString();
                temp.setValue(updatedTemp.getValue());
                isUpdated = true;
            }
        } else if (feature instanceof ThingsFeature.Temperature) {
            ThingsFeature.Temperature temp = (ThingsFeature.Temperature) feature;
            ThingsFeature.Temperature updatedTemp = (ThingsFeature.Temperature) updatedFeature;
            // Only the reading is compared. A new range or a Celsius/Fahrenheit switch alone is
            // not stored.
            if (temp.getValue().getValue() != updatedTemp.getValue().getValue()) {
                beforeUpdate = temp.getValue().toString();
                temp.setValue(updatedTemp.getValue());
                isUpdated = true;
            }
        } else if (feature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule temp = (ThingsFeature.Schedule) feature;
            ThingsFeature.Schedule updatedTemp = (ThingsFeature.Schedule) updatedFeature;
            ThingsFeature.TimeValue tempTimeValue = temp.getValue();
            // Negative fields are skipped, so a caller can update only some of hour, minute and
            // second. The stored TimeValue is changed in place.
            if (updatedTemp.getValue().getHour() >= 0) {
                if (tempTimeValue.getHour() != updatedTemp.getValue().getHour()) {
                    tempTimeValue.setHour(updatedTemp.getValue().getHour());
                    isUpdated = true;
                }
            }
            if (updatedTemp.getValue().getMin() >= 0) {
                if (tempTimeValue.getMin() != updatedTemp.getValue().getMin()) {
                    tempTimeValue.setMin(updatedTemp.getValue().getMin());
                    isUpdated = true;
                }
            }
            if (updatedTemp.getValue().getSecond() >= 0) {
                if (tempTimeValue.getSecond() != updatedTemp.getValue().getSecond()) {
                    tempTimeValue.setSecond(updatedTemp.getValue().getSecond());
                    isUpdated = true;
                }
            }
            // Because the value is mutated in place, this records the state after the update, so
            // the before and after parts of the log show the same time.
            if (isUpdated) {
                beforeUpdate = temp.getValue().toString();
            }
        }

        if (stateListener != null && isUpdated) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + updateId + ", feature updated: " + updatedFeature.getId()
                        + ", " + beforeUpdate + " -> " + updatedFeature.getValue());
            }
            stateListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, updateId, feature);
        }
        return isUpdated;
    }
}
