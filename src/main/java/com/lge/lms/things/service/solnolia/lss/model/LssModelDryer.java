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

public class LssModelDryer {
    private static final String TAG = "LssModelDryer";

    // START, STOP, POWER_OFF run values
    private static final ArrayList<Integer> SUPPORTED_RUN_VALUE_LIST = new ArrayList<Integer>(Arrays.asList(
            10401,
            10402,
            10403));

    public static JsonObject getControl(String naturalControl, ThingsFeature.Feature feature) {
        // A feature that cannot be configured gives null instead of a control body.
        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject controlBody = new JsonObject();
        Hashtable<String, Object> operationBody = new Hashtable<>();
        // The command comes from the Run feature's current mode. Only 10401, 10402 and 10403 set
        // an operation. Any other mode sends an empty "operation" object.
        if (feature instanceof ThingsFeature.Run) {
            ThingsFeature.RunValue runValue = ((ThingsFeature.Run) feature).getValue();
            if (10401 == runValue.getCurrentModeValue()) {
                operationBody.put("dryerOperationMode", "START");
            } else if (10402 == runValue.getCurrentModeValue()) {
                operationBody.put("dryerOperationMode", "STOP");
            } else if (10403 == runValue.getCurrentModeValue()) {
                operationBody.put("dryerOperationMode", "POWER_OFF");
            }

            controlBody.add("operation",
                    LssApi.ControlDevice.Request.getJson(operationBody));

        } else if (feature instanceof ThingsFeature.Schedule) {
            ThingsFeature.Schedule schedule = (ThingsFeature.Schedule) feature;
            int hour = -1;
            if (schedule.getValue() != null) {
                hour = schedule.getValue().getHour();
            }
            // An hour is sent only for a reservation with a value at or above zero. Otherwise
            // "timer" is sent empty. Minutes are never sent.
            if (hour >= 0) {
                if (schedule.getStatus() == ThingsFeature.Schedule.Status.RESERVATION) {
                    operationBody.put("relativeHourToStart", hour);
                }
            }

            controlBody.add("timer",
                    LssApi.ControlDevice.Request.getJson(operationBody));
        }

        // Any feature type other than Run or Schedule returns an empty body.
        if (CLog.sIsEnabled) CLog.d(TAG, "getControl controlBody: " + controlBody );
        return controlBody;
    }

    /**
     * This maps a reported state name to a pair of common and detail run-state values. DIAGNOSIS
     * keeps the default common value 9902 and changes only the detail value. Unknown names keep
     * both defaults.
     */
    private static ThingsFeature.RunStateValue getRunStateValue(String opValue) {
        int commonValue = 9902;
        int detailValue = 10402;

        switch (opValue) {
            case "INITIAL":
                break;
            case "RUNNING":
                commonValue = 9904;
                detailValue = 10408;
                break;
            case "PAUSE":
                commonValue = 9903;
                detailValue = 10404;
                break;
            case "END":
                commonValue = 9906;
                detailValue = 10410;
                break;
            case "ERROR":
                commonValue = 9907;
                detailValue = 10412;
                break;
            case "POWER_OFF":
                commonValue = 9901;
                detailValue = 10401;
                break;
            case "RESERVED":
                commonValue = 9905;
                detailValue = 10411;
                break;
            case "DRYING":
                commonValue = 9904;
                detailValue = 10405;
                break;
            case "DETECTING":
                commonValue = 9904;
                detailValue = 10403;
                break;
            case "COOLING":
                commonValue = 9904;
                detailValue = 10406;
                break;
            case "DIAGNOSIS":
                detailValue = 10407;
                break;
            case "WRINKLE_CARE":
                commonValue = 9904;
                detailValue = 10409;
                break;
            default:
                CLog.w(TAG, "getOperationValue unknown opValue: " + opValue);
                break;
        }

        return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.DRYER.getValue(),
                commonValue, detailValue);
    }

    /**
     * This maps a state or command name onto the three run values in SUPPORTED_RUN_VALUE_LIST.
     * Unknown names give 0. "WRINKLECARE" is matched here without an underscore, while
     * getRunStateValue matches "WRINKLE_CARE".
     */
    private static int getRunValue(String opValue) {
        int runValue = 0;
        switch (opValue) {
            case "INITIAL":
            case "RUNNING":
            case "DRYING":
            case "DETECTING":
            case "COOLING":
            case "RESERVED":
            case "DIAGNOSIS":
            case "WRINKLECARE":
            case "START":
                runValue = 10401;
                break;
            case "PAUSE":
            case "END":
            case "ERROR":
            case "STOP":
                runValue = 10402;
                break;
            case "POWER_OFF":
                runValue = 10403;
                break;
            default:
                CLog.w(TAG, "getRunValue unknown opValue: " + opValue);
                break;
        }

        return runValue;
    }

    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        // A null state registers nothing. A missing "property" node also adds no features.
        if (deviceState == null) {
            CLog.w(TAG, "getSupportedFeatures deviceState is null");
            return;
        }

        JsonObject devicePropertyNode = JsonHelper.getJsonObject(deviceState, "property");
        if (devicePropertyNode != null) {
            // ThingsFeature.RunState
            if (!JsonHelper.isNull(devicePropertyNode, "runState")) {
                JsonObject operationNode = JsonHelper.getJsonObject(devicePropertyNode, "runState");
                JsonObject operationStateNode = JsonHelper.getJsonObject(operationNode, "currentState");
                if (operationStateNode != null) {
                    JsonArray supportedValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(operationStateNode, "value"), "r");
                    if (supportedValues != null && supportedValues.size() > 0) {
                        // The RunState placeholder uses 9902 for both values. These are
                        // overwritten by the first state report through setFeatures.
                        ThingsFeature.RunState runState = new ThingsFeature.RunState(false,
                                new ThingsFeature.RunStateValue(ThingsModel.DeviceType.DRYER.getValue(),
                                        9902,
                                        9902));
                        thingsDevice.addSupportedFeature(runState);
                    }
                }
            }

            // ThingsFeature.Run (and ThingsFeature.Power when POWER_OFF is writable)
            if (!JsonHelper.isNull(devicePropertyNode, "operation")) {
                JsonObject operationNode = JsonHelper.getJsonObject(devicePropertyNode, "operation");
                // Writable run modes are read from "dryerOperationMode" under "operation".
                // getControl writes commands under "dryerOperationMode".
                JsonObject operationModeNode = JsonHelper.getJsonObject(operationNode, "dryerOperationMode");
                if (operationModeNode != null) {
                    JsonArray supportedValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(operationModeNode, "value"), "w");
                    if (supportedValues != null && supportedValues.size() > 0) {
                        ArrayList<Integer> supportedRunValues = new ArrayList<>();
                        for (JsonElement supportedValue : supportedValues) {
                            // When POWER_OFF is writable, a writable Power feature is added as
                            // well as the run value.
                            if ("POWER_OFF".equals(supportedValue.getAsString())) {
                                thingsDevice.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                            }
                            // Every listed mode adds one entry, so duplicates are kept. For
                            // example, "START" and "RUNNING" both add 10401, and unknown names add
                            // 0.
                            supportedRunValues.add(getRunValue(supportedValue.getAsString()));
                        }

                        // The Run feature starts in mode 10401 (START).
                        ThingsFeature.RunValue runValue = new ThingsFeature.RunValue(ThingsModel.DeviceType.DRYER.getValue(), 10401, supportedRunValues);
                        ThingsFeature.Run run = new ThingsFeature.Run(true, runValue);
                        thingsDevice.addSupportedFeature(run);
                    }
                }
            }

            // ThingsFeature.RemoteControl
            if (!JsonHelper.isNull(devicePropertyNode, "remoteControlEnable")) {
                JsonObject remoteControlEnableNode = JsonHelper.getJsonObject(devicePropertyNode, "remoteControlEnable");
                // The capability is read from "remoteControlEnable" nested inside a node of the
                // same name. Support is recorded only if it has readable values.
                JsonObject poewronRemoteNode = JsonHelper.getJsonObject(remoteControlEnableNode, "remoteControlEnable");
                if (poewronRemoteNode != null) {
                    JsonArray supportedValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(poewronRemoteNode, "value"), "r");
                    if (supportedValues != null && supportedValues.size() > 0) {
                        ThingsFeature.RemoteControl booleanFeature = new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF);
                        thingsDevice.addSupportedFeature(booleanFeature);
                    }
                }
            }

            // ThingsFeature.Schedule
            if (!JsonHelper.isNull(devicePropertyNode, "timer")) {
                JsonObject timerNode = JsonHelper.getJsonObject(devicePropertyNode, "timer");
                JsonObject endPowerRemainHourNode = JsonHelper.getJsonObject(timerNode, "relativeHourToStart");
                JsonObject endPowerRemainMinuteNode = JsonHelper.getJsonObject(timerNode, "relativeMinuteToStart");
                if (endPowerRemainHourNode != null && endPowerRemainMinuteNode != null) {
                    // The Schedule is advertised only when both the hour and minute start fields
                    // exist. It starts at 0:00:00.
                    ThingsFeature.Schedule schedule = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION,
                            true, new ThingsFeature.TimeValue(0, 0, 0));
                    thingsDevice.addSupportedFeature(schedule);
                }
            }
        }
    }

    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject deviceState, IThingsListener thingsListener) {
        // Returns true if any feature was added or changed, and listeners have then already been
        // told.
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }

        boolean isDeviceUpdated = false;

        // ThingsFeature.Power/ThingsFeature.RunState
        if (!JsonHelper.isNull(deviceState.getAsJsonObject(), "runState")) {
            JsonObject runStateNode = JsonHelper.getJsonObject(deviceState.getAsJsonObject(), "runState");
            String runStateValue = JsonHelper.getString(runStateNode, "currentState");

            ThingsFeature.Feature newPower;
            // Any state other than POWER_OFF counts as powered on, including a missing or unknown
            // state.
            if ("POWER_OFF".equals(runStateValue)) {
                newPower = new ThingsFeature.Power(false, ThingsFeature.PowerValue.OFF);
            } else {
                newPower = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
            }
            // A missing or unknown state falls into the default branch of getRunStateValue, which
            // gives 9902 / 10402.
            ThingsFeature.Feature newRunState = new ThingsFeature.RunState(false, getRunStateValue(runStateValue));

            ThingsFeature.RunValue runValue = null;
            for (ThingsFeature.Feature feature : thingsDevice.getSupportedFeatures()) {
                if (feature instanceof ThingsFeature.Run) {
                    ThingsFeature.RunValue recentRunValue = ((ThingsFeature.Run) feature).getValue();
                    // The Run is rebuilt with mode 0 and a copy of the supported run values that
                    // getSupportedFeatures recorded. Mode 0 matches none of the run values, so a
                    // state report never selects a run command.
                    runValue = new ThingsFeature.RunValue(ThingsModel.DeviceType.DRYER.getValue(), 0, new ArrayList<Integer>(recentRunValue.getSupportedRunValues()));
                    break;
                }
            }
            // This applies when getSupportedFeatures found no writable operation modes. It falls
            // back to all three run values.
            if (runValue == null) {
                runValue = new ThingsFeature.RunValue(ThingsModel.DeviceType.DRYER.getValue(), 0, SUPPORTED_RUN_VALUE_LIST);
            }
            ThingsFeature.Feature newRun = new ThingsFeature.Run(true, runValue);

            // Each feature is updated on its own so that one change does not skip the others
            boolean isPowerUpdated = updateFeature(thingsDevice, newPower, thingsListener);
            boolean isRunStateUpdated = updateFeature(thingsDevice, newRunState, thingsListener);
            boolean isRunUpdated = updateFeature(thingsDevice, newRun, thingsListener);
            if (isPowerUpdated || isRunStateUpdated || isRunUpdated) {
                isDeviceUpdated = true;
            }
        }

        // ThingsFeature.RemoteControl
        if (!JsonHelper.isNull(deviceState.getAsJsonObject(), "remoteControlEnable")) {
            JsonObject remoteControlEnableNode = JsonHelper.getJsonObject(deviceState.getAsJsonObject(), "remoteControlEnable");
            boolean isRemoteControlEnabled = JsonHelper.getBoolean(remoteControlEnableNode, "remoteControlEnabled");

            ThingsFeature.Feature newRemoteControl;
            if (isRemoteControlEnabled) {
                newRemoteControl = new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.ON);
            } else {
                newRemoteControl = new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF);
            }

            // updateFeature runs first in the condition, so it is always called even when an
            // earlier feature already changed.
            if (updateFeature(thingsDevice, newRemoteControl, thingsListener) || isDeviceUpdated) {
                isDeviceUpdated = true;

            }
        }

        // ThingsFeature.Schedule
        if (!JsonHelper.isNull(deviceState.getAsJsonObject(), "timer")) {
            JsonObject timerNode = JsonHelper.getJsonObject(deviceState.getAsJsonObject(), "timer");
            // The keys read here differ from those getSupportedFeatures checks. Reports use
            // remainHour, relativeHourToStart and totalHour, while support detection needs both
            // relativeHourToStart and relativeMinuteToStart.
            int endPowerRemainHour = JsonHelper.getInt(timerNode, "remainHour");
            int endPowerRemainMinute = JsonHelper.getInt(timerNode, "remainMinute");

            // The remaining, reservation and total timers all use the Schedule feature type. If
            // they share a feature id, whichever is reported last in this order overwrites the
            // time set before it. A timer with both parts at zero is skipped, so a cleared timer
            // is never written back.
            if (endPowerRemainHour > 0 || endPowerRemainMinute > 0) {
                ThingsFeature.Schedule scheduleFeature = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN,
                        false, new ThingsFeature.TimeValue(endPowerRemainHour, endPowerRemainMinute, 0));
                if (updateFeature(thingsDevice, scheduleFeature, thingsListener) || isDeviceUpdated) {
                    isDeviceUpdated = true;
                }
            }

            int remainHour = JsonHelper.getInt(timerNode, "relativeHourToStart");
            int remainMinute = JsonHelper.getInt(timerNode, "relativeMinuteToStart");

            if ( remainHour > 0 || remainMinute > 0) {
                ThingsFeature.Schedule scheduleFeature = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION, true,
                        new ThingsFeature.TimeValue(remainHour, remainMinute, 0));
                if (updateFeature(thingsDevice, scheduleFeature, thingsListener) || isDeviceUpdated) {
                    isDeviceUpdated = true;
                }
            }

            int totalHour = JsonHelper.getInt(timerNode, "totalHour");
            int totalMinute = JsonHelper.getInt(timerNode, "totalMinute");

            if (totalHour > 0 || totalMinute > 0) {
                ThingsFeature.Schedule scheduleFeature = new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.ALL, false,
                        new ThingsFeature.TimeValue(totalHour, totalMinute, 0));
                if (updateFeature(thingsDevice, scheduleFeature, thingsListener) || isDeviceUpdated) {
                    isDeviceUpdated = true;
                }
            }
        }

        return isDeviceUpdated;
    }

    private static boolean updateFeature(ThingsDevice thingsDevice,
                                         ThingsFeature.Feature updatedFeature, IThingsListener thingsListener) {
        boolean result = false;
        // With any null argument nothing is stored and false is returned, so the caller sees no
        // update.
        if (thingsDevice == null || updatedFeature == null || thingsListener == null) {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + thingsDevice
                    + ", updatedFeature: " + updatedFeature + ", listener: " + thingsListener);
            return false;
        }

        // Features are looked up by id. The first report of an id adds the feature and notifies
        // the listener. Later reports notify only when a compared value differs.
        ThingsFeature.Feature currentFeature = thingsDevice.getFeatures().get(updatedFeature.getId());
        if (currentFeature == null) {
            result = true;
            if (CLog.sIsEnabled)
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                        + ", feature added: " + updatedFeature.getId()
                        + ", value: " + updatedFeature.getValue());
            thingsDevice.addFeature(updatedFeature);
            thingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), updatedFeature);
        } else {
            String oldValue = null;
            if (currentFeature instanceof ThingsFeature.Power) {
                ThingsFeature.Power currentPower = (ThingsFeature.Power) currentFeature;
                ThingsFeature.Power updatedPower = (ThingsFeature.Power) updatedFeature;
                // Power and RemoteControl compare only the inner PowerValue. RunState compares the
                // common and detail values. Any other feature type that is already present is
                // never reported as changed.
                if (currentPower.getValue().getValue() != updatedPower.getValue().getValue()) {
                    result = true;
                    oldValue = currentPower.getValue().toString();
                    currentPower.setValue(updatedPower.getValue());
                }
            } else if (currentFeature instanceof ThingsFeature.RunState) {
                ThingsFeature.RunState currentRunState = (ThingsFeature.RunState) currentFeature;
                ThingsFeature.RunState updatedRunState = (ThingsFeature.RunState) updatedFeature;
                if (currentRunState.getValue().getCommonValue() != updatedRunState.getValue().getCommonValue()
                        || currentRunState.getValue().getDetailValue() != updatedRunState.getValue().getDetailValue()) {
                    result = true;
                    oldValue = currentRunState.getValue().toString();
                    currentRunState.setValue(updatedRunState.getValue());
                }
            } else if (currentFeature instanceof ThingsFeature.RemoteControl) {
                ThingsFeature.RemoteControl currentRemoteControl = (ThingsFeature.RemoteControl) currentFeature;
                ThingsFeature.RemoteControl updatedRemoteControl = (ThingsFeature.RemoteControl) updatedFeature;
                if (currentRemoteControl.getValue().getValue() != updatedRemoteControl.getValue().getValue()) {
                    result = true;
                    oldValue = currentRemoteControl.getValue().toString();
                    currentRemoteControl.setValue(updatedRemoteControl.getValue());
                }
            } else if (currentFeature instanceof ThingsFeature.Schedule) {
                ThingsFeature.Schedule currentSchedule = (ThingsFeature.Schedule) currentFeature;
                ThingsFeature.Schedule updatedSchedule = (ThingsFeature.Schedule) updatedFeature;
                ThingsFeature.TimeValue currentTimeValue = currentSchedule.getValue();

                // A negative hour, minute or second in the update leaves that field unchanged. The
                // stored TimeValue is changed in place rather than replaced.
                if (updatedSchedule.getValue().getHour() >= 0 && currentTimeValue.getHour() != updatedSchedule.getValue().getHour()) {
                    currentTimeValue.setHour(updatedSchedule.getValue().getHour());
                    result = true;
                }
                if (updatedSchedule.getValue().getMin() >= 0 && currentTimeValue.getMin() != updatedSchedule.getValue().getMin()) {
                    currentTimeValue.setMin(updatedSchedule.getValue().getMin());
                    result = true;
                }
                if (updatedSchedule.getValue().getSecond() >= 0 && currentTimeValue.getSecond() != updatedSchedule.getValue().getSecond()) {
                    currentTimeValue.setSecond(updatedSchedule.getValue().getSecond());
                    result = true;
                }

                // The log's "old" value is taken from the update after the fields were copied, so
                // it shows the new time.
                if ( result ) {
                    oldValue = updatedSchedule.getValue().toString();
                }
            }

            if (result) {
                if (CLog.sIsEnabled)
                    CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                            + ", feature updated: " + updatedFeature.getId()
                            + ", " + oldValue + " -> " + updatedFeature.getValue());
                // The listener gets the stored feature with its new value, not the temporary one
                // that was passed in.
                thingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), currentFeature);
            }
        }

        return result;
    }
}
