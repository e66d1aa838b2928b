package com.misalor.nuts.thingstv.smarttv;

import android.text.TextUtils;

import com.lge.lms.things.model.ThingsDevice;
import com.misalor.nuts.thingstv.utils.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one TV as built from the service data; only the ThingsDevice reference can be changed
 * after construction.
 */
public class Device {
    private ThingsDevice thingsDevice;
    private String deviceId;
    private int deviceType;
    private int serviceType;
    private String serviceId;
    private String modelName;
    private String modelCode;
    private String name;
    private String nickName;
    private boolean registered;
    private boolean supportRegister;
    private boolean online;
    private int connectionState;
    private int detailState;

    private final List<DeviceFeature.Feature> supportedFeatures = new ArrayList<>();
    private final List<DeviceFeature.Feature> features = new ArrayList<>();

    public Device(int connectionState, int detailState, String deviceId, int deviceType, List<DeviceFeature.Feature> features,
            boolean isOnline, boolean isRegistered, boolean isSupportRegister, String modelCode, String modelName, String name,
            String nickName, String serviceId, int serviceType, List<DeviceFeature.Feature> supportedFeatures) {
        this.connectionState = connectionState;
        this.detailState = detailState;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        // The feature lists are copied into the object's own lists, so later changes to the
        // caller's lists do not affect it. A null argument throws NullPointerException.
        this.features.addAll(features);
        this.online = isOnline;
        this.registered = isRegistered;
        this.supportRegister = isSupportRegister;
        this.modelCode = modelCode;
        this.modelName = modelName;
        this.name = name;
        this.nickName = nickName;
        this.serviceId = serviceId;
        this.serviceType = serviceType;
        this.supportedFeatures.addAll(supportedFeatures);
    }

    public void setThingsDevice(ThingsDevice thingsDevice) {
        this.thingsDevice = thingsDevice;
    }

    public ThingsDevice getThingsDevice() {
        return thingsDevice;
    }

    public boolean isRegistered() {
        return registered;
    }

    public int getServiceType() {
        return this.serviceType;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getModelName() {
        return this.modelName;
    }

    public int getDeviceType() {
        return this.deviceType;
    }

    public String getServiceId() {
        return this.serviceId;
    }

    public String getModelCode() {
        return this.modelCode;
    }

    public String getName() {
        return this.name;
    }

    public String getNickName() {
        return this.nickName;
    }

    /**
     * An empty or null nick name falls back to the name, which may itself be null.
     */
    public String getNickNameOrName() {
        String nickName = getNickName();
        if (TextUtils.isEmpty(nickName)) {
            nickName = getName();
        }
        return nickName;
    }

    public boolean isSupportRegister() {
        return this.supportRegister;
    }

    public boolean isOnline() {
        return online;
    }

    public int getConnectionState() {
        return this.connectionState;
    }

    public int getDetailState() {
        return this.detailState;
    }

    /**
     * The returned list is the object's own, so callers that change it change this device.
     */
    public List<DeviceFeature.Feature> getSupportedFeatures() {
        return supportedFeatures;
    }

    public List<DeviceFeature.Feature> getFeatures() {
        return this.features;
    }

    /**
     * The feature lists are printed through each feature's own toString.
     */
    @Override
    public String toString() {
        StringBuffer toString = new StringBuffer("ThingsDevice[");
        toString.append("DeviceId: ").append(deviceId);
        toString.append(", DeviceType: ").append(Utility.convertDeviceTypeToString(deviceType));
        toString.append(", ServiceType: ").append(Utility.convertServiceTypeToString(serviceType));
        toString.append(", ServiceId: ").append(serviceId);
        toString.append(", ModelName: ").append(modelName);
        toString.append(", ModelCode: ").append(modelCode);
        toString.append(", Name: ").append(name);
        toString.append(", NickName: ").append(nickName);
        toString.append(", IsRegistered: ").append(registered);
        toString.append(", IsSupportRegister: ").append(supportRegister);
        toString.append(", IsOnline: ").append(online);
        toString.append(", ConnectionState: ").append(connectionState);
        toString.append(", DetailState: ").append(detailState);

        toString.append(", Features: ").append(features);
        toString.append(", SupportedFeatures: ").append(supportedFeatures);
        toString.append("]");
        return toString.toString();
    }
}
