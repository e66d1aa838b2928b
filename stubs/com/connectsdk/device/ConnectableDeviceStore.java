package com.connectsdk.device;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;
import java.util.Map;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ConnectableDeviceStore {
    private final Map<String, ConnectableDevice> mDevices = new Hashtable<>();
    private final Map<String, String> mClientKeys = new Hashtable<>();

    public ConnectableDevice getDevice(String id) {
        return id == null ? null : mDevices.get(id);
    }

    public void addDevice(ConnectableDevice device) {
        mDevices.put(device.getId(), device);
    }

    public void removeDevice(ConnectableDevice device) {
        if (device != null) mDevices.remove(device.getId());
    }

    public void updateDeviceId(String oldId, ConnectableDevice device) {
        mDevices.remove(oldId);
        String clientKey = mClientKeys.remove(oldId);
        mDevices.put(device.getId(), device);
        if (clientKey != null) mClientKeys.put(device.getId(), clientKey);
    }

    public String getClientKey(String id) {
        return id == null ? null : mClientKeys.get(id);
    }

    void putClientKey(String id, String clientKey) {
        if (clientKey == null) mClientKeys.remove(id);
        else mClientKeys.put(id, clientKey);
    }

    /** The services a known device has, by their UUID. */
    public JSONObject getDeviceServices(String id) {
        JSONObject services = new JSONObject();
        if (mDevices.containsKey(id)) {
            try {
                services.put(mDevices.get(id).getServiceDescription().getUUID(), new JSONObject()
                        .put("serviceName", "webOS TV").put("clientKey", mClientKeys.get(id)));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return services;
    }

    public boolean isWebOSTV(String id) {
        return mDevices.containsKey(id);
    }
}
