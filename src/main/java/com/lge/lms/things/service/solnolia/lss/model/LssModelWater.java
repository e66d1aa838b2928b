package com.lge.lms.things.service.solnolia.lss.model;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.UsageValue;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;

public class LssModelWater {
    private static final String TAG = LssModelWater.class.getSimpleName();

    /**
     * Any value other than "CLEANING" is logged and treated the same as "NORMAL", so the result is
     * always one of the two values.
     */
    private static int getRunStateValue(String rawValue) {
        if ("CLEANING".equals(rawValue)) {
            return 10201;
        } else if ("NORMAL".equals(rawValue)) {
            return 10202;
        } else {
            CLog.w(TAG, "getRunStateValue unknown value: " + rawValue);
            return 10202;
        }
    }

    // [
    //     {
    //         "serviceType" : "FILTER_CHANGE",
    //         "date" : "2021-04-16"
    //     }
    // ]
    private static UsageValue getUsageValue(JsonArray jsonArray) {
        // Starts empty, so an array with no usable entries still yields a non-null value with zero
        // items.
        UsageValue usageValue = new UsageValue(new ArrayList<>());

        for (JsonElement jsonElement : jsonArray) {
            // Each element is read as a JSON object. A non-object element throws rather than being
            // skipped.
            if (JsonHelper.isNull(jsonElement.getAsJsonObject(), "date")) {
                continue;
            }
            if (JsonHelper.isNull(jsonElement.getAsJsonObject(), "serviceType")) {
                continue;
            }

            UsageValue.Item item = new UsageValue.Item();

            String dateRaw = JsonHelper.getString(jsonElement.getAsJsonObject(), "date");
            // An empty date leaves year, month and day at the Item defaults but still adds the
            // item. A date such as "2021-04-16" splits into 2021, 4 and 16. A token that is not
            // numeric throws NumberFormatException out of this method.
            if (!TextUtils.isEmpty(dateRaw)) {
                String[] dateTokens = dateRaw.split("-");
                if (dateTokens.length != 3) {
                    CLog.w(TAG, "getUsageValue invaild dateRaw: " + dateRaw);
                    continue;
                }
                item.year = Integer.parseInt(dateTokens[0]);
                item.month = Integer.parseInt(dateTokens[1]);
                item.day = Integer.parseInt(dateTokens[2]);
            }

            String rawType = JsonHelper.getString(jsonElement.getAsJsonObject(), "serviceType");
            // Both known service types use serviceType 4 and differ only in type. Any other type
            // drops the whole entry.
            if ("FILTER_CHANGE".equals(rawType)) {
                item.type = 1;
                item.serviceType = 4;
            } else if ("INSIDE_CARE".equals(rawType)) {
                item.type = 3;
                item.serviceType = 4;
            } else {
                CLog.w(TAG, "getUsageValue invaild serviceType: " + rawType);
                continue;
            }
            usageValue.getItems().add(item);
        }
        return usageValue;
    }

    // Applies "runState.cockState" as a RunState feature, otherwise "smartCarePlan" as a Usage feature
    public static boolean setFeatures(ThingsDevice thingsDevice, JsonObject jsonObject,
            IThingsListener iThingsListener) {
        boolean updated = false;

        if (!JsonHelper.isNull(jsonObject, "runState")) {
            JsonObject jsonRunState = JsonHelper.getJsonObject(jsonObject, "runState");
            String value = JsonHelper.getString(jsonRunState, "cockState");
            // A runState without "cockState" changes nothing. An empty smartCarePlan array is also
            // skipped, which keeps the existing Usage value.
            if (value != null) {
                ThingsFeature.Feature updatedFeature = new ThingsFeature.RunState(false,
                        new ThingsFeature.RunStateValue(2, 9904, getRunStateValue(value)));
                updated = updateFeature(thingsDevice, updatedFeature, iThingsListener);
            }
        } else if (!JsonHelper.isNull(jsonObject, "smartCarePlan")) {
            JsonArray jsonArray = JsonHelper.getJsonArray(jsonObject, "smartCarePlan");
            if (jsonArray != null && jsonArray.size() > 0) {
                ThingsFeature.Feature updatedFeature = new ThingsFeature.Usage(false,
                        getUsageValue(jsonArray));
                if (updateFeature(thingsDevice, updatedFeature, iThingsListener)) {
                    updated = true;
                }
            }
        }

        return updated;
    }

    /**
     * Adds the feature if the device lacks its id, otherwise merges into the stored instance. The
     * stored instance, not the incoming one, is passed to the listener.
     */
    private static boolean updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature updatedFeature,
            IThingsListener iThingsListener) {
        boolean stateChanged = false;

        if (thingsDevice == null || updatedFeature == null || iThingsListener == null) {
            CLog.e(TAG, "updateFeature null parameter thingsDevice: " + thingsDevice + ", updatedFeature: "
                    + updatedFeature + ", listener: " + iThingsListener);
            return stateChanged;
        }

        ThingsFeature.Feature internalFeature = thingsDevice.getFeatures().get(updatedFeature.getId());
        if (internalFeature == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG,
                        "updateFeature " + thingsDevice.getDeviceId() + ", feature added: " + updatedFeature.getId()
                                + ", value: " + updatedFeature.getValue());
            }
            thingsDevice.addFeature(updatedFeature);
            iThingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(),
                    updatedFeature);
            return true;
        } else {
            String prevFeatureValue = null;

            if (internalFeature instanceof ThingsFeature.RunState) {
                ThingsFeature.RunState prev = (ThingsFeature.RunState) internalFeature;
                // This cast assumes a feature with the same id always has the same class.
                ThingsFeature.RunState now = (ThingsFeature.RunState) updatedFeature;

                // RunState notifies only when the detail or common value differs, so repeated
                // identical states stay silent.
                if (prev.getValue().getDetailValue() != now.getValue().getDetailValue()
                        || prev.getValue().getCommonValue() != now.getValue().getCommonValue()) {
                    prevFeatureValue = prev.getValue().toString();
                    prev.setValue(now.getValue());
                    stateChanged = true;
                }
            } else if (internalFeature instanceof ThingsFeature.Usage) {
                ((ThingsFeature.Usage) internalFeature).setValue(((ThingsFeature.Usage) updatedFeature).getValue());
                stateChanged = true;
            }

            if (stateChanged) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG,
                            "updateFeature " + thingsDevice.getDeviceId() + ", feature updated: "
                                    + updatedFeature.getId() + ", " + prevFeatureValue + " -> "
                                    + updatedFeature.getValue());
                }
                iThingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, thingsDevice.getDeviceId(),
                        internalFeature);
            }
        }

        return stateChanged;
    }
}
