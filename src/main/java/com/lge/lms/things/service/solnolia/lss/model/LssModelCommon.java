package com.lge.lms.things.service.solnolia.lss.model;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsFeature.Launch;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi;

/**
 * Dispatches LSS control, state and profile handling to the per-device-type model classes, guarded
 * by isSupported.
 */
public class LssModelCommon {
    private static final String TAG = LssModelCommon.class.getSimpleName();

    /**
     * Returns {"body": <control>} for the feature, or null on null arguments, an unsupported type,
     * no control produced, or an exception.
     */
    public static JsonObject getControl(String deviceId, DeviceType deviceType, Feature feature) {
        if (deviceId == null || deviceType == null || feature == null) {
            CLog.w(TAG, "setSupportedFeatures invalid parameter" +
                    " deviceId: " + deviceId + ", deviceType: " + deviceType + ", feature: " + feature);
            return null;
        }

        // This gate admits only the four types in isSupported, so the branches below for dryer,
        // styler, oven, dishwasher and robot cleaner are not reached while that list stays as is.
        if (!isSupported(deviceType)) {
            CLog.w(TAG, "setSupportedFeatures not supported device type:" + deviceType);
            return null;
        }

        JsonObject bodyData = null;
        try {
            if(deviceType == DeviceType.AIRCON) {
                bodyData = LssModelAircon.getControl(feature);
            }else if(deviceType == DeviceType.AIR_PURIFIER) {
                bodyData = LssModelAirpuri.getControl(feature);
            }else if(deviceType == DeviceType.LAUNDRY){
                bodyData = LssModelLaundry.getControl(deviceId, feature);
            }else if(deviceType == DeviceType.DRYER){
                bodyData = LssModelDryer.getControl(deviceId, feature);
            }else if(deviceType == DeviceType.REFRIGERATOR){
                bodyData = LssModelRef.getControl(deviceId, feature);
            }else if(deviceType == DeviceType.STYLER){
                bodyData = LssModelStyler.getControl(feature);
            }else if(deviceType == DeviceType.OVEN){
                bodyData = LssModelOven.getControl(feature);
            }else if(deviceType == DeviceType.DISHWASHER){
                bodyData = LssModelDishWasher.getControl(feature);
            }else if(deviceType == DeviceType.HOMBOT){
                bodyData = LssModelHombot.getControl(feature);
            }

            if(bodyData != null) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("body", bodyData);
                return jsonObject;
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Single list of device types this class will handle; every public method here checks it
     * first. A null type throws NullPointerException from the switch.
     */
    public static boolean isSupported(DeviceType type){
        switch ( type ){
            case AIRCON:
            case AIR_PURIFIER:
            case REFRIGERATOR:
            case LAUNDRY:
                return true;
            default:
                return false;
        }
    }

    /**
     * Applies a state response to the device's features; returns the per-type result, or false for
     * null arguments, unsupported types or an exception.
     */
    public static boolean setFeatures(ThingsDevice thingsDevice, LssApi.Response deviceState, IThingsListener listener){
        if (thingsDevice == null || deviceState == null || listener == null) {
            CLog.w(TAG, "setFeatures invalid parameter device: " + thingsDevice + ", deviceState: " + deviceState + ", listener: " + listener);
            return false;
        }

        if (!isSupported(thingsDevice.getDeviceType())) {
            CLog.w(TAG, "setFeatures not supported device type:" + thingsDevice.getDeviceType());
            return false;
        }

        try {
            if (thingsDevice.getDeviceType() == DeviceType.AIRCON) {
                return LssModelAircon.setFeatures(thingsDevice, deviceState.response, listener);
            } else if ( thingsDevice.getDeviceType() == DeviceType.AIR_PURIFIER) {
                return LssModelAirpuri.setFeatures(thingsDevice, deviceState.response, listener);
            }else if (thingsDevice.getDeviceType() == DeviceType.REFRIGERATOR) {
                return LssModelRef.setFeatures(thingsDevice, deviceState.response, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.LAUNDRY) {
                // Laundry state is read from the array form of the response, unlike aircon, air
                // purifier and refrigerator which use the object form.
                return LssModelLaundry.setFeatures(thingsDevice, deviceState.responseArray, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.DRYER) {
                return LssModelDryer.setFeatures(thingsDevice, deviceState.response, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.OVEN) {
                return LssModelOven.setFeatures(thingsDevice, deviceState.responseArray, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.HOMBOT) {
                return LssModelHombot.setFeatures(thingsDevice, deviceState.response, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.DISHWASHER) {
                return LssModelDishWasher.setFeatures(thingsDevice, deviceState.response, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.STYLER) {
                return LssModelStyler.setFeatures(thingsDevice, deviceState.response, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.COOKTOP) {
                return LssModelCooktop.setFeatures(thingsDevice, deviceState.responseArray, listener);
            } else if (thingsDevice.getDeviceType() == DeviceType.HOOD) {
                return LssModelHood.setFeatures(thingsDevice, deviceState.response, listener);
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }
    
    /**
     * Adds a launch feature only if the device has none yet; an existing launch feature is left
     * unchanged, so a later name or status is not applied and the listener is not notified.
     */
    public static void setLaunchFeature(ThingsDevice thingsDevice, String launchAppName, Launch.Status launchAppStatus, IThingsListener listener) {
        if (thingsDevice == null || launchAppName == null || launchAppStatus == null || listener == null) {
            CLog.w(TAG, "setLaunchFeature invalid parameter" +
                    " device: " + thingsDevice +
                    ", launchAppName: " + launchAppName +
                    ", launchAppStatus: " + launchAppStatus +
                    ", listener: " + listener);
            return;
        }

        if (!isSupported(thingsDevice.getDeviceType())) {
            CLog.w(TAG, "setLaunchFeature not supported device type:" + thingsDevice.getDeviceType());
            return;
        }

        try {
            // Features are keyed by the string "feature.launch"; the cast assumes any feature
            // under that key is a Launch.
            Launch launch = (Launch) thingsDevice.getFeatures().get("feature.launch");
            if (launch == null) {
                launch = new Launch(true, true, launchAppName, launchAppStatus);
                thingsDevice.addFeature(launch);
                listener.onDeviceFeatureUpdated(ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), launch);
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Fills the device's supported features from its profile response; the call returns nothing
     * and errors are only logged.
     */
    public static void setSupportedFeatures(ThingsDevice thingsDevice, LssApi.Response deviceProfile) {
        if (thingsDevice == null || deviceProfile == null) {
            CLog.w(TAG, "setSupportedFeatures invalid parameter device: " + thingsDevice + ", deviceProfile: " + deviceProfile);
            return;
        }

        if (!isSupported(thingsDevice.getDeviceType())) {
            CLog.w(TAG, "setSupportedFeatures not supported device type:" + thingsDevice.getDeviceType());
            return;
        }

        try {
            if (thingsDevice.getDeviceType() == DeviceType.AIRCON) {
                LssModelAircon.setSupportedFeatures(thingsDevice, deviceProfile.response);
            } else if(thingsDevice.getDeviceType() == DeviceType.AIR_PURIFIER) {
                LssModelAirpuri.getSupportedFeatures(thingsDevice, deviceProfile.response);
            } else if(thingsDevice.getDeviceType() == DeviceType.OVEN){
                LssModelOven.getSupportedFeatures(thingsDevice, deviceProfile.response);
            } else if (thingsDevice.getDeviceType() == DeviceType.REFRIGERATOR) {
                LssModelRef.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.STYLER) {
                LssModelStyler.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.LAUNDRY) {
                LssModelLaundry.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.DRYER) {
                LssModelDryer.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.COOKTOP) {
                LssModelCooktop.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.HOMBOT) {
                LssModelHombot.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.HOOD) {
                LssModelHood.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }else if (thingsDevice.getDeviceType() == DeviceType.DISHWASHER) {
                LssModelDishWasher.getSupportedFeatures(thingsDevice, deviceProfile.response);
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
