package com.lge.lms.things.service.iface;

import android.content.ComponentName;
import android.content.Context;

import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;

import java.util.List;

/**
 * Common operations each things service provides; the state-changing calls take a ControlHandler
 * for the request.
 */
public interface IThingsService {
    /**
     * Takes the listener that receives this service's status and device events.
     */
    void initialize(Context context, IThingsListener listener);

    void terminate();

    boolean isSupported();

    boolean isActive();

    void active(ControlHandler controlHandler);

    void inactive(ControlHandler controlHandler);

    boolean isLogin();

    void login(ControlHandler controlHandler);

    void logout(ControlHandler controlHandler);

    ThingsAccount getAccount();

    boolean isLocalDiscovery();

    void startLocalDiscovery(ControlHandler controlHandler);

    void stopLocalDiscovery(ControlHandler controlHandler);

    ThingsDevice getDevice(String deviceID);

    List<ThingsDevice> getDevices();

    /**
     * Registers the device with the given ID, linking it to the given component.
     */
    void registerDevice(ControlHandler controlHandler, String deviceID, ComponentName componentName);

    void renameDevice(ControlHandler controlHandler, String deviceID, String name);

    void unregisterDevice(ControlHandler controlHandler, String deviceID);

    void control(ControlHandler controlHandler, String deviceID, ThingsFeature.Feature feature);
}
