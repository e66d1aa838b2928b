package com.lge.lms.things.service.solnolia.lss.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsDevice.ThingsSubDevice;
import com.lge.lms.things.model.ThingsFeature.Door;
import com.lge.lms.things.model.ThingsFeature.DoorValue;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.OperationValue;
import com.lge.lms.things.model.ThingsFeature.Power;
import com.lge.lms.things.model.ThingsFeature.PowerValue;
import com.lge.lms.things.model.ThingsFeature.RangeValue;
import com.lge.lms.things.model.ThingsFeature.SubCategoryValue;
import com.lge.lms.things.model.ThingsFeature.Temperature;
import com.lge.lms.things.model.ThingsFeature.Temperature.Status;
import com.lge.lms.things.model.ThingsFeature.Usage;
import com.lge.lms.things.model.ThingsFeature.UsageValue;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsModel.SubDeviceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi.ControlDevice;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Maps between this app's feature model and the JSON used for refrigerator state and control. All
 * methods are static, and each catches its own exceptions and logs them rather than throwing.
 */
public class LssModelRef {
    private static final String TAG = "LssModelRef";

    private static final String FRIDGE = "fridge";
    private static final String FREEZER = "freezer";
    private static final String CONVERTIBLE = "convertible";

    /**
     * Builds the control body for one configurable feature, such as {"temperature": {...}} or
     * {"refrigeration": {...}}. Returns null if the feature is not configurable, is neither a
     * Temperature nor a Power, or if building the body throws.
     */
    public static JsonObject getControl(String deviceId, Feature feature) {
        if (!feature.isConfigurable()) {
            CLog.w(TAG, "getControl not configurable feature");
            return null;
        }
        try {
            JsonObject controlBody = new JsonObject();
            String category = null;
            Hashtable<String, Object> data = new Hashtable<String, Object>();
            String locationName = null;

            // The storage location comes only from the sub-device part of the id. A plain device
            // id, or an unknown sub id, leaves locationName null, and that null is still put into
            // the temperature data below.
            if (ThingsSubDevice.isSubDeviceId(deviceId)) {
                String subId = ThingsSubDevice.getSubId(deviceId);
                if (FRIDGE.equals(subId)) {
                    locationName = "FRIDGE";
                } else if (FREEZER.equals(subId)) {
                    locationName = "FREEZER";
                } else if (CONVERTIBLE.equals(subId)) {
                    locationName = "CONVERTIBLE";
                }
            }

            if (feature instanceof Temperature) {
                Temperature targetTemperature = (Temperature) feature;

                // A Temperature whose status is not TARGET_TEMP leaves category null, so the
                // method falls through and returns null.
                if (targetTemperature.getStatus() == Status.TARGET_TEMP) {
                    category = "temperature";
                    data.put("targetTemperature", targetTemperature.getValue().getValue());
                    // Hashtable rejects null values with a NullPointerException. A null
                    // locationName therefore ends in the catch block, and the method returns null
                    // instead of a body.
                    data.put("locationName", locationName);
                    data.put("unit", targetTemperature.getIsCelsius() ? "C" : "F");
                }
            } else if (feature instanceof Power) {
                Power power = (Power) feature;

                // Only one key is set per request, chosen by sub category. Any other sub category
                // leaves data empty, yet a "refrigeration" body is still sent.
                if (power.getSubCategoryValue() == SubCategoryValue.RAPID) {
                    if (power.getValue() == PowerValue.ON) {
                        data.put("rapidFreeze", true);
                    } else {
                        data.put("rapidFreeze", false);
                    }
                } else if (power.getSubCategoryValue() == SubCategoryValue.EXPRESS) {
                    if (power.getValue() == PowerValue.ON) {
                        data.put("expressMode", true);
                    } else {
                        data.put("expressMode", false);
                    }
                } else if (power.getSubCategoryValue() == SubCategoryValue.POWER_SAVE) {
                    if (power.getValue() == PowerValue.ON) {
                        data.put("powerSaveEnabled", true);
                    } else {
                        data.put("powerSaveEnabled", false);
                    }
                }

                // The category is set for every Power, whatever its sub category.
                category = "refrigeration";
            } else {
                CLog.w(TAG, "getControl not supported feature " + feature.getId());
                return null;
            }

            if (category != null) {
                controlBody.add(category, ControlDevice.Request.getJson(data));
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getControl controlBody: " + controlBody);
                }
                return controlBody;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Any value other than "OPEN", including null or an unknown string, maps to CLOSE.
     */
    private static DoorValue getDoorValue(String value) {
        DoorValue doorValue = DoorValue.CLOSE;
        if ("CLOSE".equals(value)) {
            doorValue = DoorValue.CLOSE;
        } else if ("OPEN".equals(value)){
            doorValue = DoorValue.OPEN;
        }
        return doorValue;
    }

    /**
     * The power flag is checked before the express flag, so when both are true the result is
     * RAPID_FREEZE.
     */
    private static OperationValue getOperationValue(boolean isPowerOn, boolean isExpress) {
        if (isPowerOn) {
            return OperationValue.RAPID_FREEZE;
        } else if (isExpress) {
            return OperationValue.EXPRESS_MODE;
        } else {
            return OperationValue.START;
        }
    }

    /**
     * Adds one TARGET_TEMP Temperature per temperature entry that has a "targetTemperature"
     * object. It also stores the raw array so that setFeatures can read the temperature ranges
     * later. The method returns silently if "property" or "temperature" is missing.
     */
    public static void getSupportedFeatures(ThingsDevice thingsDevice, JsonObject deviceState) {
        if (deviceState == null) {
            CLog.w(TAG, "setSupportedFeatures deviceState is null");
            return;
        }

        try {
            JsonObject property = JsonHelper.getJsonObject(deviceState, "property");
            if (property == null) {
                return;
            }
            JsonArray targetTemperatureArray = null;
            targetTemperatureArray = JsonHelper.getJsonArray(property, "temperature");
            if (targetTemperatureArray == null) {
                return;
            }
            for (JsonElement item : targetTemperatureArray) {
                // Each array element must be a JSON object. Any other element throws, the catch
                // block runs, and the array is not stored.
                JsonObject targetTemperatureItem = JsonHelper.getJsonObject(item.getAsJsonObject(), "targetTemperature");
                if (targetTemperatureItem == null) {
                    continue;
                }

                // These values are read but not used. The feature is added with an all-zero range,
                // and the real bounds come from the stored array in setFeatures.
                JsonObject value = JsonHelper.getJsonObject(targetTemperatureItem, "value");
                JsonObject w = JsonHelper.getJsonObject(value, "w");

                // The Temperature is added as not configurable and with the Celsius flag false.
                // setFeatures later replaces the value with a configurable one that carries the
                // unit.
                Temperature temperature = new Temperature(Status.TARGET_TEMP, false, new RangeValue(0, 0, 0, 0));
                thingsDevice.addSupportedFeature(temperature);
            }
            // kept so that setFeatures can read the temperature ranges later
            thingsDevice.putData(ThingsModel.DeviceType.REFRIGERATOR + " targetTemperature", targetTemperatureArray.toString());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Wraps the filter's used time in a single usage item whose month field holds the whole
     * usedTime. For example, usedTime 5 gives one item with type 1, serviceType 2 and month 5.
     */
    private static UsageValue getUsageValue(int usedTime) {
        ArrayList<UsageValue.Item> values = new ArrayList<UsageValue.Item>();
        UsageValue.Item value = new UsageValue.Item();
        value.type = 1;
        value.serviceType = 2;
        value.month = usedTime;
        values.add(value);
        return new UsageValue(values);
    }

    /**
     * Applies a state report to the device and its sub-devices. Returns true if any feature was
     * added or changed.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject deviceState, IThingsListener listener) {
        boolean ret = false;
        if (deviceState == null) {
            CLog.w(TAG, "setFeatures deviceState is null: " + thingsDevice.getDeviceId());
            return ret;
        }

        try {
            // Ranges come from the array stored by getSupportedFeatures. A location with no stored
            // range falls back to max 100, min -100 and step 1, with the reported value as its
            // current value.
            if (!JsonHelper.isNull(deviceState, "temperature")) {
                JsonArray targetTemperatureArray;
                RangeValue fridgeRange = null;
                RangeValue freezerRange = null;
                RangeValue convertibleRange = null;

                // temperature ranges stored by getSupportedFeatures
                String data = thingsDevice.getString(ThingsModel.DeviceType.REFRIGERATOR + " targetTemperature", null);
                // The stored entries are read as {targetTemperature:{value:{w:{min,max,step}}}, locationName}. An
                // entry with a location other than FRIDGE, FREEZER or CONVERTIBLE is ignored.
                targetTemperatureArray = JsonHelper.parseJsonArray(data);
                if (targetTemperatureArray != null) {
                    for (JsonElement item : targetTemperatureArray) {
                        JsonObject value = JsonHelper.getJsonObject(JsonHelper.getJsonObject(item.getAsJsonObject(), "targetTemperature"), "value");
                        JsonObject valueItem = JsonHelper.getJsonObject(value, "w");

                        int min = JsonHelper.getInt(valueItem, "min");
                        int max = JsonHelper.getInt(valueItem, "max");
                        int step = JsonHelper.getInt(valueItem, "step");
                        String locationName = JsonHelper.getString(item.getAsJsonObject(), "locationName");

                        if ("FRIDGE".equals(locationName)) {
                            // The RangeValue arguments are in the order max, min, step, current
                            // value. For example, a stored range with min 1, max 7 and step 1
                            // becomes RangeValue(7, 1, 1, 0).
                            fridgeRange = new RangeValue(max, min, step, 0);
                        } else if ("FREEZER".equals(locationName)) {
                            freezerRange = new RangeValue(max, min, step, 0);
                        } else if ("CONVERTIBLE".equals(locationName)) {
                            convertibleRange = new RangeValue(max, min, step, 0);
                        }
                    }
                }

                targetTemperatureArray = JsonHelper.getJsonArray(deviceState, "temperature");
                if (targetTemperatureArray != null) {
                    for (JsonElement item : targetTemperatureArray) {
                        int value = JsonHelper.getInt(item.getAsJsonObject(), "targetTemperature");
                        String unit = JsonHelper.getString(item.getAsJsonObject(), "unit");
                        String locationName = JsonHelper.getString(item.getAsJsonObject(), "locationName");

                        if ("FRIDGE".equals(locationName)) {
                            if (fridgeRange == null) {
                                fridgeRange = new RangeValue(100, -100, 1, value);
                            } else {
                                // The same RangeValue object is mutated and handed to the new
                                // Temperature. If the array lists a location twice, the later
                                // value replaces the earlier one in that shared range.
                                fridgeRange.setValue(value);
                            }
                            Temperature fridgeTemperature = new Temperature(Status.TARGET_TEMP, true, fridgeRange);
                            // Any unit other than "C", including a missing one, is treated as
                            // Fahrenheit.
                            if ("C".equals(unit)) {
                                fridgeTemperature.setIsCelsius(true);
                            } else {
                                fridgeTemperature.setIsCelsius(false);
                            }

                            // A sub-device is created on first report so that updateFeature can
                            // find it. Otherwise updateFeature would add the feature to the parent
                            // device instead.
                            ThingsSubDevice subDevice = thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FRIDGE));
                            if (subDevice == null) {
                                thingsDevice.addThingsSubDevice(new ThingsSubDevice(thingsDevice.getDeviceId(), FRIDGE, "Fridge", SubDeviceType.FRIDGE, new Hashtable<String, Feature>()));
                            }

                            // The call comes before "|| ret" so that updateFeature always runs. If
                            // the order were reversed, a true ret would skip the update.
                            ret = updateFeature(thingsDevice, ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FRIDGE), fridgeTemperature, listener) || ret;
                        } else if ("FREEZER".equals(locationName)) {
                            if (freezerRange == null) {
                                freezerRange = new RangeValue(100, -100, 1, value);
                            } else {
                                freezerRange.setValue(value);
                            }
                            Temperature freezerTemperature = new Temperature(Status.TARGET_TEMP, true, freezerRange);
                            if ("C".equals(unit)) {
                                freezerTemperature.setIsCelsius(true);
                            } else {
                                freezerTemperature.setIsCelsius(false);
                            }

                            ThingsSubDevice subDevice = thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FREEZER));
                            if (subDevice == null) {
                                thingsDevice.addThingsSubDevice(new ThingsSubDevice(thingsDevice.getDeviceId(), FREEZER, "Freezer", SubDeviceType.FREEZER, new Hashtable<String, Feature>()));
                            }

                            ret = updateFeature(thingsDevice, ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FREEZER), freezerTemperature, listener) || ret;
                        } else if ("CONVERTIBLE".equals(locationName)) {
                            if (convertibleRange == null) {
                                convertibleRange = new RangeValue(100, -100, 1, value);
                            } else {
                                convertibleRange.setValue(value);
                            }
                            Temperature convertibleTemperature = new Temperature(Status.TARGET_TEMP, true, convertibleRange);
                            if ("C".equals(unit)) {
                                convertibleTemperature.setIsCelsius(true);
                            } else {
                                convertibleTemperature.setIsCelsius(false);
                            }

                            ThingsSubDevice subDevice = thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), CONVERTIBLE));
                            if (subDevice == null) {
                                thingsDevice.addThingsSubDevice(new ThingsSubDevice(thingsDevice.getDeviceId(), CONVERTIBLE, "Convertible", SubDeviceType.CONVERTIBLE, new Hashtable<String, Feature>()));
                            }

                            ret = updateFeature(thingsDevice, ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), CONVERTIBLE), convertibleTemperature, listener) || ret;
                        }
                    }
                }
            }

            if (!JsonHelper.isNull(deviceState, "refrigeration")) {
                JsonObject refrigeration = JsonHelper.getJsonObject(deviceState, "refrigeration");

                if (!JsonHelper.isNull(refrigeration, "rapidFreeze")) {
                    boolean rapidFreeze = JsonHelper.getBoolean(refrigeration, "rapidFreeze");
                    Power power = new Power(SubCategoryValue.RAPID, true, rapidFreeze ? PowerValue.ON : PowerValue.OFF);
                    // Unlike the sub-device branches, this if/else gives the same result as
                    // "updateFeature(...) || ret". ret only becomes true, and updateFeature is
                    // always called.
                    if (updateFeature(thingsDevice, thingsDevice.getDeviceId(), power, listener) || ret) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }

                if (!JsonHelper.isNull(refrigeration, "expressMode")) {
                    boolean express = JsonHelper.getBoolean(refrigeration, "expressMode");
                    Power power = new Power(SubCategoryValue.EXPRESS, true, express ? PowerValue.ON : PowerValue.OFF);
                    if (updateFeature(thingsDevice, thingsDevice.getDeviceId(), power, listener) || ret) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }

            // "powerSaveEnabled" is read with no null check on the key.
            if (!JsonHelper.isNull(deviceState, "powerSave")) {
                JsonObject powerSave = JsonHelper.getJsonObject(deviceState, "powerSave");
                boolean powerSaving = JsonHelper.getBoolean(powerSave, "powerSaveEnabled");
                Power power = new Power(SubCategoryValue.POWER_SAVE, true, powerSaving ? PowerValue.ON : PowerValue.OFF);
                if (updateFeature(thingsDevice, thingsDevice.getDeviceId(), power, listener) || ret) {
                    ret = true;
                } else {
                    ret = false;
                }
            }

            if (!JsonHelper.isNull(deviceState, "doorStatus")) {
                JsonArray doorStatusArray = JsonHelper.getJsonArray(deviceState, "doorStatus");
                if (doorStatusArray != null) {
                    for (JsonElement item : doorStatusArray) {
                        String doorState = JsonHelper.getString(item.getAsJsonObject(), "doorState");
                        String locationName = JsonHelper.getString(item.getAsJsonObject(), "locationName");

                        DoorValue doorValue = getDoorValue(doorState);
                        // Doors are created as not configurable. A door with an unrecognised or
                        // missing location is stored on the parent device.
                        Door door = new Door(false, doorValue);

                        if ("FRIDGE".equals(locationName)) {
                            ThingsSubDevice subDevice = thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FRIDGE));
                            if (subDevice == null) {
                                thingsDevice.addThingsSubDevice(new ThingsSubDevice(thingsDevice.getDeviceId(), FRIDGE, "Fridge", SubDeviceType.FRIDGE, new Hashtable<String, Feature>()));
                            }

                            ret = updateFeature(thingsDevice, ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FRIDGE), door, listener) || ret;
                        } else if ("FREEZER".equals(locationName)) {
                            ThingsSubDevice subDevice = thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FREEZER));
                            if (subDevice == null) {
                                thingsDevice.addThingsSubDevice(new ThingsSubDevice(thingsDevice.getDeviceId(), FREEZER, "Freezer", SubDeviceType.FREEZER, new Hashtable<String, Feature>()));
                            }

                            ret = updateFeature(thingsDevice, ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), FREEZER), door, listener) || ret;
                        } else if ("CONVERTIBLE".equals(locationName)) {
                            ThingsSubDevice subDevice = thingsDevice.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), CONVERTIBLE));
                            if (subDevice == null) {
                                thingsDevice.addThingsSubDevice(new ThingsSubDevice(thingsDevice.getDeviceId(), CONVERTIBLE, "Convertible", SubDeviceType.CONVERTIBLE, new Hashtable<String, Feature>()));
                            }

                            ret = updateFeature(thingsDevice, ThingsSubDevice.getSubDeviceId(thingsDevice.getDeviceId(), CONVERTIBLE), door, listener) || ret;
                        } else {
                            if (updateFeature(thingsDevice, thingsDevice.getDeviceId(), door, listener) || ret) {
                                ret = true;
                            } else {
                                ret = false;
                            }
                        }
                    }
                }
            }

            if (!JsonHelper.isNull(deviceState, "waterFilterInfo")) {
                JsonObject waterFilterInfo = JsonHelper.getJsonObject(deviceState, "waterFilterInfo");
                // The early return skips nothing, because water filter info is the last state
                // handled in this method.
                if (JsonHelper.isNull(waterFilterInfo, "usedTime")) {
                    return ret;
                }

                int usedTime = JsonHelper.getInt(waterFilterInfo, "usedTime");
                // A used time of zero or less produces no Usage feature.
                if (usedTime > 0) {
                    UsageValue usageValue = getUsageValue(usedTime);
                    Usage usage = new Usage(false, usageValue);
                    if (updateFeature(thingsDevice, thingsDevice.getDeviceId(), usage, listener) || ret) {
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return ret;
    }

    /**
     * Adds updatedFeature if no feature with its id exists yet, and notifies the listener.
     * Otherwise it copies the value across only for a Power, Temperature, Door or Usage whose value
     * changed. A sub-device id with no matching sub-device adds to the parent device but reports
     * the sub-device id.
     */
    private static boolean updateFeature(ThingsDevice thingsDevice, String updateDeviceId, Feature updatedFeature, IThingsListener listener) {
        boolean ret = false;
        if (thingsDevice == null || updateDeviceId == null || updatedFeature == null) {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + thingsDevice + ", updateDeviceId: " + updateDeviceId + ", updatedFeature: " + updatedFeature);
            return ret;
        }

        Feature feature = null;
        ThingsSubDevice subDevice;
        if (ThingsSubDevice.isSubDeviceId(updateDeviceId)) {
            subDevice = thingsDevice.getThingsSubDevices(updateDeviceId);
            if (subDevice != null) {
                feature = subDevice.getFeatures().get(updatedFeature.getId());
            }
        } else {
            subDevice = null;
            feature = thingsDevice.getFeatures().get(updatedFeature.getId());
        }

        if (feature == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + updateDeviceId + ", feature added: " + updatedFeature.getId() + ", value: " + updatedFeature.getValue());
            }
            if (subDevice != null) {
                subDevice.addFeature(updatedFeature);
            } else {
                thingsDevice.addFeature(updatedFeature);
            }
            if (listener != null) {
                listener.onDeviceFeatureUpdated(ServiceType.SOLNOLIA, updateDeviceId, updatedFeature);
            }
            // Adding a new feature always counts as a change, even when no listener is given.
            return true;
        }

        String oldValue = null;

        if (feature instanceof Power) {
            Power storedPower = (Power) feature;
            Power newPower = (Power) updatedFeature;
            // Values are compared with != on what getValue() returns. The comparison is only by
            // value if that is a primitive. If it is boxed, equal values held in different objects
            // count as changed.
            if (storedPower.getValue().getValue() != newPower.getValue().getValue()) {
                oldValue = storedPower.getValue().toString();
                storedPower.setValue(newPower.getValue());
                ret = true;
            }
        } else if (feature instanceof Temperature) {
            Temperature storedTemperature = (Temperature) feature;
            Temperature newTemperature = (Temperature) updatedFeature;
            // Only the current value is copied across. The stored range, configurability and unit
            // keep their earlier settings, so a changed unit alone is not applied.
            if (storedTemperature.getValue().getValue() != newTemperature.getValue().getValue()) {
                oldValue = storedTemperature.getValue().toString();
                storedTemperature.setValue(newTemperature.getValue());
                ret = true;
            }
        } else if (feature instanceof Door) {
            Door storedDoor = (Door) feature;
            Door newDoor = (Door) updatedFeature;
            if (storedDoor.getValue().getValue() != newDoor.getValue().getValue()) {
                oldValue = storedDoor.getValue().toString();
                storedDoor.setValue(newDoor.getValue());
                ret = true;
            }
        } else if (feature instanceof Usage) {
            Usage storedUsage = (Usage) feature;
            Usage newUsage = (Usage) updatedFeature;
            if (!storedUsage.getValue().toString().equals(newUsage.getValue().toString())) {
                oldValue = storedUsage.getValue().toString();
                storedUsage.setValue(newUsage.getValue());
                ret = true;
            }
        }

        if (listener != null && ret) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeature " + updateDeviceId + ", feature updated: " + updatedFeature.getId() + ", " + oldValue + " -> " + updatedFeature.getValue());
            }
            // The listener receives the stored feature object that was just updated, not the
            // incoming updatedFeature.
            listener.onDeviceFeatureUpdated(ServiceType.SOLNOLIA, updateDeviceId, feature);
        }
        return ret;
    }
}
