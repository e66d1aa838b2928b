package com.lge.lms.things.service.smarttv.connectsdk;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.service.util.RegistrationDetector;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.PackageChecker;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * Bridges Connect SDK discovery, LBS/BLE sightings, package changes and registration events into
 * ThingsDevice state kept in mConnectSdkDevices. Callbacks arriving on other threads post their
 * work to mWorkerHandler, so device map changes and listener calls mostly happen on that one
 * worker thread.
 */
public class ConnectSdkHandler {
    private static final String TAG;
    private static final int UNKNOWN = -1;

    private Context mContext = null;
    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private DiscoveryManager mDiscoveryManager = null;
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    /**
     * Keyed by the SMART_TV device id built with ThingsDevice.getDeviceId;
     * ThingsDevice.getServiceId on that key gives back the Connect SDK device id used by
     * DiscoveryManager. Hashtable because lookups also come from control threads (onFindDevice,
     * onGetDevice) outside the worker.
     */
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();
    private StartDeviceListenRunnable mStartDeviceListenRunnable = new StartDeviceListenRunnable();

    public interface Listener {
        void onActiveStatusChanged();

        void onLocalDiscoveryStatusChanged();

        void onDeviceAdded(ThingsDevice thingsDevice);

        void onDeviceUpdated(ThingsDevice thingsDevice);

        void onDeviceChanged(String oldDeviceId, String newDeviceId);

        void onDeviceRemoved(String deviceId);

        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);

        void onChannelUpdated(String deviceId, boolean isAdded);
    }

    /**
     * Only SEAMLESS registrations matter here: they carry account, AI speaker and wake-up flags
     * that are copied onto the matching SMART_TV device.
     */
    private RegistrationDetector.Listener mRegistrationDetector = new RegistrationDetector.Listener() {
        @Override
        public void onRegistered(ThingsModel.ServiceType serviceType, final ThingsDevice registeredThingsDevice) {
            if (registeredThingsDevice == null) {
                return;
            }
            if (!ThingsModel.ServiceType.SEAMLESS.equals(serviceType)) {
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                                    registeredThingsDevice.getServiceId());
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "onRegistered deviceId: " + deviceId);
                            }
                            // If the TV was not seen by this handler yet, try to build it from the
                            // compatible devices discovery already knows, then look it up again.
                            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
                            if (connectSdkDevice == null) {
                                final Map<String, ConnectableDevice> devices = mDiscoveryManager.getCompatibleDevices();
                                if (devices == null) {
                                    return;
                                }
                                final ConnectableDevice connectableDevice = devices.get(ThingsDevice.getServiceId(deviceId));
                                if (connectableDevice == null) {
                                    CLog.w(TAG, "onRegistered connectableDevice is null");
                                    return;
                                }
                                handleConnectableDevice(connectableDevice);
                                connectSdkDevice = mConnectSdkDevices.get(deviceId);
                            }
                            if (connectSdkDevice == null) {
                                CLog.w(TAG, "onRegistered connectSdkDevice is null");
                                return;
                            }
                            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                            if (thingsDevice == null) {
                                CLog.w(TAG, "onRegistered thingsDevice is null");
                                return;
                            }
                            // The wake-up data is applied even when the TV is already registered,
                            // so the early return below does not skip BLE wake-up support.
                            if (registeredThingsDevice.getBoolean("data_register_wake_up", false)) {
                                String serviceId = ThingsDevice.getServiceId(deviceId);
                                // Only a MAC-shaped service id is kept as the Bluetooth address;
                                // other ids still mark wake-up support without an address.
                                if (!TextUtils.isEmpty(serviceId) && ConnectSdkUtils.isMacAddress(serviceId)) {
                                    thingsDevice.putData("registered_bt_address", serviceId);
                                }
                                thingsDevice.putData("supported_ble_wakeup", true);
                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(true);
                                thingsDevice.addFeature(enableFeature);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                                }
                            }

                            // The account and AI speaker flags below are only taken over for a TV
                            // not registered yet; a registered TV keeps its own data.
                            if (thingsDevice.isRegistered()) {
                                CLog.w(TAG, "onRegistered connectSdkDevice registered");
                                return;
                            }
                            boolean isSupportAccount = registeredThingsDevice.getBoolean("data_support_account", false);
                            if (isSupportAccount) {
                                thingsDevice.putData("is_support_account_sync", true);
                            }
                            boolean isSupportAISpeaker = registeredThingsDevice.getBoolean("data_aispeaker_supported", false);
                            if (isSupportAISpeaker) {
                                thingsDevice.putData("is_support_aispeaker", true);
                            }
                            boolean isRegisterAccount = registeredThingsDevice.getBoolean("data_is_register_account", false);
                            if (isRegisterAccount) {
                                thingsDevice.putData("is_register_account", true);
                            }
                            updateDeviceAlias(deviceId, isSupportAISpeaker, isRegisterAccount, false);
                            storeDevice(connectSdkDevice);

                            // Runs only when the block above did not already set
                            // supported_ble_wakeup; with the same flag both blocks apply the same
                            // data, so the second is skipped.
                            if (registeredThingsDevice.getBoolean("data_register_wake_up", false)
                                    && !thingsDevice.getBoolean("supported_ble_wakeup", false)) {
                                String serviceId = ThingsDevice.getServiceId(deviceId);
                                if (!TextUtils.isEmpty(serviceId) && ConnectSdkUtils.isMacAddress(serviceId)) {
                                    thingsDevice.putData("registered_bt_address", serviceId);
                                }
                                thingsDevice.putData("supported_ble_wakeup", true);
                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(true);
                                thingsDevice.addFeature(enableFeature);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                                }
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onUnregistered(ThingsModel.ServiceType serviceType, String serviceId) {
        }
    };

    private final DiscoveryManagerListener mDiscoveryManagerListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceAdded device is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceAdded device: " + device);
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleConnectableDevice(device);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceUpdated device is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceUpdated device: " + device);
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleConnectableDevice(device);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceRemoved device is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceRemoved device: " + device);
            }
            // Removal only happens once no service is left on the device. It is checked again on
            // the worker because a service may be added again before the posted task runs.
            if (mWorkerHandler != null && device.isEmptyService()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (device.isEmptyService()) {
                            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId());
                            removeDevice(deviceId);
                        }
                    }
                });
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError error) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDiscoveryFailed error: " + error);
            }
            // A discovery failure stops local discovery as a whole rather than retrying here.
            stopLocalDiscovery();
        }
    };

    /**
     * Each polling tick moves the ping work onto the worker thread instead of running it on the
     * polling thread.
     */
    private PollingManager.IPollingManager mPingPollingListener = new PollingManager.IPollingManager() {
        @Override
        public void onDoPolling(String pollingTag, Object o) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPingPolling();
                    }
                });
            }
        }
    };

    private LBSManager.ILBSManager mLbsListener = new LBSManager.ILBSManager() {
        @Override
        public void onAddDevice(final LBSManager.LBSDevice lbsDevice) {
            if (lbsDevice == null) {
                CLog.w(TAG, "onAddDevice lbsDevice is null");
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLBSDevice(lbsDevice);
                    }
                });
            }
        }

        @Override
        public void onNearDevice(LBSManager.LBSDevice lbsDevice) {
        }

        @Override
        public void onUpdateDevice(final LBSManager.LBSDevice lbsDevice) {
            if (lbsDevice == null) {
                CLog.w(TAG, "onUpdateDevice lbsDevice is null");
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLBSDevice(lbsDevice);
                    }
                });
            }
        }

        @Override
        public void onRemoveDevice(final String id) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An LBS removal does not drop the device; it only refreshes its BLE
                        // online state.
                        updateIsOnlineBle(id);
                    }
                });
            }
        }
    };

    private PackageChecker.ICheckPackageChanged mCheckPackageChangedListener = new PackageChecker.ICheckPackageChanged() {
        @Override
        public void onChangedPackage(String packageName) {
            // Only changes to the com.lge.app1 package affect the launch feature; other packages
            // are ignored.
            if (!"com.lge.app1".equalsIgnoreCase(packageName)) {
                return;
            }
            mLaunchAppName = LmsUtil.getAppName(mContext, "com.lge.app1");
            mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, "com.lge.app1"));
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onChangedPackage appName: " + mLaunchAppName + ", status: " + mLaunchAppStatus);
            }
            if (mWorkerHandler != null && !mConnectSdkDevices.isEmpty()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Iterates over a snapshot so devices added or removed during the loop do
                        // not break iteration.
                        final ArrayList<ConnectSdkDevice> devices = new ArrayList<>(mConnectSdkDevices.values());
                        try {
                            for (ConnectSdkDevice connectSdkDevice : devices) {
                                final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                                if (thingsDevice == null) {
                                    continue;
                                }
                                ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.launch");
                                if (feature == null) {
                                    continue;
                                }
                                ThingsFeature.Launch launchFeature = (ThingsFeature.Launch) feature;
                                boolean isUpdateFeature = false;
                                // Compared ignoring case but stored with the exact current name,
                                // so a change of letter case alone still updates the feature.
                                if (launchFeature.getAppName() != null && launchFeature.getAppName().equalsIgnoreCase(mLaunchAppName)) {
                                    launchFeature.setAppName(mLaunchAppName);
                                    isUpdateFeature = true;
                                }
                                // Listeners get one update per device, even when both name and
                                // status changed.
                                if (launchFeature.getStatus() != mLaunchAppStatus) {
                                    launchFeature.setStatus(mLaunchAppStatus);
                                    isUpdateFeature = true;
                                }
                                if (isUpdateFeature && mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), launchFeature);
                                }
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDataClearedPackage(String packageName) {
        }
    };

    private ConnectSdkRegisterManager.Listener mRegisterManagerListener = new ConnectSdkRegisterManager.Listener() {
        // Tag used to wait on the control handler between device lookups in onFindDevice.
        private static final String TAG_WAIT_DEVICE = "tag_wait_devace";

        @Override
        public ConnectSdkDevice onGetDevice(String deviceId) {
            return mConnectSdkDevices.get(deviceId);
        }

        @Override
        public ConnectSdkDevice onFindDevice(ControlHandler controlHandler, String deviceId, long timeoutMillis) {
            if (controlHandler == null) {
                CLog.w(TAG, "onFindDevice controlHandler is null");
                return null;
            }
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            // A device with no services left counts as not found, so discovery runs again.
            if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null && !connectSdkDevice.mConnectableDevice.isEmptyService()) {
                return connectSdkDevice;
            }
            final String FIND_TAG = "find_request_pairing";
            try {
                long millis = 0;
                // Discovery runs under its own tag with the caller's timeout and is always stopped
                // in finally, even on cancel or early return.
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.start(FIND_TAG, timeoutMillis);
                }
                long waitTime = 5000;
                // Polls every 5000 ms. The loop runs while millis <= timeoutMillis, so a timeout
                // of 12000 gives checks at 5000, 10000 and 15000 ms, and it may run past the
                // timeout by up to one wait. A timeout below 0 skips the loop and returns the last
                // lookup.
                while (millis <= timeoutMillis) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestPairing find connectSdkDevice wait  " + millis);
                    }
                    controlHandler.waitPrepare(waitTime, TAG_WAIT_DEVICE);
                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return null;
                    }
                    millis += waitTime;
                    connectSdkDevice = mConnectSdkDevices.get(deviceId);
                    if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null && !connectSdkDevice.mConnectableDevice.isEmptyService()) {
                        return connectSdkDevice;
                    }
                }
                // May return a device that is there but has no services; callers must check it
                // again.
                return connectSdkDevice;
            } finally {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.stop(FIND_TAG);
                }
            }
        }

        @Override
        public boolean onHandlingConnectSdkError(ConnectableDevice connectableDevice, ServiceCommandError serviceCommandError) {
            return handlingConnectSdkError(connectableDevice, serviceCommandError);
        }

        // After registration the device is saved and announced, and device listening starts unless
        // ping polling is already running.
        @Override
        public void onRegisterControlCompleted(String deviceId) {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            if (connectSdkDevice == null) {
                return;
            }
            storeDevice(connectSdkDevice);
            if (connectSdkDevice.mThingsDevice != null) {
                RegistrationDetector.getInstance().notifyRegisterDevice(ThingsModel.ServiceType.SMART_TV, connectSdkDevice.mThingsDevice);
            }
            if (!PollingManager.getInstance().isPolling("csdk_polling_id_ping") && mWorkerHandler != null) {
                mWorkerHandler.post(mStartDeviceListenRunnable);
            }
        }

        @Override
        public void onUnregisterDevice(String deviceId) {
            final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            if (connectSdkDevice == null) {
                return;
            }
            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (thingsDevice == null) {
                return;
            }
            try {
                // AI speaker account reset is requested only for web_os_version 6.0 and above. It
                // runs through ControlManager asynchronously, so its result is not awaited here.
                if (ConnectSdkUtils.isSupportedAISpeaker(thingsDevice)) {
                    ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                        @Override
                        public void request(ControlHandler controlHandler) {
                            float aiSpeakerDeviceVersion = thingsDevice.getFloat("web_os_version", 0.0F);
                            if (Float.compare(aiSpeakerDeviceVersion, 6.0F) >= 0) {
                                AccountSyncManager.getInstance().resetDevice(controlHandler, connectSdkDevice.mConnectableDevice,
                                        thingsDevice.getString("device_id_aispeaker", null), thingsDevice.getAlias());
                            }
                        }

                        @Override
                        public void onResponse(String deviceId, ThingsModel.ControlReason reason, Object obj) {
                        }
                    });
                }
                String bssid = thingsDevice.getString("bssid", null);
                if (!TextUtils.isEmpty(bssid)) {
                    AwarenessManager.getInstance().removeMyAp(bssid, deviceId);
                }
                ChannelManager.getInstance().deleteChannelsWithDeviceId(deviceId, null);
                // The Connect SDK store entry is removed so the pairing is not restored. A live
                // device also has its certification cleared first.
                ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
                if (connectSdkDevice.mConnectableDevice != null) {
                    connectSdkDevice.mConnectableDevice.clearCertification();
                    connectableDeviceStore.removeDevice(connectSdkDevice.mConnectableDevice);
                } else {
                    ConnectableDevice connectableDevice = connectableDeviceStore.getDevice(ThingsDevice.getServiceId(deviceId));
                    if (connectableDevice != null) {
                        connectableDeviceStore.removeDevice(connectableDevice);
                    }
                }
                DeviceManager.getInstance().removeDevice(deviceId);
                // A device still present in discovery stays in the map as an unregistered,
                // disconnected TV offering only the register feature. A device known only from
                // storage is removed from the map and reported as removed.
                if (connectSdkDevice.mConnectableDevice != null) {
                    thingsDevice.setIsRegistered(false);
                    thingsDevice.clearFeature();
                    thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true,
                            new ThingsFeature.RegisterValue(0, 0)));
                    thingsDevice.clearData();
                    // The alias goes back to the device name because the registration-specific
                    // alias data was cleared just above.
                    thingsDevice.setAlias(thingsDevice.getName());
                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                    thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
                    connectSdkDevice.clearInfosFromSdk();
                    if (mListener != null) {
                        mListener.onDeviceUpdated(thingsDevice);
                    }
                } else if (mConnectSdkDevices.remove(deviceId) != null) {
                    if (mListener != null) {
                        mListener.onDeviceRemoved(deviceId);
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        // Delegates to handler methods so the register manager shares the same update path as
        // discovery events.
        @Override
        public void onUpdateDeviceAlias(String deviceId, boolean isSupportAISpeaker, boolean isRegisterAccount, boolean isForceUpdate) {
            updateDeviceAlias(deviceId, isSupportAISpeaker, isRegisterAccount, isForceUpdate);
        }

        @Override
        public void onUpdateDeviceState(ThingsDevice device, ThingsModel.ConnectionState connectionState) {
            updateDeviceState(device, connectionState);
        }

        @Override
        public void onUpdateDeviceDeatilState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState) {
            updateDeviceDetailState(thingsDevice, connectionState, detailState);
        }

        @Override
        public void onUpdateFeature(ThingsDevice device, ThingsFeature.Feature feature) {
            updateFeature(device, feature);
        }
    };

}
