package com.connectsdk.device;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.config.ServiceDescription;
import com.connectsdk.standin.StandInTv;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ConnectableDevice {
    private final StandInTv mTv;
    private final ConnectableDeviceStore mStore;
    private final WebOSTVService mService;
    private final List<ConnectableDeviceListener> mListeners = new CopyOnWriteArrayList<>();
    private DeviceService.PairingType mPairingType;
    private String mTemporaryKey, mDeviceName;
    private boolean mConnected, mConnecting;
    private long mLastConnected;

    public ConnectableDevice(StandInTv tv, ConnectableDeviceStore store) {
        mTv = tv;
        mStore = store;
        mService = new WebOSTVService(this, tv);
    }

    public String getId() { return mTv.id; }
    public String getIpAddress() { return mTv.ipAddress; }
    public String getFriendlyName() { return mTv.name; }
    public String getModelName() { return mTv.modelName; }
    /**
     * Gives the model name again, where the SDK returns the model number it discovered.
     */
    public String getModelNumber() { return mTv.modelName; }
    public String getBluetoothMac() { return mTv.bluetoothMac; }
    public long getLastConnected() { return mLastConnected; }
    public ServiceDescription getServiceDescription() { return mService.getServiceDescription(); }

    public DeviceService getServiceByName(String name) {
        return WebOSTVService.ID.equals(name) ? mService : null;
    }

    public boolean isEmptyService() { return false; }

    public <T> T getCapability(Class<T> capability) {
        return capability.isInstance(mService) ? capability.cast(mService) : null;
    }

    /** The stand-in TV has every capability that a webOS TV has. */
    public boolean hasCapability(String capability) { return capability != null; }

    public boolean hasCapabilities(String... capabilities) {
        for (String capability : capabilities) if (!hasCapability(capability)) return false;
        return true;
    }

    public boolean isConnected() { return mConnected; }
    public boolean isConnecting() { return mConnecting; }

    public void addListener(ConnectableDeviceListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) { mListeners.remove(listener); }
    public void setPairingType(DeviceService.PairingType pairingType) { mPairingType = pairingType; }
    public void setTemporaryKey(String temporaryKey) { mTemporaryKey = temporaryKey; }
    public void setDeviceName(String deviceName) { mDeviceName = deviceName; }

    /**
     * Connects with the client key the store keeps (or the temporary key), else asks for the PIN
     * that the TV shows: the listeners hear onPairingRequired, and sendPairingKey answers it.
     */
    public void connect() {
        if (mConnected || mConnecting) return;
        mConnecting = true;
        StandInTv.run(() -> {
            if (!StandInTv.NETWORK.contains(mTv) || !mTv.isPowerOn()) {
                mConnecting = false;
                ServiceCommandError error = new ServiceCommandError(0, "connect failed", new java.net.ConnectException(
                        "connect failed: ECONNREFUSED (Connection refused)"));
                for (ConnectableDeviceListener listener : mListeners) listener.onConnectionFailed(this, error);
                return;
            }
            mTv.received("connect:" + mDeviceName);
            String key = mTemporaryKey != null ? mTemporaryKey : mStore.getClientKey(getId());
            if (mTv.isPaired(key)) {
                ready();
            } else if (mPairingType != null) {
                for (ConnectableDeviceListener listener : mListeners) listener.onPairingRequired(this, mService, mPairingType);
            } else {
                mConnecting = false;
                ServiceCommandError error = new ServiceCommandError(401, "pairing refused", null);
                for (ConnectableDeviceListener listener : mListeners) listener.onConnectionFailed(this, error);
            }
        });
    }

    public void sendPairingKey(String pin) {
        StandInTv.run(() -> {
            String clientKey = mTv.pair(pin);
            if (clientKey != null) {
                mStore.putClientKey(getId(), clientKey);
                ready();
            } else {
                mConnecting = false;
                ServiceCommandError error = new ServiceCommandError(401, "wrong pairing key", null);
                for (ConnectableDeviceListener listener : mListeners) listener.onConnectionFailed(this, error);
            }
        });
    }

    private void ready() {
        mConnecting = false;
        mConnected = true;
        mLastConnected = System.currentTimeMillis() / 1000;
        for (ConnectableDeviceListener listener : mListeners) listener.onDeviceReady(this);
    }

    public void disconnect() {
        boolean wasConnected = mConnected || mConnecting;
        mConnected = false;
        mConnecting = false;
        if (!wasConnected) return;
        StandInTv.run(() -> {
            for (ConnectableDeviceListener listener : mListeners) listener.onDeviceDisconnected(this);
        });
    }

    /** Forgets the client key, so the next connect pairs again. */
    public void clearCertification() {
        mTemporaryKey = null;
        mStore.putClientKey(getId(), null);
    }
}
