package com.lge.lms.things.service.hue.iface;

import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;

/**
 * Callbacks the Hue service raises toward its owner as devices appear, change or go away.
 */
public interface IHueListener {
    void onDeviceAdded(ThingsDevice device);
    void onDeviceUpdated(ThingsDevice newDevice);
    void onDeviceRemoved(String deviceId);
    void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
    /**
     * Asked whenever the service needs an access token, so callers can hand out a fresh one each
     * time.
     */
    String onGetToken();
}
