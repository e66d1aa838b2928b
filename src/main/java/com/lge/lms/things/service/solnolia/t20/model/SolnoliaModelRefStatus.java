package com.lge.lms.things.service.solnolia.t20.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsDevice.ThingsSubDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.util.JsonHelper;

import java.util.Hashtable;
import java.util.List;

public class SolnoliaModelRefStatus {
    public static final String TAG = "SolnoliaModelRefStatus";

    /**
     * Stores the compartment temperature mappings on the device as a side effect; the return value
     * is always null, so callers get no feature list from here.
     */
    public static List<ThingsFeature.Feature> getFeaturesFromModelJson(ThingsDevice device, JsonObject modelJson) {
        if (!JsonHelper.isNull(modelJson, "MonitoringValue")) {
            setTemp(device, JsonHelper.getJsonObject(modelJson, "MonitoringValue"));
        }
        return null;
    }

    /**
     * Built-in freezer table: index 1 is -15 C, and each step down is one degree colder, so index
     * 9 is -23 C. Any other index returns 255.
     */
    private static int getFreezeTemp(int index) {
        switch (index) {
            case 1:
                return -15;

            case 2:
                return -16;

            case 3:
                return -17;

            case 4:
                return -18;

            case 5:
                return -19;

            case 6:
                return -20;

            case 7:
                return -21;

            case 8:
                return -22;

            case 9:
                return -23;

            default:
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getFreezeTemp not supported: " + index);
                }
                return 255;
        }
    }

    /**
     * Built-in fridge table: index 1 is 7 C, and each step down is one degree colder, so index 7
     * is 1 C. Any other index returns 255.
     */
    private static int getFridgeTemp(int index) {
        switch (index) {
            case 1:
                return 7;
            case 2:
                return 6;
            case 3:
                return 5;
            case 4:
                return 4;
            case 5:
                return 3;
            case 6:
                return 2;
            case 7:
                return 1;
            default:
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getFridgeTemp not supported: " + index);
                }
                return 255;
        }
    }

    /**
     * Turns a raw compartment index from the snapshot into a Celsius value, or 255 when the
     * device, id or index cannot be mapped.
     */
    private static int getTemp(ThingsDevice device, String id, int index) {
        if (device == null || id == null) {
            CLog.e(TAG, "getTemp invalid parameter");
        } else {
            // 255 is the shared "not supported" marker used by both tables and by callers; it
            // passes straight through so no lookup is tried for it.
            if (index == 255) {
                return 255;
            }
            // A mapping stored by setTemp from the model JSON takes priority; the built-in tables
            // apply only when no mapping exists for this compartment.
            String jsonString = device.getString(id, null);
            if (jsonString == null) {
                if ("fridgeTemp".equals(id)) {
                    return getFridgeTemp(index);
                } else if ("freezerTemp".equals(id)) {
                    return getFreezeTemp(index);
                } else {
                    // The convertible compartment has no built-in table, so without a stored
                    // mapping its temperature is always reported as unsupported.
                    return 255;
                }
            }
            JsonObject jsonObject = JsonHelper.parse(jsonString);
            Hashtable<Integer, Integer> table = new Hashtable<>();
            JsonArray array = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonObject,
                    "visibleItem"), "monitoringIndex");
            JsonObject object = JsonHelper.getJsonObject(jsonObject, "valueMapping");
            if (array != null && object != null) {
                for (JsonElement value : array) {
                    // value.toString() renders a JSON number without quotes, so index 3 looks up
                    // key "3" in valueMapping; a string element would include its quotes and find
                    // nothing.
                    JsonObject child = JsonHelper.getJsonObject(object, value.toString());
                    if (child != null) {
                        int mappingIndex = JsonHelper.getInt(child, "index");
                        try {
                            String mappingValue = JsonHelper.getString(child, "label");
                            // A label that is not a plain integer throws here; that entry is
                            // logged and skipped, and the loop carries on with the remaining
                            // indexes.
                            table.put(mappingIndex, Integer.parseInt(mappingValue));
                        } catch (Exception e) {
                            CLog.e(TAG, e.getMessage());
                        }
                    }
                }
            }
            // An index missing from the stored mapping is unsupported even if the built-in table
            // would cover it; the built-in tables never act as a fallback once a mapping exists.
            if (!table.containsKey(index)) {
                return 255;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getTemp: " + id + ", value: " + table.get(index));
            }
            return table.get(index);
        }
        return 255;
    }

    /**
     * A snapshot counts as a refrigerator status only when it carries a non-null refState object.
     */
    public static boolean isAvailable(JsonObject snapshot) {
        if (snapshot == null) {
            CLog.w(TAG, "isAvailable snapshot is null");
            return false;
        } else if (JsonHelper.isNull(snapshot, "refState")) {
            return false;
        }
        return true;
    }

    /**
     * Applies each refState field to the device and its compartment sub-devices, and returns true
     * if any single update reported a change. Fields absent from the snapshot are skipped and
     * leave the earlier feature values as they are.
     */
    public static boolean setFeatures(ThingsDevice device, JsonObject snapshot, long requestId,
                                      IThingsListener listener) {
        JsonObject refState = JsonHelper.getJsonObject(snapshot, "refState");
        boolean updated = false;
        boolean result;

        String monStatus = JsonHelper.getString(refState, "monStatus");
        if (monStatus != null) {
            // Power is ON only when monStatus maps to the NORMAL state; every other state,
            // including ones that are not recognised, is reported as OFF.
            ThingsFeature.PowerValue powerValue =
                    (SolnoliaModel.Refrigerator.MonStatus.State.getInstance(monStatus).equals(SolnoliaModel.Refrigerator.MonStatus.State.NORMAL)) ?
                            ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF;
            ThingsFeature.Power power = new ThingsFeature.Power(true,
                    powerValue);
            updated = SolnoliaModelCommon.updateFeature(device.getDeviceId(),
                    device, power, requestId, listener);
        }

        if (!JsonHelper.isNull(refState, "fridgeTemp")) {
            // The sub-device is created on first sight of a compartment field, so updateFeature
            // below always finds a target. The check keeps repeated snapshots from adding
            // duplicates.
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "fridge")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "fridge",
                        "Fridge",
                        ThingsModel.SubDeviceType.FRIDGE,
                        new Hashtable<String, Feature>()));
            }
            int fridgeTemp = JsonHelper.getInt(refState, "fridgeTemp");
            fridgeTemp = getTemp(device, "fridgeTemp", fridgeTemp);
            // Unsupported indexes are dropped rather than published as 255, so the last valid
            // target temperature remains in place.
            if (fridgeTemp != 255) {
                ThingsFeature.Temperature temperature = new ThingsFeature.Temperature(
                        ThingsFeature.Temperature.Status.TARGET_TEMP,
                        false,
                        new ThingsFeature.RangeValue(100, -100, 1, fridgeTemp));
                updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(
                        device.getDeviceId(), "fridge"), device, temperature,
                        requestId, listener) || updated;
            }
        }

        String fridgeDoorOpen = JsonHelper.getString(refState, "fridgeDoorOpen");
        if (fridgeDoorOpen != null) {
            // The door field may arrive without a temperature field, so the fridge sub-device is
            // checked again here.
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "fridge")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "fridge",
                        "Fridge",
                        ThingsModel.SubDeviceType.FRIDGE,
                        new Hashtable<String, Feature>()));
            }
            ThingsFeature.Door fridgeDoor = new ThingsFeature.Door(false,
                    SolnoliaModelCommon.convertDoorValue(fridgeDoorOpen));
            updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(
                    device.getDeviceId(), "fridge"), device, fridgeDoor,
                    requestId, listener) || updated;
        }

        if (!JsonHelper.isNull(refState, "freezerTemp")) {
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "freezer")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "freezer",
                        "Freezer",
                        ThingsModel.SubDeviceType.FREEZER,
                        new Hashtable<String, Feature>()));
            }
            int freezerTemp = JsonHelper.getInt(refState,
                    "freezerTemp");
            freezerTemp = getTemp(device, "freezerTemp", freezerTemp);
            if (freezerTemp != 255) {
                ThingsFeature.Temperature temperature = new ThingsFeature.Temperature(
                        ThingsFeature.Temperature.Status.TARGET_TEMP,
                        false,
                        new ThingsFeature.RangeValue(100, -100, 1, freezerTemp));
                updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(
                        device.getDeviceId(),
                        "freezer"), device, temperature,
                        requestId, listener) || updated;
            }
        }

        String freezerDoorOpen = JsonHelper.getString(refState, "freezerDoorOpen");
        if (freezerDoorOpen != null) {
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "freezer")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "freezer",
                        "Freezer",
                        ThingsModel.SubDeviceType.FREEZER,
                        new Hashtable<String, Feature>()));
            }
            ThingsFeature.Door freezerDoor = new ThingsFeature.Door(false,
                    SolnoliaModelCommon.convertDoorValue(freezerDoorOpen));
            updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(
                    device.getDeviceId(),
                    "freezer"),
                    device,
                    freezerDoor,
                    requestId,
                    listener) || updated;
        }

        // Convertible
        if (!JsonHelper.isNull(refState, "convertibleTemp")) {
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "convertible")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "convertible",
                        "Convertible",
                        ThingsModel.SubDeviceType.CONVERTIBLE,
                        new Hashtable<String, Feature>()));
            }
            int convertibleTemp = JsonHelper.getInt(refState, "convertibleTemp");
            convertibleTemp = getTemp(device, "convertibleTemp", convertibleTemp);
            if (convertibleTemp != 255) {
                ThingsFeature.Temperature temperature = new ThingsFeature.Temperature(
                        ThingsFeature.Temperature.Status.TARGET_TEMP,
                        false,
                        new ThingsFeature.RangeValue(100, -100, 1, convertibleTemp));
                updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "convertible"), device, temperature,
                        requestId, listener) || updated;
            }
        }

        String convertibleDoorOpen = JsonHelper.getString(refState, "convertibleDoorOpen");
        if (convertibleDoorOpen != null) {
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "convertible")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "convertible",
                        "Convertible",
                        ThingsModel.SubDeviceType.CONVERTIBLE,
                        new Hashtable<String, Feature>()));
            }
            ThingsFeature.Door convertibleDoor = new ThingsFeature.Door(false,
                    SolnoliaModelCommon.convertDoorValue(convertibleDoorOpen));
            updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "convertible"), device, convertibleDoor,
                    requestId, listener) || updated;
        }

        // DID
        String didDoorOpen = JsonHelper.getString(refState, "didDoorOpen");
        if (didDoorOpen != null) {
            if (device.getThingsSubDevices(ThingsSubDevice.getSubDeviceId(device.getDeviceId(), "did")) == null) {
                device.addThingsSubDevice(new ThingsSubDevice(
                        device.getDeviceId(),
                        "did",
                        "Did",
                        ThingsModel.SubDeviceType.DID,
                        new Hashtable<String, Feature>()));
            }
            ThingsFeature.Door didDoor = new ThingsFeature.Door(false,
                    SolnoliaModelCommon.convertDoorValue(didDoorOpen));
            updated = SolnoliaModelCommon.updateFeature(ThingsSubDevice.getSubDeviceId(
                    device.getDeviceId(), "did"), device, didDoor,
                    requestId, listener) || updated;
        }

        // Any door open, reported on the main device
        String atLeastOneDoorOpen = JsonHelper.getString(refState, "atLeastOneDoorOpen");
        // The combined door state goes on the main device rather than on any compartment.
        if (atLeastOneDoorOpen != null) {
            ThingsFeature.Door topDoor = new ThingsFeature.Door(false,
                    SolnoliaModelCommon.convertDoorValue(atLeastOneDoorOpen));
            updated = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, topDoor,
                    requestId, listener) || updated;
        }

        // Express mode
        String expressMode = JsonHelper.getString(refState, "expressMode");
        if (expressMode != null) {
            // Express mode is reported as an Operation on the main device; its value conversion is
            // specific to refrigerators.
            ThingsFeature.Operation operation = new ThingsFeature.Operation(false,
                    SolnoliaModelCommon.convertOperationValueForRef(expressMode), null);
            updated = SolnoliaModelCommon.updateFeature(device.getDeviceId(), device, operation,
                    requestId, listener) || updated;
        }
        result = updated;

        return result;
    }

    /**
     * Stores the Celsius value mappings of each compartment on the device.
     *
     * @param device   solnolia device
     * @param tempData monitoring value object
     */
    private static void setTemp(ThingsDevice device, JsonObject tempData) {
        if (device == null || tempData == null) {
            CLog.e(TAG, "setTemp invalid parameter");
        } else {
            JsonElement fridgeTemp = JsonHelper.getJsonObject(tempData, "fridgeTemp_C");
            JsonElement freezerTemp = JsonHelper.getJsonObject(tempData, "freezerTemp_C");
            JsonElement convertibleTemp = JsonHelper.getJsonObject(tempData, "convertibleTemp_C");
            if (fridgeTemp != null) {
                device.putData("fridgeTemp", fridgeTemp.toString());
            }
            if (freezerTemp != null) {
                device.putData("freezerTemp", freezerTemp.toString());
            }
            if (convertibleTemp != null) {
                device.putData("convertibleTemp", convertibleTemp.toString());
            }
        }
    }
}
