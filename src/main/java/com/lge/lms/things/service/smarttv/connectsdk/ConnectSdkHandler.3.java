package com.lge.lms.things.service.smarttv.connectsdk;

import android.os.Handler;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.util.ServiceInfoManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ConnectSdkHandler {
    private static final String TAG = "ConnectSdkHandler";

    public interface Listener {
        void onActiveStatusChanged();

        void onLocalDiscoveryStatusChanged();
        void onDeviceAdded(ThingsDevice thingsDevice);
        void onDeviceRemoved(String deviceId);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onDeviceChanged(String deviceId, String changedValue);
        void onChannelUpdated(String deviceId, boolean isDelayed);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
    }

    private Listener mListener = null;

    private Handler mWorkerHandler = null;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();

//-------------------------------AccountListener-----------------------------------//
    private AccountManager.IAccountManager mAccountListener = new AccountManager.IAccountManager() {
        @Override
        public void onTokenUpdated(ThingsModel.AccountType accountType) {
        }

        @Override
        public void onTokenExpired(ThingsModel.AccountType accountType) {
        }

        @Override
        public void onAccountInfoChanged(ThingsModel.AccountType accountType) {
        }

        @Override
        public void onLoginStatusChanged(ThingsModel.AccountType accountType, ThingsModel.AccountStatus accountStatus) {
            // Only SOLNOLIA account changes matter here; other account types are ignored.
            if (!ThingsModel.AccountType.SOLNOLIA.equals(accountType)) return;
            if (CLog.sIsEnabled) CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType + ", accoutStatus: " + accountStatus);
            if (ThingsModel.AccountStatus.LOGIN == accountStatus) {
                if (mConnectSdkDevices.isEmpty()) return;

                boolean isRegisteredAny = false;
                // Iterates a snapshot so concurrent changes to the table do not disturb the loop.
                List<ConnectSdkDevice> devices = new ArrayList<>(mConnectSdkDevices.values());
                for (ConnectSdkDevice sdkDevice : devices) {
                    ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
                    if (thingsDevice == null) continue;
                    if (thingsDevice.isRegistered()) {
                        isRegisteredAny = true;
                        break;
                    }
                }
                // Rediscovery and the name sync run only if at least one known device is
                // registered; the name sync is delayed 500 ms after discovery starts.
                if (isRegisteredAny) {
                    // 30*1000 = 30000 ms passed to startInternalDiscovery.
                    startInternalDiscovery(30*1000);
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                syncDeviceName(true);
                            }
                        }, 500);
                    }
                }
            } else if (ThingsModel.AccountStatus.LOGOUT == accountStatus) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<ConnectSdkDevice> devices = new ArrayList<>(mConnectSdkDevices.values());
                            for (ConnectSdkDevice sdkDevice : devices) {
                                // On logout only devices whose SDK link is connected are removed;
                                // disconnected entries stay in the table.
                                if (!sdkDevice.isConnected()) continue;
                                ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
                                if (thingsDevice == null) continue;
                                removeDevice(thingsDevice.getDeviceId());
                            }
                        }
                    });
                }
            }
        }
    };
//-------------------------------ServiceInfoListener-----------------------------------//
    private ServiceInfoManager.IServiceInfoManager mServiceInfoManager = new ServiceInfoManager.IServiceInfoManager() {
        @Override
        public void onServiceInfoAdded(ServiceInfoManager.Info info) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onServiceInfoAdded");
            if (info != null && "com.misalor.nuts".equals(info.packageName)) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }

        @Override
        public void onServiceInfoRemoved(ServiceInfoManager.Info info) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onServiceInfoRemoved");
        }
    };

    private StartDeviceListenRunnable mStartDeviceListenRunnable = new StartDeviceListenRunnable();

    private static final String[] RUNNING_APP = {
            "com.webos.app.channelsetting",
            "com.webos.app.connectionwizard",
            "com.webos.app.membership",
            "com.webos.app.oobe",
            "com.webos.app.discovery",
            "com.webos.app.livetv",
            "com.webos.app.hdmi1",
            "com.webos.app.hdmi2",
            "com.webos.app.hdmi3",
            "com.webos.app.hdmi4"
    };

    private ThingsModel.ControlReason allowMediaShare(String deviceId, ThingsFeature.MediaShareAllow isAllow) {
        if (deviceId == null || isAllow == null) {
            CLog.w(TAG, "allowMediaShare null parameter deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ConnectSdkDevice sdkDevice = mConnectSdkDevices.get(deviceId);
        if (sdkDevice == null || sdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "allowMediaShare device not founded deviceId: " + deviceId + ", connectSdkDevice: " + sdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
        // Media share can be set only when the device already exposes this feature; otherwise the
        // control is reported as not supported.
        ThingsFeature.Feature feature = (ThingsFeature.Feature) thingsDevice.getFeatures().get("feature.allow.mediashare");
        if (feature == null) return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;

        if (CLog.sIsEnabled) CLog.d(TAG, "allowMediaShare isAllow: " + isAllow.getValue());
        // The value is stored both as raw device data and as the feature object before persisting,
        // so both views agree.
        thingsDevice.putData("is_allow_media_share", isAllow.getValue().getValue());
        thingsDevice.getFeatures().put("feature.allow.mediashare", isAllow);

        DeviceManager.getInstance().updateDevice(thingsDevice);

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(deviceId, isAllow);
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    private void checkAndUpdateForBssid(ConnectSdkDevice sdkDevice, ConnectableDevice connectableDevice) {
        if (sdkDevice == null || connectableDevice == null) {
            CLog.w(TAG, "checkAndUpdateForBssid sdkDevice: " + sdkDevice + ", connectableDevice: " + connectableDevice);
            return;
        }
        ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
        // Address and AP tracking apply only to registered devices.
        if (thingsDevice == null || !thingsDevice.isRegistered()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "checkAndUpdateForBssid device not registered");
            return;
        }

        boolean needUpdate = false;
        String ipAddress = thingsDevice.getString("tv_ipaddress", null);
        // The stored address is replaced only when both the stored and the new address are present
        // and differ, ignoring case; a missing stored address is never filled here.
        if (ipAddress != null && connectableDevice.getIpAddress() != null &&
                !ipAddress.equalsIgnoreCase(connectableDevice.getIpAddress())) {
            thingsDevice.putData("tv_ipaddress", connectableDevice.getIpAddress());
            updateServiceId(sdkDevice, connectableDevice.getIpAddress());
            needUpdate = true;
        }

        String deviceBssid = thingsDevice.getString("bssid", null);
        String curBssid = ConnectSdkUtils.getCurrentBssid();
        // An empty current BSSID leaves the stored one untouched. On change the old AP link is
        // removed before the new one is added, so the device is tied to only the current AP.
        if (!TextUtils.isEmpty(curBssid) && !curBssid.equalsIgnoreCase(deviceBssid)) {
            if (CLog.sIsEnabled) CLog.d(TAG, "handleConnectableDevice devicebssid: " + deviceBssid + ", curentbssid: " + curBssid);
            thingsDevice.putData("bssid", curBssid);
            if (!TextUtils.isEmpty(deviceBssid)) {
                AwarenessManager.getInstance().removeMyAp(deviceBssid, thingsDevice.getDeviceId());
            }
            AwarenessManager.getInstance().addMyAp(curBssid, thingsDevice.getDeviceId());
            needUpdate = true;
        }

        // Persists at most once even when both the address and the BSSID changed.
        if (needUpdate) {
            DeviceManager.getInstance().updateDevice(thingsDevice);
        }
    }

    private void clearDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "clearDevices");
        List<String> devices;
        // The ids are copied and the table cleared under one lock, so listener callbacks below run
        // outside the lock and see an already empty table.
        synchronized (mConnectSdkDevices) {
            devices = new ArrayList<>(mConnectSdkDevices.keySet());
            mConnectSdkDevices.clear();
        }
        if (mListener != null) {
            for (String deviceId : devices) {
                mListener.onDeviceRemoved(deviceId);
            }
        }
    }

    private boolean connectDeviceSync(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "connectDeviceSync device is null");
            return false;
        }
        AccountManager accountManager = AccountManager.getInstance();
        // Connecting requires a SOLNOLIA login.
        if (!accountManager.isLogin(ThingsModel.AccountType.SOLNOLIA)) {
            CLog.w(TAG, "connectDeviceSync not login");
            return false;
        }
        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "connectDeviceSync thingsDevice is null");
            return false;
        }
        // A device that is mid-registration counts as success so a second connect is not started
        // over it.
        if (ThingsModel.DetailState.REGISTERING.equals(thingsDevice.getDetailState())) {
            if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync device registering");
            return true;
        }
        ThingsFeature.Feature feature = (ThingsFeature.Feature) thingsDevice.getFeatures().get("feature.power");
        if (feature instanceof ThingsFeature.Power) {
            ThingsFeature.Power power = (ThingsFeature.Power)feature;
            // Skips connecting when the cached power feature reads ON and the SDK link is already
            // up.
            if (ThingsFeature.PowerValue.ON.equals(power.getValue()) && connectableDevice.isConnected()) {
                if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync connected");
                return true;
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync connect start device: " + connectableDevice.getId());
        // Already connected but power not known ON: refresh features instead of reconnecting, and
        // return without waiting.
        if (connectableDevice.isConnected()) {
            getFeatures(connectSdkDevice);
            return true;
        }
        // Captured so the listener callbacks, which run on another thread, can notify this exact
        // thread while it waits below.
        final Thread thread = Thread.currentThread();

        connectableDevice.addListener(new ConnectableDeviceListener(){
            @Override
            public void onDeviceReady(ConnectableDevice connectableDevice) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onDeviceReady device: " + connectableDevice.getId());
                if (thingsDevice.isRegistered()) {
                    getFeatures(connectSdkDevice);
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice connectableDevice) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onDeviceDisconnected device: " + connectableDevice.getId());
                unsubscribe(connectSdkDevice);
                unsubscribeAllWithDataChannel(thingsDevice.getDeviceId());

                if (connectableDevice != null) {
                    connectableDevice.removeListener(this);
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice connectableDevice, ServiceCommandError error) {
                // Only the overload carrying an error is handled here; the plain disconnect
                // callback does the unsubscribe and wake-up.
                if (error == null) return;
                handlingConnectSdkError(connectableDevice, error);
            }

            @Override
            public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onPairingRequired device: " + connectableDevice.getId() + ", service: " + deviceService + ", pairingType: " + pairingType);
                if (thingsDevice.isRegistered()) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as the synchronous path: skip the update and
                                // notification when the device is already DISCONNECTED with
                                // REGISTRATION_FAILED.
                                if (ThingsModel.ConnectionState.DISCONNECTED != thingsDevice.getConnectionState() ||
                                        ThingsModel.DetailState.REGISTRATION_FAILED != thingsDevice.getDetailState()) {
                                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                                    thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                                    thingsDevice.putData("registration_failed", Boolean.TRUE);

                                    DeviceManager.getInstance().updateDevice(thingsDevice);

                                    if (mListener != null) {
                                        mListener.onDeviceUpdated(thingsDevice);
                                    }
                                }
                            }
                        });
                    }
                    // Disconnects only for registered devices; for an unregistered device the
                    // pairing request is left to proceed and only the waiting thread is woken.
                    if (connectableDevice != null) {
                        connectableDevice.disconnect();
                    }
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onConnectionFailed(final ConnectableDevice connectableDevice, ServiceCommandError error) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onConnectionFailed device: " + connectableDevice.getId() + ", error: " + error);
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The device id is rebuilt from the SMART_TV service type and the SDK
                            // id, the same pair createThingsDevice uses, so it matches the key of
                            // the failed device.
                            removeDevice(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId()));
                        }
                    });
                }
                if (connectableDevice != null) {
                    connectableDevice.removeListener(this);
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice connectableDevice, List<String> list, List<String> list1) {
            }
        });

        AwarenessManager awareManager = AwarenessManager.getInstance();
        // The listen runnable is scheduled only while the screen is on and the ping poll is not
        // already running.
        if (awareManager.isScreenOn() && !PollingManager.getInstance().isPolling("csdk_polling_id_ping")) {
            if (mWorkerHandler != null) {
                // Removing before posting keeps at most one pending StartDeviceListenRunnable, so
                // repeated connect attempts restart the 5 second delay instead of stacking runs.
                mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                mWorkerHandler.postDelayed(mStartDeviceListenRunnable, 5000);
            }
        }
        // A nonzero result from isSameUuid is the only path that connects; a zero result marks the
        // device as failed registration and returns false without waiting.
        if (isSameUuid(connectableDevice) != 0) {
            connectableDevice.setPairingType(DeviceService.PairingType.PIN_CODE);
            if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTED) {
                updateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTING);
            }
            connectableDevice.connect();
        } else {
            // Writes and notifies only when either state differs, so repeating this path does not
            // send duplicate updates to DeviceManager or the listener.
            if (ThingsModel.ConnectionState.DISCONNECTED != thingsDevice.getConnectionState() ||
                    ThingsModel.DetailState.REGISTRATION_FAILED != thingsDevice.getDetailState()) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                thingsDevice.putData("registration_failed", Boolean.TRUE);

                DeviceManager.getInstance().updateDevice(thingsDevice);
                if (mListener != null) {
                    mListener.onDeviceUpdated(thingsDevice);
                }
            }
            return false;
        }

        // Block until a listener callback notifies this thread or the timeout passes
        synchronized (thread) {
            try {
                // Waits on the calling thread's own monitor; the listener callbacks wake it via
                // notifyAll on the same Thread object. The 15 second timeout bounds the wait if no
                // callback ever arrives.
                thread.wait(15*1000);
            } catch (InterruptedException e) {
                CLog.exception(TAG, e);
            }
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync connection state: " + thingsDevice.getConnectionState());
        // Success is judged only by the device's connection state after waking, not by which
        // callback woke the thread, so a timeout or a failure callback both yield false unless the
        // state became CONNECTED.
        if (thingsDevice.getConnectionState() == ThingsModel.ConnectionState.CONNECTED) {
            return true;
        }
        return false;
    }

    private ThingsDevice createThingsDevice(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "createThingsDevice connectableDevice is null");
            return null;
        }

        String deviceName = ConnectSdkUtils.getDeviceName(connectableDevice);
        ThingsDevice thingsDevice = new ThingsDevice(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId(), ThingsModel.DeviceType.TV,
                deviceName, connectableDevice.getModelName(), connectableDevice.getModelNumber(), deviceName);
        // New devices start as local, online and registerable but not yet registered; registration
        // state is set elsewhere.
        thingsDevice.setIsLocal(true);
        thingsDevice.setIsOnline(true);
        thingsDevice.setIsSupportRegister(true);
        thingsDevice.setIsRegistered(false);

        return thingsDevice;
    }
}
