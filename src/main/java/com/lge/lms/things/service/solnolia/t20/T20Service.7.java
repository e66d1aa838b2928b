package com.lge.lms.things.service.solnolia.t20;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.security.CertManager;
import com.lge.lms.security.InfoManager;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelUtils;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaApi;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaMqttManager;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.util.IdsMatcher;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PackageChecker;
import com.lge.lms.util.PushMessageManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class T20Service implements IThingsService {
    public static final String TAG = T20Service.class.getSimpleName();

    public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    private IThingsListener mListener = null;
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private boolean mIsDiscovered = false;
    private long mUpdatedTimeForDevices = 0;
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;


    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

    String mCountryCode = null;
    String mLanguageCode = null;

    private String mControlHandlerId = null;
    private ControlHandler mWaitDeviceControlHandler = null;

    @Override
    public boolean isSupported() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isSupported");
        // Always reports unsupported, whatever the state.
        return false;
    }

    @Override
    public List<ThingsDevice> getDevices() {
        ArrayList<ThingsDevice> devices = new ArrayList<>();
        // When not logged in, the cached devices are returned as they are, without a server
        // refresh or a state change.
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
            CLog.w(TAG, "getDevices not login");
            devices.addAll(mThingsDevices.values());
            return devices;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices");

        // The list is copied from the table. The ThingsDevice objects are shared, so the state
        // changes below also change the cached devices.
        devices.addAll(mThingsDevices.values());
        if (DataManager.getInstance().isActive()) {

            ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
            if (account != null && account.getAccountStatus() == ThingsModel.AccountStatus.LOGIN) {
                // Offline devices are shown as CONNECTING with an unknown detail state while the
                // server refresh triggered below is pending. Online devices are left untouched.
                for (ThingsDevice device : devices) {
                    if (device.isOnline() == true) continue;

                    device.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                    device.setDetailState(ThingsModel.DetailState.UNKNOWN);
                }
            }

            getDevicesFromServer(false);
        }

        return devices;
    }

    @Override
    public void initialize(Context context, IThingsListener listener) {

        // Non-null mContext means initialize already ran. terminate and unregisterReceiver reset
        // it to allow a new initialize.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "initialize listener: " + listener.hashCode());

        CertManager.getInstance().initialize(context);

        SolnoliaServerInfo.init();
        SolnoliaApi.Service.init();

        mContext = context;
        mListener = listener;

        mThingsDevices.clear();
        mIsDiscovered = false;
        mUpdatedTimeForDevices = 0;
        mLaunchAppName = LmsUtil.getAppName(mContext, "com.misalor.nuts");
        mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, "com.misalor.nuts"));

        DataManager.getInstance().registerListener(mIDataManager);
        AwarenessManager.getInstance().registerListener(mAwarenessListener);
        ScannerManager.getInstance().registerListener(mScannerManagerListener);
        AccountManager.getInstance().registerListener(mAccountListener);
        SolnoliaMqttManager.getInstance().setListener(mISolnoliaMqttListener);
        PushMessageManager.getInstance().registerListener(mIPushMessageManager);
        PackageChecker.getInstance().registerListener("com.misalor.nuts", mCheckPackageChangedListener);
        NotificationSettings.getInstance().registerListener(mNotificationSettings);
        LBSManager.getInstance().registerListener(mILBSManager);

        registerReceiver();

        restoreDevice();
        setCountry();

        // Creates a dedicated looper thread. Proxy init, client and push registration and
        // monitoring all run on it, in that order, after initialize has returned.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SolnoliaProxy.getInstance().init(mCountryCode, mLanguageCode, mISolnoliaProxy);
                            registerClient();
                            registerPush();
                            startMonitoring();
                        }
                    });
                }
                // Blocks for the life of the thread. It only returns once terminate quits
                // mWorkerLooper.
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        // Every path reports through controlHandler in the finally block. Any exception is
        // reported as UNKNOWN.
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
                CLog.w(TAG, "inactive device not login");

                result = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }

            // Without the stored subscription id, nothing can be unsubscribed, and this is
            // reported as LOGIN_FAIL.
            String lgCorrelationId = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
            if (lgCorrelationId == null) {
                CLog.w(TAG, "inactive failed cert info");
                result = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }
            result = SolnoliaMqttManager.getInstance().unsubscribe(lgCorrelationId);
            return;

        } catch (Exception e) {
            result = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            if (controlHandler != null) controlHandler.finish(result);
        }
    }

    @Override
    public boolean isActive() {
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
            CLog.w(TAG, "isActiveDevice device not login");
            return false;
        }

        return SolnoliaMqttManager.getInstance().isSubscribed();
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLogin");

        return AccountManager.getInstance().isLogin(mSolnoliaAccountType);
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "login");
        ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
        // Login is only started when an account exists and is not yet logged in. Otherwise the
        // handler finishes with UNKNOWN, including when the account is null.
        if (account != null && account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            AccountManager.getInstance().login(controlHandler, mSolnoliaAccountType);
            return;
        }
        // This throws if controlHandler is null.
        controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "logout");
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            AccountManager.getInstance().logout(controlHandler, mSolnoliaAccountType);
            return;
        }
        controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId, ComponentName componentName) {
        if (controlHandler == null || deviceId == null) {
            CLog.w(TAG, "registerDevice controlHandler null parameter ch: " + controlHandler + ", deviceId: " + deviceId);
            return;
        }

        // Only one registration may run at a time. A new request is cancelled while the stored
        // handler is neither cancelled nor finished.
        ControlHandler currentControlHandler = ControlManager.getInstance().getControlHandler(mControlHandlerId);
        if (currentControlHandler != null && !currentControlHandler.isCanceled()&& !currentControlHandler.isFinished()) {
            CLog.w(TAG, "registerDevice current request canceled");
            controlHandler.cancel();
        } else {
            mControlHandlerId = controlHandler.getId();

            ThingsModel.ControlReason result;
            ThingsDevice device = mThingsDevices.get(deviceId);
            // Only known devices flagged "is_ble_t20" take the BLE path. Unknown ids go to the
            // WIFI path.
            if (device != null && device.getBoolean("is_ble_t20", false) == true) {
                result = registerDeviceOnBle(controlHandler, deviceId, componentName);
            } else {
                result = registerDeviceOnWifi(controlHandler, deviceId, componentName);
            }

            // A cancel during registration overrides whatever result the BLE or WIFI path
            // returned.
            if (controlHandler.isCanceled() == true) result = ThingsModel.ControlReason.CANCELED;

            if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice end deviceId: " + deviceId + ", result: " + result);
            controlHandler.finish(result);
        }
    }

    public void registerReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerReceiver");

        IntentFilter intentFilter = new IntentFilter();
        // Locale changes are received so the country and language can be refreshed.
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");

        try {
            if (mContext != null) {
                mContext.registerReceiver(mCheckPackageChangedReceiver, intentFilter);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, final String alias) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            final ThingsDevice device = mThingsDevices.get(deviceId);
            if (device == null) {
                CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId);
                result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            SolnoliaProxy.Result<Boolean> solnoliaResult = SolnoliaProxy.getInstance().renameDevice(device.getServiceId(), alias);
            // The alias is set locally, saved and announced only after the server accepts it.
            if (solnoliaResult.get() == true) {
                device.setAlias(alias);

                DeviceManager.getInstance().updateDevice(device);
                notiDeviceUpdated(device);

                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                result = SolnoliaModelUtils.convertControlReason(solnoliaResult.getResultCode());
                // A failure with no result code is reported as SERVER_ERROR, not as the converted
                // value.
                if (solnoliaResult.getResultCode() == null) result = ThingsModel.ControlReason.SERVER_ERROR;
            }

            return;
        } finally {
            // Finishes even when an exception is thrown. Callers always get a result unless
            // controlHandler is null.
            controlHandler.finish(result);
        }
    }

    public void setAccountType(ThingsModel.AccountType type) {
        mSolnoliaAccountType = type;
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery isDiscovered: " + mIsDiscovered);
        mIsDiscovered = true;
        // The WIFI and BLE scans both run for 30 * 1000 = 30,000 ms under this class's tag.
        ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG, 30 * 1000);
        ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 30 * 1000, 1);
        if (controlHandler != null) controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery isDiscovered: " + mIsDiscovered);
        // BLE is stopped here. The private overload stops WIFI and clears the discovery flag.
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
        stopLocalDiscovery();
        controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovery " + mIsDiscovered);
        return mIsDiscovered;
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        clearDevices();

        if (mWorkerHandler != null) {
            // Teardown is posted to the worker thread so it runs after any work already queued
            // there. The looper is quit last, after monitoring has stopped and push is
            // unregistered.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopMonitoring();
                    unregisterPush();

                    if (mWorkerLooper != null) {
                        mWorkerLooper.quit();
                        mWorkerLooper = null;
                    }
                }
            });
            // Cleared straight away, so anything that checks it afterwards skips posting to a
            // looper that is shutting down.
            mWorkerHandler = null;
        }

        // This also nulls mContext, which is set to null again further down.
        unregisterReceiver();

        LBSManager.getInstance().unregisterListener(mILBSManager);
        PackageChecker.getInstance().unregisterListener("com.misalor.nuts", mCheckPackageChangedListener);
        PushMessageManager.getInstance().unregisterListener(mIPushMessageManager);
        SolnoliaMqttManager.getInstance().setListener(null);
        AccountManager.getInstance().unregisterListener(mAccountListener);
        ScannerManager.getInstance().unregisterListener(mScannerManagerListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        DataManager.getInstance().unregisterListener(mIDataManager);
        NotificationSettings.getInstance().unregisterListener(mNotificationSettings);
        CertManager.getInstance().terminate();

        mCountryCode = null;
        mLanguageCode = null;
        mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
        mLaunchAppName = null;
        mIsDiscovered = false;
        mUpdatedTimeForDevices = 0;

        mThingsDevices.clear();

        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            ThingsDevice device = mThingsDevices.get(deviceId);
            if (device == null) {
                CLog.w(TAG, "unregisterDevice device not founded deviceId: " + deviceId);
                result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
                CLog.w(TAG, "unregisterDevice device not login");
                result = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "unregisterDevice");

            SolnoliaProxy.Result<Boolean> solnoliaResult = SolnoliaProxy.getInstance().deleteDevice(device.getServiceId());
            // The converted code is always overwritten below: SUCCESS on success, SERVER_ERROR
            // otherwise.
            result = SolnoliaModelUtils.convertControlReason(solnoliaResult.getResultCode());
            if (solnoliaResult.get() == true) {

                DeviceManager.getInstance().removeDevice(deviceId);

                IdsMatcher.getInstance().clear(deviceId);

                // The counts before and after removal let monitoring react to the
                // registered-device count changing, for example dropping to zero.
                int before = getRegistrationDeviceSize();
                notiDeviceRemoved(deviceId);
                checkDeviceMonitoring(before, getRegistrationDeviceSize());

                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                result = ThingsModel.ControlReason.SERVER_ERROR;
            }
            return;

        } finally {
            controlHandler.finish(result);
        }
    }

    public void unregisterReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterReceiver");

        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mCheckPackageChangedReceiver);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        mContext = null;
    }

    private void stopLocalDiscovery() {
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG);
        mIsDiscovered = false;
    }

    /**
     * Looks for a device matching d, first among all known devices and then among the ones that
     * appear later. Returns null if the handler is cancelled or finished first, or if an exception
     * is thrown.
     */
    private ThingsDevice findDevice(ControlHandler controlHandler, ThingsDevice d, boolean findOffline) {

        ThingsDevice findDevice = null;
        try {
            ArrayList<String> discovered = new ArrayList<>();
            // Snapshot of the known keys. It is the baseline for working out which devices
            // appeared while waiting.
            discovered.addAll(mThingsDevices.keySet());

            findDevice = doFindDevice(controlHandler, discovered, d, findOffline);
            if (findDevice == null) {
                // The WIFI scan is requested for 60 * 60 * 1000 = 3,600,000 ms, one hour. The
                // finally block stops it under the same tag whatever way the search ends.
                ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG + "findDevice", 60 * 60 * 1000);

                // wait for changes and check only the devices that appeared since the last check
                while (controlHandler.isCanceled() != true && controlHandler.isFinished() != true) {
                    // Stored before waiting so other code can reach the handler that is currently
                    // blocked in this loop.
                    mWaitDeviceControlHandler = controlHandler;
                    // Blocks this thread until the handler is signalled or the wait expires. The
                    // limit is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days, so
                    // in practice only cancel, finish or a wake-up ends the wait.
                    controlHandler.waitPrepare(7 * 24 * 60 * 60 * 1000, "findDevice");

                    ArrayList<String> current = new ArrayList<>();
                    current.addAll(mThingsDevices.keySet());
                    current.removeAll(discovered);
                    discovered.clear();
                    discovered.addAll(mThingsDevices.keySet());

                    findDevice = doFindDevice(controlHandler, current, d, findOffline);
                    if (findDevice != null) break;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG + "findDevice");
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "findDevice device: " + findDevice);

        return findDevice;
    }

}
