package com.lge.lms.things.service.iface;

import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;

/**
 * Callbacks from a service, each tagged with the ServiceType that raised it.
 */
public interface IThingsListener {
    void onActiveStatusChanged(ThingsModel.ServiceType serviceType);

    void onLocalDiscoveryStatusChanged(ThingsModel.ServiceType serviceType);

    void onAccountStatusChanged(ThingsModel.ServiceType serviceType, ThingsModel.AccountStatus accountStatus);

    void onDeviceAdded(ThingsModel.ServiceType serviceType, ThingsDevice deviceInfo);

    void onDeviceUpdated(ThingsModel.ServiceType serviceType, ThingsDevice deviceInfo);

    /**
     * Reports a device whose uuid changed, given by device ID rather than the full device object.
     */
    void onDeviceChanged(ThingsModel.ServiceType serviceType, String deviceID, String uuid);

    void onDeviceRemoved(ThingsModel.ServiceType serviceType, String deviceID);

    void onDeviceFeatureUpdated(ThingsModel.ServiceType serviceType, String deviceID, ThingsFeature.Feature featureInfo);
}
