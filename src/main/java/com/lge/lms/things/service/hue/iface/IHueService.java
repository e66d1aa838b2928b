package com.lge.lms.things.service.hue.iface;

import android.content.Context;

import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;

import java.util.List;

/**
 * Entry point for Hue devices; initialize must run before the device and control calls.
 */
public interface IHueService {

    boolean isAvailable();
    void initialize(Context context, IHueListener listener);
    void terminate();

    ThingsDevice getDevice(String deviceId);
    List<ThingsDevice> getDevices();
    /**
     * The result of the control goes back through the handler, not as a return value.
     */
    void control(ControlHandler handler, String deviceId, ThingsFeature.Feature feature);
    void renameDevice(ControlHandler handler, String deviceId, String newName);

}
