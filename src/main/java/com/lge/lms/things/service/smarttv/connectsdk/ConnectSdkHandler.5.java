package com.lge.lms.things.service.smarttv.connectsdk;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkUtil;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.things.service.smarttv.homeconnect.HomeConnectManager;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class ConnectSdkHandler {
    private static final String TAG;

    private Context mContext = null;
    private Listener mListener = null;
    private Handler mWorkerHandler = null;

    private boolean mIsActive = false;
    private DiscoveryManager mDiscoveryManager = null;
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();

    private StartDeviceListenRunnable mStartDeviceListenRunnable = new StartDeviceListenRunnable();

    public interface Listener {
        void onActiveStatusChanged();
        void onLocalDiscoveryStatusChanged();
        void onDeviceAdded(ThingsDevice thingsDevice);
        void onDeviceRemoved(String deviceId);
        void onDeviceChanged(String oldDeviceId, String newDeviceId);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onChannelUpdated(String deviceId, boolean isAir);
    }


    private void getFeatures(ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "getFeatures connectSdkDevice is null");
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "getFeatures thingsDevice is null");
            return;
        }

        // Power ON is reported right away, before the queued feature query completes, because the
        // device is reachable at this point.
        ThingsFeature.Power power = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
        thingsDevice.addFeature(power);

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
        }

        // 1. getFeature
        if (mWorkerHandler != null && thingsDevice.isRegistered()) {
            final String deviceId = thingsDevice.getDeviceId();
            mWorkerHandler.post(new ConnectSdkModelStatus.GetFeaturesRunnable(thingsDevice.getDeviceId(),
                    thingsDevice, connectSdkDevice.mConnectableDevice, mLaunchAppName, mLaunchAppStatus, new ConnectSdkModelStatus.GetFeaturesRunnable.Listener() {
                        @Override
                        public Context getContext() {
                            return mContext;
                        }

                        @Override
                        public void finish(final List<ThingsFeature.Feature> features, final Hashtable<String, AppInfo> appInfos,
                                           final Hashtable<String, String> externalInputs, final Hashtable<String, ChannelInfo> channels) {

                            // The feature query runs later on the worker thread, so the device may
                            // have been unregistered meanwhile. In that case none of the results
                            // are applied.
                            if (isDeviceUnregistered(deviceId)) {
                                return;
                            }

                            // The channel mode is recorded only when the device's stored country
                            // is "JP", compared without case. Every other region skips the channel
                            // mode bookkeeping but still adds the channel feature.
                            boolean isJapan = "JP".equalsIgnoreCase(thingsDevice.getString("country", null));
                            if (features != null) {
                                // 1-1. add feature
                                for (final ThingsFeature.Feature feature : features) {
                                    // Save channel mode id for region JP.
                                    if (isJapan && feature instanceof ThingsFeature.Channel) {
                                        ThingsFeature.ChannelValue channelValue = ((ThingsFeature.Channel) feature).getValue();
                                        if (channelValue != null) {
                                            thingsDevice.putData("channel_mode", channelValue.getChannelModeId());
                                            connectSdkDevice.mControlChannelMode = ConnectSdkUtils.convertJpChannelModeId(channelValue.getChannelModeId());
                                        }
                                    }

                                    thingsDevice.addFeature(feature);

                                    if (mListener != null) {
                                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                    }
                                }
                            }

                            // 1-2. app info
                            if (appInfos != null) {
                                // Each non-null map replaces the cached app list in full, so apps
                                // no longer reported by the TV are dropped. A null result leaves
                                // the previous cache untouched rather than clearing it.
                                connectSdkDevice.mAppInfos.clear();
                                connectSdkDevice.mAppInfos.putAll(appInfos);
                            }

                            // 1-3. external inputs
                            if (externalInputs != null) {
                                connectSdkDevice.mExternalNames.clear();
                                connectSdkDevice.mExternalNames.putAll(externalInputs);
                            }

                            // 1-4. channel
                            if (channels != null) {
                                connectSdkDevice.mChannelInfos.clear();
                                connectSdkDevice.mChannelInfos.putAll(channels);
                            }

                            // 1-5. subscribe
                            if (mIsActive) {
                                subscribe(connectSdkDevice);
                            }

                            // 1-6. registration BLE Wakeup
                            if (thingsDevice.getBoolean("supported_ble_wakeup", false)) {
                                ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                                    @Override
                                    public void request(final ControlHandler handler) {
                                        // If the first BLE wakeup registration does not return
                                        // SUCCESS, it is tried exactly once more. The final result
                                        // is only logged, and onResponse ignores it.
                                        ThingsModel.ControlReason resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        if (resultWakeup != ThingsModel.ControlReason.SUCCESS) {
                                            if (CLog.sIsEnabled) {
                                                CLog.d(TAG, "getFeatures retry registrationBLEWakeup");
                                            }
                                            resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        }

                                        if (CLog.sIsEnabled) {
                                            CLog.d(TAG, "getFeatures resultWakeup: " + resultWakeup);
                                        }
                                    }

                                    @Override
                                    public void onResponse(String id, ThingsModel.ControlReason result, Object data) {

                                    }
                                });
                            }

                            // Store ClientKey and User Info into HomeConnectManager
                            if (mDiscoveryManager != null) {
                                ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
                                if (connectableDeviceStore != null) {
                                    // The client key is looked up by service id and passed to
                                    // HomeConnectManager along with this phone's device name and
                                    // the TV's webOS version, which defaults to 0.0 when it is
                                    // absent.
                                    String clientKey = connectableDeviceStore.getClientKey(thingsDevice.getServiceId());
                                    HomeConnectManager.getInstance().setUserInfo(mContext, connectSdkDevice.mConnectableDevice, clientKey, DeviceNameManager.getInstance().getDeviceName(), null, thingsDevice.getServiceId(), thingsDevice.getFloat("web_os_version", 0.0f));
                                }
                            }
                        }

                        @Override
                        public void onChannelUpdated(boolean isAir) {
                            if (mListener != null) {
                                mListener.onChannelUpdated(thingsDevice.getDeviceId(), isAir);
                            }
                        }
                    }, null));
        }

        // 2. update connection state
        if (mWorkerHandler != null) {
            final String deviceId = thingsDevice.getDeviceId();
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This is the same check, because this runnable is also queued and may run
                        // after the device is unregistered.
                        if (isDeviceUnregistered(deviceId)) {
                            return;
                        }

                        // The connection state is set on the worker thread, after the feature
                        // request posted above, so it is ordered behind it in the handler queue.
                        updateDeviceState(connectSdkDevice.mThingsDevice, ThingsModel.ConnectionState.CONNECTED);

                        String mac = thingsDevice.getString("mac_address", null);
                        // The MAC address is looked up only once, while the device has no stored
                        // "mac_address".
                        if (mac == null) {
                            updateMacAddress(connectSdkDevice);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        // 3. subscribe host message
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectSdkSubscription.getInstance().subscribeHostMessage(connectSdkDevice.mConnectableDevice, new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(final Object object) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "subscribeHostMessage Listener object: " + object);
                            }

                            // Only JSON object payloads carry a host message, and anything else is
                            // ignored.
                            if (!(object instanceof JSONObject)) {
                                return;
                            }

                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "object: " + object.toString());
                            }
                            final String payload = ((JSONObject) object).optString("hostMessage");
                            // The TV reports a refused pairing through this host message text. The
                            // device is disconnected and then marked DISCONNECTED and
                            // REGISTRATION_FAILED, with a persistent "registration_failed" flag
                            // that handleConnectableDevice later honours.
                            if ("User denied access".equalsIgnoreCase(payload)) {
                                ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
                                if (connectableDevice != null) {
                                    connectableDevice.disconnect();
                                }

                                if (mWorkerHandler != null) {
                                    mWorkerHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                                            if (thingsDevice != null) {
                                                // The update and listener callback happen only if
                                                // either state differs, so repeated denial messages
                                                // do not raise duplicate onDeviceUpdated events.
                                                if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED
                                                        || thingsDevice.getDetailState() != ThingsModel.DetailState.REGISTRATION_FAILED) {
                                                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                                                    thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                                                    thingsDevice.putData("registration_failed", Boolean.TRUE);
                                                    DeviceManager.getInstance().updateDevice(thingsDevice);
                                                    if (mListener != null) {
                                                        mListener.onDeviceUpdated(thingsDevice);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            // DO NOTHING
                        }
                    });
                }
            });
        }
    }


    private LBSManager.LBSDevice getLBSDevice(ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "getLBSDevice connectSdkDevice is null");
            return null;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "getLBSDevice thingsDevice is null");
            return null;
        }

        // find by service id (bt mac address)
        LBSManager.LBSDevice lbsDevice = null;
        if (ConnectSdkUtils.isMacAddress(thingsDevice.getServiceId())) {
            lbsDevice = LBSManager.getInstance().getDevice(thingsDevice.getServiceId());
        }

        // find by bluetooth mac address of the connectable device
        if (lbsDevice == null) {
            if (connectSdkDevice.mConnectableDevice != null && connectSdkDevice.mConnectableDevice.getBluetoothMac() != null) {
                lbsDevice = LBSManager.getInstance().getDevice(connectSdkDevice.mConnectableDevice.getBluetoothMac());
            }
        }

        if (lbsDevice != null) {
            return lbsDevice;
        }

        // As a last resort, all LBS devices are scanned. Matching is by registered BT address
        // against the id, then Wi-Fi MAC against the P2P address, then P2P MAC against the P2P
        // address. The first device that matches any rule wins, in list order.
        List<LBSManager.LBSDevice> lbsDevices = LBSManager.getInstance().getDevices();
        if (lbsDevices != null && !lbsDevices.isEmpty()) {
            String mac = thingsDevice.getString("mac_address", null);
            String p2pMac = thingsDevice.getString("p2p_mac_address", null);
            // When no P2P MAC is stored, it is derived from the Wi-Fi MAC. A null Wi-Fi MAC is
            // passed through as is.
            if (TextUtils.isEmpty(p2pMac)) {
                p2pMac = NetworkUtil.getWiFiToP2PMacAddress(mac);
            }
            String btMac = thingsDevice.getString("registered_bt_address", null);

            for (LBSManager.LBSDevice lbsDev : lbsDevices) {
                if (btMac != null && btMac.equalsIgnoreCase(lbsDev.id)) {
                    lbsDevice = lbsDev;
                    break;
                } else if (mac != null && mac.equalsIgnoreCase(lbsDev.p2pAddress)) {
                    lbsDevice = lbsDev;
                    break;
                } else if (p2pMac != null && p2pMac.equalsIgnoreCase(lbsDev.p2pAddress)) {
                    lbsDevice = lbsDev;
                    break;
                }
            }
        } else {
            CLog.d(TAG, "getLBSDevice getDevices is empty");
        }


        return lbsDevice;
    }

    private ConnectableDevice getMatchedConnectableDevice(String btMacAddress, String macAddress) {
        // At least one address is needed. With both null there is nothing to compare, so no device
        // is matched.
        if (btMacAddress == null && macAddress == null) {
            CLog.w(TAG, "getMatchedConnectableDevice lbsDevice leak info"
                    + " btMacAddress: " + btMacAddress + ", macAddress: " + macAddress);
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getMatchedConnectableDevice btMacAddress: " + btMacAddress + ", macAddress: " + macAddress);
        }

        ConnectableDevice device = null;
        Map<String, ConnectableDevice> deviceMap = mDiscoveryManager.getCompatibleDevices();
        if (deviceMap != null && !deviceMap.isEmpty()) {
            // The map values are copied first so iteration does not walk the discovery manager's
            // live collection.
            ArrayList<ConnectableDevice> devices = new ArrayList<>(deviceMap.values());
            for (ConnectableDevice connectableDevice : devices) {
                // Devices without any service are skipped even if their addresses match.
                if (connectableDevice.isEmptyService()) {
                    continue;
                }

                // For each device, a BT address match (device id or Bluetooth MAC) is checked
                // before the Wi-Fi MAC. The Wi-Fi MAC is resolved from the device's IP through the
                // network manager's address table.
                if (btMacAddress != null) {
                    if (btMacAddress.equalsIgnoreCase(connectableDevice.getId())) {
                        device = connectableDevice;
                        break;
                    }

                    if (btMacAddress.equalsIgnoreCase(connectableDevice.getBluetoothMac())) {
                        device = connectableDevice;
                        break;
                    }
                }

                if (macAddress != null) {
                    String ipAddress = connectableDevice.getIpAddress();
                    String mac = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, ipAddress);
                    if (macAddress.equalsIgnoreCase(mac)) {
                        device = connectableDevice;
                        break;
                    }
                }
            }
        } else {
            CLog.w(TAG, "getMatchedConnectableDevice deviceMap is empty");
        }

        return device;
    }


    private void handleConnectableDevice(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "handleConnectableDevice connectableDevice is null");
            return;
        }

        final boolean isLoggedIn = AccountManager.getInstance().isLogin(ThingsModel.AccountType.SOLNOLIA);
        final String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId());
        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        // A logged-in, registered entry whose new id is not a MAC address may need its device id
        // migrated. When updateDeviceId reports that it handled this, the rest of processing is
        // skipped.
        if (isLoggedIn && connectSdkDevice != null) {
            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (!ConnectSdkUtils.isMacAddress(connectableDevice.getId()) && thingsDevice != null && thingsDevice.isRegistered()) {
                if (updateDeviceId(connectableDevice)) {
                    return;
                }
            }
        }

        try {
            if (connectSdkDevice != null) {
                long diff = System.currentTimeMillis() - connectSdkDevice.mUpdatedTime;
                // Rediscovery of a device already in the map within 1000 ms of its last update is
                // ignored. Without this, repeated discovery events for the same device would rerun
                // the whole connect, subscribe and rename path back to back.
                if (diff < 1000) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleConnectableDevice update id: " + connectableDevice.getId() + ", name: " + connectableDevice.getFriendlyName());
                }

                connectSdkDevice.mUpdatedTime = System.currentTimeMillis();
                connectSdkDevice.mConnectableDevice = connectableDevice;

                if (isLoggedIn) {
                    final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                    if (thingsDevice != null) {
                        if (ConnectSdkUtils.isWebOSTV(connectableDevice)) {
                            // The launch feature is replaced directly in the feature map with the
                            // current app name and status, without a listener callback.
                            thingsDevice.getFeatures().put("feature.launch", new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus));
                        }

                        if (thingsDevice.isRegistered()) {
                            notifyPowerOnBLEWakeup(thingsDevice.getServiceId());

                            checkAndUpdateForBssid(connectSdkDevice, connectableDevice);

                            // A changed friendly name on a registered device is persisted through
                            // DeviceManager. For an unregistered device, below, only the listener
                            // is told.
                            if (!thingsDevice.getName().equals(connectableDevice.getFriendlyName())) {
                                thingsDevice.setName(connectableDevice.getFriendlyName());
                                DeviceManager.getInstance().updateDevice(thingsDevice);
                            }

                            // A device that was denied access stays failed on rediscovery. Its
                            // state is re-asserted and the method returns before connecting or
                            // subscribing, though the deferred listen step at the end still runs.
                            if (thingsDevice.getBoolean("registration_failed", false)) {
                                if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED
                                        || thingsDevice.getDetailState() != ThingsModel.DetailState.REGISTRATION_FAILED) {
                                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                                    thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                                    if (mListener != null) {
                                        mListener.onDeviceUpdated(thingsDevice);
                                    }
                                }

                                return;
                            }

                            // Supported features are computed once and kept. They are filled only
                            // while the list is empty, and a null result leaves it empty for the
                            // next pass.
                            if (thingsDevice.getSupportedFeatures().isEmpty()) {
                                List<ThingsFeature.Feature> features = ConnectSdkModelStatus.getSupportedFeature(connectableDevice, thingsDevice);
                                if (features != null) {
                                    thingsDevice.setSupportedFeatures(features);
                                }
                            }

                            // connect device
                            connectDeviceSync(connectSdkDevice);

                            // update mode feature
                            if (ConnectSdkUtils.isAPlusTv(thingsDevice)) {
                                updateModeFeature(thingsDevice, APlusTvManager.getInstance().getViewState(connectableDevice));
                            }

                            // subscribe
                            if (mIsActive) {
                                subscribe(connectSdkDevice);
                            }

                        } else {
                            boolean changed = false;

                            if (!thingsDevice.getName().equals(connectableDevice.getFriendlyName())) {
                                thingsDevice.setName(connectableDevice.getFriendlyName());
                                changed = true;
                            }

                            if (changed && mListener != null) {
                                mListener.onDeviceUpdated(thingsDevice);
                            }

                        }
                    } else {
                        CLog.e(TAG, "handleConnectableDevice device: " + connectableDevice.getFriendlyName());
                    }
                }
            } else {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleConnectableDevice add id: " + connectableDevice.getId() + ", name: " + connectableDevice.getFriendlyName());
                }

                connectSdkDevice = new ConnectSdkDevice();
                connectSdkDevice.mUpdatedTime = System.currentTimeMillis();
                connectSdkDevice.mConnectableDevice = connectableDevice;

                final ThingsDevice thingsDevice = createThingsDevice(connectableDevice);
                connectSdkDevice.mThingsDevice = thingsDevice;

                if (thingsDevice == null) {
                    CLog.w(TAG, "handleConnectableDevice create device fail");
                    return;
                }

                // The Bluetooth MAC update runs after the IP update, so when both exist, the
                // Bluetooth MAC is the value the service id ends up with.
                if (connectableDevice.getIpAddress() != null) {
                    updateServiceId(connectSdkDevice, connectableDevice.getIpAddress());
                }

                if (connectableDevice.getBluetoothMac() != null) {
                    updateServiceId(connectSdkDevice, connectableDevice.getBluetoothMac());
                }

                // The entry goes into the map only after a device was created. A creation failure
                // returns above, so a later discovery retries the add.
                mConnectSdkDevices.put(thingsDevice.getDeviceId(), connectSdkDevice);

                // A new device starts with a registration feature of (0, 0).
                thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true, new ThingsFeature.RegisterValue(0, 0)));

                if (mListener != null) {
                    mListener.onDeviceAdded(thingsDevice);
                }

                boolean autoRegi = false;
                // A MAC-shaped id can match an already-registered SEAMLESS device with the same
                // id. In that case it is registered automatically, copying the account, AI speaker
                // and account-registration flags, and no notification is shown.
                if (isLoggedIn && ConnectSdkUtils.isMacAddress(connectableDevice.getId())) {
                    final String seamlessDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, connectableDevice.getId());
                    ThingsDevice seamlessDevice = DeviceManager.getInstance().getDevice(seamlessDeviceId);
                    if (seamlessDevice != null && seamlessDevice.isRegistered()) {
                        autoRegi = true;

                        if (seamlessDevice.getBoolean("data_support_account", false)) {
                            thingsDevice.putData("is_support_account_sync", Boolean.TRUE);
                        }
                        if (seamlessDevice.getBoolean("data_aispeaker_supported", false)) {
                            thingsDevice.putData("is_support_aispeaker", Boolean.TRUE);
                        }
                        if (seamlessDevice.getBoolean("data_is_register_account", false)) {
                            thingsDevice.putData("is_register_account", Boolean.TRUE);
                        }

                        final boolean isRegisteredAISpeaker = seamlessDevice.getBoolean("data_aispeaker_supported", false);
                        final boolean isRegisteredAccount = seamlessDevice.getBoolean("data_is_register_account", false);
                        updateDeviceAlias(thingsDevice.getDeviceId(), isRegisteredAISpeaker, isRegisteredAccount, false);

                        storeDevice(connectSdkDevice);
                    }
                }

                if (!autoRegi) {
                    // Otherwise the user is asked through a notification. Registration starts only
                    // on OK, as a control request, and cancelling does nothing.
                    NotificationManager.getInstance().makeRegistrationNotification(thingsDevice.getDeviceId(), thingsDevice, new NotificationManager.IOnResult() {
                        @Override
                        public void onOk() {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "makeNotification onOk");
                            }

                            ControlManager.IControl iControl = new ControlManager.IControl() {
                                @Override
                                public void request(ControlHandler handler) {
                                    registerDevice(handler, thingsDevice.getDeviceId(), null);
                                }

                                @Override
                                public void onResponse(String id, ThingsModel.ControlReason result, Object data) {
                                    if (CLog.sIsEnabled) {
                                        CLog.d(TAG, "makeRegistrationNotification id: " + id + ", reason: " + result);
                                    }
                                }
                            };
                            ControlManager.getInstance().requestControl(iControl);
                        }

                        @Override
                        public void onCancel() {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "makeNotification onCancel");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // This runs on every call that reaches this point, including the add and update paths,
        // when logged in, the screen is on and ping polling is idle. Removing before posting keeps
        // a single pending device-listen start, and each new discovery pushes it back to 5 seconds
        // (5 * 1000 ms) from the latest call.
        if (isLoggedIn && AwarenessManager.getInstance().isScreenOn()) {
            if (!PollingManager.getInstance().isPolling("csdk_polling_id_ping")) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                    mWorkerHandler.postDelayed(mStartDeviceListenRunnable, 5 * 1000);
                }
            }
        }
    }

}
