package com.lge.lms.things.service.solnolia.lss.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.Door;
import com.lge.lms.things.model.ThingsFeature.DoorValue;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.Mode;
import com.lge.lms.things.model.ThingsFeature.ModeValue;
import com.lge.lms.things.model.ThingsFeature.RunState;
import com.lge.lms.things.model.ThingsFeature.RunStateValue;
import com.lge.lms.things.model.ThingsFeature.Schedule;
import com.lge.lms.things.model.ThingsFeature.Schedule.Status;
import com.lge.lms.things.model.ThingsFeature.TimeValue;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Maps between dishwasher state JSON and generic things features: builds control requests,
 * registers supported features from a capability profile, and applies state updates.
 */
public class LssModelDishWasher {
    private static final String TAG = "LssModelDishWasher";

    /**
     * Only Schedule with RESERVATION produces a control body, e.g. 2h 30m becomes {"timer":
     * {relativeHourToStart: 2, relativeMinuteToStart: 30}} as built by LssApi. Returns null for
     * non-configurable or other feature types.
     */
    public static JsonObject getControl (Feature feature) {

        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }

        JsonObject controlBody = new JsonObject();
        String key = null;
        Hashtable<String, Object> values = new Hashtable<>();

        if (feature instanceof Schedule) {

            Schedule f = (Schedule) feature;
            int hour = f.getValue().getHour();
            int min = f.getValue().getMin();

            // Any status other than RESERVATION leaves key null, so an empty JSON object is
            // returned rather than null.
            switch (f.getStatus()) {
                case RESERVATION:
                    key = "timer";
                    values.put("relativeHourToStart", hour);
                    values.put("relativeMinuteToStart", min);
                    break;
                default:
                    break;
            }

            if (key != null) {
                controlBody.add(key, LssApi.ControlDevice.Request.getJson(values));
            }

            return controlBody;

        } else {

            CLog.w(TAG, "getControl not supported feature " + feature.getId());
        }

        return null;
    }

    /**
     * Anything other than "OPEN", including null, is treated as CLOSE.
     */
    private static DoorValue getDoorValue(String doorStatus) {
        if ("CLOSE".equals(doorStatus)) {
            return DoorValue.CLOSE;
        } else if ("OPEN".equals(doorStatus)) {
            return DoorValue.OPEN;
        }

        return DoorValue.CLOSE;
    }

    /**
     * Translates a course name into a mode code in the 20601..20615 range. Unknown names fall back
     * to 20601, the same code as AUTO, so they cannot be told apart from AUTO afterwards. A null
     * argument throws, since switch on a String dereferences it.
     */
    private static int getModeValue(String courseStatus) {
        switch (courseStatus) {
            case "AUTO":
                return 20601;
            case "HEAVY":
                return 20602;
            case "DELICATE":
                return 20603;
            case "TURBO":
                return 20604;
            case "NORMAL":
                return 20605;
            case "RINSE":
                return 20606;
            case "REFRESH":
                return 20607;
            case "EXPRESS":
                return 20608;
            case "MACHINE_CLEAN":
                return 20609;
            case "SHORT_MODE":
                return 20610;
            case "DOWNLOAD_CYCLE":
                return 20611;
            case "QUICK":
                return 20612;
            case "STEAM":
                return 20613;
            case "SPRAY":
                return 20614;
            case "ECO":
                return 20615;
            default:
                CLog.w(TAG, "getModeValue unknown value: " + courseStatus);
                break;
        }

        return 20601;
    }

    /**
     * Starts from title 10602 and operation 9906 and overrides per state; END and CANCEL keep
     * operation 9906. A null status throws, as with getModeValue.
     */
    private static RunStateValue getRunStateValue(String status) {

        int title = 10602;
        int operation = 9906;

        switch (status) {
            case "INITIAL":
                operation = 9902;
                break;
            case "RUNNING":
                title = 10603;
                operation = 9904;
                break;
            case "PAUSE":
                title = 10604;
                operation = 9903;
                break;
            case "END":
                title = 10605;
                break;
            case "RINSING":
                title = 10608;
                operation = 9904;
                break;
            case "DRYING":
                title = 10609;
                operation = 9904;
                break;
            case "NIGHT_DRY":
                title = 10610;
                operation = 9904;
                break;
            case "CANCEL":
                title = 10611;
                break;
            case "RESERVED":
                title = 10607;
                operation = 9905;
                break;
            case "POWER_FAIL":
                title = 10606;
                operation = 9907;
                break;
            case "POWER_OFF":
                title = 10601;
                operation = 9901;
                break;
            default:
                CLog.w(TAG, "getRunStateValue unknown value: " + status);
                // unknown states are reported like INITIAL
                operation = 9902;
                break;
        }

        return new RunStateValue(DeviceType.DISHWASHER.getValue(), operation, title);
    }

    /**
     * Reads the capability profile, not live state; each feature is added with a placeholder value
     * that setFeatures later replaces.
     */
    public static void getSupportedFeatures(ThingsDevice solnoliaDevice,
                                            JsonObject deviceState) {

        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        ThingsFeature.Feature feature;

        JsonArray properties = JsonHelper.getJsonArray(deviceState, "property");

        if (properties != null) {
            // only the first property entry is inspected
            Iterator<JsonElement> iterator = properties.iterator();
            if (iterator.hasNext()) {
                JsonElement property = iterator.next();

                // getAsJsonObject throws if the first property entry is not a JSON object.
                if (!JsonHelper.isNull(property.getAsJsonObject(), "runState")) {

                    JsonObject runState = JsonHelper.getJsonObject(property.getAsJsonObject(), "runState");
                    JsonObject currentState = JsonHelper.getJsonObject(runState, "currentState");

                    if (currentState != null) {
                        JsonArray possibleValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(currentState, "value"), "r");
                        // RunState is advertised only when the profile lists at least one readable
                        // value under "r".
                        if (possibleValues != null && possibleValues.size() > 0) {
                            feature = new RunState(false, new RunStateValue(DeviceType.DISHWASHER.getValue(),
                                    10602, 10602));
                            solnoliaDevice.addSupportedFeature(feature);
                        }
                    }
                }

                if (!JsonHelper.isNull(property.getAsJsonObject(), "doorStatus")) {

                    JsonObject doorStatus = JsonHelper.getJsonObject(property.getAsJsonObject(), "doorStatus");
                    JsonObject doorState = JsonHelper.getJsonObject(doorStatus, "doorState");

                    if (doorState != null) {
                        JsonArray possibleValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(doorState, "value"), "r");
                        // The Door feature likewise needs a non-empty "r" list.
                        if (possibleValues != null && possibleValues.size() > 0) {
                            feature = new Door(false, DoorValue.CLOSE);
                            solnoliaDevice.addSupportedFeature(feature);
                        }
                    }
                }

                if (!JsonHelper.isNull(property.getAsJsonObject(), "timer")) {

                    JsonObject timer = JsonHelper.getJsonObject(property.getAsJsonObject(), "timer");

                    // Each timer variant needs both its hour and minute fields. Only RESERVATION
                    // is created configurable, matching the one case getControl can send.
                    if (!JsonHelper.isNull(timer, "remainHour") && !JsonHelper.isNull(timer, "remainMinute")) {
                        feature = new Schedule(Status.REMAIN, false, new TimeValue(0, 0, 0));
                        solnoliaDevice.addSupportedFeature(feature);
                    }

                    if (!JsonHelper.isNull(timer, "relativeHourToStart") && !JsonHelper.isNull(timer, "relativeMinuteToStart")) {
                        feature = new Schedule(Status.RESERVATION, true, new TimeValue(0, 0, 0));
                        solnoliaDevice.addSupportedFeature(feature);
                    }

                    if (!JsonHelper.isNull(timer, "totalHour") && !JsonHelper.isNull(timer, "totalMinute")) {
                        feature = new Schedule(Status.ALL, false, new TimeValue(0, 0, 0));
                        solnoliaDevice.addSupportedFeature(feature);
                    }
                }

                if (!JsonHelper.isNull(property.getAsJsonObject(), "dishWashingCourse")) {

                    JsonObject dishWashingCourse = JsonHelper.getJsonObject(property.getAsJsonObject(), "dishWashingCourse");
                    JsonObject currentWashingCourse = JsonHelper.getJsonObject(dishWashingCourse, "currentDishWashingCourse");

                    if (currentWashingCourse != null) {

                        JsonArray possibleValues = JsonHelper.getJsonArray(JsonHelper.getJsonObject(currentWashingCourse, "value"), "r");

                        // Unlike the other features, an empty "r" list still adds a Mode, just
                        // with no supported values. Unknown course names map to 20601, so the list
                        // can hold duplicates.
                        if (possibleValues != null) {

                            ArrayList<Integer> values = new ArrayList<>();
                            for (JsonElement value : possibleValues) {
                                values.add(getModeValue(value.getAsString()));
                            }

                            // 20601 is the initial current value and also the fallback used by
                            // getModeValue.
                            feature = new Mode(false, new ModeValue(DeviceType.DISHWASHER.getValue(), 20601, values));
                            solnoliaDevice.addSupportedFeature(feature);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies one state snapshot and returns true if any feature was added or changed. Each update
     * runs even after an earlier one reported a change, because updateFeature is called before the
     * updated flag is checked.
     */
    public static boolean setFeatures(ThingsDevice solnoliaDevice,
                                      JsonObject deviceState,
                                      IThingsListener listener) {

        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + solnoliaDevice.getDeviceId());
            return false;
        }

        boolean updated = false;
        ThingsFeature.Feature feature;

        if (!JsonHelper.isNull(deviceState, "runState")) {
            JsonObject runState = JsonHelper.getJsonObject(deviceState, "runState");
            String currentState = JsonHelper.getString(runState, "currentState");
            // getString may yield null when the field is absent, so a missing state is skipped
            // rather than passed to the switch in getRunStateValue.
            if (currentState != null) {
                feature = new RunState(false, getRunStateValue(currentState));
                updated = updateFeature(solnoliaDevice, feature, listener);
            }
        }

        if (!JsonHelper.isNull(deviceState, "doorStatus")) {
            JsonObject doorStatus = JsonHelper.getJsonObject(deviceState, "doorStatus");
            String doorState = JsonHelper.getString(doorStatus, "doorState");
            if (doorState != null) {
                feature = new Door(false, getDoorValue(doorState));
                if (updateFeature(solnoliaDevice, feature, listener) || updated) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "dishWashingCourse")) {
            JsonObject dishWashingCourse = JsonHelper.getJsonObject(deviceState, "dishWashingCourse");
            String currentWashingCourse = JsonHelper.getString(dishWashingCourse, "currentDishWashingCourse");
            if (currentWashingCourse != null) {
                // The possible-values list is null here; only the current value is carried in an
                // update.
                feature = new Mode(false, new ModeValue(DeviceType.DISHWASHER.getValue(), getModeValue(currentWashingCourse), null));
                if (updateFeature(solnoliaDevice, feature, listener) || updated) {
                    updated = true;
                }
            }
        }

        if (!JsonHelper.isNull(deviceState, "timer")) {
            JsonObject timer = JsonHelper.getJsonObject(deviceState, "timer");

            // Hour and minute are only read as a pair; a snapshot carrying just one of them
            // changes nothing.
            if (!JsonHelper.isNull(timer, "remainHour") && !JsonHelper.isNull(timer, "remainMinute")) {
                int absoluteHour = JsonHelper.getInt(timer, "remainHour");
                int absoluteMin = JsonHelper.getInt(timer, "remainMinute");

                feature = new Schedule(Status.REMAIN, false, new TimeValue(absoluteHour, absoluteMin, 0));
                if (updateFeature(solnoliaDevice, feature, listener) || updated) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(timer, "relativeHourToStart") && !JsonHelper.isNull(timer, "relativeMinuteToStart")) {
                int relativeHour = JsonHelper.getInt(timer, "relativeHourToStart");
                int relativeMin = JsonHelper.getInt(timer, "relativeMinuteToStart");

                feature = new Schedule(Status.RESERVATION, true, new TimeValue(relativeHour, relativeMin, 0));
                if (updateFeature(solnoliaDevice, feature, listener) || updated) {
                    updated = true;
                }
            }

            if (!JsonHelper.isNull(timer, "totalHour") && !JsonHelper.isNull(timer, "totalMinute")) {
                int totalHour = JsonHelper.getInt(timer, "totalHour");
                int totalMin = JsonHelper.getInt(timer, "totalMinute");

                feature = new Schedule(Status.ALL, false, new TimeValue(totalHour, totalMin, 0));
                if (updateFeature(solnoliaDevice, feature, listener) || updated) {
                    updated = true;
                }
            }

        }

        return updated;
    }

    /**
     * Adds the feature if the device lacks one with the same id, otherwise merges the new value
     * into the existing instance. Notifies the listener with the stored instance and returns
     * whether anything changed.
     */
    private static boolean updateFeature(ThingsDevice solnoliaDevice,
                                         Feature updatedFeature,
                                         IThingsListener listener) {

        if (solnoliaDevice == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + solnoliaDevice + ", updatedFeature: " + updatedFeature);
            return false;
        }

        Feature currentFeature = solnoliaDevice.getFeatures().get(updatedFeature.getId());

        // A first sighting is always reported as a change and notified, whatever its value.
        if (currentFeature == null) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "updateFeature " + solnoliaDevice.getDeviceId()
                        + ", feature added: " + updatedFeature.getId() + ", value: "
                        + updatedFeature.getValue());
            solnoliaDevice.addFeature(updatedFeature);

            if (listener != null) {
                listener.onDeviceFeatureUpdated(ServiceType.SOLNOLIA, solnoliaDevice.getDeviceId(), updatedFeature);
            }
            return true;
        }

        String oldValue = null;
        boolean updated = false;

        if (currentFeature instanceof RunState) {
            RunState f = (RunState) currentFeature;
            RunState uf = (RunState) updatedFeature;

            // This compares value objects by their string form, not by reference, so freshly built
            // values with the same content count as equal. The configurable flag is compared but
            // never copied over.
            if (!f.getValue().toString().equals(uf.getValue().toString()) || f.isConfigurable() != uf.isConfigurable()) {
                oldValue = f.getValue().toString();
                f.setValue(uf.getValue());
                updated = true;
            }

        } else if (currentFeature instanceof Mode) {
            Mode f = (Mode) currentFeature;
            Mode uf = (Mode) updatedFeature;

            if (!f.getValue().toString().equals(uf.getValue().toString()) || f.isConfigurable() != uf.isConfigurable()) {
                oldValue = f.getValue().toString();
                f.setValue(uf.getValue());
                updated = true;
            }

        } else if (currentFeature instanceof Door) {
            Door f = (Door) currentFeature;
            Door uf = (Door) updatedFeature;

            // Door compares the underlying value, so an unchanged door state does not notify.
            if (f.getValue().getValue() != uf.getValue().getValue()) {
                oldValue = f.getValue().toString();
                f.setValue(uf.getValue());
                updated = true;
            }

        } else if (currentFeature instanceof Schedule) {
            Schedule f = (Schedule) currentFeature;
            Schedule uf = (Schedule) updatedFeature;

            // Schedule edits the stored TimeValue in place instead of replacing it, so the feature
            // object kept by the device stays the same. A negative hour or minute in the update
            // leaves that field untouched.
            TimeValue value = f.getValue();
            if (uf.getValue().getHour() >= 0 && value.getHour() != uf.getValue().getHour()) {
                value.setHour(uf.getValue().getHour());
                updated = true;
            }

            if (uf.getValue().getMin() >= 0 && value.getMin() != uf.getValue().getMin()) {
                value.setMin(uf.getValue().getMin());
                updated = true;
            }
            // oldValue is taken after the change, so the log shows the new time on both sides for
            // Schedule.
            if (updated) {
                oldValue = f.getValue().toString();
            }
        }

        // With no listener the change is still applied and reported through the return value, only
        // not logged or notified.
        if (listener != null && updated) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "updateFeature " + solnoliaDevice.getDeviceId()
                        + ", feature updated: " + updatedFeature.getId() + ", "
                        + oldValue + " -> " + updatedFeature.getValue());

            listener.onDeviceFeatureUpdated(ServiceType.SOLNOLIA, solnoliaDevice.getDeviceId(), currentFeature);
        }

        return updated;
    }

}
