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

public class LssModelStyler {
    private static final String TAG = LssModelStyler.class.getSimpleName();

    private static final ArrayList<Integer> SUPPORTED_RUN_VALUE_LIST = new ArrayList<>(Arrays.asList(10501,
            10502, 10503, 10504));

    /**
     * Builds the control request body for a Run or Schedule feature. It returns null for a
     * non-configurable feature and an empty object for other feature types.
     */
    public static JsonObject getControl(ThingsFeature.Feature feature) {
        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject controlBody = new JsonObject();
        Hashtable<String, Object> data = new Hashtable<>();
        if (feature instanceof ThingsFeature.Run) {
            ThingsFeature.RunValue runValue = ((ThingsFeature.Run) feature).getValue();
            // Run mode values map to operation commands: 10501 START, 10502 STOP, 10503 POWER_OFF,
            // 10504 WAKE_UP. Any other value leaves data empty, so an operation object with no
            // mode is still sent.
            if (10501 == runValue.getCurrentModeValue()) {
                data.put("stylerOperationMode", "START");
            } else if (10502 == runValue.getCurrentModeValue()) {
                data.put("stylerOperationMode", "STOP");
            } else if (10503 == runValue.getCurrentModeValue()) {
                data.put("stylerOperationMode", "POWER_OFF");
            } else if (10504 == runValue.getCurrentModeValue()) {
                data.put("stylerOperationMode", "WAKE_UP");
            }
            controlBody.add("operation", LssApi.ControlDevice.Request.getJson(data));

        } else if (feature instanceof ThingsFeature.Schedule) {
            // totalHour stays -1 when there is no time value, and then no relativeHourToStart is
            // sent; only a RESERVATION schedule with hour 0 or more sets it, so any other status
            // sends an empty timer.
            int totalHour = -1;
            ThingsFeature.Schedule scheduleValue = (ThingsFeature.Schedule) feature;
            ThingsFeature.TimeValue timeValue = ((ThingsFeature.Schedule) feature).getValue();
            if (timeValue != null) {
                totalHour = timeValue.getHour();
            }

            if (totalHour >= 0 && scheduleValue.getStatus() == ThingsFeature.Schedule.Status.RESERVATION) {
                data.put("relativeHourToStart", totalHour);
            }
            controlBody.add("timer", LssApi.ControlDevice.Request.getJson(data));
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getControl controlBody: " + controlBody);
        }

        return controlBody;
    }

    /**
     * Maps a device operation state string to a run state, given as a common and a detail value.
     * An unknown string is logged and falls back to 10502 and 9902, the same values as INITIAL.
     */
    private static ThingsFeature.RunStateValue getRunStateValue(String opValue) {
        int detailValue = 9902;
        int commonValue = 10502;

        switch (opValue) {
            case "POWER_OFF":
                commonValue = 10501;
                detailValue = 9901;
                break;
            case "RUNNING":
                commonValue = 10503;
                detailValue = 9904;
                break;
            case "INITIAL":
                commonValue = 10502;
                detailValue = 9902;
                break;
            case "DIAGNOSIS":
                commonValue = 10507;
                detailValue = 9902;
                break;
            case "NIGHT_DRY":
                commonValue = 10508;
                detailValue = 9902;
                break;
            case "RESERVED":
                commonValue = 10509;
                detailValue = 9905;
                break;
            case "FOTA":
                commonValue = 10519;
                detailValue = 9902;
                break;
            case "SLEEP":
                commonValue = 10520;
                detailValue = 9902;
                break;
            case "PRESTEAM":
                commonValue = 10510;
                detailValue = 9903;
                break;
            case "PREHEAT":
                commonValue = 10511;
                detailValue = 9904;
                break;
            case "STEAM":
                commonValue = 10512;
                detailValue = 9904;
                break;
            case "STAY":
                commonValue = 10513;
                detailValue = 9904;
                break;
            case "COOLING":
                commonValue = 10514;
                detailValue = 9904;
                break;
            case "DRYING":
                commonValue = 10515;
                detailValue = 9904;
                break;
            case "END_COOLING":
                commonValue = 10516;
                detailValue = 9904;
                break;
            case "STERILIZE":
                commonValue = 10517;
                detailValue = 9904;
                break;
            case "PAUSE":
                commonValue = 10504;
                detailValue = 9903;
                break;
            case "COMPLETE":
                commonValue = 10505;
                detailValue = 9906;
                break;
            case "ERROR":
                commonValue = 10506;
                detailValue = 9907;
                break;
            default:
                CLog.w(TAG, "getOperationValue unknown opValue: " + opValue);
                break;
        }
        return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.STYLER.getValue(), detailValue, commonValue);
    }

    /**
     * Maps an operation string to a run value, 10501 to 10504. Unlike getRunStateValue it also
     * accepts the command strings START, STOP and WAKE_UP. An unknown string returns 0, and that 0
     * ends up in the supported run list built by getSupportedFeatures.
     */
    private static int getRunValue(String opValue) {
        int runValue = 0;
        switch (opValue) {
            case "POWER_OFF":
                runValue = 10503;
                break;
            case "RUNNING":
            case "NIGHT_DRY":
            case "PRESTEAM":
            case "PREHEAT":
            case "STEAM":
            case "STAY":
            case "COOLING":
            case "DRYING":
            case "STERILIZE":
            case "START":
                runValue = 10501;
                break;
            case "INITIAL":
            case "RESERVED":
            case "FOTA":
            case "DIAGNOSIS":
            case "WAKE_UP":
                runValue = 10504;
                break;
            case "ERROR":
            case "RUNNING_END":
            case "END_COOLING":
            case "COMPLETE":
            case "PAUSE":
            case "SLEEP":
            case "STOP":
                runValue = 10502;
                break;
            default:
                CLog.w(TAG, "getRunValue unknown opValue: " + opValue);
                break;
        }
        return runValue;
    }

    /**
     * Returns the first supported feature with the given id, or null when the list is null, empty
     * or has no match.
     */
    private static ThingsFeature.Feature getSupportedFeature(String featureId, List<ThingsFeature.Feature> supportedFeatures) {
        if (supportedFeatures != null && !supportedFeatures.isEmpty()) {
            for (ThingsFeature.Feature supportedFeature : supportedFeatures) {
                if (supportedFeature.getId().equals(featureId)) {
                    return supportedFeature;
                }
            }
        }
        return null;
    }

    /**
     * Registers supported features based on which properties the device profile declares. RunState
     * needs a non-empty readable list, Run needs a non-empty writable mode list, and Schedule
     * needs both relative start fields. Nothing is removed, so calling this twice may add
     * duplicates, depending on addSupportedFeature.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "getSupportedFeatures deviceState is null");
            return;
        }

        JsonObject properties = JsonHelper.getJsonObject(deviceState, "property");
        if (properties != null) {
            if (!JsonHelper.isNull(properties, "runState")) {
                JsonObject body = JsonHelper.getJsonObject(properties, "runState");
                JsonObject currentState = JsonHelper.getJsonObject(body, "currentState");

                if (currentState != null) {
                    JsonObject value = JsonHelper.getJsonObject(currentState, "value");
                    JsonArray jsonArray = JsonHelper.getJsonArray(value, "r");
                    if (jsonArray != null && jsonArray.size() > 0) {
                        ThingsFeature.RunStateValue runStateValue = new ThingsFeature.RunStateValue(
                                ThingsModel.DeviceType.STYLER.getValue(),
                                9902,
                                9902);

                        thingsDevice.addSupportedFeature(new ThingsFeature.RunState(false, runStateValue));
                    }
                }
            }

            if (!JsonHelper.isNull(properties, "operation")) {
                JsonObject body = JsonHelper.getJsonObject(properties, "operation");
                JsonObject stylerOperationMode = JsonHelper.getJsonObject(body, "stylerOperationMode");
                if (stylerOperationMode != null) {
                    JsonObject value = JsonHelper.getJsonObject(stylerOperationMode, "value");
                    JsonArray jsonArray = JsonHelper.getJsonArray(value, "w");

                    if (jsonArray != null && jsonArray.size() > 0) {
                        ArrayList<Integer> supportedRunValueList = new ArrayList<>();
                        for (JsonElement element : jsonArray) {
                            // A writable POWER_OFF mode also means the device can be powered off,
                            // so Power is registered once per POWER_OFF entry.
                            if ("POWER_OFF".equals(element.getAsString())) {
                                thingsDevice.addSupportedFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                            }
                            // getAsString throws if an element is not a JSON primitive, for
                            // example a nested object.
                            supportedRunValueList.add(getRunValue(element.getAsString()));
                        }
                        ThingsFeature.RunValue runValue = new ThingsFeature.RunValue(
                                ThingsModel.DeviceType.STYLER.getValue(),
                                10501,
                                supportedRunValueList);
                        thingsDevice.addSupportedFeature(new ThingsFeature.Run(true, runValue));
                    }
                }
            }

            if (!JsonHelper.isNull(properties, "remoteControlEnable")) {
                JsonObject body = JsonHelper.getJsonObject(properties, "remoteControlEnable");
                JsonObject remoteControlEnable = JsonHelper.getJsonObject(body, "remoteControlEnable");
                if (remoteControlEnable != null) {
                    JsonObject value = JsonHelper.getJsonObject(remoteControlEnable, "value");
                    JsonArray jsonArray = JsonHelper.getJsonArray(value, "r");
                    if (jsonArray != null && jsonArray.size() > 0) {
                        thingsDevice.addSupportedFeature(new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF));
                    }
                }
            }

            if (!JsonHelper.isNull(properties, "timer")) {
                JsonObject timer = JsonHelper.getJsonObject(properties, "timer");
                JsonObject relativeHourToStart = JsonHelper.getJsonObject(timer, "relativeHourToStart");
                JsonObject relativeMinuteToStart = JsonHelper.getJsonObject(timer, "relativeMinuteToStart");

                if (relativeHourToStart != null && relativeMinuteToStart != null) {
                    // The schedule starts at 0:00:00 until a state update fills in the actual
                    // time.
                    thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION, true, new ThingsFeature.TimeValue(0, 0, 0)));
                }
            }
        }
    }

    /**
     * Applies a state update to the device's features and returns true when any feature was added
     * or changed. It returns false when deviceState is null.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject deviceState, IThingsListener listener) {
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }

        boolean updated = false;

        // Power, RunState and Run are only refreshed when runState.currentState is present as a
        // string.
        if (!JsonHelper.isNull(deviceState, "runState")) {
            JsonObject stylerRunState = JsonHelper.getJsonObject(deviceState, "runState");
            String curData = JsonHelper.getString(stylerRunState, "currentState");
            if (curData != null) {
                ThingsFeature.Power power;
                ThingsFeature.RunState runState;
                ThingsFeature.Run run;
                // Any currentState other than POWER_OFF, including unknown strings, is reported as
                // power ON.
                if ("POWER_OFF".equals(curData)) {
                    power = new ThingsFeature.Power(false, ThingsFeature.PowerValue.OFF);
                } else {
                    power = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
                }

                runState = new ThingsFeature.RunState(false, getRunStateValue(curData));

                // When the device already has a Run feature, its supported run values are copied
                // into a new list so the published Run does not share the supported feature's
                // list; the current mode is 0 either way.
                ThingsFeature.RunValue supportedRunValue = null;
                for (ThingsFeature.Feature supportedFeature : thingsDevice.getSupportedFeatures()) {
                    if (supportedFeature instanceof ThingsFeature.Run) {
                        ThingsFeature.RunValue value = ((ThingsFeature.Run) supportedFeature).getValue();
                        supportedRunValue = new ThingsFeature.RunValue(
                                ThingsModel.DeviceType.STYLER.getValue(),
                                0,
                                new ArrayList<>(value.getSupportedRunValues()));
                        break;
                    }
                }

                // Without a supported Run feature, the fallback is SUPPORTED_RUN_VALUE_LIST, and
                // that shared static list is passed in directly.
                if (supportedRunValue == null) {
                    supportedRunValue = new ThingsFeature.RunValue(
                            ThingsModel.DeviceType.STYLER.getValue(),
                            0,
                            SUPPORTED_RUN_VALUE_LIST);
                }

                run = new ThingsFeature.Run(true, supportedRunValue);

                // non-short-circuit so every feature gets updated
                if (updateFeature(thingsDevice, power, listener)
                        | updateFeature(thingsDevice, runState, listener)
                        | updateFeature(thingsDevice, run, listener)) {
                    updated = true;
                }
            }
        }

        // deviceState is already a JsonObject, so getAsJsonObject() returns the same object here.
        if (!JsonHelper.isNull(deviceState.getAsJsonObject(), "remoteControlEnable")) {
            JsonObject remoteControlEnable = JsonHelper.getJsonObject(deviceState.getAsJsonObject(), "remoteControlEnable");
            if (JsonHelper.getBoolean(remoteControlEnable, "remoteControlEnabled")) {
                // The call comes before "|| updated" so the remote-control feature is always
                // updated and reported, even when an earlier step already set updated.
                if (updateFeature(thingsDevice, new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.ON),
                        listener) ||
                        updated) {
                    updated = true;
                }
            } else {
                if (updateFeature(thingsDevice, new ThingsFeature.RemoteControl(false, ThingsFeature.PowerValue.OFF),
                        listener) ||
                        updated) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState.getAsJsonObject(), "timer")) {
            JsonObject timer = JsonHelper.getJsonObject(deviceState.getAsJsonObject(), "timer");

            // Each timer pair is applied only when either part is above zero, so a timer that
            // reached 0:00 does not overwrite the previously stored time for that status.
            int remainHour = JsonHelper.getInt(timer, "remainHour");
            int remainMinute = JsonHelper.getInt(timer, "remainMinute");
            if (remainHour > 0 || remainMinute > 0) {
                if (updateFeature(thingsDevice, new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false,
                                new ThingsFeature.TimeValue(remainHour, remainMinute, 0)), listener) ||
                        updated) {
                    updated = true;
                }
            }

            int relativeHourToStart = JsonHelper.getInt(timer, "relativeHourToStart");
            int relativeMinuteToStart = JsonHelper.getInt(timer, "relativeMinuteToStart");
            if (relativeHourToStart > 0 || relativeMinuteToStart > 0) {
                if (updateFeature(thingsDevice, new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.RESERVATION, true,
                                new ThingsFeature.TimeValue(relativeHourToStart, relativeMinuteToStart, 0)), listener) ||
                        updated) {
                    updated = true;
                }
            }

            int totalHour = JsonHelper.getInt(timer, "totalHour");
            int totalMinute = JsonHelper.getInt(timer, "totalMinute");
            if (totalHour > 0 || totalMinute > 0) {
                if (updateFeature(thingsDevice, new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.ALL, false,
                                new ThingsFeature.TimeValue(totalHour, totalMinute, 0)), listener) ||
                        updated) {
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Adds or updates one feature and notifies the listener only on a real change. With any null
     * argument it logs and returns false without touching the device.
     */
    private static boolean updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature, IThingsListener listener) {
        boolean updated = false;
        if (thingsDevice == null || updatedFeature == null || listener == null) {
            CLog.e(TAG, "updateFeature null parameter" +
                    " thingsDevice: " + thingsDevice +
                    ", updatedFeature: " + updatedFeature +
                    ", listener: " + listener);
            return updated;
        }

        // Features are matched by id, so an incoming feature replaces or updates the stored one
        // with the same id; when none exists it is added as is and reported as a change.
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get(updatedFeature.getId());
        if (feature == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                        + ", feature added: " + updatedFeature.getId()
                        + ", value: " + updatedFeature.getValue());
            }
            thingsDevice.addFeature(updatedFeature);
            listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), updatedFeature);
            return true;
        } else {
            String oldValue = null;
            // Only Power, RunState, RemoteControl and Schedule are compared. For any other feature
            // class already stored, such as Run, nothing changes and the method returns false.
            if (feature instanceof ThingsFeature.Power) {
                ThingsFeature.Power oldPower = (ThingsFeature.Power) feature;
                // The cast relies on one id always belonging to one feature class; a stored
                // feature with the same id but a different class would throw ClassCastException
                // here.
                ThingsFeature.Power newPower = (ThingsFeature.Power) updatedFeature;
                if (oldPower.getValue().getValue() != newPower.getValue().getValue()) {
                    oldValue = oldPower.getValue().toString();
                    oldPower.setValue(newPower.getValue());
                    updated = true;
                }
            } else if (feature instanceof ThingsFeature.RunState) {
                ThingsFeature.RunState oldRunState = (ThingsFeature.RunState) feature;
                ThingsFeature.RunState newRunState = (ThingsFeature.RunState) updatedFeature;
                if (oldRunState.getValue().getCommonValue() != newRunState.getValue().getCommonValue() ||
                        oldRunState.getValue().getDetailValue() != newRunState.getValue().getDetailValue()) {
                    oldValue = oldRunState.getValue().toString();
                    oldRunState.setValue(newRunState.getValue());
                    updated = true;
                }
            } else if (feature instanceof ThingsFeature.RemoteControl) {
                ThingsFeature.RemoteControl oldRemoteControl = (ThingsFeature.RemoteControl) feature;
                ThingsFeature.RemoteControl newRemoteControl = (ThingsFeature.RemoteControl) updatedFeature;
                if (oldRemoteControl.getValue().getValue() != newRemoteControl.getValue().getValue()) {
                    oldValue = oldRemoteControl.getValue().toString();
                    oldRemoteControl.setValue(newRemoteControl.getValue());
                    updated = true;
                }
            } else if (feature instanceof ThingsFeature.Schedule) {
                ThingsFeature.Schedule oldScheduleFeature = (ThingsFeature.Schedule) feature;
                ThingsFeature.Schedule newScheduleFeature = (ThingsFeature.Schedule) updatedFeature;
                ThingsFeature.TimeValue feedOldTimeValue = oldScheduleFeature.getValue();
                // A negative hour, minute or second in the new value means "leave unchanged", so
                // each part is copied only when it is zero or more and differs from the stored
                // part.
                if (newScheduleFeature.getValue().getHour() >= 0 &&
                		feedOldTimeValue.getHour() != newScheduleFeature.getValue().getHour()) {
                	feedOldTimeValue.setHour(newScheduleFeature.getValue().getHour());
                    updated = true;
                }

                if (newScheduleFeature.getValue().getMin() >= 0 &&
                		feedOldTimeValue.getMin() != newScheduleFeature.getValue().getMin()) {
                	feedOldTimeValue.setMin(newScheduleFeature.getValue().getMin());
                    updated = true;
                }

                if (newScheduleFeature.getValue().getSecond() >= 0 &&
                		feedOldTimeValue.getSecond() != newScheduleFeature.getValue().getSecond()) {
                	feedOldTimeValue.setSecond(newScheduleFeature.getValue().getSecond());
                    updated = true;
                }

                // For schedules, oldValue is set from the new value after the stored time has
                // already been changed, so the debug log shows the new time on both sides of the
                // arrow.
                if (updated) {
                    oldValue = newScheduleFeature.getValue().toString();
                }
            }

            if (updated) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateFeature " + thingsDevice.getDeviceId()
                            + ", feature updated: " + updatedFeature.getId()
                            + ", " + oldValue + " -> " + updatedFeature.getValue());
                }
                // The listener receives the stored feature object, now holding the new value, not
                // the updatedFeature argument.
                listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), feature);
            }
        }
        return updated;
    }
}
