package com.lge.lms.things.service.iface;

import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;

/**
 * Callbacks the service makes to look up a device by id or ask for a feature update.
 */
public interface IThingsListenerEx {
    ThingsDevice onGetDevice(String deviceId);
    void onRequestUpdateFeature(String deviceId, ThingsFeature.Feature feature);
}
