package com.lge.lms.things.service.smarttv.connectsdk;
import android.os.Handler;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkUtil;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.mobileconnection.DataChannelManager;
import com.lge.lms.things.service.smarttv.SmartTvService;
import com.lge.lms.things.service.smarttv.remoteSound.RemoteSoundManager;
import com.lge.lms.things.service.smarttv.util.wifiWakeupManager;
import com.lge.lms.things.service.smarttv.wfdsink.WfdSinkManager;
import com.lge.lms.util.ServiceInfoManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectSdkHandler {
    public interface Listener {
        void onActiveStatusChanged();

        void onDeviceAdded(ThingsDevice device);

        void onDeviceUpdated(ThingsDevice device);

        void onDeviceRemoved(String deviceId);

        void onDeviceChanged(String deviceId, String playUri);

        void onDeviceFeatureUpdated(String deviceId, final ThingsFeature.Feature feature);

        void onLocalDiscoveryStatusChanged();

        void onChannelUpdated(String deviceId, boolean isPublic);
    }

    private static final String TAG = SmartTvService.TAG + ConnectSdkHandler.class.getSimpleName();
    private static final int UNKNOWN = -1;

    private Listener mListener = null;
    private Handler mWorkerHandler = null;

    private DiscoveryManager mDiscoveryManager = null;
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<String, ConnectSdkDevice>();
    private ControlHandler mCurrentRegiWakeupHandler = null;

    /**
     * Registers this phone for BLE wakeup on the TV. Returns DEVICE_NOT_FOUND for null inputs or a
     * device not found over BLE, and CANCELED when the handler is cancelled between steps.
     */
    private ThingsModel.ControlReason registrationBLEWakeup(ControlHandler controlHandler, ConnectSdkDevice connectSdkDevice, boolean enable) {
        if (controlHandler == null || connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "registrationBLEWakeup null parameter controlHandler: " + controlHandler + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        ThingsDevice device = connectSdkDevice.mThingsDevice;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registrationBLEWakeup enable: " + enable + ", device: " + device.getDeviceId());
        }

        String myBtAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT);
        boolean result = wifiWakeupManager.getInstance().registerDevice(controlHandler, connectSdkDevice.mConnectableDevice, myBtAddress);
        // When the wakeup manager accepts the registration directly, the BLE scan and setWakeup
        // steps below are skipped and only the registered address is recorded.
        if (result) {
            // Address precedence: a value already stored on the device wins, then the Bluetooth
            // MAC reported by the connectable device, then the id of an LBS device found by lookup
            // or scan.
            String registered_bt_address = device.getString("registered_bt_address", null);
            if (registered_bt_address == null && connectSdkDevice.mConnectableDevice != null) {
                registered_bt_address = connectSdkDevice.mConnectableDevice.getBluetoothMac();
            }

            if (registered_bt_address != null) {
                device.putData("registered_bt_address", registered_bt_address);
                DeviceManager.getInstance().updateDevice(device);
            } else {
                LBSManager.LBSDevice lbsDevice = getLBSDevice(connectSdkDevice);
                if (lbsDevice == null) {
                    lbsDevice = findLBSDevice(controlHandler, connectSdkDevice);
                }

                if (lbsDevice != null) {
                    device.putData("registered_bt_address", lbsDevice.id);
                    DeviceManager.getInstance().updateDevice(device);
                }
            }

            updateEnableFeatureForPower(device, true);
            return ThingsModel.ControlReason.SUCCESS;
        } else if (!enable) {
            if (mCurrentRegiWakeupHandler == null) {
                CLog.w(TAG, "registrationBLEWakeup no devices are registered");
                return ThingsModel.ControlReason.UNKNOWN;
            } else {
                mCurrentRegiWakeupHandler.cancel();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registrationBLEWakeup cancel success");
                }
                return ThingsModel.ControlReason.SUCCESS;
            }
        }

        ThingsModel.ControlReason controlReason = null;
        LBSManager.LBSDevice lbsDevice;
        // Published so that a later call with enable false can cancel this registration; the
        // finally block clears it on every exit path, including early returns.
        mCurrentRegiWakeupHandler = controlHandler;
        try {
            lbsDevice = getLBSDevice(connectSdkDevice);
            if (lbsDevice == null) {
                lbsDevice = findLBSDevice(controlHandler, connectSdkDevice);
            }

            if (controlHandler.isCanceled()) {
                CLog.w(TAG, "registrationBLEWakeup canceled");
                return ThingsModel.ControlReason.CANCELED;
            }

            if (lbsDevice == null) {
                CLog.w(TAG, "registrationBLEWakeup device not founded");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            } else if (LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo)) {
                lbsDevice = findLBSDevice(controlHandler, connectSdkDevice);
            }

            if (controlHandler.isCanceled()) {
                CLog.w(TAG, "registrationBLEWakeup canceled");
                return ThingsModel.ControlReason.CANCELED;
            }

            // After the rescan, the device must be present, carry advertising info and not
            // advertise wakeup-off; otherwise it counts as not found.
            if (lbsDevice == null || lbsDevice.advertisingInfo == null) {
                CLog.w(TAG, "registrationBLEWakeup device not founded");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            } else if (LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo)) {
                CLog.w(TAG, "registrationBLEWakeup device is off");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            ThingsModel.ControlReason setWakeupResult = setWakeup(controlHandler, lbsDevice, true);
            // Cancellation is checked after each blocking step, so a cancel takes priority even
            // over a successful setWakeup result.
            if (controlHandler.isCanceled()) {
                CLog.w(TAG, "registrationBLEWakeup canceled");
                return ThingsModel.ControlReason.CANCELED;
            } else {
                controlReason = setWakeupResult;
            }

            if (setWakeupResult != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "registrationBLEWakeup registration failed setWakeupResult: " + setWakeupResult);
                return setWakeupResult;
            }
        } finally {
            mCurrentRegiWakeupHandler = null;
        }

        // Reached only after setWakeup returned SUCCESS, so lbsDevice is non-null and its id is
        // the address the wakeup was registered for.
        device.putData("registered_bt_address", lbsDevice.id);
        DeviceManager.getInstance().updateDevice(device);
        updateEnableFeatureForPower(device, true);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registrationBLEWakeup success");
        }

        return controlReason;
    }

    private void removeDevice(final String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "removeDevice deviceId is null");
            return;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (null == connectSdkDevice) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice deviceId: " + deviceId);
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice != null && !thingsDevice.getFeatures().isEmpty()) {
            ThingsFeature.Feature remoteSoundReceiverFeature = thingsDevice.getFeatures().get(
                    ThingsFeature.RemoteSound.getId(ThingsFeature.SubCategoryValue.SOUND_RECEIVER));
            if (remoteSoundReceiverFeature != null) {
                // Feature teardown runs only when a worker handler exists; without one it is
                // skipped silently.
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RemoteSoundManager.getInstance().cancelRemoteSoundControl(deviceId, connectSdkDevice.mConnectableDevice, ThingsFeature.SubCategoryValue.SOUND_RECEIVER);
                        }
                    });
                }
            }

            ThingsFeature.Feature wifiDisplayFeature = thingsDevice.getFeatures().get(
                    ThingsFeature.Connection.getId(1));
            if (wifiDisplayFeature != null) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WfdSinkManager.getInstance().forceDisconnect(connectSdkDevice.mThingsDevice);
                        }
                    });
                }
            }
        }

        // A registered device is kept in the map but reset to offline state: its subscriptions are
        // dropped, the connection is closed, and SDK-derived fields are cleared. Only an
        // unregistered device is removed from the map and reported as removed.
        if (thingsDevice != null && thingsDevice.isRegistered()) {
            unsubscribe(connectSdkDevice);
            unsubscribeAllWithDataChannel(thingsDevice.getDeviceId());
            final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
            if (connectableDevice != null && mWorkerHandler != null && connectableDevice.isConnected()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The connection state is checked again on the worker thread because it
                        // may have changed between posting and running.
                        if (connectableDevice != null && connectableDevice.isConnected()) {
                            connectableDevice.disconnect();
                        }
                    }
                });
            }

            // mConnectableDevice is set to null here; requestDataChannel treats that as
            // disconnected and returns DEVICE_NOT_RESPONSE.
            connectSdkDevice.mConnectableDevice = null;
            connectSdkDevice.mUpdatedTime = 0;
            connectSdkDevice.mCurrentChannelModeId = -1;
            connectSdkDevice.mIsSubscribeChannel = false;
            connectSdkDevice.clearInfosFromSdk();

            updateIsOnline(thingsDevice);
            if (mListener != null) {
                mListener.onDeviceUpdated(thingsDevice);
            }
        } else if (mConnectSdkDevices.remove(deviceId) != null) {
            if (mListener != null) {
                mListener.onDeviceRemoved(deviceId);
            }
        }
    }

    /**
     * The discovery store entry is removed asynchronously on the worker, while the local state is
     * removed at once through removeDevice.
     */
    private void removeDeviceForced(final String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "removeDeviceForced deviceId is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDeviceForced deviceId: " + deviceId);
        }

        if (mWorkerHandler != null && mDiscoveryManager != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDiscoveryManager.removeDeviceForced(ThingsDevice.getServiceId(deviceId));
                }
            });
        }

        removeDevice(deviceId);
    }

    private ThingsModel.ControlReason requestDataChannel(final ControlHandler controlHandler, final String deviceId, ConnectableDevice connectableDevice, ThingsFeature.DataChannelFeature dataChannelFeature) {
        if (controlHandler == null || deviceId == null || connectableDevice == null || dataChannelFeature == null) {
            CLog.w(TAG, "requestDataChannel null parameter deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "requestDataChannel device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "requestDataChannel device disconnected");
            return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
        }

        final ThingsFeature.DataChannelValue dataChannelValue = dataChannelFeature.getValue();
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestDataChannel type: " + dataChannelValue.getType());
        }

        if (!ConnectSdkUtils.isWebOSTV(connectableDevice)) {
            CLog.w(TAG, "requestDataChannel not supported TV id: " + connectableDevice.getId());
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        Object serviceObject = connectableDevice.getServiceByName("webOS TV");
        final WebOSTVService service = serviceObject instanceof WebOSTVService ? (WebOSTVService) serviceObject : null;
        if (service == null) {
            CLog.w(TAG, "requestDataChannel service is null");
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        JSONObject params = null;
        // A value that is not valid JSON is logged and the request goes ahead with null params, so
        // it is not rejected.
        if (!TextUtils.isEmpty(dataChannelValue.getValue())) {
            try {
                params = new JSONObject(dataChannelValue.getValue());
            } catch (JSONException e) {
                CLog.exception(TAG, e);
            }
        }

        // Types: 0 one-shot request, 2 subscribe, 3 unsubscribe, 4 unsubscribe all
        String id = (dataChannelValue.getUrl() + params);
        if (dataChannelValue.getType() == 0) {
            service.requestSSG(dataChannelValue.getUrl(), params, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestDataChannel requestSSG onSuccess: " + response);
                    }

                    if (response != null) {
                        controlHandler.setData("response", response);
                    }

                    controlHandler.notifyPrepare("requestSSG");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestDataChannel requestSSG url: "  + dataChannelValue.getUrl() + " onError: " + error);
                    }

                    if (error != null && error.getPayload() != null) {
                        controlHandler.setData("response", error.getPayload());
                    }

                    controlHandler.notifyPrepare("requestSSG");
                }
            });

            // Blocks the calling thread for up to 5 seconds until either callback calls
            // notifyPrepare. On timeout with no response, this still returns SUCCESS and reports
            // no feature update.
            controlHandler.waitPrepare(5000L, "requestSSG");
            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            Object response = controlHandler.getData("response");
            if (response != null) {
                ThingsFeature.DataChannelFeature dataChannelFeatureForResponse = new ThingsFeature.DataChannelFeature(
                        true,
                        new ThingsFeature.DataChannelValue(1, dataChannelValue.getUrl(), ((JSONObject) response).toString()));
                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureForResponse);
                }
            }

            return ThingsModel.ControlReason.SUCCESS;
        } else if (dataChannelValue.getType() == 2) {
            // Subscribing twice to the same key is a no-op that returns SUCCESS.
            if (connectSdkDevice.mSubscriptions.containsKey(id)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestDataChannel already subscribed: " + id);
                }
                return ThingsModel.ControlReason.SUCCESS;
            }

            // The tvsession URL is served through DataChannelManager rather than an SSG
            // subscription. No entry is stored in mSubscriptions, so unsubscribe types 3 and 4 do
            // not affect it, and setting the listener replaces any listener set before.
            if ("com.webos.tvsession".equals(dataChannelValue.getUrl())) {
                DataChannelManager.getInstance().setListener(new DataChannelManager.Listener() {
                    @Override
                    public void onReceiveMessage(ThingsDevice device, JSONObject message) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestDataChannel onReceiveMessage: " + device.getDeviceId());
                        }

                        String serviceId = ThingsDevice.getServiceId(deviceId);
                        // The DataChannelManager listener is shared across devices, so messages
                        // are filtered to the one whose service id matches this device.
                        if (serviceId != null && serviceId.equals(device.getServiceId()) && message != null) {
                            ThingsFeature.DataChannelFeature dataChannelFeatureReceived = new ThingsFeature.DataChannelFeature(
                                    true,
                                    new ThingsFeature.DataChannelValue(5, dataChannelValue.getUrl(), message.toString()));
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureReceived);
                            }
                        }
                    }
                });
            } else {
                ServiceSubscription<ResponseListener<Object>> subscription = (ServiceSubscription<ResponseListener<Object>>) service.subscribeSSG(dataChannelValue.getUrl(), params, new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestDataChannel subscribeSSG url: "  + dataChannelValue.getUrl() + " onError: " + error);
                        }

                        if (error != null && error.getPayload() != null) {
                            String message = error.getPayload().toString();
                            ThingsFeature.DataChannelFeature dataChannelFeatureReceived = new ThingsFeature.DataChannelFeature(
                                    true,
                                    new ThingsFeature.DataChannelValue(5, dataChannelValue.getUrl(), message));
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureReceived);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object response) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestDataChannel subscribeSSG onSuccess");
                        }

                        if (response != null) {
                            String message = ((JSONObject) response).toString();
                            ThingsFeature.DataChannelFeature dataChannelFeatureReceived = new ThingsFeature.DataChannelFeature(
                                    true,
                                    new ThingsFeature.DataChannelValue(5, dataChannelValue.getUrl(), message));
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureReceived);
                            }
                        }
                    }
                });

                // A null subscription is reported as UNKNOWN, and nothing is stored for it.
                if (subscription != null) {
                    connectSdkDevice.mSubscriptions.put(id, subscription);
                } else {
                    return ThingsModel.ControlReason.UNKNOWN;
                }
            }

            return ThingsModel.ControlReason.SUCCESS;
        } else if (dataChannelValue.getType() == 3) {
            ServiceSubscription subscription = connectSdkDevice.mSubscriptions.remove(id);
            if (subscription != null) {
                subscription.unsubscribe();
            }

            return ThingsModel.ControlReason.SUCCESS;
        } else if (dataChannelValue.getType() == 4) {
            // The values are copied first so that unsubscribe callbacks cannot change the map
            // while it is being iterated.
            for (ServiceSubscription subscription : new ArrayList<>(connectSdkDevice.mSubscriptions.values())) {
                if (subscription != null) {
                    subscription.unsubscribe();
                }
            }
            connectSdkDevice.mSubscriptions.clear();
            return ThingsModel.ControlReason.SUCCESS;
        }

        return ThingsModel.ControlReason.UNKNOWN;
    }

    private void restoreDevice() {
        final List<ThingsDevice> thingsDevices = DeviceManager.getInstance().getDevices(ThingsModel.ServiceType.SMART_TV);
        if (thingsDevices == null || thingsDevices.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDevice : " + thingsDevices.size());
        }

        final ArrayList<ThingsDevice> unavailableDevices = new ArrayList<ThingsDevice>();
        for (ThingsDevice thingsDevice : thingsDevices) {
            // A stored TV is restored only when its web_os_version is below 4.5 (a missing value
            // counts as 0), or when a matching SEAMLESS device exists. For example, version 5.0
            // with no SEAMLESS entry is dropped. Everything else is collected and purged below.
            if (Float.compare(thingsDevice.getFloat("web_os_version", 0), 4.5f)
                    < 0 || DeviceManager.getInstance().getDevice(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, thingsDevice.getServiceId())) != null) {
                updateIsOnline(thingsDevice);
                ConnectSdkDevice connectSdkDevice = new ConnectSdkDevice();
                connectSdkDevice.mThingsDevice = thingsDevice;
                // Every known address (wired MAC, Wi-Fi MAC, its P2P form, IP and BT address) is
                // registered as a service id, so discovery can match the TV by any of them.
                updateServiceId(connectSdkDevice, thingsDevice.getString("wired_mac_address", null));
                String mac = thingsDevice.getString("mac_address", null);
                updateServiceId(connectSdkDevice, mac);
                updateServiceId(connectSdkDevice, NetworkUtil.getWiFiToP2PMacAddress(mac));
                updateServiceId(connectSdkDevice, thingsDevice.getString("tv_ipaddress", null));
                updateServiceId(connectSdkDevice, thingsDevice.getString("registered_bt_address", null));

                // The service id itself is added only when it is a MAC address.
                if (ConnectSdkUtils.isMacAddress(thingsDevice.getServiceId())) {
                    updateServiceId(connectSdkDevice, thingsDevice.getServiceId());
                }

                mConnectSdkDevices.put(thingsDevice.getDeviceId(), connectSdkDevice);
                if (mListener != null) {
                    mListener.onDeviceAdded(thingsDevice);
                }
            } else {
                unavailableDevices.add(thingsDevice);
            }
        }

        // syncDeviceName runs once for each matching package entry, which can mean more than once.
        for (ServiceInfoManager.Info info : ServiceInfoManager.getInstance().getInfo()) {
            if ("com.misalor.nuts".equals(info.packageName)) {
                syncDeviceName(true);
            }
        }

        // Unavailable devices are removed from the SDK store and from DeviceManager. A failure for
        // one device is logged and does not stop the removal of its bssid, or the processing of
        // the remaining devices.
        for (ThingsDevice thingsDevice : unavailableDevices) {
            try {
                ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
                ConnectableDevice connectableDevice = store.getDevice(thingsDevice.getServiceId());
                if (connectableDevice != null) {
                    store.removeDevice(connectableDevice);
                }

                DeviceManager.getInstance().removeDevice(thingsDevice.getDeviceId());
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            String bssid = thingsDevice.getString("bssid", null);
            if (!TextUtils.isEmpty(bssid)) {
                AwarenessManager.getInstance().removeMyAp(bssid, thingsDevice.getDeviceId());
            }
        }
    }

}
