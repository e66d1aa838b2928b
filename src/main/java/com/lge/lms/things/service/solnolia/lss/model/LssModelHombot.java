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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Translates between the Hombot device state JSON and ThingsFeature objects: builds supported
 * features from a capability description, applies state updates, and builds control requests. All
 * members are static.
 */
public class LssModelHombot {
    private static final String TAG = "LssModelHombot";
    /**
     * Run values used when the device offers no supported run feature; they match the codes
     * getRunValue produces for START, RESUME, PAUSE, HOMING and WAKE_UP.
     */
    private static final int[] DEFAULT_OPERATION_MODE = new int[]{
            11401,
            11402,
            11403,
            11404,
            11405
    };

    /**
     * Maps a battery level name to a step number. FULL is 4 and OVER_CHARGE is 5, so the case
     * order here does not follow the numeric order.
     */
    private static ThingsFeature.Battery.BatteryStep getBatteryValue(String stepValue) {
        int value;

        switch (stepValue) {
            case "LOW":
                value = 1;
                break;
            case "MID":
                value = 2;
                break;
            case "HIGH":
                value = 3;
                break;
            case "OVER_CHARGE":
                value = 5;
                break;
            case "FULL":
                value = 4;
                break;
            case "DOCK_LEVEL":
                // DOCK_LEVEL is the only level that yields a negative step.
                value = -1;
                break;
            default:
                // Unknown names are logged and then fall through to the MOVELESS case, so they
                // become step 0 instead of failing.
                CLog.w(TAG, "getBatteryValue unknown value: " + stepValue);
                // fall through
            case "MOVELESS":
                value = 0;
        }

        return new ThingsFeature.Battery.BatteryStep(value);
    }

    /**
     * Builds the control JSON for a configurable Run or Schedule feature, wrapped under its
     * request group. Returns null for non-configurable or other feature types. The result can be
     * an empty object when no group was chosen.
     */
    public static JsonObject getControl(ThingsFeature.Feature feature) {
        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject jsonState = new JsonObject();
        Hashtable<String, Object> hashTable = new Hashtable<>();
        String requestGroup = null;

        if (feature instanceof ThingsFeature.Run) {
            ThingsFeature.Run run = (ThingsFeature.Run) feature;

            // The operation mode is sent only if the current value is one of the supported run
            // values; otherwise the "operation" group is still added, but with an empty table.
            if (run.getValue().getSupportedRunValues().contains(run.getValue().getCurrentModeValue())) {
                hashTable.put("cleanOperationMode", getOperationMode(run.getValue()));
            }

            requestGroup = "operation";
        } else if (feature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule schedule = (ThingsFeature.Schedule) feature;
            int hour = schedule.getValue().getHour();
            int min = schedule.getValue().getMin();

            // Only RESERVATION produces a request. For any other schedule status requestGroup
            // stays null, and an empty JSON object is returned.
            switch (schedule.getStatus()) {
                case RESERVATION:
                    hashTable.put("absoluteHourToStart", hour);
                    hashTable.put("absoluteMinuteToStart", min);
                    requestGroup = "timer";
                    break;
            }
        } else {
            CLog.w(TAG, "getControl not supported feature " + feature.getId());
            return null;
        }

        if (requestGroup != null) {
            jsonState.add(requestGroup, LssApi.ControlDevice.Request.getJson(hashTable));
        }

        return jsonState;
    }

    /**
     * Maps a job mode name to its mode code. Unknown names are logged and fall back to ZIGZAG's
     * code, 21401, which is also the default current mode in getSupportedFeatures.
     */
    private static int getJobModeValue(String value) {
        int modeValue;

        switch (value) {
            case "SECTOR_BASE":
                modeValue = 21402;
                break;
            case "SPOT":
                modeValue = 21403;
                break;
            case "EDGE":
                modeValue = 21404;
                break;
            case "MACRO":
                modeValue = 21405;
                break;
            case "SELECT":
                modeValue = 21406;
                break;
            case "ZIGZAG":
                modeValue = 21401;
                break;
            default:
                CLog.w(TAG, "getCookModeValue unknown value: " + value);
                modeValue = 21401;
        }

        return modeValue;
    }

    /**
     * Inverse of getRunValue: turns a run code back into the command name sent to the device.
     * Unknown codes become "PAUSE", so an unexpected value stops the device instead of starting
     * it.
     */
    private static String getOperationMode(ThingsFeature.RunValue runValue) {
        String modeValue;

        switch (runValue.getCurrentModeValue()) {
            case 11401:
                modeValue = "START";
                break;
            case 11402:
                modeValue = "RESUME";
                break;
            case 11404:
                modeValue = "HOMING";
                break;
            case 11405:
                modeValue = "WAKE_UP";
                break;
            case 11403:
                modeValue = "PAUSE";
                break;
            default:
                CLog.w(TAG, "getOperationMode unknown value: " + runValue);
                modeValue = "PAUSE";
        }

        return modeValue;
    }

    /**
     * The name spellings must match the device strings exactly, including "INITAILIZING"; a
     * mismatch falls to the default.
     */
    private static ThingsFeature.RunStateValue getRunStateValue(String stateValue) {
        int runState, runStateDetail;
        int state;

        // Maps the state name to an index, then the index to run state and detail codes
        switch (stateValue) {
            case "BACKMOVING_INIT":
                state = 0;
                break;
            case "BACKMOVING_JOY":
                state = 1;
                break;
            case "CHARGING":
                state = 2;
                break;
            case "CLEAN_EDGE":
                state = 3;
                break;
            case "CLEAN_LEARNING":
                state = 4;
                break;
            case "CLEAN_SELECT":
                state = 5;
                break;
            case "CLEAN_SPIRAL":
                state = 6;
                break;
            case "CLEAN_ZIGZAG":
                state = 7;
                break;
            case "DIAGNOSIS":
                state = 8;
                break;
            case "HOMING":
                state = 9;
                break;
            case "HOMING_PAUSE":
                state = 10;
                break;
            case "INITAILIZING":
                state = 11;
                break;
            case "MACROSECTOR":
                state = 12;
                break;
            case "MONITORING":
                state = 13;
                break;
            case "MONITORING_DETECTING":
                state = 14;
                break;
            case "MONITORING_MOVING":
                state = 15;
                break;
            case "MONITORING_POSITIONING":
                state = 16;
                break;
            case "PAUSE":
                state = 17;
                break;
            case "PAUSE_EDGE":
                state = 18;
                break;
            case "PAUSE_LEARNING":
                state = 19;
                break;
            case "PAUSE_SELECT":
                state = 20;
                break;
            case "PAUSE_ZIGZAG":
                state = 21;
                break;
            case "RECOVERY_HOMING":
                state = 22;
                break;
            case "RECOVERY_WORKING":
                state = 23;
                break;
            case "RESERVATION":
                state = 24;
                break;
            case "SETDATE":
                state = 25;
                break;
            case "SLEEP":
                state = 26;
                break;
            case "STANDBY":
                state = 27;
                break;
            case "WORKING":
                state = 28;
                break;
            default:
                CLog.w(TAG, "getRunStateValue unknown value: " + stateValue);
                state = -1;
        }

        // Each index gives a run state group and a unique detail code. Detail is 11401 plus the
        // index, for example CLEAN_ZIGZAG (7) gives 11408. The groups are 9902, 9903 (pause
        // states), 9904, 9905 and 9907.
        switch (state) {
            case 0:
                runState = 9902;
                runStateDetail = 11401;
                break;
            case 1:
                runState = 9904;
                runStateDetail = 11402;
                break;
            case 2:
                runState = 9902;
                runStateDetail = 11403;
                break;
            case 3:
                runState = 9904;
                runStateDetail = 11404;
                break;
            case 4:
                runState = 9904;
                runStateDetail = 11405;
                break;
            case 5:
                runState = 9904;
                runStateDetail = 11406;
                break;
            case 6:
                runState = 9904;
                runStateDetail = 11407;
                break;
            case 7:
                runState = 9904;
                runStateDetail = 11408;
                break;
            case 8:
                runState = 9904;
                runStateDetail = 11409;
                break;
            case 9:
                runState = 9904;
                runStateDetail = 11410;
                break;
            case 10:
                runState = 9904;
                runStateDetail = 11411;
                break;
            case 11:
                runState = 9902;
                runStateDetail = 11412;
                break;
            case 12:
                runState = 9904;
                runStateDetail = 11413;
                break;
            case 13:
                runState = 9902;
                runStateDetail = 11414;
                break;
            case 14:
                runState = 9904;
                runStateDetail = 11415;
                break;
            case 15:
                runState = 9904;
                runStateDetail = 11416;
                break;
            case 16:
                runState = 9904;
                runStateDetail = 11417;
                break;
            case 17:
                runState = 9903;
                runStateDetail = 11418;
                break;
            case 18:
                runState = 9903;
                runStateDetail = 11419;
                break;
            case 19:
                runState = 9903;
                runStateDetail = 11420;
                break;
            case 20:
                runState = 9903;
                runStateDetail = 11421;
                break;
            case 21:
                runState = 9903;
                runStateDetail = 11422;
                break;
            case 22:
                runState = 9907;
                runStateDetail = 11423;
                break;
            case 23:
                runState = 9907;
                runStateDetail = 11424;
                break;
            case 24:
                runState = 9905;
                runStateDetail = 11425;
                break;
            case 25:
                runState = 9905;
                runStateDetail = 11426;
                break;
            case 26:
                runState = 9902;
                runStateDetail = 11427;
                break;
            case 27:
                runState = 9902;
                runStateDetail = 11428;
                break;
            case 28:
                runState = 9904;
                runStateDetail = 11429;
                break;
            // Unknown names (-1) get the same pair as STANDBY: 9902 and 11428.
            default:
                runState = 9902;
                runStateDetail = 11428;
        }

        return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.HOMBOT.getValue(), runState, runStateDetail);
    }

    /**
     * Maps an operation command name to its run code; unknown names are logged and treated as
     * START (11401).
     */
    private static int getRunValue(String value) {
        int runValue;

        switch (value) {
            case "HOMING":
                runValue = 11404;
                break;
            case "WAKE_UP":
                runValue = 11405;
                break;
            case "START":
                runValue = 11401;
                break;
            case "RESUME":
                runValue = 11402;
                break;
            case "PAUSE":
                runValue = 11403;
                break;
            default:
                CLog.w(TAG, "getRunValue unknown value: " + value);
                runValue = 11401;
        }

        return runValue;
    }

    /**
     * Linear search by feature id; returns null for a null or empty list or when no id matches.
     */
    private static ThingsFeature.Feature getSupportedFeature(String featureName, List<ThingsFeature.Feature> supportedFeatures) {
        if (supportedFeatures != null && !supportedFeatures.isEmpty()) {
            for (ThingsFeature.Feature feature : supportedFeatures) {
                if (feature.getId().equals(featureName)) {
                    return feature;
                }
            }
        }

        return null;
    }

    /**
     * Reads only the first element of the "property" array and registers one feature per
     * capability present. Initial values are placeholders that setFeatures overwrites later. The
     * first element must be a JSON object, or getAsJsonObject throws.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        JsonArray jsonArray = JsonHelper.getJsonArray(deviceState, "property");
        if (jsonArray != null) {
            Iterator<JsonElement> iterator = jsonArray.iterator();

            if (iterator.hasNext()) {
                JsonElement jsonElement = iterator.next();
                JsonObject jsonPropObject;
                JsonObject jsonValueObj;

                if (!JsonHelper.isNull(jsonElement.getAsJsonObject(), "runState")) {
                    jsonPropObject = JsonHelper.getJsonObject(jsonElement.getAsJsonObject(), "runState");
                    jsonValueObj = JsonHelper.getJsonObject(jsonPropObject, "currentState");
                    if (jsonValueObj != null) {
                        JsonArray value = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonValueObj, "value"), "r");
                        // The readable state list is only checked for being non-empty. The initial
                        // state is the STANDBY pair, 11428 for both codes.
                        if (value != null && value.size() > 0) {
                            thingsDevice.addSupportedFeature(new ThingsFeature.RunState(false,
                                    new ThingsFeature.RunStateValue(ThingsModel.DeviceType.HOMBOT.getValue(),
                                            11428, 11428)));
                        }
                    }
                }

                if (!JsonHelper.isNull(jsonElement.getAsJsonObject(), "robotCleanerJobMode")) {
                    jsonPropObject = JsonHelper.getJsonObject(jsonElement.getAsJsonObject(), "robotCleanerJobMode");
                    jsonValueObj = JsonHelper.getJsonObject(jsonPropObject, "currentJobMode");
                    if (jsonValueObj != null) {
                        JsonArray value = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonValueObj, "value"), "r");
                        if (value != null) {
                            List<Integer> supportedMode = new ArrayList<>();

                            for (JsonElement modeValue : value) {
                                supportedMode.add(getJobModeValue(modeValue.getAsString()));
                            }

                            thingsDevice.addSupportedFeature(new ThingsFeature.Mode(false,
                                    new ThingsFeature.ModeValue(ThingsModel.DeviceType.HOMBOT.getValue(), 21401, new ArrayList<>(supportedMode))));
                        }
                    }
                }

                if (!JsonHelper.isNull(jsonElement.getAsJsonObject(), "operation")) {
                    jsonPropObject = JsonHelper.getJsonObject(jsonElement.getAsJsonObject(), "operation");
                    jsonValueObj = JsonHelper.getJsonObject(jsonPropObject, "cleanOperationMode");
                    if (jsonValueObj != null) {
                        // The run feature lists the writable ("w") values, not the readable ones,
                        // because these are commands the app can send.
                        JsonArray value = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonValueObj, "value"), "w");
                        if (value != null) {
                            List<Integer> supportedMode = new ArrayList<>();

                            // Each element must be a JSON string. Unknown names become START, so
                            // duplicates in the list are possible.
                            for (JsonElement modeValue : value) {
                                supportedMode.add(getRunValue(modeValue.getAsString()));
                            }

                            // Run is the only configurable feature added here. Its initial value
                            // 11403 is PAUSE.
                            thingsDevice.addSupportedFeature(new ThingsFeature.Run(true,
                                    new ThingsFeature.RunValue(ThingsModel.DeviceType.HOMBOT.getValue(), 11403, new ArrayList<>(supportedMode))));
                        }
                    }
                }

                if (!JsonHelper.isNull(jsonElement.getAsJsonObject(), "battery")) {
                    jsonPropObject = JsonHelper.getJsonObject(jsonElement.getAsJsonObject(), "battery");
                    jsonValueObj = JsonHelper.getJsonObject(jsonPropObject, "level");
                    if (jsonValueObj != null) {
                        JsonArray supportedValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonValueObj, "value"), "r");
                        if (supportedValues != null && supportedValues.size() > 0) {
                            ThingsFeature.Battery batteryFeature = new ThingsFeature.Battery(false);
                            // Starts at step 0, the same step used for MOVELESS and unknown
                            // levels.
                            batteryFeature.setStepValue(new ThingsFeature.Battery.BatteryStep(0));
                            thingsDevice.addSupportedFeature(batteryFeature);
                        }
                    }
                }

                if (!JsonHelper.isNull(jsonElement.getAsJsonObject(), "timer")) {
                    JsonObject jsonItemObject = JsonHelper.getJsonObject(jsonElement.getAsJsonObject(), "timer");

                    // The reservation schedule is configurable, while the running-time schedule is
                    // read-only. Each needs both its hour and minute keys.
                    if (!JsonHelper.isNull(jsonItemObject, "absoluteHourToStart") && !JsonHelper.isNull(jsonItemObject, "absoluteMinuteToStart")) {
                        thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION,
                                true, new ThingsFeature.TimeValue(0, 0, 0)));
                    }

                    if (!JsonHelper.isNull(jsonItemObject, "runningHour") && !JsonHelper.isNull(jsonItemObject, "runningMinute")) {
                        thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.WORKING,
                                false, new ThingsFeature.TimeValue(0, 0, 0)));
                    }
                }
            }
        }
    }

    /**
     * Applies one device state snapshot to thingsDevice, notifying provider for each changed
     * feature. Returns true if any feature was added or changed; false when deviceState is null.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject deviceState, IThingsListener provider) {
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }

        boolean dataChanged = false;
        List<ThingsFeature.Feature> supportedFeatures = thingsDevice.getSupportedFeatures();

        if (!JsonHelper.isNull(deviceState, "runState")) {
            String runState = JsonHelper.getString(JsonHelper.getJsonObject(deviceState, "runState"), "currentState");
            if (runState != null) {
                // The first assignment sets the flag directly. Later ones OR it with the earlier
                // result so a change is never lost.
                dataChanged = updateFeature(thingsDevice,
                        new ThingsFeature.RunState(false, getRunStateValue(runState)), provider);
            }
        }

        if (!JsonHelper.isNull(deviceState, "robotCleanerJobMode")) {
            String currentJobMode = JsonHelper.getString(JsonHelper.getJsonObject(deviceState, "robotCleanerJobMode"), "currentJobMode");
            if (currentJobMode != null) {
                ThingsFeature.Mode modeFeature = new ThingsFeature.Mode(false,
                        new ThingsFeature.ModeValue(ThingsModel.DeviceType.HOMBOT.getValue(), getJobModeValue(currentJobMode), null));
                // updateFeature is called before the ||, so it always runs and is never
                // short-circuited by an earlier change.
                dataChanged = updateFeature(thingsDevice, modeFeature, provider) || dataChanged;
            }
        }

        if (!JsonHelper.isNull(deviceState, "battery")) {
            String batteryLevel = JsonHelper.getString(JsonHelper.getJsonObject(deviceState, "battery"), "level");
            if (batteryLevel != null) {
                ThingsFeature.Battery batteryFeature = new ThingsFeature.Battery(false);
                batteryFeature.setStepValue(getBatteryValue(batteryLevel));
                dataChanged = updateFeature(thingsDevice, batteryFeature, provider) || dataChanged;
            }
        }

        if (!JsonHelper.isNull(deviceState, "timer")) {
            JsonObject jsonState = JsonHelper.getJsonObject(deviceState, "timer");

            if (!JsonHelper.isNull(jsonState, "absoluteHourToStart") && !JsonHelper.isNull(jsonState, "absoluteMinuteToStart")) {
                int hour = JsonHelper.getInt(jsonState, "absoluteHourToStart");
                int min = JsonHelper.getInt(jsonState, "absoluteMinuteToStart");

                dataChanged = updateFeature(thingsDevice,
                        new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION, true,
                                new ThingsFeature.TimeValue(hour, min, 0)), provider) || dataChanged;
            }

            if (!JsonHelper.isNull(jsonState, "runningHour") && !JsonHelper.isNull(jsonState, "runningMinute")) {
                int hour = JsonHelper.getInt(jsonState, "runningHour");
                int min = JsonHelper.getInt(jsonState, "runningMinute");

                dataChanged = updateFeature(thingsDevice,
                        new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.WORKING, false,
                                new ThingsFeature.TimeValue(hour, min, 0)), provider) || dataChanged;
            }
        }

        // The Run feature is refreshed on every call whether or not the state mentions it. Its
        // value is always 11403 (PAUSE), keeping the supported values already registered or else
        // DEFAULT_OPERATION_MODE.
        ThingsFeature.Run runSFeature;
        // The lookup id is compared with equals, so it must match the registered Run feature id
        // exactly.
        ThingsFeature.Feature supportedFeature = getSupportedFeature("feature.run.", supportedFeatures);

        if (supportedFeature != null) {
            ThingsFeature.RunValue runValue = (ThingsFeature.RunValue) supportedFeature.getValue();
            runSFeature = new ThingsFeature.Run(true, new ThingsFeature.RunValue(ThingsModel.DeviceType.HOMBOT.getValue(),
                    11403, runValue.getSupportedRunValues()));
        } else {
            List<Integer> runValues = new ArrayList<>();

            for (int value : DEFAULT_OPERATION_MODE) {
                runValues.add(value);
            }

            runSFeature = new ThingsFeature.Run(true, new ThingsFeature.RunValue(ThingsModel.DeviceType.HOMBOT.getValue(),
                    11403, new ArrayList<>(runValues)));
        }

        dataChanged = updateFeature(thingsDevice, runSFeature, provider) || dataChanged;

        return dataChanged;
    }

    /**
     * Adds the feature if the device has none with that id, or else merges it into the existing
     * instance and notifies with that instance. Returns true when data was added or changed. On an
     * add the provider is notified even without logging.
     */
    private static boolean updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature, IThingsListener provider) {
        if (thingsDevice == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + thingsDevice + ", updatedFeature: " + updatedFeature);
            return false;
        }

        boolean hasNewData = false;
        ThingsFeature.Feature matchedFeatureById = thingsDevice.getFeatures().get(updatedFeature.getId());

        if (matchedFeatureById == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                        + ", feature added: " + updatedFeature.getId() + ", value: " + updatedFeature.getValue());
            }

            thingsDevice.addFeature(updatedFeature);
            if (provider != null) {
                provider.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), updatedFeature);
            }
            return true;
        } else {
            String log = null;

            if (matchedFeatureById instanceof ThingsFeature.RunState) {
                ThingsFeature.RunState runStateFeature = (ThingsFeature.RunState) matchedFeatureById;
                ThingsFeature.RunState newRunStateFeature = (ThingsFeature.RunState) updatedFeature;

                if (runStateFeature.getValue().getCommonValue() != newRunStateFeature.getValue().getCommonValue()
                        || runStateFeature.getValue().getDetailValue() != newRunStateFeature.getValue().getDetailValue()
                        || runStateFeature.isConfigurable() != newRunStateFeature.isConfigurable()) {
                    log = runStateFeature.getValue().toString();
                    runStateFeature.setValue(newRunStateFeature.getValue());
                    hasNewData = true;
                }
            } else if (matchedFeatureById instanceof ThingsFeature.Mode) {
                ThingsFeature.Mode modeFeature = (ThingsFeature.Mode) matchedFeatureById;
                ThingsFeature.Mode newModeFeature = (ThingsFeature.Mode) updatedFeature;

                if (modeFeature.getValue().getCurrentModeValue() != newModeFeature.getValue().getCurrentModeValue()
                        || modeFeature.isConfigurable() != newModeFeature.isConfigurable()) {
                    log = modeFeature.getValue().toString();
                    modeFeature.setValue(newModeFeature.getValue());
                    hasNewData = true;
                }
            } else if (matchedFeatureById instanceof ThingsFeature.Battery) {
                ThingsFeature.Battery batteryFeature = (ThingsFeature.Battery) matchedFeatureById;
                ThingsFeature.Battery newBatteryFeature = (ThingsFeature.Battery) updatedFeature;

                // Battery compares the step numbers, so an equal level does not trigger an update.
                if (batteryFeature.getStepValue().getValue() != newBatteryFeature.getStepValue().getValue()) {
                    log = batteryFeature.getStepValue().toString();
                    batteryFeature.setStepValue(newBatteryFeature.getStepValue());
                    hasNewData = true;
                }
            } else if (matchedFeatureById instanceof ThingsFeature.Schedule) {
                ThingsFeature.Schedule scheduleFeature = (ThingsFeature.Schedule) matchedFeatureById;
                ThingsFeature.Schedule newScheduleFeature = (ThingsFeature.Schedule) updatedFeature;
                ThingsFeature.TimeValue value = scheduleFeature.getValue();

                // Only hour and minute are merged, and negative incoming values are ignored. The
                // schedule status and configurable flag of the existing feature are kept.
                if (newScheduleFeature.getValue().getHour() >= 0
                        && value.getHour() != newScheduleFeature.getValue().getHour()) {
                    value.setHour(newScheduleFeature.getValue().getHour());
                    hasNewData = true;
                }

                if (newScheduleFeature.getValue().getMin() >= 0
                        && value.getMin() != newScheduleFeature.getValue().getMin()) {
                    value.setMin(newScheduleFeature.getValue().getMin());
                    hasNewData = true;
                }

                if (hasNewData) {
                    log = scheduleFeature.getValue().toString();
                }
            }

            // When provider is null, changes are still applied and reported through the return
            // value, but nothing is logged.
            if (provider != null && hasNewData) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                            + ", feature updated: " + updatedFeature.getId() + ", " + log + " -> " + updatedFeature.getValue());
                }

                provider.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), matchedFeatureById);
            }
        }

        return hasNewData;
    }
}
