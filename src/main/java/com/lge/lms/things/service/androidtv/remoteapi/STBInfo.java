package com.lge.lms.things.service.androidtv.remoteapi;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.lge.lms.things.model.ThingsDevice;

/**
 * Holds the state for one discovered box. The id, the discovery DeviceInfo and the addresses are
 * set at creation. The Device, the ThingsDevice and the connection flag are filled in later
 * through setters.
 */
public class STBInfo {
    private String mId = null;
    private DeviceInfo mDeviceInfo = null;
    private Device mDevice = null;
    private ThingsDevice mThingsDevice = null;
    private String mIpAddress = null;
    private String mMacAddr = null;
    private boolean mIsConnected = false;
    private String mName = null;

    /**
     * deviceInfo must not be null and must have a name, since its name is read here. The device
     * starts out disconnected.
     */
    public STBInfo(String id, DeviceInfo deviceInfo, String ipAddress, String macAddr) {
        mId = id;
        mDeviceInfo = deviceInfo;
        mIpAddress = ipAddress;
        mMacAddr = macAddr;
        mIsConnected = false;
        // The name is copied once. Replacing the DeviceInfo later through setDeviceInfo does not
        // update it, so setName has to be called separately.
        mName = deviceInfo.getName().toString();
    }

    /**
     * Returns null until setDevice has been called.
     */
    public Device getDevice() {
        return mDevice;
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public String getId() {
        return mId;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public String getMacAddr() {
        return mMacAddr;
    }

    public String getName() {
        return mName;
    }

    public ThingsDevice getThingsDevice() {
        return mThingsDevice;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        mDeviceInfo = deviceInfo;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    public void setMacAddr(String macAddr) {
        mMacAddr = macAddr;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setThingsDevice(ThingsDevice thingsDevice) {
        mThingsDevice = thingsDevice;
    }
}
