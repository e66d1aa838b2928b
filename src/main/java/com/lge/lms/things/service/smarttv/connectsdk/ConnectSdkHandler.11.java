package com.lge.lms.things.service.smarttv.connectsdk;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;

import androidx.annotation.NonNull;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkUtil;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.util.ChannelManager;
import java.util.Hashtable;
import org.json.JSONObject;

public class ConnectSdkHandler {
    private static final String TAG = ConnectSdkHandler.class.getSimpleName();

    public interface Listener {
        void onDeviceAdded(ThingsDevice device);
        void onDeviceChanged(String beforeDeviceId, String afterDeviceId);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onDeviceRemoved(String deviceId);
        void onDeviceUpdated(ThingsDevice device);
        void onActiveStatusChanged();
        void onLocalDiscoveryStatusChanged();
        void onChannelUpdated(String deviceId, boolean hasChannel);
    }

    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private DiscoveryManager mDiscoveryManager = null;
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();

    // Replaces an IP-based device id with one derived from the device's UUID
    private boolean updateDeviceId(@NonNull ConnectableDevice connectableDevice) {
        boolean isChanged = false;
        try {
            // The part of the id before the first "#" must look like an IP address. Any other id
            // is taken as already UUID-based, so nothing is changed and false is returned.
            String ipAddress = connectableDevice.getId().split("#")[0];
            if (ipAddress == null || !Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
                return false;
            }
            if (CLog.sIsEnabled) {CLog.d(TAG, "updateDeviceId id: " + ipAddress);}
            final String beforeId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId());
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(beforeId);
            if (connectSdkDevice == null) {
                CLog.w(TAG, "updateDeviceId connectSdkDevice is null");
                return false;
            }
            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (thingsDevice == null) {
                CLog.w(TAG, "updateDeviceId thingsDevice is null");
                return false;
            }
            String uuid = null;
            if (connectableDevice.getServiceDescription() != null) {
                uuid = connectableDevice.getServiceDescription().getUUID();
            }
            // A UUID from the service description wins. The webOS service config is only consulted
            // when that description is missing or has no UUID.
            if (uuid == null && connectableDevice.getServiceByName("webOS TV") instanceof WebOSTVService) {
                DeviceService webOSService = connectableDevice.getServiceByName("webOS TV");
                if (webOSService.getServiceConfig() != null) {
                    uuid = webOSService.getServiceConfig().getServiceUUID();
                }
            }
            if (uuid == null) {
                CLog.w(TAG, "updateDeviceId uuid is null");
                return false;
            }

            final String afterId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, uuid);
            // The service id is switched to the UUID form before DeviceManager.addDevice below, so
            // the device is re-registered under afterId rather than the IP-based id.
            thingsDevice.setServiceId(ThingsDevice.getServiceId(afterId));

            // The old entry leaves DeviceManager and the device store is re-keyed from the old
            // service id, so neither keeps the IP-based identity.
            DeviceManager.getInstance().removeDevice(beforeId);
            ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
            if (connectableDeviceStore != null) {
                connectableDeviceStore.updateDeviceId(ThingsDevice.getServiceId(beforeId), connectableDevice);
            }

            // Channel cleanup for beforeId runs later on the worker thread, not before this method
            // returns. It is skipped entirely when no worker handler is set.
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChannelManager.getInstance().deleteChannelsWithDeviceId(beforeId, null);
                    }
                });
            }

            // The same ConnectSdkDevice object is moved from beforeId to afterId. Remove comes
            // first so the map never holds both keys for one device at once.
            mConnectSdkDevices.remove(beforeId);
            DeviceManager.getInstance().addDevice(thingsDevice);
            mConnectSdkDevices.put(afterId, connectSdkDevice);
            isChanged = true;
            if (CLog.sIsEnabled) {CLog.d(TAG, "updateDeviceId deviceChanged beforeId: " + beforeId + ", afterId: " + afterId);}
            // Listeners hear of the id change before the forced removal of beforeId, so they can
            // migrate state before it is dropped.
            if (mListener != null) {
                mListener.onDeviceChanged(beforeId, afterId);
            }
            removeDeviceForced(beforeId);
            // 30000L is in milliseconds, so discovery runs for 30 seconds to pick the device up
            // again under its new id.
            startInternalDiscovery(30000L);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return isChanged;
    }

    private void updateDeviceState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState) {
        if (thingsDevice == null || connectionState == null) {
            CLog.w(TAG, "updateDeviceState null parameter device: " + thingsDevice + ", state: " + connectionState);
            return;
        }
        // An unchanged state returns early, so onDeviceUpdated fires only on a real transition.
        if (thingsDevice.getConnectionState() == connectionState) {
            return;
        }
        if (CLog.sIsEnabled) {CLog.d(TAG, "updateDeviceState id: " + thingsDevice.getDeviceId() + ", " + thingsDevice.getConnectionState() + " -> " + connectionState);}
        thingsDevice.setConnectionState(connectionState);
        if (mListener != null) {
            mListener.onDeviceUpdated(thingsDevice);
        }
    }

    /**
     * The update runs later on the worker thread. It is dropped silently when there is no worker
     * handler or no device.
     */
    private void updateEnableFeatureForPower(final ThingsDevice thingsDevice, final boolean isRegistration) {
        if (mWorkerHandler == null || thingsDevice == null) {
            return;
        }
        mWorkerHandler.post(new Runnable() {
            public void run() {
                try {
                    // A feature of the wrong type throws ClassCastException here, which the catch
                    // below logs.
                    ThingsFeature.Feature feature = (ThingsFeature.Feature) thingsDevice.getFeatures().get("feature.enablefeature");
                    if (feature == null) {
                        return;
                    }
                    ThingsFeature.EnableFeature enableFeature = (ThingsFeature.EnableFeature) feature;
                    if (enableFeature.getAvailableValues() == null ) {
                        return;
                    }
                    ThingsFeature.EnableValue enableValue = null;
                    for (ThingsFeature.EnableValue oldObject : enableFeature.getAvailableValues()) {
                        if ("feature.power".equals(oldObject.getFeatureId())) {
                            enableValue = oldObject;
                            break;
                        }
                    }
                    ThingsFeature.Power power = null;
                    ThingsFeature.Feature powerFeature = (ThingsFeature.Feature) thingsDevice.getFeatures().get("feature.power");
                    if (powerFeature != null && powerFeature instanceof ThingsFeature.Power) {
                        power = (ThingsFeature.Power)powerFeature;
                    }
                    if (enableValue != null) {
                        // Nothing is changed or propagated unless the power enable flag actually
                        // flips. Repeated calls with the same isRegistration are therefore no-ops.
                        if (enableValue.isEnable() != isRegistration) {
                            // Update EnableFeature
                            enableValue.setEnabled(isRegistration);
                            // Update Power
                            if (power != null) {
                                power.setConfigurable(isRegistration);
                            }
                            // Propagate updates
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
                            }
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }

    private void updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature feature) {
        if (thingsDevice == null) {
            return;
        }
        try {
            thingsDevice.addFeature(feature);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * The lookup is deferred to the worker thread. A device removed between posting and running is
     * handled by the null checks inside.
     */
    private void updateFeatureWithPowerValue(final String deviceId, final String featureName, final ThingsFeature.PowerValue newValue, final ThingsModel.ControlReason reason) {
        if (deviceId == null || newValue == null) {
            return;
        }

        if (CLog.sIsEnabled) {CLog.d(TAG, "updateFeatureWithPowerValue deviceId: " + deviceId + ", powerValue: " + newValue.toString() + ", reason: " + reason);}
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                public void run() {
                    try {
                        ThingsFeature.Feature feature;
                        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
                        if (connectSdkDevice == null) {
                            CLog.w(TAG, "updateFeatureWithPowerValue device is null");
                            return;
                        }
                        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                        if (thingsDevice == null) {
                            CLog.w(TAG, "updateFeatureWithPowerValue mThingsDevice is null");
                            return;
                        }
                        // A device that lacks featureName is ignored without logging.
                        if ((feature = (ThingsFeature.Feature) thingsDevice.getFeatures().get(featureName)) == null) {
                            return;
                        }
                        if (CLog.sIsEnabled) {CLog.d(TAG, "updateFeatureWithPowerValue:  "+ feature);}
                        // VoiceSearch also records why the value changed. Other features only take
                        // the new value. Both notify listeners only when the value differs.
                        if (feature instanceof ThingsFeature.VoiceSearch) {
                            ThingsFeature.PowerValue currentValue = (ThingsFeature.PowerValue) feature.getValue();
                            if (newValue.getValue() != currentValue.getValue()) {
                                feature.setValue(newValue);
                                ((ThingsFeature.VoiceSearch) feature).setReason(reason);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(deviceId, feature);
                                }
                            }
                        } else {
                            ThingsFeature.PowerValue currentValue = (ThingsFeature.PowerValue) feature.getValue();
                            if (newValue.getValue() != currentValue.getValue()) {
                                feature.setValue(newValue);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(deviceId, feature);
                                }
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    private void updateIsOnline(ThingsDevice thingsDevice) {
        boolean isPowerOn = false;
        if (thingsDevice == null) {
            CLog.w(TAG, "updateIsOnline thingsDevice is null");
            return;
        }

        // All features are cleared and rebuilt from scratch. Each call re-announces every feature
        // to listeners rather than only the changed ones.
        thingsDevice.clearFeature();
        // Add register feature
        ThingsFeature.RegisterValue registerValue = new ThingsFeature.RegisterValue(0, 0);
        ThingsFeature.RegisterFeature registerFeature = new ThingsFeature.RegisterFeature(true, registerValue);
        thingsDevice.addFeature(registerFeature);
        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), registerFeature);
        }

        // A device flagged with a failed registration stays DISCONNECTED/REGISTRATION_FAILED. It
        // returns before any power or always-supported features are added.
        if (thingsDevice.getBoolean("registration_failed", false)) {
            if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED
                    || thingsDevice.getDetailState() != ThingsModel.DetailState.REGISTRATION_FAILED) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
            }
            return;
        }

        String currentBssid = ConnectSdkUtils.getCurrentBssid();
        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(thingsDevice.getServiceId());
        // The device is treated as offline only when there is neither a current BSSID nor an LBS
        // entry for its service id. Either one alone is enough to continue.
        boolean deviceIsOffline = (currentBssid != null || lbsDevice != null ? false : true);
        if (deviceIsOffline) {
            thingsDevice.setIsOnline(false);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);

            // Propagate power only
            ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.OFF;
            ThingsFeature.Power power = new ThingsFeature.Power(false, powerValue);
            // Power is put straight into the feature map, not through addFeature, and is reported
            // with false and OFF.
            thingsDevice.getFeatures().put("feature.power", power);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
            }

            updateAlwaysSupportFeature(thingsDevice);
            return;
        }

        String deviceBssid = thingsDevice.getString("bssid", null);
        // This branch needs a stored BSSID on the same access point as the phone. Without a stored
        // BSSID the device falls through to the BLE or offline branches.
        if (deviceBssid != null && NetworkUtil.isSameAp(currentBssid, deviceBssid)) {
            // Normal case
            thingsDevice.setIsOnline(true);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.REGISTERED_AP_CONNECTED);

            // Propagate EnableFeature first
            String registeredBtAddress = thingsDevice.getString("registered_bt_address", null);
            // A registered Bluetooth address alone makes isPowerOn true. isPowerOn becomes the
            // first Power constructor argument below.
            if(registeredBtAddress != null){
                isPowerOn = true;
            }

            // BLE wake-up support marks the device CONNECTED even though it is not reached over
            // the network.
            boolean isSupported = thingsDevice.getBoolean("supported_ble_wakeup", false);
            if (isSupported) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(isPowerOn);
                thingsDevice.addFeature(enableFeature);
                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                }
            }

            // Wake-on-LAN likewise marks the device CONNECTED and forces isPowerOn, whether or not
            // a Bluetooth address is registered.
            boolean supportedWol = thingsDevice.getBoolean("enable_wol", false);
            if (supportedWol) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                isPowerOn = true;
            }
        } else if (lbsDevice != null &&
                thingsDevice.getData().getString("registered_bt_address") != null) {
            // BLE available case
            thingsDevice.setIsOnline(true);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
            // Propagate EnableFeature first
            ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(true);
            thingsDevice.addFeature(enableFeature);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
            }
            isPowerOn = true;
        } else {
            thingsDevice.setIsOnline(false);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
        }

        // The power value is always OFF here. Only the first constructor argument varies between
        // branches.
        ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.OFF;
        ThingsFeature.Power power = new ThingsFeature.Power(isPowerOn, powerValue);
        thingsDevice.getFeatures().put("feature.power", power);
        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
        }

        updateAlwaysSupportFeature(thingsDevice);
    }

    private void updateIsOnlineBle(String btAddress) {
        if (TextUtils.isEmpty(btAddress)) {
            CLog.w(TAG, "updateIsOnlineBle btAddress is empty");
            return;
        }
        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, btAddress);
        ConnectSdkDevice sdkDevice = mConnectSdkDevices.get(deviceId);
        if (sdkDevice == null) {
            return;
        }
        // Only devices with no ConnectableDevice, meaning ones not currently found on the network,
        // are refreshed from a BLE sighting. Network-discovered devices are left alone.
        if (sdkDevice.mConnectableDevice != null) {
            return;
        }
        if (CLog.sIsEnabled) {CLog.d(TAG, "updateIsOnlineBle deviceId: " + deviceId);}
        updateIsOnline(sdkDevice.mThingsDevice);
    }

    private void updateMacAddress(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "updateMacAddress null parameter");
            return;
        }
        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if (connectableDevice == null) {
            CLog.w(TAG, "updateMacAddress connectableDevice is null");
            return;
        }
        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "updateMacAddress thingsDevice is null");
            return;
        }

        // webOS TVs are asked for their MAC addresses directly. Other devices fall back to the
        // local network table, looked up by IP.
        if (ConnectSdkUtils.isWebOSTV(connectableDevice)) {
            ConnectSdkModelStatus.getMacAddress(connectableDevice, new ResponseListener<JSONObject>() {
                public void onSuccess(JSONObject object) {
                    if (object == null) {
                        CLog.w(TAG, "onSuccess object is null");
                        return;
                    }
                    try {
                        // Both "P2PInfo" and "p2pInfo" keys are accepted, and the first spelling
                        // wins.
                        JSONObject objP2PInfo = object.optJSONObject("P2PInfo");
                        if (objP2PInfo == null) {
                            objP2PInfo = object.optJSONObject("p2pInfo");
                        }
                        // optString returns an empty string, not null, when "macAddress" is
                        // absent. So an info object without that key still stores "" and passes it
                        // to updateServiceId.
                        String p2p_mac = (objP2PInfo != null) ? objP2PInfo.optString("macAddress") : null;
                        if (p2p_mac != null) {
                            thingsDevice.putData("p2p_mac_address", p2p_mac);
                        }
                        // updateServiceId is tried with the P2P, Wi-Fi and wired MAC in that
                        // order, each even when null.
                        updateServiceId(connectSdkDevice, p2p_mac);

                        JSONObject objWiFiInfo = object.optJSONObject("wifiInfo");
                        String wifi_mac = (objWiFiInfo != null) ? objWiFiInfo.optString("macAddress") : null;
                        if (wifi_mac != null) {
                            thingsDevice.putData("mac_address", wifi_mac);
                        }
                        updateServiceId(connectSdkDevice, wifi_mac);

                        JSONObject objWiredInfo = object.optJSONObject("wiredInfo");
                        String wired_mac = (objWiredInfo != null) ? objWiredInfo.optString("macAddress") : null;
                        if (wired_mac != null) {
                            thingsDevice.putData("wired_mac_address", wired_mac);
                        }
                        updateServiceId(connectSdkDevice, wired_mac);

                        // The device is persisted once, and only if at least one info object was
                        // present.
                        if (wifi_mac != null || wired_mac != null || p2p_mac != null) {
                            DeviceManager.getInstance().updateDevice(thingsDevice);
                        }

                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }

                // On error the Wi-Fi MAC is resolved from the local network table. The P2P MAC is
                // derived from it with NetworkUtil.
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "onError error: " + error);
                    String wifiMacAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, connectableDevice.getIpAddress());
                    if (wifiMacAddress != null) {
                        thingsDevice.putData("mac_address", wifiMacAddress);

                        String p2p_mac = NetworkUtil.getWiFiToP2PMacAddress(wifiMacAddress);
                        thingsDevice.putData("p2p_mac_address", p2p_mac);
                        updateServiceId(connectSdkDevice, p2p_mac);

                        DeviceManager.getInstance().updateDevice(thingsDevice);
                    }
                    // This call runs even when the lookup returned null, matching the success
                    // path's handling of missing values.
                    updateServiceId(connectSdkDevice, wifiMacAddress);
                }
            });
        } else {
            String wifiMacAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, connectableDevice.getIpAddress());
            if (wifiMacAddress != null) {
                thingsDevice.putData("mac_address", wifiMacAddress);
                String p2p_mac = NetworkUtil.getWiFiToP2PMacAddress(wifiMacAddress);
                thingsDevice.putData("p2p_mac_address", p2p_mac);
                updateServiceId(connectSdkDevice, p2p_mac);
                DeviceManager.getInstance().updateDevice(thingsDevice);
            }
            updateServiceId(connectSdkDevice, wifiMacAddress);
        }
    }

    private void updateMagicLinkFeature(final ThingsDevice thingsDevice, final ThingsFeature.MagicLink magicLink) {
        if (mWorkerHandler == null || thingsDevice == null) {
            return;
        }
        mWorkerHandler.post(new Runnable() {
            public void run() {
                try {
                    // Only an existing magic link feature is updated. A device without one is left
                    // unchanged.
                    Object feature = thingsDevice.getFeatures().get("feature.magiclink");
                    if (feature == null) {
                        return;
                    }
                    ThingsFeature.MagicLink oldFeautre = (ThingsFeature.MagicLink) feature;
                    // The value is copied into the existing feature object so holders of that
                    // object see the change. A null magicLink throws here and is logged.
                    oldFeautre.setValue(magicLink.getValue());
                    if (mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), oldFeautre);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }

}
