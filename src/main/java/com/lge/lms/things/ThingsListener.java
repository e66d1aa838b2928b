package com.lge.lms.things;

import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsStatus;

/**
 * Callback contract for core, account and device events. Each device callback carries the
 * ServiceType so one listener can serve several services.
 */
public interface ThingsListener {

    /**
     * This is called when LMS core's status is changed
     * @param thingsStatus new status
     */
    public void onStatusUpdated(ThingsStatus thingsStatus);

    /**
     * Carries only the type; read the new active state from the core.
     */
    public void onActiveStatusChanged(ServiceType type);

    /**
     * This is called when account's login status or terms is changed
     * @param serviceType service type
     * @param accountStatus new status
     */
    public void onAccountStatusChanged(ServiceType serviceType, AccountStatus accountStatus);

    /**
     * This is called when {@link ThingsDevice} is added
     * @param serviceType service type
     * @param device added {@link ThingsDevice}
     */
    public void onDeviceAdded(ServiceType serviceType, ThingsDevice device);

    /**
     * This is called when {@link ThingsDevice} is changed
     * @param serviceType service type
     * @param deviceId target device id
     * @param deviceInfo new info
     */
    public void onDeviceChanged(ServiceType serviceType, String deviceId, String deviceInfo);

    /**
     * Reports a change to a single Feature of a device, identified by id, rather than a whole
     * ThingsDevice.
     */
    public void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature feature);
    /**
     * This is called when {@link ThingsDevice} is updated
     * @param serviceType service type
     * @param device updated {@link ThingsDevice}
     */
    public void onDeviceUpdated(ServiceType serviceType, ThingsDevice device);

    /**
     * This is called when {@link ThingsDevice} is removed
     * @param serviceType service type
     * @param deviceId removed device id
     */
    public void onDeviceRemoved(ServiceType serviceType, String deviceId);

    /**
     * Carries only the type; query the discovery state separately.
     */
    public void onLocalDiscoveryStatusChanged(ServiceType serviceType);
}
