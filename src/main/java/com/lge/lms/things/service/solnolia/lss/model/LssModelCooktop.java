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

import java.util.Hashtable;
import java.util.Iterator;

public class LssModelCooktop {
    private static final String TAG = "LssModelCooktop";

    private static final String CENTER = "center";
    private static final String LEFT_FRONT = "leftFront";
    private static final String LEFT_REAR = "leftRear";
    private static final String RIGHT_FRONT = "rightFront";
    private static final String RIGHT_REAR = "rightRear";

    /**
     * Cooktop control is not supported here, so this always returns null and callers must handle
     * that.
     */
    public static JsonObject getControl(ThingsFeature.Feature controlFeature) {
        CLog.w(TAG, "getControl can't control");
        return null;
    }

    /**
     * Maps a cooking-zone state name to the run value and run-stop value pair for a cooktop. An
     * unknown name is logged and falls back to the INITIAL pair.
     */
    private static ThingsFeature.RunStateValue getRunStateValue(String value) {
        int runValue = 9902;
        int runStopValue = 10901;
        switch (value) {
            case "INITIAL":
                runValue = 9902;
                runStopValue = 10901;
                break;
            case "PAUSE":
                runValue = 9903;
                runStopValue = 10903;
                break;
            case "COOK":
                runValue = 9904;
                runStopValue = 10902;
                break;
            case "LOCK":
                runValue = 9906;
                runStopValue = 10904;
                break;
            default:
                CLog.w(TAG, "getRunStateValue unknown opValue: " + value);
                break;
        }
        return new ThingsFeature.RunStateValue(ThingsModel.DeviceType.COOKTOP.getValue(), runValue, runStopValue);
    }

    /**
     * Declares which features the device supports, based on the reported state. A null deviceState
     * or a missing property array leaves the device's supported features unchanged.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }
        JsonArray array = JsonHelper.getJsonArray(deviceState, "property");
        if (array != null) {
            // Only the first property entry is inspected
            for (JsonElement element : array) {
                if (!JsonHelper.isNull(element.getAsJsonObject(), "cookingZone")) {
                    JsonObject runningState = JsonHelper.getJsonObject(JsonHelper.getJsonObject(element.getAsJsonObject(), "cookingZone"), "currentState");
                    if (runningState != null) {
                        JsonArray array1 = JsonHelper.getJsonArray(JsonHelper.getJsonObject(runningState, "value"), "r");
                        if (array1 != null && array1.size() > 0) {
                            // Run state is declared supported only when the currentState value has
                            // a non-empty "r" list. The value pair passed here only marks the
                            // feature type, not a live state.
                            thingsDevice.addSupportedFeature(new ThingsFeature.RunState(false, new ThingsFeature.RunStateValue(ThingsModel.DeviceType.COOKTOP.getValue(), 10901, 10901)));
                        }
                    }
                }

                if (!JsonHelper.isNull(element.getAsJsonObject(), "timer")) {
                    JsonObject timeObject = JsonHelper.getJsonObject(element.getAsJsonObject(), "timer");
                    if (!JsonHelper.isNull(timeObject, "remainHour") && !JsonHelper.isNull(timeObject, "remainMinute")) {
                        // A timer needs only remainHour and remainMinute to count as supported,
                        // and it is registered with a zero time. setFeatures, by contrast, updates
                        // the timer only when remainSecond is also present.
                        thingsDevice.addSupportedFeature(new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false, new ThingsFeature.TimeValue(0, 0, 0)));
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies one state array, one element per cooking zone, to the matching zone sub-devices.
     * Returns true if any feature in any element was added or changed. A null array returns false
     * and changes nothing.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonArray array, IThingsListener listener) {
        boolean isUpdated = false;
        boolean updatedTemp = false;
        if (array == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return false;
        }
        for (JsonElement element : array) {
            String zoneId = null;

            if (!JsonHelper.isNull(element.getAsJsonObject(), "location")) {
                JsonObject locationObject = JsonHelper.getJsonObject(element.getAsJsonObject(), "location");
                String locationName = JsonHelper.getString(locationObject, "locationName");
                if ("CENTER".equals(locationName)) {
                    // The zone sub-device is created only on first sight and reused on later
                    // calls, so features already on it carry over between updates.
                    if (thingsDevice.getThingsSubDevices(ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), CENTER)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(thingsDevice.getDeviceId(), CENTER, "Center", ThingsModel.SubDeviceType.CENTER, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    zoneId = ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), CENTER);
                } else if ("LEFT_FRONT".equals(locationName)) {
                    if (thingsDevice.getThingsSubDevices(ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), LEFT_FRONT)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(thingsDevice.getDeviceId(), LEFT_FRONT, "LeftFront", ThingsModel.SubDeviceType.LEFT_FRONT, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    zoneId = ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), LEFT_FRONT);
                } else if ("LEFT_REAR".equals(locationName)) {
                    if (thingsDevice.getThingsSubDevices(ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), LEFT_REAR)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(thingsDevice.getDeviceId(), LEFT_REAR, "LeftRear", ThingsModel.SubDeviceType.LEFT_REAR, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    zoneId = ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), LEFT_REAR);
                } else if ("RIGHT_FRONT".equals(locationName)) {
                    if (thingsDevice.getThingsSubDevices(ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), RIGHT_FRONT)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(thingsDevice.getDeviceId(), RIGHT_FRONT, "RightFront", ThingsModel.SubDeviceType.RIGHT_FRONT, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    zoneId = ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), RIGHT_FRONT);
                } else if ("RIGHT_REAR".equals(locationName)) {
                    if (thingsDevice.getThingsSubDevices(ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), RIGHT_REAR)) == null) {
                        thingsDevice.addThingsSubDevice(new ThingsDevice.ThingsSubDevice(thingsDevice.getDeviceId(), RIGHT_REAR, "RightRear", ThingsModel.SubDeviceType.RIGHT_REAR, new Hashtable<String, ThingsFeature.Feature>()));
                    }
                    zoneId = ThingsDevice.ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), RIGHT_REAR);
                }
            }

            if (!JsonHelper.isNull(element.getAsJsonObject(), "cookingZone")) {
                JsonObject cookingZoneObject = JsonHelper.getJsonObject(element.getAsJsonObject(), "cookingZone");
                String runState = JsonHelper.getString(cookingZoneObject, "currentState");
                if (runState != null) {
                    updatedTemp = updateFeature(zoneId, thingsDevice, new ThingsFeature.RunState(false, getRunStateValue(runState)), listener);
                    // isUpdated is sticky: once any element changes a feature, a later unchanged
                    // element cannot reset it.
                    if (updatedTemp || isUpdated) {
                        isUpdated = true;
                    }
                }
            }

            if (!JsonHelper.isNull(element.getAsJsonObject(), "timer")) {
                JsonObject timeObject = JsonHelper.getJsonObject(element.getAsJsonObject(), "timer");
                // All three parts must be present; otherwise the stored timer keeps its previous
                // value.
                if (!JsonHelper.isNull(timeObject, "remainHour") && !JsonHelper.isNull(timeObject, "remainMinute") && !JsonHelper.isNull(timeObject, "remainSecond")) {
                    int hour = JsonHelper.getInt(timeObject, "remainHour");
                    int min = JsonHelper.getInt(timeObject, "remainMinute");
                    int second = JsonHelper.getInt(timeObject, "remainSecond");
                    updatedTemp = updateFeature(zoneId, thingsDevice, new ThingsFeature.Schedule(ThingsFeature.Schedule.Status.REMAIN, false, new ThingsFeature.TimeValue(hour, min, second)), listener);
                    if (updatedTemp || isUpdated) {
                        isUpdated = true;
                    }
                }
            }
        }
        return isUpdated;
    }

    /**
     * Adds the feature if it is new, otherwise merges it into the stored one. Returns true and
     * notifies the listener only when something was added or changed.
     */
    private static boolean updateFeature(String zoneId, ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature, IThingsListener listener) {
        // zoneId stays null when an element has no location or an unrecognised locationName. That
        // element's run state and timer are then dropped, and nothing is reported for them.
        if (zoneId == null || thingsDevice == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter updateId: + " + zoneId + ", thingsDevice: " + thingsDevice + ", updatedFeature: " + updatedFeature);
            return false;
        }
        boolean isUpdated = false;
        ThingsFeature.Feature oldFeature = null;
        ThingsDevice.ThingsSubDevice things = null;
        // A sub-device id whose sub-device is not found leaves things null. The new feature is
        // then added to the parent device, while the listener is still told about zoneId.
        if (ThingsDevice.ThingsSubDevice.isSubDeviceId(zoneId)) {
            things = thingsDevice.getThingsSubDevices(zoneId);
            if (things != null) {
                oldFeature = things.getFeatures().get(updatedFeature.getId());
            }
        } else {
            oldFeature = thingsDevice.getFeatures().get(updatedFeature.getId());
        }
        String oldValue = null;
        if (oldFeature == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + zoneId + ", feature added: " + updatedFeature.getId() + ", value: " + updatedFeature.getValue());
            }
            if (things != null) {
                things.addFeature(updatedFeature);
            } else {
                thingsDevice.addFeature(updatedFeature);
            }
            if (listener != null) {
                listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, zoneId, updatedFeature);
            }
            // A first-seen feature counts as an update even when no listener is given.
            return true;
        } else {
            // Only the stored feature object is changed, never replaced. The listener below
            // therefore receives the same instance the device keeps, now holding the new values.
            if (oldFeature instanceof ThingsFeature.RunState) {
                ThingsFeature.RunState oldRunState = (ThingsFeature.RunState) oldFeature;
                ThingsFeature.RunState newRunState = (ThingsFeature.RunState) updatedFeature;
                if (oldRunState.getValue().getCommonValue() != newRunState.getValue().getCommonValue()
                        || oldRunState.getValue().getDetailValue() != newRunState.getValue().getDetailValue()
                        || oldRunState.isConfigurable() != newRunState.isConfigurable()) {
                    oldValue = oldRunState.getValue().toString();
                    oldRunState.setValue(newRunState.getValue());
                    isUpdated = true;
                }
            } else if (oldFeature instanceof ThingsFeature.Schedule) {
                ThingsFeature.Schedule oldSchedule = (ThingsFeature.Schedule) oldFeature;
                ThingsFeature.Schedule newSchedule = (ThingsFeature.Schedule) updatedFeature;
                ThingsFeature.TimeValue oldTime = oldSchedule.getValue();
                // Each time part is compared and copied on its own, and a negative incoming part
                // is ignored so the stored part is kept. For example, a stored 1:20:05 with an
                // incoming -1:19:05 becomes 1:19:05.
                if (newSchedule.getValue().getHour() >= 0 && oldTime.getHour() != newSchedule.getValue().getHour()) {
                    oldTime.setHour(newSchedule.getValue().getHour());
                    isUpdated = true;
                }
                if (newSchedule.getValue().getMin() >= 0 && oldTime.getMin() != newSchedule.getValue().getMin()) {
                    oldTime.setMin(newSchedule.getValue().getMin());
                    isUpdated = true;
                }
                if (newSchedule.getValue().getSecond() >= 0 && oldTime.getSecond() != newSchedule.getValue().getSecond()) {
                    oldTime.setSecond(newSchedule.getValue().getSecond());
                    isUpdated = true;
                }
                if (isUpdated) {
                    oldValue = oldSchedule.getValue().toString();
                }
            }
        }

        if (listener != null && isUpdated) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + zoneId + ", feature updated: " + updatedFeature.getId() + ", " + oldValue + " -> " + updatedFeature.getValue());
            }
            // On change the stored instance is reported, not updatedFeature, so listeners see the
            // object held by the device.
            listener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, zoneId, oldFeature);
        }

        return isUpdated;
    }
}
