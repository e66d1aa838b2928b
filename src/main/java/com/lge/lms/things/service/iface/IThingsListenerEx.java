package com.lge.lms.things.service.iface;

import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;

/**
 * Callbacks the service makes to look up a device by alias or ask for a feature update.
 */
public interface IThingsListenerEx {
    ThingsDevice onGetDevice(String alias);
    void onRequestUpdateFeature(String alias, ThingsFeature.Feature feature);
}
