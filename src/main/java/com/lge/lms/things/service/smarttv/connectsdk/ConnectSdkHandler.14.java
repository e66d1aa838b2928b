package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.WebOSTVService;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.things.service.smarttv.gyroscope.GyroscopeManager;
import com.lge.lms.things.service.smarttv.remote.TvCommonProxy;
import com.lge.lms.things.service.smarttv.util.ConnectMouseManager;
import com.lge.lms.things.service.smarttv.wirelessCharge.WirelessChargeManager;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.service.util.RegistrationDetector;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PackageChecker;
import com.lge.lms.util.ServiceInfoManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Tracks Connect SDK TVs in mConnectSdkDevices, keyed by device id, and reports changes through
 * Listener. Local discovery and worker-thread tasks run only between initialize and terminate;
 * terminate clears the listener and context, so calls after it return early or do nothing.
 */
public class ConnectSdkHandler {

    private static final String TAG;

    private Context mContext = null;
    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private boolean mIsActive = false, mIsDiscovered = false;
    private long mUpdatedTimeForDevices = 0;
    private DiscoveryManager mDiscoveryManager = null;
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();
    private final Hashtable<String, ControlHandler> mBlePoweronControlHandlers = new Hashtable<>();
    private final Hashtable<String, ControlHandler> mFindBLEDeviceControlHandler = new Hashtable<>();
    private StopDiscoveryRunnable mStopDiscoveryRunnable = null;
    private StartDeviceListenRunnable mStartDeviceListenRunnable = new StartDeviceListenRunnable();

    public interface Listener {
        void onActiveStatusChanged();
        void onChannelUpdated(String deviceId, boolean isRegistered);
        void onDeviceAdded(ThingsDevice thingsDevice);
        void onDeviceRemoved(String deviceId);
        void onDeviceUpdated(ThingsDevice thingsDevice);
        void onDeviceChanged(String deviceId, String alias);
        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);
        void onLocalDiscoveryStatusChanged();
    }

    public ConnectableDevice getConnectableDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getConnectableDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getConnectableDevice deviceId: " + deviceId);

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice != null) {
            return connectSdkDevice.mConnectableDevice;
        }
        return null;
    }

    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevice deviceId: " + deviceId);

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice != null) {
            return connectSdkDevice.mThingsDevice;
        }
        return null;
    }

    public String getDeviceCountry(ThingsDevice thingsDevice) {
        String country = null;
        if (thingsDevice == null) {
            CLog.w(TAG, "getDeviceCountry device is null");
            return null;
        }

        // A read error is logged and treated as having no country, so callers get null instead of
        // an exception.
        try {
            country = thingsDevice.getString("country", null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDeviceCountry deviceId: " + thingsDevice.getDeviceId() + ", country: " + country);

        return country;
    }

    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices size: " + mConnectSdkDevices.size());

        ArrayList<ThingsDevice> thingsDevices = new ArrayList<>(mConnectSdkDevices.size());
        // Loops over a snapshot of the values, so devices added or removed during the loop do not
        // disturb it. Entries without a ThingsDevice are skipped.
        for (ConnectSdkDevice connectSdkDevice : new ArrayList<>(mConnectSdkDevices.values())) {
            if (connectSdkDevice.mThingsDevice != null) {
                thingsDevices.add(connectSdkDevice.mThingsDevice);
            }
        }

        // Side effect: every device-list request may also start discovery. The list returned is
        // the state before any new results come in.
        startDiscoveryByGetDevices();

        return thingsDevices;
    }

    /**
     * Always returns SUCCESS. It clears the active flag before unsubscribing, then notifies the
     * listener once.
     */
    public ThingsModel.ControlReason inactive() {
        if (CLog.sIsEnabled) CLog.d(TAG, "inactive");

        mIsActive = false;
        unsubscribeDevices();

        if (mListener != null) mListener.onActiveStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }

    public void initialize(Context context, Listener listener) {
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize listener: " + listener.hashCode());

        mContext = context;
        mListener = listener;
        // Resets all state, so initialize can run again after terminate.
        mIsActive = false;
        mIsDiscovered = false;
        mUpdatedTimeForDevices = 0;
        mBlePoweronControlHandlers.clear();
        mFindBLEDeviceControlHandler.clear();
        mLaunchAppName = LmsUtil.getAppName(mContext, "com.lge.app1");
        mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, "com.lge.app1"));

        // region [Initialize Module]
        ConnectSdkRegisterManager.getInstance().initialize(mRegisterManagerListener);
        ConnectSdkSubscription.getInstance().initialize(mContext);
        ConnectMouseManager.getInstance().initialize();
        GyroscopeManager.getInstance().initialize(context);
        // endregion

        Thread t = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        t.setName(TAG + "Thread");
        t.start();

        // The DiscoveryManager is created and set up only once. A second initialize without
        // terminate reuses the existing one.
        if (mDiscoveryManager == null) {
            DiscoveryManager.init(mContext);
            mDiscoveryManager = DiscoveryManager.getInstance();
            mDiscoveryManager.registerDeviceService(WebOSTVService.class, SSDPDiscoveryProvider.class);
            mDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        }

        // Saved devices are restored before activation and listener registration, so the first
        // callbacks find them in the table.
        restoreDevice();

        // Becomes active straight away only if awareness is already listening. Otherwise
        // activation is left to later events.
        if (AwarenessManager.getInstance().isListening()) {
            active();
        }

        if (AwarenessManager.getInstance().isScreenOn()) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(mStartDeviceListenRunnable);
            }
        }

        // Listeners are registered last, once the state above is ready. terminate unregisters them
        // first, before tearing anything down.
        AccountManager.getInstance().registerListener(mAccountListener);
        DeviceNameManager.getInstance().registerListener(mIDeviceNameManager);
        AwarenessManager.getInstance().registerListener(mAwarenessListener);
        LBSManager.getInstance().registerListener(mLbsListener);
        PackageChecker.getInstance().registerListener("com.lge.app1", mCheckPackageChangedListener);
        NetworkManager.getInstance().registerListener(mINetworkManagerListener);
        RegistrationDetector.getInstance().registerListener(mRegistrationDetector);
        NotificationSettings.getInstance().registerListener(mINotificationSettings);
        MediaShareManager.getInstance().registerListener(mIMediaShareManager);
        ServiceInfoManager.getInstance().registerListener(mServiceInfoManager);
        WirelessChargeManager.getInstance().registerListener(mIWirelessChargeManager);
    }

    public boolean isActive() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isActive mIsActive: " + mIsActive);
        return mIsActive;
    }

    public boolean isLocalDiscovered() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovered " + mIsDiscovered);
        return mIsDiscovered;
    }

    public ThingsModel.ControlReason registerDevice(ControlHandler control, String deviceId, ComponentName componentName) {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice control: " + control.getId() + " deviceId: " + deviceId + ", componentName: " + componentName);

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;

        try {
            result = ConnectSdkRegisterManager.getInstance().registerDevice(mContext, control, deviceId, componentName);
        } finally {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);

            if (connectSdkDevice != null) {
                if (result == ThingsModel.ControlReason.SUCCESS) {
                    storeDevice(connectSdkDevice);
                    RegistrationDetector.getInstance().notifyRegisterDevice(ThingsModel.ServiceType.SMART_TV, connectSdkDevice.mThingsDevice);

                    // The device listen task is posted only when ping polling is not already
                    // running. This avoids starting a second listen cycle when another device is
                    // registered.
                    if (!PollingManager.getInstance().isPolling("csdk_polling_id_ping")) {
                        if (mWorkerHandler != null) mWorkerHandler.post(mStartDeviceListenRunnable);
                    }
                } else {
                    if (connectSdkDevice.mThingsDevice != null && !connectSdkDevice.mThingsDevice.isRegistered())
                        updateDeviceState(connectSdkDevice.mThingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
                }
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice result: " + result);

        return result;
    }

    public ThingsModel.ControlReason renameDevice(ControlHandler control, String deviceId, String alias) {
        if (deviceId == null || alias == null) {
            CLog.w(TAG, "renameDevice null parameter deviceId: " + deviceId + ", alias: " + alias);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        ThingsDevice thingsDevice = (connectSdkDevice != null) ? connectSdkDevice.mThingsDevice : null;

        if (thingsDevice != null) {
            if (!thingsDevice.isRegistered()) {
                CLog.w(TAG, "renameDevice device not registered");
                return ThingsModel.ControlReason.UNKNOWN;
            }

            boolean isSupportedAISpeaker = thingsDevice.getBoolean("is_support_aispeaker", false);
            if (CLog.sIsEnabled) CLog.d(TAG, "renameDevice alias: " + thingsDevice.getAlias() + " -> " + alias + ", isSupportedAISpeaker: " + isSupportedAISpeaker);

            String deviceIdForServer = null;
            // A server-side id is looked up only for devices that support the AI speaker and are
            // registered to an account. Otherwise the rename is local only.
            if (isSupportedAISpeaker && thingsDevice.getBoolean("is_register_account", false)) {
                deviceIdForServer = AccountSyncManager.getInstance().checkRegisteredCommonServer(control, connectSdkDevice.mConnectableDevice);
            }

            List<String> deviceNames = getDeviceNameList(isSupportedAISpeaker, deviceIdForServer, deviceId);
            // The duplicate-name check comes before any server call. A clashing alias then returns
            // DUPLICATED_DATA and leaves both the server and the local alias unchanged.
            if (deviceNames != null && deviceNames.contains(alias)) {
                return ThingsModel.ControlReason.DUPLICATED_DATA;
            }

            // The server rename must succeed before the local alias changes. A null result gives
            // UNKNOWN and a false result gives SERVER_ERROR, and in both cases the local alias
            // stays as it was.
            if (deviceIdForServer != null) {
                TvCommonProxy.Result<Boolean> result = AccountSyncManager.getInstance().renameDeviceForServer(deviceIdForServer, alias);
                if (result == null) {
                    return ThingsModel.ControlReason.UNKNOWN;
                }

                if (!result.get()) {
                    return ThingsModel.ControlReason.SERVER_ERROR;
                }
            }

            thingsDevice.setAlias(alias);
            if (mListener != null) {
                mListener.onDeviceUpdated(thingsDevice);
            }

            DeviceManager.getInstance().updateDevice(thingsDevice);
        } else {
            CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    public void requestUpdateFeature(String deviceId, ThingsFeature.Feature thingsFeature) {
        if (deviceId == null || thingsFeature == null) {
            CLog.w(TAG, "requestUpdateFeature null param deviceId: " + deviceId + ", thingsFeature: " + thingsFeature);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "requestUpdateFeature deviceId: " + deviceId + ", thingsFeature: " + thingsFeature);

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice == null) {
            CLog.w(TAG, "requestUpdateFeature connectSdkDevice is null");
            return;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "requestUpdateFeature thingsDevice is null");
            return;
        }

        updateFeature(thingsDevice, thingsFeature);
    }

    public void showToast(final String deviceId, String message, String iconData) {
        if (TextUtils.isEmpty(message)) {
            CLog.w(TAG, "showToast message is empty");
            return;
        }

        // With a null deviceId the toast goes to every connected webOS TV. With a given id it is
        // sent to that device whether or not it is connected or is a webOS TV.
        if (deviceId == null) {
            ArrayList<ConnectSdkDevice> connectSdkDevices = new ArrayList<>(mConnectSdkDevices.values());

            if (!connectSdkDevices.isEmpty()) {
                for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
                    if (connectSdkDevice.isConnected() && connectSdkDevice.mConnectableDevice != null && ConnectSdkUtils.isWebOSTV(connectSdkDevice.mConnectableDevice)) {
                        ConnectSdkModelControl.showToast(connectSdkDevice.mConnectableDevice, message, iconData, null);
                    }
                }
            } else {
                CLog.w(TAG, "showToast devices not founded");
            }
        } else {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null) {
                ConnectSdkModelControl.showToast(connectSdkDevice.mConnectableDevice, message, iconData, null);
            }
        }
    }

    /**
     * Synchronized with stopLocalDiscovery so the mIsDiscovered flag, the discovery listener and
     * the stop timer change together. Fails with NETWORK_FAIL unless Wi-Fi is connected, and then
     * nothing else is touched.
     */
    public synchronized ThingsModel.ControlReason startLocalDiscovery(long time) {
        LmsModel.ConnectionState wifiConnectionState = NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI);

        if (wifiConnectionState != LmsModel.ConnectionState.CONNECTED) {
            return ThingsModel.ControlReason.NETWORK_FAIL;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery mIsDiscovered: " + mIsDiscovered);

        long stopTime = 0;

        if (mWorkerHandler != null) {
            if (mStopDiscoveryRunnable != null) {
                stopTime = mStopDiscoveryRunnable.getStopTimeMillis();
            }

            // The stop timer is only ever pushed later, never earlier. With `time` in
            // milliseconds: if a stop is due at now+30000 and time is 10000, the older timer is
            // kept; if time is 60000, it is replaced so discovery runs the full 60 seconds.
            if (stopTime < (System.currentTimeMillis() + time)) {
                if (mStopDiscoveryRunnable != null && mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
                }

                if (mWorkerHandler != null) {
                    mStopDiscoveryRunnable = new StopDiscoveryRunnable(time);
                    mWorkerHandler.postDelayed(mStopDiscoveryRunnable, time);
                }
            }
        }

        // Runs after the timer update on purpose. A repeated call while discovery is already on
        // still extends the stop time, but it does not add the listener or start discovery a
        // second time.
        if (mIsDiscovered) return ThingsModel.ControlReason.SUCCESS;
        mIsDiscovered = true;

        try {
            if (mDiscoveryManager != null) {
                // Syncs known devices before the listener is attached, so later discovery
                // callbacks apply to an up-to-date device set.
                syncConnectableDevice();
                mDiscoveryManager.addListener(mDiscoveryManagerListener);
                mDiscoveryManager.start(TAG, time);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (mListener != null) mListener.onLocalDiscoveryStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }

    public synchronized ThingsModel.ControlReason stopLocalDiscovery() {
        if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery mIsDiscovered: " + mIsDiscovered);

        // Returning early when discovery is off makes repeated calls harmless. The listener is not
        // told about a change that did not happen.
        if (!mIsDiscovered) {
            return ThingsModel.ControlReason.SUCCESS;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
        }

        try {
            if (mDiscoveryManager != null) {
                mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                mDiscoveryManager.stop(TAG);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // The flag is cleared even when stopping discovery throws, so a later startLocalDiscovery
        // can start it again.
        mIsDiscovered = false;

        if (mListener != null) mListener.onLocalDiscoveryStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        WirelessChargeManager.getInstance().unregisterListener(mIWirelessChargeManager);
        ServiceInfoManager.getInstance().unregisterListener(mServiceInfoManager);
        MediaShareManager.getInstance().unregisterListener(mIMediaShareManager);
        NotificationSettings.getInstance().unregisterListener(mINotificationSettings);
        AccountManager.getInstance().unregisterListener(mAccountListener);
        RegistrationDetector.getInstance().unregisterListener(mRegistrationDetector);
        NetworkManager.getInstance().unregisterListener(mINetworkManagerListener);
        PackageChecker.getInstance().unregisterListener("com.lge.app1", mCheckPackageChangedListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        LBSManager.getInstance().unregisterListener(mLbsListener);
        DeviceNameManager.getInstance().unregisterListener(mIDeviceNameManager);

        // inactive() still uses mListener here, so it must run before mListener is set to null at
        // the end of this method.
        inactive();
        clearDevices();

        // Discovery is stopped and the shared DiscoveryManager destroyed. The field is then
        // nulled, so a later initialize builds a fresh one.
        if (mDiscoveryManager != null) {
            mDiscoveryManager.removeListener(mDiscoveryManagerListener);
            mDiscoveryManager.stop();
            DiscoveryManager.destroy();
        }

        mDiscoveryManager = null;

        // Quitting the looper ends the worker thread. Tasks still queued on it are dropped, and
        // later posts are skipped because the handler is null.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        // Modules are shut down in the reverse order of their initialization.
        GyroscopeManager.getInstance().terminate();
        ConnectMouseManager.getInstance().terminate();
        ConnectSdkSubscription.getInstance().terminate();
        ConnectSdkRegisterManager.getInstance().terminate();

        mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
        mLaunchAppName = null;
        mFindBLEDeviceControlHandler.clear();
        mBlePoweronControlHandlers.clear();
        mUpdatedTimeForDevices = 0;
        mIsDiscovered = false;
        mIsActive = false;
        mListener = null;
        mContext = null;
    }
}
