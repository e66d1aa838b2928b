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
import java.util.List;

public class LssModelLaundry {
    private static final String TAG = "LssModelLaundry";

    private static final List<ThingsFeature.OperationValue> SUPPORTED_OPERATION_VALUE_LIST =
            Arrays.asList(ThingsFeature.OperationValue.IDLE,
                    ThingsFeature.OperationValue.START,
                    ThingsFeature.OperationValue.PAUSE,
                    ThingsFeature.OperationValue.STOP,
                    ThingsFeature.OperationValue.ANTI_CREASE,
                    ThingsFeature.OperationValue.COMPLETE);

    // start, stop, power off, resume, wake up
    private static final ArrayList<Integer> SUPPORTED_RUN_VALUE_LIST =
            new ArrayList<>(Arrays.asList(10301,
                    10302,
                    10303,
                    10304,
                    10305));

    private static final String MAIN = "main";
    private static final String MINI = "mini";

    public static JsonObject getControl(String updateId, ThingsFeature.Feature updatedFeature) {
        boolean isConfigurable = updatedFeature.isConfigurable();
        if (!isConfigurable) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject controlBody = new JsonObject();

        String location = null;
        // Only the "main" and "mini" sub ids map to a location; any other sub id leaves location
        // null.
        if (ThingsDevice.ThingsSubDevice.isSubDeviceId(updateId)) {
            String subDeviceUid = ThingsDevice.ThingsSubDevice.getSubId(updateId);
            if (MAIN.equals(subDeviceUid)) {
                location = "MAIN";
            } else if (MINI.equals(subDeviceUid)) {
                location = "MINI";
            }
        }

        Hashtable<String, Object> operation = new Hashtable<>();
        Hashtable<String, Object> locationJson = new Hashtable<>();
        Hashtable<String, Object> reserveTime = new Hashtable<>();

        if (updatedFeature instanceof ThingsFeature.Operation) {
            ThingsFeature.OperationValue controlValue = ((ThingsFeature.Operation) updatedFeature).getValue();
            if (ThingsFeature.OperationValue.START.equals(controlValue)) {
                operation.put("washerOperationMode", "START");
            } else if (ThingsFeature.OperationValue.STOP.equals(controlValue)) {
                operation.put("washerOperationMode", "STOP");
            }

            controlBody.add("operation", LssApi.ControlDevice.Request.getJson(operation));
        } else if (updatedFeature instanceof ThingsFeature.Run) {
            ThingsFeature.RunValue controlValue = ((ThingsFeature.Run)updatedFeature).getValue();
            // Run modes 10301 to 10305 map in order to START, STOP, POWER_OFF, RESUME, WAKE_UP,
            // matching SUPPORTED_RUN_VALUE_LIST; any other value leaves operation empty but still
            // sends it.
            if (10301 == controlValue.getCurrentModeValue()) {
                operation.put("washerOperationMode", "START");
            } else if (10302 == controlValue.getCurrentModeValue()) {
                operation.put("washerOperationMode", "STOP");
            } else if (10303 == controlValue.getCurrentModeValue()) {
                operation.put("washerOperationMode", "POWER_OFF");
            } else if (10304 == controlValue.getCurrentModeValue()) {
                operation.put("washerOperationMode", "RESUME");
            } else if (10305 == controlValue.getCurrentModeValue()) {
                operation.put("washerOperationMode", "WAKE_UP");
            }

            controlBody.add("operation", LssApi.ControlDevice.Request.getJson(operation));
        } else if (updatedFeature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule schedule = (ThingsFeature.Schedule) updatedFeature;
            ThingsFeature.TimeValue controlValue = schedule.getValue();

            // Don't use relativeHourToStart || relativeMinuteToStart
            if (schedule.getStatus() == ThingsFeature.Schedule.Status.RESERVATION) {
                operation.put("washerOperationMode", "START");
                controlBody.add("operation", LssApi.ControlDevice.Request.getJson(operation));

                // Reservation is sent as absolute reserve hour and minute from the schedule value,
                // not as the relative-to-start fields read back in setFeatures.
                reserveTime.put("reserveTimeHour", controlValue.getHour());
                reserveTime.put("reserveTimeMinute", controlValue.getMin());
                // Same key "operation" as the START body above; the reserve time is merged with the
                // START mode so the sent body carries both.
                operation.putAll(reserveTime);
                controlBody.add("operation", LssApi.ControlDevice.Request.getJson(operation));
            }
        } else if (updatedFeature instanceof ThingsFeature.Power) {
            ThingsFeature.PowerValue controlValue = ((ThingsFeature.Power) updatedFeature).getValue();
            // Only OFF is mapped; an ON request produces an empty operation object.
            if (controlValue == ThingsFeature.PowerValue.OFF) {
                operation.put("washerOperationMode", "POWER_OFF");
            }

            controlBody.add("operation", LssApi.ControlDevice.Request.getJson(operation));
        } else {
            CLog.w(TAG, "getControl not supported feature " + updatedFeature.getId());
            return null;
        }

        // location stays null for a non-sub-device id or an unknown sub id; the location object is
        // attached only when a location is known.
        if (location != null) {
            locationJson.put("locationName", location);
            controlBody.add("location", LssApi.ControlDevice.Request.getJson(locationJson));
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getControl controlBody: " + controlBody);
        return controlBody;
    }

    /**
     * Collapses a device operation mode into the coarse OperationValue set. Null or unknown modes
     * are logged and fall back to IDLE, never null.
     */
    private static ThingsFeature.OperationValue getOperationValue(String operationValue) {
        if (operationValue != null) {
            switch (operationValue) {
                // IDLE
                case "POWER_OFF":
                case "INITIAL":
                case "RESERVED":
                case "FIRMWARE":
                case "DIAGNOSIS":
                case "TUBCLEAN_COUNT_ALRAM":
                case "AUDIBLE_DIAGNOSIS":
                case "FROZEN_PREVENT_INITIAL":
                case "WAKE_UP":
                    return ThingsFeature.OperationValue.IDLE;
                // START
                case "DETECTING":
                case "SOAKING":
                case "RUNNING":
                case "RINSING":
                case "SPINNING":
                case "DRYING":
                case "STEAM_SOFTENING":
                case "STEAM":
                case "SMART_GRID_RUN":
                case "ADD_DRAIN":
                case "DETERGENT_AMOUNT":
                case "WASHING":
                case "PREWASH":
                case "TUMBLING":
                case "DISPENSING":
                case "SOFTENING":
                case "SHOES_MODULE":
                case "PROOFING":
                case "CHECKING_TURBIDITY":
                case "CHANGE_CONDITION":
                case "DISPLAY_LOADSIZE":
                case "FROZEN_PREVENT_RUNNING":
                case "RESUME":
                case "START":
                    return ThingsFeature.OperationValue.START;
                // PAUSE
                case "PAUSE":
                case "RINSE_HOLD":
                case "FROZEN_PREVENT_PAUSE":
                    return ThingsFeature.OperationValue.PAUSE;
                // STOP
                case "STOP":
                    return ThingsFeature.OperationValue.STOP;
                // COMPLETE
                case "END":
                    return ThingsFeature.OperationValue.COMPLETE;
                // Error and sleep modes are reported as STOP, not COMPLETE; only END means
                // COMPLETE.
                case "ERROR":
                case "ERROR_AUTO_OFF":
                case "SLEEP":
                    return ThingsFeature.OperationValue.STOP;
                // ANTI_CREASE
                case "COOL_DOWN":
                case "REFRESHING":
                case "WRINKLECARE":
                    return ThingsFeature.OperationValue.ANTI_CREASE;
            }
        }

        CLog.w(TAG, "getOperationValue unknown opValue: " + operationValue);
        return ThingsFeature.OperationValue.IDLE;
    }

    // Maps a washer operation mode to a (common, detail) run state pair
    private static ThingsFeature.RunStateValue getRunStateValue(String operationValue) {
        int detailValue;

        switch (operationValue) {
            case "POWER_OFF":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9901, 10301);
            case "INITIAL":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10302);
            case "PAUSE":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9903, 10303);
            case "DETECTING":
                detailValue = 10304;
                break;
            case "SOAKING":
                detailValue = 10305;
                break;
            case "RUNNING":
                detailValue = 10306;
                break;
            case "RINSING":
                detailValue = 10307;
                break;
            case "SPINNING":
                detailValue = 10308;
                break;
            case "END":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9906, 10309);
            case "RESERVED":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9905, 10310);
            case "FIRMWARE":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10311);
            case "DIAGNOSIS":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10312);
            case "DRYING":
                detailValue = 10313;
                break;
            case "COOL_DOWN":
                detailValue = 10314;
                break;
            case "RINSE_HOLD":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9903, 10315);
            case "REFRESHING":
                detailValue = 10316;
                break;
            case "STEAM_SOFTENING":
                detailValue = 10317;
                break;
            case "STEAM":
                detailValue = 10318;
                break;
            case "ERROR":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9907, 10319);
            case "ERROR_AUTO_OFF":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9907, 10320);
            case "SMART_GRID_RUN":
                detailValue = 10321;
                break;
            case "ADD_DRAIN":
                detailValue = 10322;
                break;
            case "DETERGENT_AMOUNT":
                detailValue = 10323;
                break;
            case "WASHING":
                detailValue = 10324;
                break;
            case "PREWASH":
                detailValue = 10325;
                break;
            case "TUMBLING":
                detailValue = 10326;
                break;
            case "SHOES_MODULE":
                detailValue = 10327;
                break;
            case "TUBCLEAN_COUNT_ALRAM":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10328);
            case "AUDIBLE_DIAGNOSIS":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10329);
            case "PROOFING":
                detailValue = 10330;
                break;
            case "DISPENSING":
                detailValue = 10331;
                break;
            case "SOFTENING":
                detailValue = 10332;
                break;
            case "CHECKING_TURBIDITY":
                detailValue = 10333;
                break;
            case "CHANGE_CONDITION":
                detailValue = 10334;
                break;
            case "DISPLAY_LOADSIZE":
                detailValue = 10335;
                break;
            case "FROZEN_PREVENT_INITIAL":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10336);
            case "FROZEN_PREVENT_RUNNING":
                detailValue = 10337;
                break;
            case "FROZEN_PREVENT_PAUSE":
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9903, 10338);
            case "WRINKLECARE":
                detailValue = 10339;
                break;
            case "SLEEP":
                // SLEEP reuses the WASHING detail value 10324.
                detailValue = 10324;
                break;
            default:
                CLog.w(TAG, "getRunStateValue unknown opValue: " + operationValue);
                return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                        9902, 10302);
        }

        return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                9904, detailValue);
    }

    /**
     * Maps a writable operation mode to a run value: 10301 running, 10302 stopped, 10303 powered
     * off, 10305 idle. Unknown modes return 0, which is still added to the supported run values by
     * the caller. A null mode throws in the switch.
     */
    private static int getRunValue(String operationValue) {
        switch (operationValue) {
            // IDLE
            case "INITIAL":
            case "RESERVED":
            case "FIRMWARE":
            case "DIAGNOSIS":
            case "TUBCLEAN_COUNT_ALRAM":
            case "AUDIBLE_DIAGNOSIS":
            case "FROZEN_PREVENT_INITIAL":
                return 10305;
            case "POWER_OFF":
                return 10303;
            // START
            case "DETECTING":
            case "SOAKING":
            case "RUNNING":
            case "RINSING":
            case "SPINNING":
            case "DRYING":
            case "REFRESHING":
            case "STEAM_SOFTENING":
            case "STEAM":
            case "SMART_GRID_RUN":
            case "ADD_DRAIN":
            case "DETERGENT_AMOUNT":
            case "WASHING":
            case "PREWASH":
            case "TUMBLING":
            case "DISPENSING":
            case "SOFTENING":
            case "SHOES_MODULE":
            case "PROOFING":
            case "CHECKING_TURBIDITY":
            case "CHANGE_CONDITION":
            case "DISPLAY_LOADSIZE":
            case "FROZEN_PREVENT_RUNNING":
            case "WRINKLECARE":
            case "COOL_DOWN":
            case "START":
                return 10301;
            // STOP
            case "RINSE_HOLD":
            case "FROZEN_PREVENT_PAUSE":
            case "PAUSE":
            case "END":
            case "ERROR":
            case "ERROR_AUTO_OFF":
            case "SLEEP":
            case "STOP":
                return 10302;
        }

        CLog.w(TAG, "getRunValue unknown opValue: " + operationValue);
        return 0;
    }

    /**
     * Builds the supported feature list from the first entry of the "property" array only; a null
     * response, empty array or missing section adds nothing.
     */
    public static void getSupportedFeatures(ThingsDevice device, JsonObject deviceStateResponse) {
        if (deviceStateResponse == null) {
            CLog.w(TAG, "getSupportedFeatures deviceState is null");
            return;
        }
        JsonArray properties = JsonHelper.getJsonArray(deviceStateResponse, "property");
        JsonObject property = null;
        if (properties != null && properties.size() > 0) {
            property = properties.get(0).getAsJsonObject();
        }

        if (property != null) {
            if (!JsonHelper.isNull(property, "runState")) {
                JsonObject runState = JsonHelper.getJsonObject(
                        JsonHelper.getJsonObject(property, "runState"), "currentState");
                if (runState != null) {
                    JsonObject value = JsonHelper.getJsonObject(runState, "value");
                    JsonArray readCap = JsonHelper.getJsonArray(value, "r");
                    if (readCap != null && readCap.size() > 0) {
                        // Run state is read-only here, so its presence depends only on a non-empty
                        // read capability list; 9902, 9902 is a placeholder value replaced by
                        // setFeatures.
                        device.addSupportedFeature(new ThingsFeature.RunState(
                                false, new ThingsFeature.RunStateValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                                9902, 9902)));
                    }
                }
            }
            if (!JsonHelper.isNull(property, "operation")) {
                JsonObject washerOperationMode = JsonHelper.getJsonObject(
                        JsonHelper.getJsonObject(property, "operation"), "washerOperationMode");
                if (washerOperationMode != null) {
                    JsonArray writeCap = JsonHelper.getJsonArray(
                            JsonHelper.getJsonObject(washerOperationMode, "value"), "w");

                    if (writeCap != null && writeCap.size() > 0) {
                        ArrayList<Integer> runValues = new ArrayList<>();
                        for (JsonElement element : writeCap) {
                            // A writable POWER_OFF mode is what makes the device controllable for
                            // power; every writable mode, including POWER_OFF, also becomes a run
                            // value.
                            if ("POWER_OFF".equals(element.getAsString())) {
                                device.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                            }
                            runValues.add(getRunValue(element.getAsString()));
                        }

                        device.addSupportedFeature(new ThingsFeature.Run(true, new ThingsFeature.RunValue(
                                ThingsModel.DeviceType.LAUNDRY.getValue(), 10301, runValues)));
                        device.addSupportedFeature(new ThingsFeature.Operation(
                                true, ThingsFeature.OperationValue.IDLE, SUPPORTED_OPERATION_VALUE_LIST));
                    }
                }
            }
            if (!JsonHelper.isNull(property, "remoteControlEnable")) {
                JsonObject remoteControlEnable = JsonHelper.getJsonObject(
                        JsonHelper.getJsonObject(property, "remoteControlEnable"), "remoteControlEnable");
                if (remoteControlEnable != null) {
                    JsonObject value = JsonHelper.getJsonObject(remoteControlEnable, "value");
                    JsonArray readCap = JsonHelper.getJsonArray(value, "r");
                    if (readCap != null && readCap.size() > 0) {
                        device.addSupportedFeature(new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF));
                    }
                }
            }
            if (!JsonHelper.isNull(property, "timer")) {
                JsonObject timer = JsonHelper.getJsonObject(property, "timer");
                JsonObject relativeHourToStart = JsonHelper.getJsonObject(timer, "relativeHourToStart");
                JsonObject relativeMinuteToStart = JsonHelper.getJsonObject(timer, "relativeMinuteToStart");
                // Both relative-to-start fields must exist for reservation to be offered; the
                // initial time is 0:00:00.
                if (relativeHourToStart != null && relativeMinuteToStart != null) {
                    device.addSupportedFeature(new ThingsFeature.Schedule(
                            ThingsFeature.Schedule.Status.RESERVATION, true, new ThingsFeature.TimeValue(0, 0, 0)));
                }
            }
        }
    }

    /**
     * Applies each state element to the device or to its MAIN or MINI sub-device, creating the
     * sub-device on first sight. Returns true if any feature was added or changed. An element
     * without a known location leaves updateId null, so updateFeature logs and skips it.
     */
    public static boolean setFeatures(ThingsDevice device, JsonArray deviceState, IThingsListener listener) {
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + device.getDeviceId());
            return false;
        }

        boolean isFeatureUpdated = false;

        for (JsonElement element : deviceState) {
            String updateId = null;

            if (!JsonHelper.isNull(element.getAsJsonObject(), "location")) {
                JsonObject location = JsonHelper.getJsonObject(element.getAsJsonObject(), "location");
                String locationName = JsonHelper.getString(location, "locationName");
                if ("MAIN".equals(locationName)) {
                    if (device.getThingsSubDevices(
                            ThingsDevice.ThingsSubDevice.getSubDeviceId(device.getDeviceId(), MAIN)) == null) {
                        device.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(device.getDeviceId(),
                                MAIN, "Main", ThingsModel.SubDeviceType.MAIN, new Hashtable<>()));
                    }
                    updateId = ThingsDevice.ThingsSubDevice.getSubDeviceId(device.getDeviceId(), MAIN);
                } else if ("MINI".equals(locationName)) {
                    if (device.getThingsSubDevices(
                            ThingsDevice.ThingsSubDevice.getSubDeviceId(device.getDeviceId(), MINI)) == null) {
                        device.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(device.getDeviceId(),
                                MINI, "Mini", ThingsModel.SubDeviceType.MINI, new Hashtable<>()));
                    }
                    updateId = ThingsDevice.ThingsSubDevice.getSubDeviceId(device.getDeviceId(), MINI);
                }
            }

            if (!JsonHelper.isNull(element.getAsJsonObject(), "runState")) {
                JsonObject runState = JsonHelper.getJsonObject(element.getAsJsonObject(), "runState");
                String currentState = JsonHelper.getString(runState, "currentState");

                ThingsFeature.Power power = null;
                if ("POWER_OFF".equals(currentState)) {
                    power = new ThingsFeature.Power(false, ThingsFeature.PowerValue.OFF);
                } else {
                    power = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
                }

                ThingsFeature.RunState subRunState = new ThingsFeature.RunState(false, getRunStateValue(currentState));
                ThingsFeature.RunValue run = null;
                ThingsFeature.Operation operation = null;

                // Supported Run and Operation values are copied from the features registered by
                // getSupportedFeatures; if absent, the static default lists are used.
                for (ThingsFeature.Feature feature : device.getSupportedFeatures()) {
                    if (feature instanceof ThingsFeature.Run) {
                        ThingsFeature.RunValue tempRun = ((ThingsFeature.Run) feature).getValue();
                        run = new ThingsFeature.RunValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                                0, new ArrayList<>(tempRun.getSupportedRunValues()));
                    } else if (feature instanceof ThingsFeature.Operation) {
                        List<ThingsFeature.OperationValue> supportedValues = ((ThingsFeature.Operation) feature).getAvailableValues();
                        operation = new ThingsFeature.Operation(true, getOperationValue(currentState), new ArrayList<>(supportedValues));
                    }
                }

                if (run == null) {
                    run = new ThingsFeature.RunValue(ThingsModel.DeviceType.LAUNDRY.getValue(),
                            0, SUPPORTED_RUN_VALUE_LIST);
                }
                ThingsFeature.Run subRun = new ThingsFeature.Run(true, run);

                if (operation == null) {
                    operation = new ThingsFeature.Operation(true, getOperationValue(currentState), SUPPORTED_OPERATION_VALUE_LIST);
                }

                // The | chain evaluates every updateFeature, so power, operation, run state and
                // run are all stored and reported per element.
                if (updateFeature(updateId, device, power, listener) |
                        updateFeature(updateId, device, operation, listener) |
                        updateFeature(updateId, device, subRunState, listener) |
                        updateFeature(updateId, device, subRun, listener)) {
                    isFeatureUpdated = true;
                }
            }

            if (!JsonHelper.isNull(element.getAsJsonObject(), "remoteControlEnable")) {
                JsonObject remoteControlEnable = JsonHelper.getJsonObject(element.getAsJsonObject(), "remoteControlEnable");

                ThingsFeature.RemoteControl remoteControl = null;
                if (JsonHelper.getBoolean(remoteControlEnable, "remoteControlEnabled")) {
                    remoteControl = new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.ON);
                } else {
                    remoteControl = new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF);
                }

                if (updateFeature(updateId, device, remoteControl, listener)) {
                    isFeatureUpdated = true;
                }
            }

            if (!JsonHelper.isNull(element.getAsJsonObject(), "timer")) {
                JsonObject timer = JsonHelper.getJsonObject(element.getAsJsonObject(), "timer");
                int remainHour = JsonHelper.getInt(timer, "remainHour");
                int remainMinute = JsonHelper.getInt(timer, "remainMinute");
                // A zero remaining time is not reported, so a finished countdown leaves the
                // previous schedule value in place.
                if (remainHour > 0 || remainMinute > 0) {
                    ThingsFeature.Schedule schedule = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN,
                            false, new ThingsFeature.TimeValue(remainHour, remainMinute, 0));
                    if (updateFeature(updateId, device, schedule, listener)) {
                        isFeatureUpdated = true;
                    }
                }

                int relativeHourToStart = JsonHelper.getInt(timer, "relativeHourToStart");
                int relativeMinuteToStart = JsonHelper.getInt(timer, "relativeMinuteToStart");
                if (relativeHourToStart > 0 || relativeMinuteToStart > 0) {
                    ThingsFeature.Schedule schedule = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION,
                            true, new ThingsFeature.TimeValue(relativeHourToStart, relativeMinuteToStart, 0));
                    if (updateFeature(updateId, device, schedule, listener)) {
                        isFeatureUpdated = true;
                    }
                }

                int totalHour = JsonHelper.getInt(timer, "totalHour");
                int totalMinute = JsonHelper.getInt(timer, "totalMinute");
                if (totalHour > 0 || totalMinute > 0) {
                    ThingsFeature.Schedule schedule = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.ALL,
                            false, new ThingsFeature.TimeValue(totalHour, totalMinute, 0));
                    if (updateFeature(updateId, device, schedule, listener)) {
                        isFeatureUpdated = true;
                    }
                }
            }
        }

        return isFeatureUpdated;
    }

    /**
     * Adds the feature when none with its id exists yet and always reports it; otherwise copies a
     * changed value into the existing feature and reports that existing object. Returns false for
     * any null argument. The new feature must be of the same class as the stored one, since it is
     * cast to the stored type.
     */
    private static boolean updateFeature(String updateId, ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature, IThingsListener listener) {
        boolean isFeatureUpdated = false;

        if (updateId == null || thingsDevice == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter updateId: + " + updateId + ", thingsDevice: " + thingsDevice + ", updatedFeature: " + updatedFeature);
            return isFeatureUpdated;
        }

        ThingsDevice.ThingsSubDevice thingsSubDevice;
        ThingsFeature.Feature preFeature;

        if (ThingsDevice.ThingsSubDevice.isSubDeviceId(updateId)) {
            thingsSubDevice = thingsDevice.getThingsSubDevices(updateId);
            if (thingsSubDevice != null) {
                // A sub-device id whose sub-device is not registered counts as a new feature but
                // is then added to the parent device.
                preFeature = thingsSubDevice.getFeatures().get(updatedFeature.getId());
            } else {
                preFeature = null;
            }
        } else {
            thingsSubDevice = null;
            preFeature = thingsDevice.getFeatures().get(updatedFeature.getId());
        }

        if (preFeature == null) {
            if (CLog.sIsEnabled) CLog.d(TAG, "updateFeature " + updateId + ", feature added: " + updatedFeature.getId()
                    + ", value: " + updatedFeature.getValue());

            if (thingsSubDevice != null) {
                thingsSubDevice.addFeature(updatedFeature);
            } else {
                thingsDevice.addFeature(updatedFeature);
            }

            if (listener != null) {
                listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, updateId, updatedFeature);
            }
            return true;
        }

        String preValue = null;

        if (preFeature instanceof ThingsFeature.Power) {
            ThingsFeature.Power power = (ThingsFeature.Power) preFeature;
            ThingsFeature.Power updated = (ThingsFeature.Power) updatedFeature;
            if (power.getValue().getValue() != updated.getValue().getValue()) {
                preValue = power.getValue().toString();
                power.setValue(updated.getValue());
                isFeatureUpdated = true;
            }
        } else if (preFeature instanceof ThingsFeature.RunState) {
            ThingsFeature.RunState runState = (ThingsFeature.RunState) preFeature;
            ThingsFeature.RunState updated = (ThingsFeature.RunState) updatedFeature;
            if (runState.getValue().getCommonValue() != updated.getValue().getCommonValue() ||
                    runState.getValue().getDetailValue() != updated.getValue().getDetailValue() ) {
                preValue = runState.getValue().toString();
                runState.setValue(updated.getValue());
                isFeatureUpdated = true;
            }
        } else if (preFeature instanceof ThingsFeature.RemoteControl) {
            ThingsFeature.RemoteControl remote = (ThingsFeature.RemoteControl) preFeature;
            ThingsFeature.RemoteControl updated = (ThingsFeature.RemoteControl) updatedFeature;
            if (remote.getValue().getValue() != updated.getValue().getValue()) {
                preValue = remote.getValue().toString();
                remote.setValue(updated.getValue());
                isFeatureUpdated = true;
            }
        } else if (preFeature instanceof ThingsFeature.Operation) {
            ThingsFeature.Operation preOperation = (ThingsFeature.Operation) preFeature;
            ThingsFeature.Operation newOperation = (ThingsFeature.Operation) updatedFeature;

            // Only the value is copied; a change in configurability is reported but not written to
            // the stored feature.
            if (preOperation.getValue().getValue() != newOperation.getValue().getValue() ||
                    preOperation.isConfigurable() != newOperation.isConfigurable()) {
                preValue = preOperation.getValue().toString();
                preOperation.setValue(newOperation.getValue());
                isFeatureUpdated = true;
            }
        } else if (preFeature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule preSchedule = (ThingsFeature.Schedule) preFeature;
            ThingsFeature.Schedule newSchedule = (ThingsFeature.Schedule) updatedFeature;
            ThingsFeature.TimeValue timeValue = preSchedule.getValue();
            // Negative fields in the new time are ignored so a partial time value updates only the
            // parts it carries.
            if (newSchedule.getValue().getHour() >= 0 && timeValue.getHour() != newSchedule.getValue().getHour()) {
                timeValue.setHour(newSchedule.getValue().getHour());
                isFeatureUpdated = true;
            }
            if (newSchedule.getValue().getMin() >= 0 && timeValue.getMin() != newSchedule.getValue().getMin()) {
                timeValue.setMin(newSchedule.getValue().getMin());
                isFeatureUpdated = true;
            }
            if (newSchedule.getValue().getSecond() >= 0 && timeValue.getSecond() != newSchedule.getValue().getSecond()) {
                timeValue.setSecond(newSchedule.getValue().getSecond());
                isFeatureUpdated = true;
            }
            if (isFeatureUpdated) {
                // Unlike the other branches this records the new value, so the log shows the new
                // time on both sides.
                preValue = newSchedule.getValue().toString();
            }
        }

        if (listener != null && isFeatureUpdated) {
            if (CLog.sIsEnabled) CLog.d(TAG, "updateFeature " + updateId + ", feature updated: " + updatedFeature.getId() +
                    ", " + preValue + " -> " + updatedFeature.getValue());
            listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, updateId, preFeature);
        }

        return isFeatureUpdated;
    }
}
