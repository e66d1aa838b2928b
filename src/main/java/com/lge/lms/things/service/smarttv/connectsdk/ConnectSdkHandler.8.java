package com.lge.lms.things.service.smarttv.connectsdk;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.autoconnect.AutoConnectManager;
import com.lge.lms.things.service.smarttv.homeconnect.HomeConnectManager;
import com.lge.lms.things.service.util.PollingManager;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ConnectSdkHandler {

    private static final String TAG = ConnectSdkHandler.class.getSimpleName();

    /**
     * Callbacks for device lifecycle, feature, channel, discovery and activity changes raised by
     * this handler.
     */
    public interface Listener {
        void onDeviceAdded(ThingsDevice thingsDevice);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onDeviceChanged(String deviceId, String key);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onDeviceRemoved(String deviceId);
        void onLocalDiscoveryStatusChanged();
        void onChannelUpdated(String deviceId, boolean isStart);
        void onActiveStatusChanged();
    }

    private Context mContext = null;
    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private boolean mIsActive = false;

    private long mUpdatedTimeForDevices = 0;

    private DiscoveryManager mDiscoveryManager = null;

    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices =
            new Hashtable<String, ConnectSdkDevice>();

    private void setMediaSharePopup(String deviceId, boolean isDontShow) {
        if (deviceId == null) {
            CLog.w(TAG, "setMediaSharePopup null parameter");
        } else {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            ThingsDevice thingsDevice = (connectSdkDevice != null) ? connectSdkDevice.mThingsDevice : null;
            if (thingsDevice != null) {
                if (CLog.sIsEnabled) CLog.d(TAG, "setMediaSharePopup isDontShow: " + isDontShow);
                // Saves the flag on the device and pushes it through DeviceManager so the change
                // is kept. An unknown id only logs a warning.
                thingsDevice.putData("is_dont_show_media_share_popup", isDontShow);
                DeviceManager.getInstance().updateDevice(thingsDevice);
            } else {
                CLog.w(TAG, "setMediaSharePopup device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            }
        }
    }

    private ThingsModel.ControlReason setWakeup(final ControlHandler controlHandler, final LBSManager.LBSDevice lbsDevice, final boolean isRegistration) {
        ThingsModel.ControlReason resultWakeup;
        final int ERROR_BLE_WAKEUP_RESULT = -1;
        final String BUNDLE_BLE_REGI_RESULT_KEY = "ble_regi_result";

        // A missing handler, device or device id returns DEVICE_NOT_FOUND without contacting the
        // device.
        if (controlHandler == null || lbsDevice == null || lbsDevice.id == null) {
            CLog.w(TAG, "setWakeup null parameter controlHandler: " + controlHandler + ", lbsDevice: " + lbsDevice);
            resultWakeup = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup isRegistration: " + isRegistration + ", id: " + lbsDevice.id);
            LBSManager.Action action = new LBSManager.Action();
            action.actionId = 11;
            // Sub-action 1 registers and 2 unregisters. The action id 11 is passed as it stands.
            action.subActionId = (isRegistration) ? (byte) 1 : (byte) 2;
            // Seeds the result with -1 before the request starts. A timeout, a cancel or a failed
            // finish therefore all read as "no result" instead of a stale value from an earlier
            // call.
            controlHandler.setData(BUNDLE_BLE_REGI_RESULT_KEY, -1);
            LBSManager.getInstance().action(lbsDevice.id, action, new LBSManager.IActionRequest() {
                @Override
                public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup onResult result: " + result
                            + ", errorCode: " + errorCode + ", resultData: " + resultData);
                    // 1: registered, 0: rejected, -1: no result
                    int resultWakeup = ERROR_BLE_WAKEUP_RESULT;
                    if (result && resultData instanceof BleModel.BleAction.WakeUp) {
                        BleModel.BleAction.WakeUp wakeUp = (BleModel.BleAction.WakeUp) resultData;
                        // A WakeUp result of 2 maps to 1 (registered), and any other value maps to
                        // 0 (rejected). A true result without a WakeUp payload keeps -1.
                        resultWakeup = (wakeUp.result == 2) ? 1 : 0;
                    }
                    controlHandler.setData(BUNDLE_BLE_REGI_RESULT_KEY, resultWakeup);
                    controlHandler.notifyPrepare("wait_ble_register");
                }

                @Override
                public void onFinish(boolean result) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup onFinish result: " + result);
                    // Wakes the waiter only on failure. On success onResult is expected to have
                    // stored the outcome and notified already.
                    if (!result) {
                        controlHandler.setData(BUNDLE_BLE_REGI_RESULT_KEY, -1);
                        controlHandler.notifyPrepare("wait_ble_register");
                    }
                }
            });
            // Blocks the caller for up to 33 s until onResult or a failed onFinish calls
            // notifyPrepare("wait_ble_register"). If neither callback runs in time, the key still
            // holds the -1 seeded before the request, and the result is read as
            // DEVICE_NOT_RESPONSE.
            controlHandler.waitPrepare(33000L, "wait_ble_register");
            // After a cancel the pending LBS action is withdrawn. The stored code is still read
            // below, so a cancel normally ends as DEVICE_NOT_RESPONSE.
            if (controlHandler.isCanceled()) {
                LBSManager.getInstance().cancelAction(lbsDevice.id);
                CLog.w(TAG, "setWakeup canceled");
            }
            // The unboxing cast relies on the key having been set to an Integer at line 94 of this
            // call.
            int resultCode = (Integer) controlHandler.getData(BUNDLE_BLE_REGI_RESULT_KEY);
            if (resultCode < 0) {
                CLog.w(TAG, "setWakeup timeout");
                resultWakeup = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            } else {
                if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup result: " + resultCode);
                // Only code 1 counts as success. Code 0, an explicit rejection by the device,
                // becomes ACCESS_DENIED.
                resultWakeup = (resultCode == 1) ? ThingsModel.ControlReason.SUCCESS : ThingsModel.ControlReason.ACCESS_DENIED;
            }
        }
        return resultWakeup;
    }

    /**
     * Stops the internal discovery session when its window ends. It records its absolute stop time
     * so a later request can tell whether it would end sooner.
     */
    private class StopInternalDiscoveryRunnable implements Runnable {
        private final long mStopTimeMillis;

        StopInternalDiscoveryRunnable(long timeOutMillis) {
            mStopTimeMillis = System.currentTimeMillis() + timeOutMillis;
        }

        long getStopTimeMillis() {
            return mStopTimeMillis;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) CLog.d(TAG, "StopInternalDiscoveryRunnable");
            try {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.stop(TAG + "_internal");
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                // Clears the field even when stop throws, so the next startInternalDiscovery
                // schedules a fresh stopper instead of comparing against a finished one.
                mStopInternalDiscoveryRunnable = null;
            }
        }
    }

    private StopInternalDiscoveryRunnable mStopInternalDiscoveryRunnable = null;

    private void startDiscoveryByGetDevices() {
        if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) != LmsModel.ConnectionState.CONNECTED) {
            mUpdatedTimeForDevices = 0;
            if (CLog.sIsEnabled) CLog.d(TAG, "startDiscoveryByGetDevices disconnected");
        } else {
            // Throttles calls to one discovery per 30 s. Losing Wi-Fi resets the timestamp so the
            // next call after reconnecting scans at once.
            long diff = System.currentTimeMillis() - mUpdatedTimeForDevices;
            if (diff < 30 * 1000) {
                if (CLog.sIsEnabled) CLog.d(TAG, "startDiscoveryByGetDevices is updating");
            } else {
                if (CLog.sIsEnabled) CLog.d(TAG, "startDiscoveryByGetDevices start");
                mUpdatedTimeForDevices = System.currentTimeMillis();
                startInternalDiscovery(30 * 1000);
            }
        }
    }

    private void startInternalDiscovery(long timeOutMillis) {
        if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) != LmsModel.ConnectionState.CONNECTED) {
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "startInternalDiscovery timeout: " + timeOutMillis);

        if (mWorkerHandler != null) {
            long stopTimeMillis = 0;
            if (mStopInternalDiscoveryRunnable != null) {
                stopTimeMillis = mStopInternalDiscoveryRunnable.getStopTimeMillis();
            }
            // Reschedules only when the new window ends later than the pending one. This means
            // overlapping requests extend discovery and never shorten it. For example, 10 s left
            // with a new 30 s request moves the stop to now+30 s, while a 5 s request leaves it as
            // is.
            if (stopTimeMillis < System.currentTimeMillis() + timeOutMillis) {
                if (mStopInternalDiscoveryRunnable != null && mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStopInternalDiscoveryRunnable);
                }
                if (mWorkerHandler != null) {
                    mStopInternalDiscoveryRunnable = new StopInternalDiscoveryRunnable(timeOutMillis);
                    mWorkerHandler.postDelayed(mStopInternalDiscoveryRunnable, timeOutMillis);
                }
            }
        }

        try {
            if (mDiscoveryManager != null) {
                // Syncs known devices before adding the listener and starting, so the scan works
                // on the current device list.
                syncConnectableDevice();
                mDiscoveryManager.addListener(mLocalScanListener);
                mDiscoveryManager.start(TAG + "_internal", timeOutMillis);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void startPingPolling() {
        // Copies the values so the reachability checks, which can remove entries, don't iterate
        // the live table.
        List<ConnectSdkDevice> connectSdkDevices = new ArrayList<ConnectSdkDevice>(mConnectSdkDevices.values());
        if (connectSdkDevices.isEmpty()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener device is empty");
            // Polling is stopped when nothing is left to check. It is also stopped below when no
            // device has both a ThingsDevice and an IP.
            PollingManager.getInstance().stopPolling("csdk_polling_id_ping");
            return;
        }

        Map<String, String> connectedDevice = new HashMap<String, String>();
        for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            ConnectableDevice device = connectSdkDevice.mConnectableDevice;
            if (thingsDevice == null || device == null || device.getIpAddress() == null) {
                continue;
            }

            connectedDevice.put(thingsDevice.getDeviceId(), connectSdkDevice.mConnectableDevice.getIpAddress());
        }

        if (connectedDevice.isEmpty()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener connectedDevice not exist");
            PollingManager.getInstance().stopPolling("csdk_polling_id_ping");
            return;
        }

        // While P2P is connected the check is skipped without stopping polling, so a ping over
        // Wi-Fi can't drop a device reached another way.
        if (LmsModel.ConnectionState.CONNECTED.equals(NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.P2P))) {
            if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener device is connected by p2p");
            return;
        }

        for (Map.Entry<String, String> entry : connectedDevice.entrySet()) {
            try {
                InetAddress address = InetAddress.getByName(entry.getValue());
                CLog.d(TAG, "mPingPolling address: " + address.getHostAddress());
                // A device that fails a 1 s reachability check is removed by force. Lookup or I/O
                // errors are only logged, and the device is kept.
                if (!address.isReachable(1000)) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener remove deviceId: " + entry.getKey() + ", address: " + entry.getValue());
                    removeDeviceForced(entry.getKey());
                }
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }
    }

    private boolean storeDevice(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "storeDevice connectSdkDevice is null");
            return false;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "storeDevice thingsDevice is null");
            return false;
        }

        thingsDevice.putData("web_os_version", ConnectSdkUtils.getWebosReleaseVersion(connectSdkDevice.mConnectableDevice));
        // The device is marked CONNECTING before it is added, and CONNECTED only once the feature
        // fetch finishes.
        updateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTING);

        if (connectSdkDevice.mConnectableDevice != null && connectSdkDevice.mConnectableDevice.getIpAddress() != null) {
            thingsDevice.putData("tv_ipaddress", connectSdkDevice.mConnectableDevice.getIpAddress());
        }

        String bssid = ConnectSdkUtils.getCurrentBssid();
        if (!TextUtils.isEmpty(bssid)) {
            thingsDevice.putData("bssid", bssid);
            AwarenessManager.getInstance().addMyAp(bssid, thingsDevice.getDeviceId());
        }

        thingsDevice.setIsRegistered(true);

        if (ConnectSdkUtils.isWebOSTV(connectSdkDevice.mConnectableDevice)) {
            // Only webOS TVs get the launch feature, seeded with the current launch app name and
            // status.
            thingsDevice.getFeatures().put("feature.launch", new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus));
        }
        DeviceManager.getInstance().addDevice(thingsDevice);

        updateMacAddress(connectSdkDevice);

        if (mWorkerHandler != null) {
            // Fetches features, apps, inputs and channels on the worker thread. With no worker
            // handler the device stays stored in CONNECTING.
            mWorkerHandler.post(new ConnectSdkModelStatus.GetFeaturesRunnable(thingsDevice.getDeviceId(), thingsDevice, connectSdkDevice.mConnectableDevice, mLaunchAppName, mLaunchAppStatus,
                    new ConnectSdkModelStatus.GetFeaturesRunnable.Listener() {
                        @Override
                        public Context getContext() {
                            return mContext;
                        }

                        @Override
                        public void finish(List<ThingsFeature.Feature> features, Hashtable<String, AppInfo> appInfos, Hashtable<String, String> externalInputs, Hashtable<String, ChannelInfo> channelInfos) {
                            // Features are added one by one, with a listener call for each. Power
                            // ON and a subscription while active follow only when a feature list
                            // came back.
                            if (features != null) {
                                for (ThingsFeature.Feature feature : features) {
                                    thingsDevice.addFeature(feature);
                                    if ("feature.auto.connect".equals(feature.getId())) {
                                        // The matching SEAMLESS device's auto-connect is turned
                                        // off when the TV reports its own auto-connect feature.
                                        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, thingsDevice.getServiceId());
                                        AutoConnectManager.getInstance().setEnabled(deviceId, false);
                                    }
                                    if (mListener != null) mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                }

                                ThingsFeature.Power power = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
                                thingsDevice.addFeature(power);
                                if (mListener != null) mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);

                                if (mIsActive) subscribe(connectSdkDevice);
                            }

                            if (appInfos != null) {
                                // Each non-null table replaces the cached one entirely. A null
                                // table keeps the previous contents.
                                connectSdkDevice.mAppInfos.clear();
                                connectSdkDevice.mAppInfos.putAll(appInfos);
                            }

                            if (externalInputs != null) {
                                connectSdkDevice.mExternalNames.clear();
                                connectSdkDevice.mExternalNames.putAll(externalInputs);
                            }

                            if (channelInfos != null) {
                                connectSdkDevice.mChannelInfos.clear();
                                connectSdkDevice.mChannelInfos.putAll(channelInfos);
                            }

                            // BLE wakeup registration is tried when the device already supports it
                            // or the webOS version qualifies. On failure it is retried once, and
                            // the flag is saved only on success.
                            if (thingsDevice.getBoolean("supported_ble_wakeup", false)
                                    || ConnectSdkUtils.isSupportedBLEWakeupHiddenVersion(connectSdkDevice.mConnectableDevice)) {

                                ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                                    @Override
                                    public void request(final ControlHandler handler) {
                                        ThingsModel.ControlReason resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        if (resultWakeup != ThingsModel.ControlReason.SUCCESS) {
                                            if (CLog.sIsEnabled) CLog.d(TAG, "getFeatures retry registrationBLEWakeup");
                                            resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        }
                                        if (resultWakeup == ThingsModel.ControlReason.SUCCESS) {
                                            thingsDevice.putData("supported_ble_wakeup", Boolean.TRUE);
                                            DeviceManager.getInstance().updateDevice(thingsDevice);
                                        }
                                        if (CLog.sIsEnabled) CLog.d(TAG, "getFeatures resultWakeup: " + resultWakeup);
                                    }

                                    @Override
                                    public void onResponse(String action, ThingsModel.ControlReason reason, Object resultData) {
                                        // Do nothing.
                                    }
                                });
                            }
                            // CONNECTED is set whether or not features came back, once this
                            // callback runs.
                            updateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTED);

                            if (mDiscoveryManager != null) {
                                ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
                                if (store != null) {
                                    // The stored pairing key for this service is passed to
                                    // HomeConnect together with the phone's device name and the
                                    // webOS version, which defaults to 0.0.
                                    String clientKey = store.getClientKey(thingsDevice.getServiceId());
                                    HomeConnectManager.getInstance().setUserInfo(mContext, connectSdkDevice.mConnectableDevice,
                                            clientKey, DeviceNameManager.getInstance().getDeviceName(), null, thingsDevice.getServiceId(),
                                            thingsDevice.getFloat("web_os_version", 0.0F));
                                }
                            }
                        }

                        @Override
                        public void onChannelUpdated(boolean isExist) {
                            if (CLog.sIsEnabled) CLog.d(TAG, "thingsDevice onChannelUpdated isUpdated: " + isExist);
                            if (mListener != null) mListener.onChannelUpdated(thingsDevice.getDeviceId(), isExist);
                        }
                    }, null
            ));
        }

        return true;
    }

}
