package com.lge.lms.things.service.solnolia.lss;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsResourceUtil;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.lss.local.LssLbsConnectionManager;
import com.lge.lms.things.service.solnolia.lss.local.LssPairingManager;
import com.lge.lms.things.service.solnolia.lss.local.LssRegistrationManager;
import com.lge.lms.things.service.solnolia.lss.local.LssWifiSyncManager;
import com.lge.lms.things.service.solnolia.lss.model.LssModel;
import com.lge.lms.things.service.solnolia.lss.model.LssModelCommon;
import com.lge.lms.things.service.solnolia.lss.model.LssModelUtils;
import com.lge.lms.things.service.solnolia.lss.remote.LssApi;
import com.lge.lms.things.service.solnolia.lss.remote.LssProxy;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaApi;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.things.service.util.HeavyControlManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.IdsMatcher;
import com.lge.lms.util.JsonHelper;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PushMessageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class LssService implements IThingsService{
    public static final String TAG = "LssService";

    private static final String PACKAGE_NAME_SOLNOLIA = "com.misalor.nuts";
    private static final String CLASS_NAME_SOLNOLIA = "com.misalor.nuts.MainActivity";
    private static final String EXTRA_ACCOUNT_TYPE = "accountType";
    private static final String EXTRA_ACCOUNT_USER_ID = "accountUserId";
    private static final String EXTRA_ACCOUNT_USER_NAME = "accountUserName";
    private static final String EXTRA_CALL_PACKAGE = "callPackage";
    private static final String EXTRA_DEVICE_ID = "deviceId";
    private static final String EXTRA_DEVICE_TYPE = "deviceType";
    private static final String EXTRA_MODEL_NAME = "modelName";
    private static final String EXTRA_REQUEST_TYPE = "requestType";

    public ThingsModel.AccountType mLssAccountType = ThingsModel.AccountType.SOLNOLIA;

    private static final boolean USE_PUSH = false;
    private static final boolean USE_MONITORING = false;
    private static final boolean USE_CONTROL_POLLING = true;
    private static final boolean USE_MONITORING_POLLING = false;

    private AwarenessListener mAwarenessListener = new AwarenessListener() {

        @Override
        public void onIsInterestPackageResumed(boolean isInterest) {
            if (isInterest) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onIsInterestPackageResumed isInterest: " + isInterest);
                }
                // refresh devices when the package resumes
                getDevicesFromServer(false);
            }
        }

        @Override
        public void onStartListening() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStartListening");
            }
            startMonitoring();
        }

        @Override
        public void onStopListening() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStopListening");
            }
            stopMonitoring();
        }
    };

    private void startMonitoring() {
    }

    private void stopMonitoring() {
    }

    private DataManager.IDataManager mIDataManager = new DataManager.IDataManager() {
        @Override
        public void onDataStatusChanged(boolean isActive) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDataStatusChanged isActive: " + isActive);
            }
            if (isActive) {
                registerPush();
                startMonitoring();
            } else {
                stopMonitoring();
                unregisterPush();
                disableDevices();
            }
        }
    };

    /**
     * Array layout: [0] push type, [1] service id, [2] code or report. Arrays shorter than three
     * entries throw and are only logged.
     */
    private PushMessageManager.IPushMessageManager mIPushMessageManager = new PushMessageManager.IPushMessageManager() {
        @Override
        public void onMessageReceived(String[] mqttResultArray) {
            if (mqttResultArray == null) {
                CLog.w(TAG, "onMessageReceived data is null");
                return;
            }

            try {
                // [0] push type, [1] service id of the device, [2] push code or status report
                String pushType = mqttResultArray[0];
                String serviceId = mqttResultArray[1];
                String pushCode = null;
                String report = null;

                if ("DEVICE_PUSH".equals(pushType)) {
                    pushCode = mqttResultArray[2];
                } else if ("DEVICE_STATUS".equals(pushType)) {
                    report = mqttResultArray[2];
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onMessageReceived result: " + serviceId + " " + pushType
                            + "  pushCode:  "
                            + pushCode + ", report: " + report);
                }

                if (mWorkerHandler != null) {
                    if (pushCode != null) {
                        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA,
                                serviceId);
                        ThingsDevice device = mThingsDevices.get(deviceId);
                    }

                    if (report != null) {
                        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA,
                                serviceId);
                        ThingsDevice device = mThingsDevices.get(deviceId);
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        @Override
        public void onTokenRefresh(String token) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onTokenRefresh");
            }
            // Re-registration after a token change happens only while logged in.
            if (AccountManager.getInstance().isLogin(mLssAccountType)) {
                unregisterPush();
                registerPush();
            }
        }
    };

    private boolean registerPush() {
        return false;
    }

    private boolean unregisterPush() {
        return false;
    }

    private String mLastToken = null;
    private String mLastUserNumber = null;

    private SolnoliaProxy.ISolnoliaProxy mISolnoliaProxy = new SolnoliaProxy.ISolnoliaProxy() {

        // When no token is available, the last token that was seen is returned.
        @Override
        public String onGetAccessToken() {
            String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
            if (accessToken == null)
                return mLastToken;
            else {
                mLastToken = accessToken;
                return accessToken;
            }
        }

        // A null user number falls back to the last one seen. With no account at all, null is
        // returned.
        @Override
        public String onGetUserNumber() {
            ThingsAccount account = AccountManager.getInstance().getAccount(mLssAccountType);
            if (account != null) {
                String userNumber = account.getUserNo();
                if (userNumber == null)
                    return mLastUserNumber;
                else {
                    mLastUserNumber = userNumber;
                    return userNumber;
                }
            }
            return null;
        }

        @Override
        public void checkResultCode(String resultCode) {
        }
    };

    private IThingsListener mListener = null;

    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private boolean mIsSupportSolnoliaModelType = true;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<String, ThingsDevice>();

    private List<String> mNotificationIds = new ArrayList<String>();

    private boolean mIsDiscovered = false;

    String mSolnoliaUseMode = null;
    String mCountryCode = null;
    String mLanguageCode = null;

    private Hashtable<String, String> mLastControlTable = new Hashtable<String, String>();
    private Hashtable<String, ControlPollingData> mControlPollingTable = new Hashtable<String, ControlPollingData>();

    /**
     * Back-off delays for re-reading a device's state after a control command, in milliseconds.
     * The first read waits 1 s; after each failed read the next waits 5 s, then 10 s. After the
     * third failure polling stops for that device.
     */
    private static final long[] CONTROL_POLLING_TIME_TABLE = {
            1 * 1000,
            5 * 1000,
            10 * 1000 };

    class ControlPollingData {
        public int index;
        public ThingsDevice thingsDevice;
    }

    private class ControlPollingRunnable implements Runnable {
        private String mDeviceId;

        ControlPollingRunnable(String deviceId) {
            this.mDeviceId = deviceId;
        }

        /**
         * Runs on the worker thread. It re-reads the device state once. If the read fails and a
         * later delay is left, it reposts itself with that delay. Otherwise it drops the device's
         * entry from the polling table. A successful read also drops the entry, so one command
         * gives at most three reads. For example, with a failure at index 0, index becomes 1 and
         * the next read waits 5 s.
         */
        @Override
        public void run() {
            // The entry may have been reset to index 0 by a newer control command while this
            // runnable was waiting. In that case the next failure restarts the back-off from the 5
            // s step.
            ControlPollingData controlPollingData = mControlPollingTable.get(this.mDeviceId);
            if (controlPollingData != null) {
                if (!getDeviceFromServerInternal(controlPollingData.thingsDevice)) {
                    controlPollingData.index++;
                    if (controlPollingData.index < CONTROL_POLLING_TIME_TABLE.length) {
                        if (mWorkerHandler != null) {
                            mWorkerHandler.postDelayed(this,
                                    CONTROL_POLLING_TIME_TABLE[controlPollingData.index]);
                            return;
                        }
                    }
                }
            }
            // This is reached on success, on running out of delays, or when no worker handler
            // remains. Removing the entry lets the next control command start a fresh polling
            // cycle instead of only resetting the index.
            synchronized (mControlPollingTable) {
                mControlPollingTable.remove(this.mDeviceId);
            }
        }
    }

    private ScannerManager.IScannerManager mScannerManagerListener = new ScannerManager.IScannerManager() {

        @Override
        public void onAddedScanInfo(LmsModel.ScanNetworkType scanType, final String id,
                final Object scanInfo) {
            if (scanType == LmsModel.ScanNetworkType.WIFI) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleScanInfo(id, scanInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdatedScanInfo(LmsModel.ScanNetworkType scanType, final String id,
                final Object scanInfo) {
            if (scanType == LmsModel.ScanNetworkType.WIFI) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handleScanInfo(id, scanInfo);
                        }
                    });
                }
            }
        }

        @Override
        public void onRemovedScanInfo(LmsModel.ScanNetworkType scanType, String id) {

        }

        @Override
        public void onScanStatusChanged(LmsModel.ScanNetworkType scanType,
                LmsModel.OnOffStatus scanStatus) {

        }
    };

    private HashMap<String, String> mModelTypeMap = new HashMap<String, String>();

    private LBSManager.ILBSManager mILBSManager = new LBSManager.ILBSManager() {

        @Override
        public void onAddDevice(final LBSManager.LBSDevice lbsDevice) {
            if (lbsDevice == null) {
                CLog.w(TAG, "onAddDevice lsbsDevice is null");
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLbsDevice(lbsDevice);
                    }
                });
            }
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
                        handleLbsDevice(lbsDevice);
                    }
                });
            }
        }

        @Override
        public void onRemoveDevice(final String id) {
            if (TextUtils.isEmpty(id)) {
                CLog.w(TAG, "onRemoveDevice id is empty");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRemoveDevice id: " + id);
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        int before = getRegistrationDeviceSize();
                        notiDeviceRemoved(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, id));
                        int current = getRegistrationDeviceSize();
                        checkDeviceMonitoring(before, current);
                    }
                });
            }
        }

        @Override
        public void onNearDevice(final LBSManager.LBSDevice lbsDevice) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LssPairingManager.getInstance().onNear(lbsDevice);
                    }
                });
            }
        }
    };

    private AccountManager.IAccountManager mAccountListener = new AccountManager.IAccountManager() {

        @Override
        public void onLoginStatusChanged(ThingsModel.AccountType accountType,
                final ThingsModel.AccountStatus accountStatus) {
            if (accountType == null) {
                return;
            }
            if (accountType != mLssAccountType) {
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType
                        + ", accoutStatus: " + accountStatus);
            }

            setCountry();

            // setCountry has already queued the proxy setup on the worker thread. It therefore
            // runs before the login work posted below.
            if (accountStatus == ThingsModel.AccountStatus.LOGIN) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onAccountStatusChanged(ThingsModel.ServiceType.SOLNOLIA,
                                        accountStatus);
                            }
                            getDevicesFromServer(false);
                            registerPush();
                            startMonitoring();
                        }
                    });
                }

            } else if (accountStatus == ThingsModel.AccountStatus.LOGOUT) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Resetting the timestamp lets the next login fetch devices at once.
                            // The stored devices are cleared before the in-memory ones.
                            mUpdatedTimeForDevices = 0;
                            stopMonitoring();
                            unregisterPush();
                            DeviceManager.getInstance().clearDevices(ThingsModel.ServiceType.SOLNOLIA);
                            clearDevices();
                            if (mListener != null) {
                                mListener.onAccountStatusChanged(ThingsModel.ServiceType.SOLNOLIA,
                                        accountStatus);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onAccountInfoChanged(ThingsModel.AccountType accountType) {

        }

        @Override
        public void onTokenUpdated(ThingsModel.AccountType accountType) {
            if (accountType == null) {
                return;
            }
            if (accountType != mLssAccountType) {
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onTokenUpdated");
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        getDevicesFromServer(false);
                        registerPush();
                        startMonitoring();
                    }
                });
            }
        }

        @Override
        public void onTokenExpired(ThingsModel.AccountType accountType) {

        }
    };

    /**
     * Removes each device and reports it one by one. The key snapshot lets the loop remove entries
     * safely; the final clear catches any added meanwhile.
     */
    private void clearDevices() {
        ArrayList<String> arrayList = new ArrayList<String>(mThingsDevices.keySet());
        for (String id : arrayList) {
            synchronized (mThingsDevices) {
                mThingsDevices.remove(id);
            }
            if (mListener != null) {
                mListener.onDeviceRemoved(ThingsModel.ServiceType.SOLNOLIA, id);
            }
        }
        synchronized (mThingsDevices) {
            mThingsDevices.clear();
        }
    }

    private long mUpdatedTimeForDevices = 0;

    /**
     * Refreshes the whole device list from the server. It only runs for the system UID and a
     * logged-in account. Unforced calls within 5 s of the last start are dropped. For example,
     * resume, token update and getDevices() arriving together trigger one fetch. The timestamp is
     * set before the work is queued, so queued-but-unfinished fetches also count.
     */
    private void getDevicesFromServer(boolean forceUpdate) {
        if (!ExternalUtils.isSystemUid(mContext)) {
            CLog.w(TAG, "getDevicesFromServer not need");
            return;
        }
        if (!AccountManager.getInstance().isLogin(mLssAccountType)) {
            CLog.w(TAG, "getDevicesFromServer not login");
            return;
        }
        if (!forceUpdate) {
            if (System.currentTimeMillis() - mUpdatedTimeForDevices < 5 * 1000) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDevicesFromServer is updating");
                }
                return;
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevicesFromServer start updating isForce: " + forceUpdate);
        }
        // Set before posting so callers on other threads are throttled right away. A failed fetch
        // still blocks unforced retries for 5 s.
        mUpdatedTimeForDevices = System.currentTimeMillis();

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {

                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    try {
                        String accessToken = AccountManager.getInstance().getAccessToken(
                                mLssAccountType);
                        LssProxy.Result<List<LssApi.GetDevices.Response>> result = LssProxy
                                .getInstance()
                                .getDevices(accessToken, mCountryCode);
                        // A null list means the request failed, as opposed to an empty account.
                        // Devices are only marked offline in that case, never removed.
                        List<LssApi.GetDevices.Response> deviceList = result.get();
                        if (deviceList == null) {
                            CLog.w(TAG, "getDevicesFromServer getDeviceList fail");

                            // disable devices when no response
                            disableDevices();

                            return;
                        }

                        // Start by assuming every registered device is gone, then strike out each
                        // id the server returns. Local, unregistered pairing candidates are never
                        // deleted by this sweep.
                        List<String> deleteIds = new ArrayList<String>();
                        List<ThingsDevice> tempDevices = new ArrayList<ThingsDevice>(mThingsDevices
                                .values());
                        for (ThingsDevice device : tempDevices) {
                            if (!device.isRegistered()) {
                                continue;
                            }
                            deleteIds.add(device.getDeviceId());
                        }

                        if (!deviceList.isEmpty()) {
                            for (LssApi.GetDevices.Response deviceInfo : deviceList) {
                                String deviceId = ThingsDevice.getDeviceId(
                                        ThingsModel.ServiceType.SOLNOLIA,
                                        deviceInfo.deviceId);
                                // The id is struck out before the type check. A device of an
                                // unsupported type that is still on the server is therefore
                                // neither deleted nor updated.
                                deleteIds.remove(deviceId);

                                ThingsModel.DeviceType deviceType = LssModel.DeviceType
                                        .getDeviceType(deviceInfo.deviceType);
                                if (!LssModelCommon.isSupported(deviceType)) {
                                    CLog.w(TAG, "getDevicesFromServer not supported device type");
                                    continue;
                                }
                                LssProxy.Result<LssApi.Response> deviceState = LssProxy
                                        .getInstance()
                                        .getDeviceState(accessToken, mCountryCode, deviceInfo.deviceId);

                                handleDevice(deviceInfo, deviceState.get());
                            }
                        }

                        // Removal order: persistent store first, then the in-memory table and
                        // listener. The registered count is checked around each removal so that
                        // losing the last device stops monitoring and push.
                        for (String deviceId : deleteIds) {
                            DeviceManager.getInstance().removeDevice(deviceId);

                            int before = getRegistrationDeviceSize();
                            notiDeviceRemoved(deviceId);
                            int current = getRegistrationDeviceSize();
                            checkDeviceMonitoring(before, current);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * Single-device refresh requested through getDevice(). It is skipped for unknown devices,
     * devices that are offline, and devices that are not registered. The actual request runs on
     * the worker thread.
     */
    private void getDeviceFromServer(final String deviceId) {
        final ThingsDevice device = mThingsDevices.get(deviceId);
        if (device == null) {
            CLog.w(TAG, "getDeviceFromServer not found device: " + deviceId);
            return;
        } else if (!device.isOnline() || !device.isRegistered()) {
            CLog.w(TAG, "getDeviceFromServer not online device: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDeviceFromServer deviceId: " + deviceId);
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {

                @Override
                public void run() {
                    getDeviceFromServerInternal(device);
                }
            });
        }
    }

    /**
     * Rebuilds a server-style device record from the cached device, so handleDevice can treat it
     * like a list entry. It returns false on a missing token or any exception, which the polling
     * runnable counts as a failed attempt.
     */
    private boolean getDeviceFromServerInternal(ThingsDevice device) {
        try {
            String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
            if (accessToken == null) {
                CLog.w(TAG, "getDeviceFromServerInternal token is null");
                return false;
            }

            LssApi.GetDevices.Response deviceInfo = new LssApi.GetDevices.Response();
            deviceInfo.deviceId = device.getServiceId();
            deviceInfo.deviceType = LssModel.DeviceType.getDeviceCode(device.getDeviceType());
            deviceInfo.modelName = device.getModelName();
            deviceInfo.alias = device.getAlias();
            LssProxy.Result<LssApi.Response> deviceState = LssProxy.getInstance()
                    .getDeviceState(accessToken, mCountryCode, device.getServiceId());

            return handleDevice(deviceInfo, deviceState.get());
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return false;
        }
    }

    /**
     * Merges one device from the server list with its state response. It returns true when the
     * device's state changed or it was newly created. Polling treats true as "done", so a null or
     * empty state response must return false to keep polling going. The finally blocks make sure
     * listeners are told about every change made before an early return.
     */
    private boolean handleDevice(LssApi.GetDevices.Response deviceInfo, LssApi.Response deviceState) {
        if (deviceInfo == null) {
            CLog.w(TAG, "handleDevice null parameter deviceInfo: " + deviceInfo);
            return false;
        } else if (deviceInfo.deviceId == null
                || deviceInfo.alias == null
                || deviceInfo.modelName == null
                || deviceInfo.deviceType == null) {
            CLog.w(TAG, "handleDevice lack of device info");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleDevice deviceInfo device id: " + deviceInfo.deviceId + ", alias: "
                    + deviceInfo.alias + ", reportable: " + deviceInfo.reportable);
        }

        boolean needToUpdate = false;
        ThingsDevice device = mThingsDevices.get(ThingsDevice
                .getDeviceId(ThingsModel.ServiceType.SOLNOLIA, deviceInfo.deviceId));
        // Known device: update it in place and notify only if something differed. needToUpdate is
        // read in the finally block, so changes made before the "no response" return are still
        // announced.
        if (device != null) {
            try {
                device.setIsOnline(true);
                if (!device.isRemote()) {
                    device.setIsRemote(true);
                    needToUpdate = true;
                }

                // getAlias() is assumed non-null here. Every device built by this class passes the
                // alias, or a fallback name, as the last constructor argument.
                if (!device.getAlias().equals(deviceInfo.alias)) {
                    device.setName(deviceInfo.alias);
                    device.setAlias(deviceInfo.alias);
                    needToUpdate = true;
                }

                if (deviceInfo.reportable) {
                    device.putData("is_t20", Boolean.TRUE);
                }

                // A reachable server with no state body means the device itself is offline. The
                // device stays online in the list but is shown as disconnected. Features are
                // cleared only for registered devices, so a local pairing candidate keeps its
                // pairing features.
                if (deviceState == null || (deviceState.response == null
                        && deviceState.responseArray == null)) {
                    if (device.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED) {
                        device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                        device.setDetailState(ThingsModel.DetailState.UNKNOWN);
                        needToUpdate = true;
                    }
                    if (device.isRegistered()
                            && device.getFeatures() != null
                            && !device.getFeatures().isEmpty()) {
                        device.clearFeature();
                        needToUpdate = true;
                    }

                    CLog.w(TAG, "handleDevice deviceState not response: " + device.getName());
                    return false;
                }

                // update device state
                if (device.getConnectionState() != ThingsModel.ConnectionState.CONNECTED) {
                    device.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                    needToUpdate = true;
                }

                // The profile is fetched only once per device, while its supported-feature list is
                // empty. Result code "0" is the only success value accepted from this API.
                if (device.getSupportedFeatures().isEmpty()) {
                    String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
                    LssProxy.Result<LssApi.Response> result = LssProxy.getInstance()
                            .getDeviceProfile(accessToken, mCountryCode, deviceInfo.deviceId);
                    if (result != null && result.getResultCode() != null && result.getResultCode().equals("0")) {
                        LssModelCommon.setSupportedFeatures(device, result.get());
                    }

                }

                // setFeatures receives the listener only for known devices. A new device is
                // announced as a whole by notiDeviceAdded in its finally block instead.
                boolean result = LssModelCommon.setFeatures(device, deviceState, mListener);
                if (result || needToUpdate) {
                    needToUpdate = true;
                }
                return needToUpdate;
            } finally {
                if (needToUpdate) {
                    notiDeviceUpdated(device);
                }
            }
        } else {
            try {
                ThingsModel.DeviceType deviceType = LssModel.DeviceType
                        .getDeviceType(deviceInfo.deviceType);
                // The alias is used both as the display name and as the last name argument. The
                // raw server type code is kept as the model code.
                device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA,
                        deviceInfo.deviceId, deviceType,
                        deviceInfo.alias, deviceInfo.modelName, deviceInfo.deviceType,
                        deviceInfo.alias);

                device.setIsSupportRegister(true);
                device.setIsRegistered(true);
                device.setIsRemote(true);
                device.setIsOnline(true);

                if (deviceInfo.reportable) {
                    device.putData("is_t20", Boolean.TRUE);
                }

                if (deviceState == null || (deviceState.response == null
                        && deviceState.responseArray == null)) {
                    device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                    device.setDetailState(ThingsModel.DetailState.UNKNOWN);
                    CLog.w(TAG, "handleDevice deviceState not response: " + device.getName());
                    return false;
                }

                // update device state
                device.setConnectionState(ThingsModel.ConnectionState.CONNECTED);

                String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
                LssProxy.Result<LssApi.Response> result = LssProxy.getInstance()
                        .getDeviceProfile(accessToken, mCountryCode, deviceInfo.deviceId);
                if (result != null && result.getResultCode() != null && result.getResultCode().equals("0")) {
                    LssModelCommon.setSupportedFeatures(device, result.get());
                }

                LssModelCommon.setFeatures(device, deviceState, null);
                return true;
            } finally {
                // Order matters here: persist first, then put into the table through
                // notiDeviceAdded. The registered count is taken before and after, so the first
                // registered device can trigger monitoring and push.
                storeDevice(device);

                int before = getRegistrationDeviceSize();
                notiDeviceAdded(device);
                int current = getRegistrationDeviceSize();
                checkDeviceMonitoring(before, current);
            }
        }
    }

    private void storeDevice(ThingsDevice device) {
        if (device == null)
            return;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "storeDevice : " + device.getDeviceId());
        }
        DeviceManager.getInstance().addDevice(device);
    }

    /**
     * Reloads the devices saved for this service type into the table, marked offline and
     * disconnected with features cleared. It is called only from initialize.
     */
    private void restoreDevice() {
        List<ThingsDevice> list = DeviceManager.getInstance().getDevices(
                ThingsModel.ServiceType.SOLNOLIA);
        if (list == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDevice : " + list.size());
        }
        for (ThingsDevice device : list) {
            device.setIsOnline(false);
            device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            device.setDetailState(ThingsModel.DetailState.UNKNOWN);
            device.clearFeature();
            notiDeviceAdded(device);
        }
    }

    private List<String> getPushConfig() {
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "getPushConfig data inActive");
            return null;
        }
        if (!AccountManager.getInstance().isLogin(mLssAccountType)) {
            CLog.w(TAG, "getPushConfig not login");
            return null;
        }
        String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
        LssProxy.Result<LssApi.Push.Response> result = LssProxy.getInstance()
                .push(accessToken, mCountryCode);
        if (result != null && result.get() != null) {
            return result.get().deviceIds;
        }
        return null;
    }

    private void syncPushConfig(String accessToken) {
        if (accessToken == null) {
            CLog.e(TAG, "syncPushConfig invalid param");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncPushConfig");
        }

        List<String> subscribingList = getPushConfig();
        if (subscribingList == null) {
            subscribingList = new ArrayList<String>();
        }

        List<String> deviceList = new ArrayList<String>();
        synchronized (mThingsDevices) {
            List<ThingsDevice> tempDevices = new ArrayList<ThingsDevice>(mThingsDevices.values());
            for (ThingsDevice device : tempDevices) {
                if (device.isRegistered()) {
                    deviceList.add(device.getServiceId());
                }
            }
        }

        for (String deviceId : deviceList) {
            setPushConfig(accessToken, subscribingList, deviceId, false);
        }
    }

    private void setPushConfig(String accessToken, List<String> subscribingList, String deviceId,
            boolean showPush) {
        if (deviceId == null) {
            CLog.w(TAG, "setPushConfig null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setPushConfig deviceId: " + deviceId + ", isReject: " + showPush);
        }
        if (!showPush) {
            if (!subscribingList.contains(deviceId)) {
                LssProxy.getInstance().subscribePush(accessToken, mCountryCode, deviceId);
            }
        } else {
            if (subscribingList.contains(deviceId)) {
                LssProxy.getInstance().unsubscribePush(accessToken, mCountryCode, deviceId);
            }
        }
    }

    private void disablePush(String accessToken) {
        if (accessToken == null) {
            CLog.e(TAG, "disablePush invalid param");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "disablePush");
        }

        List<String> subscribingList = getPushConfig();
        if (subscribingList == null) {
            subscribingList = new ArrayList<String>();
        }
        for (String deviceId : subscribingList) {
            LssProxy.getInstance().unsubscribePush(accessToken, mCountryCode, deviceId);
        }
    }

    /**
     * Marks every online registered device offline and reports it. Local candidates are left
     * alone. The detail state tells "no data connection" apart from other causes.
     */
    private void disableDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "disableDevices");
        }
        // Snapshot of the values, so updates reported to listeners cannot disturb the iteration.
        List<ThingsDevice> tempDevices = new ArrayList<ThingsDevice>(mThingsDevices.values());
        for (ThingsDevice device : tempDevices) {
            if (device.isOnline() && device.isRegistered()) {
                device.setIsOnline(false);
                device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                device.setDetailState(ThingsModel.DetailState.UNKNOWN);
                if (!DataManager.getInstance().isActive()) {
                    device.setDetailState(ThingsModel.DetailState.NETWORK_DISCONNECTED);
                }
                device.clearFeature();
                notiDeviceUpdated(device);
            }
        }
    }

    /**
     * Makes the device list match the LBS device list. Ids not seen by LBS are removed and the
     * others are re-processed on the worker thread. An empty LBS list returns early and removes
     * nothing.
     */
    private void syncLbsDevice() {
        final List<LBSManager.LBSDevice> deviceList = LBSManager.getInstance().getDevices();

        if (deviceList.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncLbsDevice deviceList: " + deviceList.size());
        }

        final List<String> removeIds = new ArrayList<String>(mThingsDevices.keySet());
        for (LBSManager.LBSDevice device : deviceList) {
            removeIds.remove(ThingsDevice
                    .getDeviceId(ThingsModel.ServiceType.SOLNOLIA, device.id));
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (String deviceId : removeIds) {
                        int before = getRegistrationDeviceSize();
                        notiDeviceRemoved(deviceId);
                        int current = getRegistrationDeviceSize();
                        checkDeviceMonitoring(before, current);
                    }
                    for (LBSManager.LBSDevice lbsDevice : deviceList) {
                        handleLbsDevice(lbsDevice);
                    }
                }
            });
        }
    }

    /**
     * Handles a BLE advertisement for a device that might be paired. Packets are ignored if they
     * are incomplete or not of the SolnoLia type. They are also ignored if the advertised name
     * matches any known device. A device already paired elsewhere is dropped from the list. An
     * unpaired SolnoLia easy-pairing name becomes a local, unregistered candidate with a registration
     * notification.
     */
    private void handleLbsDevice(LBSManager.LBSDevice lbsDevice) {
        if (lbsDevice == null || lbsDevice.id == null || lbsDevice.advertisingInfo == null
                || lbsDevice.advertisingInfo.serviceModuleInfos == null
                || lbsDevice.name == null) {
            return;
        }
        if (lbsDevice.advertisingInfo.deviceType != 0x09) // 0x09 SolnoLia
        {
            return;
        }
        boolean isMatched = false;
        // Matching uses IdsMatcher against every known service id, not only registered ones. A
        // candidate added earlier from the same advertisement is matched here and returns before
        // any notification is repeated.
        List<String> registeredIds = new ArrayList<String>(mThingsDevices.keySet());
        for (String id : registeredIds) {
            String registeredId = ThingsDevice.getServiceId(id);
            if (IdsMatcher.getInstance().isMatched(registeredId, lbsDevice.name)) {
                isMatched = true;

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleLbsDevice already registered priId: " + registeredId + ", secondId: "
                            + lbsDevice.name);
                }
                break;
            }
        }
        if (isMatched) {
            return;
        }

        String id = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, lbsDevice.id);
        boolean isPaired = false;

        // the first service module 0x0B tells the pairing state
        for (BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo moduleInfo : lbsDevice.advertisingInfo.serviceModuleInfos) {
            if (moduleInfo.serviceModuleId == 0x0B) {
                isPaired = moduleInfo.serviceModuleState == 0x01;
                break;
            }
        }

        // Paired devices are not offered for registration. Any candidate entry previously created
        // under this id is removed.
        if (isPaired) {
            if (mThingsDevices.containsKey(id)) {
                notiDeviceRemoved(id);
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "handleLbsDevice already paired id: " + lbsDevice.name);
            }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleLbsDevice lbsDevice id: " + lbsDevice.id + ", lbsDevice name: "
                    + lbsDevice.name);
        }

        // Already listed under this id: only re-notify. makeNotification ignores ids it has seen,
        // so this usually does nothing.
        ThingsDevice device = mThingsDevices.get(id);
        if (device != null) {
            makeNotification(lbsDevice.name, device);
            return;
        }

        // Only names in the easy-pairing format produce a candidate. Any other name leaves device
        // null and the method returns.
        if (SolnoliaProductInfo.EasyPairingSsid.isSolnolia(lbsDevice.name)) {
            int deviceCode = SolnoliaProductInfo.EasyPairingSsid.getDeviceCode(lbsDevice.name);
            ThingsModel.DeviceType deviceType = SolnoliaProductInfo.DeviceCode
                    .getDeviceType(deviceCode);
            String modelName = null;
            modelName = SolnoliaProductInfo.EasyPairingSsid.getModelName(lbsDevice.name);

            String macAddress = SolnoliaProductInfo.EasyPairingSsid.getMacAddress(lbsDevice.name);

            // The server model type is preferred as the display name. An empty or missing answer
            // falls back to the localized name for the device type.
            String tempName = getModelTypeFromServer(modelName);
            if (TextUtils.isEmpty(tempName))
                tempName = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, deviceType);

            device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, lbsDevice.id, deviceType,
                    tempName,
                    modelName,
                    deviceCode + "", tempName);
            device.addServiceIds(macAddress);
            device.putData("device_ssid", lbsDevice.name);
        }
        if (device == null) {
            return;
        }

        // These flags mark a BLE-found, not-yet-registered device. is_t20 also makes active() and
        // inactive() include it in event subscriptions.
        device.putData("is_ble_t20", Boolean.TRUE);
        device.putData("is_t20", Boolean.TRUE);
        device.setIsSupportRegister(true);
        device.setIsRegistered(false);
        device.setIsLocal(true);

        if (device.getServiceType() == null) {
            return;
        }

        // The registered count is taken around the add. This candidate is unregistered, so the
        // count normally does not change and monitoring is not touched.
        int before = getRegistrationDeviceSize();
        notiDeviceAdded(device);

        makeNotification(lbsDevice.name, device);

        int current = getRegistrationDeviceSize();
        checkDeviceMonitoring(before, current);
    }

    /**
     * Handles a Wi-Fi scan result whose SSID is in the easy-pairing format. It only posts a
     * registration notification and never adds the device to the list. Each SSID is notified at
     * most once until the notifications are cleared.
     */
    private void handleScanInfo(String id, Object scanInfo) {
        if (id == null || scanInfo == null) {
            CLog.w(TAG, "handleScanInfo invalid id: " + id + ", data: " + scanInfo);
            return;
        }
        try {
            if (!SolnoliaProductInfo.EasyPairingSsid.isSolnolia(id)) {
                return;
            }
            List<String> tempIds = new ArrayList<String>(mNotificationIds);
            if (tempIds.contains(id)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleScanInfo already notified id: " + id);
                }
                return;
            }
            int deviceCode = SolnoliaProductInfo.EasyPairingSsid.getDeviceCode(id);
            ThingsModel.DeviceType deviceType = SolnoliaProductInfo.EasyPairingSsid.getDeviceType(id);
            String modelName = SolnoliaProductInfo.EasyPairingSsid.getModelName(id);

            String tempName = getModelTypeFromServer(modelName);
            if (tempName == null) {
                tempName = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, deviceType);
            }

            String macAddress = SolnoliaProductInfo.EasyPairingSsid.getMacAddress(id);

            // The label gets the MAC in parentheses when one can be read from the SSID. For
            // example, name "Washer" and MAC "AA" give "Washer (AA)".
            if (macAddress == null) {
                macAddress = tempName;
            } else {
                macAddress = tempName + " (" + macAddress + ")";
            }
            ThingsDevice device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, id, deviceType,
                    tempName,
                    modelName,
                    deviceCode + "", macAddress);
            device.putData("is_t20", Boolean.TRUE);
            device.setIsSupportRegister(true);
            device.setIsRegistered(false);
            device.setIsLocal(true);
            makeNotification(id, device);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Looks up the model type for a model name and caches only successful answers ("0000"). Failed
     * lookups are asked again next time. Null is returned when lookups are turned off, the name is
     * null, or the lookup fails.
     */
    private String getModelTypeFromServer(String modelName) {
        if (!mIsSupportSolnoliaModelType) {
            return null;
        }

        if (modelName == null) {
            return null;
        }

        if (mModelTypeMap.containsKey(modelName)) {
            return mModelTypeMap.get(modelName);
        }
        String modelType = null;
        SolnoliaProxy.Result<SolnoliaServerInfo.GetModelType.Response> result = SolnoliaProxy.getInstance()
                .getModelType(modelName);

        if (result != null && result.getResultCode() != null) {
            if (result.getResultCode().equals("0000")) {
                modelType = result.get().modelType;
                mModelTypeMap.put(modelName, modelType);
            }
        }
        if (CLog.sIsEnabled)
            CLog.d(TAG, "getModelTypeFromServer modelName: " + modelName + ", modelType: " + modelType);

        return modelType;
    }

    /**
     * Posts at most one registration notification per id until clearNotification() runs. The check
     * and the add happen under one lock, so two threads cannot both notify the same id. The
     * notification id is derived from the stored SSID when there is one, so it matches the key
     * used to clear it after registration.
     */
    private void makeNotification(String id, ThingsDevice device) {
        if (device == null) {
            return;
        }
        synchronized (mNotificationIds) {
            if (mNotificationIds.contains(id)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "makeNotification already notified id: " + id);
                }
                return;
            }
            mNotificationIds.add(id);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeNotification: " + id);
        }

        String notiId = null;
        String notiName = null;

        notiId = device.getDeviceId();

        String deviceSsid = device.getString("device_ssid", null);
        if (deviceSsid != null) {
            notiId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, deviceSsid);
        }

        NotificationManager.getInstance().makeRegistrationNotification(notiId, device, null);
    }

    private void clearNotification() {
        synchronized (mNotificationIds) {
            mNotificationIds.clear();
        }
    }

    /**
     * The only place devices enter the in-memory table. A second add with the same id replaces the
     * earlier object before the listener is told.
     */
    private void notiDeviceAdded(@NonNull ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "notiDeviceAdded null parameter");
            return;
        }
        synchronized (mThingsDevices) {
            mThingsDevices.put(device.getDeviceId(), device);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceAdded"
                    + " id: " + device.getDeviceId()
                    + ", deviceType: " + device.getDeviceType()
                    + ", name:" + device.getName()
                    + ", modelName: " + device.getModelName()
                    + ", modelCode: " + device.getModelCode()
                    + ", isRemote: " + device.isRemote()
                    + ", isLocal: " + device.isLocal()
                    + ", isOnline: " + device.isOnline()
                    + ", isRegistered: " + device.isRegistered());
        }
        if (mListener != null) {
            mListener.onDeviceAdded(ThingsModel.ServiceType.SOLNOLIA, device);
        }
    }

    private void notiDeviceUpdated(@NonNull ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "notiDeviceUpdated null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceUpdated "
                    + " id: " + device.getDeviceId()
                    + ", isOnline: " + device.isOnline()
                    + ", connectionState: " + device.getConnectionState().name()
                    + ", detailState: " + device.getDetailState().name());
        }
        if (mListener != null) {
            mListener.onDeviceUpdated(ThingsModel.ServiceType.SOLNOLIA, device);
        }
    }

    /**
     * Removes the device from the table and tells the listener only if it was there. Duplicate or
     * unknown ids are silently ignored, which keeps the before/after registered counts consistent.
     */
    private void notiDeviceRemoved(@NonNull String id) {
        if (id == null) {
            CLog.e(TAG, "notiDeviceRemoved null parameter");
            return;
        }
        synchronized (mThingsDevices) {
            ThingsDevice device = mThingsDevices.remove(id);
            if (device == null) {
                return;
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceRemoved deviceId: " + id);
        }
        if (mListener != null) {
            mListener.onDeviceRemoved(ThingsModel.ServiceType.SOLNOLIA, id);
        }
    }

    /**
     * Runs once. A second call is ignored while a context is set, and null arguments leave the
     * service uninitialized. Listeners are registered and stored devices are restored before the
     * worker thread exists. Events that arrive before mWorkerHandler is set are therefore dropped
     * by the null checks in each callback.
     */
    @Override
    public void initialize(Context ctx, IThingsListener l) {
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }
        if (ctx == null || l == null) {
            CLog.w(TAG, "initialize null parameter context: " + ctx + ", listener: " + l);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + l.hashCode());
        }

        mContext = ctx;
        mListener = l;
        mThingsDevices.clear();
        mUpdatedTimeForDevices = 0;

        mLaunchAppName = LmsUtil.getAppName(mContext, PACKAGE_NAME_SOLNOLIA);
        mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext,
                PACKAGE_NAME_SOLNOLIA));

        DataManager.getInstance().registerListener(mIDataManager);
        AwarenessManager.getInstance().registerListener(mAwarenessListener);
        ScannerManager.getInstance().registerListener(mScannerManagerListener);
        AccountManager.getInstance().registerListener(mAccountListener);
        NotificationSettings.getInstance().registerListener(mNotificationSettings);
        PushMessageManager.getInstance().registerListener(mIPushMessageManager);
        LBSManager.getInstance().registerListener(mILBSManager);

        // Stored devices are shown as offline and featureless until the first server refresh
        // brings them back.
        restoreDevice();

        // Dedicated looper thread. All network work in this class is posted here, so calls from
        // listener threads do not block.
        Thread mThread = new Thread() {

            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                // The country, language and proxies are set up only after the handler exists,
                // because setCountry posts the proxy setup to this handler.
                if (AccountManager.getInstance().isLogin(mLssAccountType)) {
                    setCountry();
                }
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            registerPush();
                        }
                    });
                }
                Looper.loop();
            }
        };
        mThread.setName(TAG + "Thread");
        mThread.start();
    }

    /**
     * Devices and notifications are cleared first, while the listener is still set, so removals
     * are reported. The looper is quit by a posted task, which lets already queued work, including
     * pending polls, finish first. The handler field is nulled at once, so no new work gets
     * queued.
     */
    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        clearDevices();
        clearNotification();

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {

                @Override
                public void run() {
                    unregisterPush();
                    if (mWorkerLooper != null) {
                        mWorkerLooper.quit();
                        mWorkerLooper = null;
                    }
                }
            });
            mWorkerHandler = null;
        }

        LBSManager.getInstance().unregisterListener(mILBSManager);
        PushMessageManager.getInstance().unregisterListener(mIPushMessageManager);
        AccountManager.getInstance().unregisterListener(mAccountListener);
        ScannerManager.getInstance().unregisterListener(mScannerManagerListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        DataManager.getInstance().unregisterListener(mIDataManager);
        NotificationSettings.getInstance().unregisterListener(mNotificationSettings);

        mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
        mLaunchAppName = null;
        mThingsDevices.clear();
        mContext = null;
        mListener = null;
    }

    @Override
    public boolean isSupported() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupported");
        }
        return true;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "login");
        }
        ThingsAccount account = AccountManager.getInstance().getAccount(mLssAccountType);
        if (account != null && account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            AccountManager.getInstance().login(controlHandler, mLssAccountType);
        } else {
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
            }
        }
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "logout");
        }
        if (AccountManager.getInstance().isLogin(mLssAccountType)) {
            AccountManager.getInstance().logout(controlHandler,
                    mLssAccountType);
        } else {
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
            }
        }
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLogin");
        }
        return AccountManager.getInstance().isLogin(mLssAccountType);
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount");
        }
        return AccountManager.getInstance().getAccount(mLssAccountType);
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        // Returns the cached device right away. The refresh, when data is active, is only queued.
        if (DataManager.getInstance().isActive()) {
            getDeviceFromServer(deviceId);
        }
        return mThingsDevices.get(deviceId);
    }

    @Override
    public List<ThingsDevice> getDevices() {
        ArrayList<ThingsDevice> deviceList = new ArrayList<ThingsDevice>();

        if (!AccountManager.getInstance().isLogin(mLssAccountType)) {
            deviceList.addAll(mThingsDevices.values());
            CLog.w(TAG, "getDevices not login size: " + deviceList.size());
            return deviceList;
        }

        deviceList.addAll(mThingsDevices.values());

        // Registered devices that are offline are shown as connecting while the refresh is
        // pending.
        if (DataManager.getInstance().isActive()) {
            ThingsAccount account = AccountManager.getInstance().getAccount(mLssAccountType);
            if (account != null && account.getAccountStatus() == ThingsModel.AccountStatus.LOGIN) {
                for (ThingsDevice device : deviceList) {
                    if (device.isRegistered()) {
                        if (!device.isOnline()) {
                            device.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                            device.setDetailState(ThingsModel.DetailState.UNKNOWN);
                        }
                    }
                }
            }
            getDevicesFromServer(false);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices size: " + deviceList.size());
        }
        return deviceList;
    }

    @Override
    public boolean isActive() {
        if (!AccountManager.getInstance().isLogin(mLssAccountType)) {
            CLog.w(TAG, "isActiveDevice device not login");
        }
        // This always returns false.
        return false;
    }

    /**
     * Counts registered devices under the table lock. Callers compare the count before and after a
     * change to detect the 0→1 and 1→0 transitions.
     */
    private int getRegistrationDeviceSize() {
        int count = 0;
        synchronized (mThingsDevices) {
            List<ThingsDevice> list = new ArrayList<ThingsDevice>(mThingsDevices.values());
            for (ThingsDevice device : list) {
                if (device.isRegistered()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Acts only on the first registered device appearing or the last one going. Changes between
     * other counts, for example 2→3, do nothing.
     */
    private void checkDeviceMonitoring(int before, int current) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "checkDeviceMonitoring before: " + before + ", current: " + current);
        }
        if (current == 0 && before == 1) {
            stopMonitoring();
            unregisterPush();
        } else if (current == 1 && before == 0) {
            registerPush();
            startMonitoring();
        }
    }

    private static final ThingsFeature.ApValue DEFAULT_AP_VALUE = new ThingsFeature.ApValue(
            "", "",
            -1, false, 0);

    /**
     * The network credentials are offered only on 2.4 GHz, and the default value is returned when
     * no SSID is known.
     */
    static ThingsFeature.ApValue createApValue() {
        LmsModel.ApInfo apInfo =
                NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);

        if (apInfo == null || TextUtils.isEmpty(apInfo.getSsid())
                || !NetworkManager.getInstance().is24Ghz()) {
            return DEFAULT_AP_VALUE;
        }

        return new ThingsFeature.ApValue(
                apInfo.getSsid(),
                apInfo.getPsk(),
                convertSecurityFromApInfo(apInfo.getSecurity()), false, 0);
    }

    /**
     * Security codes 0 to 3 pass through unchanged. Any other value maps to -1, which is also the
     * security in DEFAULT_AP_VALUE.
     */
    static int convertSecurityFromApInfo(int security) {
        switch (security) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Runs one feature command and always finishes the handler with one reason in the finally
     * block, including on early returns and exceptions. Sub-device ids are looked up through their
     * parent device. The command itself still carries the original id.
     */
    @Override
    public void control(ControlHandler controlHandler, String deviceId, ThingsFeature.Feature feature) {
        if (controlHandler == null) {
            CLog.e(TAG, "control controlHandler is null");
            return;
        }
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (deviceId != null && feature != null) {
                if (!feature.isConfigurable()) {
                    CLog.w(TAG, "control feature not configurable");
                    result = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                    return;
                }

                String thingsDeviceId = deviceId;
                if (ThingsDevice.ThingsSubDevice.isSubDeviceId(deviceId)) {
                    thingsDeviceId = ThingsDevice.ThingsSubDevice.getThingsDeviceId(deviceId);
                }

                final ThingsDevice device = mThingsDevices.get(thingsDeviceId);
                if (device == null) {
                    CLog.w(TAG, "control device not founded deviceId: " + thingsDeviceId);
                    result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                    return;
                }

                // Launch, Wi-Fi sync and registration are handled locally. Every other feature is
                // sent to the server.
                if (feature.getId().equals("feature.launch")) {
                    result = doLaunchControl(device);
                    return;
                } else if (feature.getId().equals("feature.wifisync")) {
                    result = LssWifiSyncManager.wifiSync(mContext,
                            controlHandler,
                            device,
                            (ThingsFeature.WifiSync) feature,
                            LssLbsConnectionManager.getInstance().getConnection(),
                            mListener);
                } else if (feature.getId().equals("feature.registerfeature")) {
                    // Request type 1 starts registration and 3 completes it. Any other value
                    // finishes the handler with UNKNOWN.
                    int requestType = ((ThingsFeature.RegisterFeature) feature).getValue().getRequestType();
                    if (requestType == 1) {
                        result = LssRegistrationManager.getInstance()
                                .registerDeviceStart(mContext, controlHandler, device, mCountryCode,
                                        (ThingsFeature.RegisterFeature) feature, LssLbsConnectionManager
                                                .getInstance().getConnection(),
                                        mListener);
                    } else if (requestType == 3) {
                        result = LssRegistrationManager.getInstance()
                                .registerDeviceComplete(mContext, controlHandler, device, mCountryCode,
                                        (ThingsFeature.RegisterFeature) feature, LssLbsConnectionManager
                                                .getInstance().getConnection(),
                                        mListener);
                        // After a completed registration the local candidate entry is removed. The
                        // registered device is expected to come back through the server list. The
                        // BLE link is released.
                        if (result == ThingsModel.ControlReason.SUCCESS) {
                            String deviceSSID = device.getString("device_ssid", null);
                            NotificationManager.getInstance().clearRegistrationNotification(deviceSSID);
                            device.setIsRegistered(true);
                            notiDeviceRemoved(deviceId);

                            LssLbsConnectionManager.getInstance().disconnectBleConnection();
                        }
                    } else {
                        CLog.w(TAG, "control RegisterFeature not support request type: " + requestType);
                    }
                } else {
                    // Queued with HeavyControlManager for this feature id. The handler may already
                    // be canceled or finished afterwards, and then nothing is sent.
                    HeavyControlManager.getInstance().addWork(feature.getId(), 1000, ThingsModel.ControlReason.SUCCESS, controlHandler);
                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return;
                    }
                    JsonObject controlParams = LssModelCommon.getControl(deviceId, device.getDeviceType(), feature);
                    if (controlParams == null) {
                        CLog.w(TAG, "control getControl failed deviceType: " + device.getDeviceType() + ", feature: " + feature.getId());
                        // Returning here finishes the handler with UNKNOWN, because no reason was
                        // set.
                        return;
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "control: " + device + ", feature: " + feature.getId());
                    }

                    // Remembers which handler sent the latest command for each feature id.
                    mLastControlTable.put(feature.getId(), controlHandler.getId());

                    final String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
                    LssProxy.Result<String> apiResult = LssProxy.getInstance().controlDevice(accessToken, mCountryCode, device.getServiceId(), controlParams);
                    // Any result code other than "0" is mapped to a control reason and no polling
                    // starts.
                    if (!"0".equals(apiResult.getResultCode())) {
                        result = LssModelUtils.convertControlReason(apiResult.getResultCode());
                        return;
                    }

                    // The server only accepts the command, so the new state is read back by
                    // polling.
                    handleControlPolling(device);

                    result = ThingsModel.ControlReason.SUCCESS;
                    return;
                }
            } else {
                CLog.w(TAG, "control invalid parameter deviceId: " + deviceId + ", feature: " + feature);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            result = ThingsModel.ControlReason.UNKNOWN;
            return;
        } finally {
            controlHandler.finish(result);
        }
    }

    /**
     * Starts or restarts post-control polling for one device. Only one runnable is kept per
     * device. If polling is already running, only its index is reset, so a burst of commands does
     * not stack several runnables on the worker queue.
     */
    private void handleControlPolling(ThingsDevice thingsDevice) {
        ControlPollingData pollingData = mControlPollingTable.get(thingsDevice.getDeviceId());
        // Resetting to 0 makes the pending runnable's next failure use delay index 1. The already
        // scheduled delay is not shortened.
        if (pollingData != null) {
            pollingData.index = 0;
            return;
        }

        pollingData = new ControlPollingData();
        pollingData.index = 0;
        pollingData.thingsDevice = thingsDevice;
        synchronized (mControlPollingTable) {
            mControlPollingTable.put(thingsDevice.getDeviceId(), pollingData);
        }

        // The first read is always scheduled with the 1 s entry. Without a worker handler the
        // entry stays in the table, and later commands for this device only reset its index.
        if (mWorkerHandler != null) {
            mWorkerHandler.postDelayed(new ControlPollingRunnable(thingsDevice.getDeviceId()),
                    CONTROL_POLLING_TIME_TABLE[pollingData.index]);
        }
    }

    /**
     * Opens the app's detail screen for this device if the package check returns 1. Otherwise it
     * falls back to a generic open-app intent. It reports success even if starting the activity
     * throws.
     */
    private ThingsModel.ControlReason doLaunchControl(ThingsDevice device) {
        if (device == null) {
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doLaunchControl");
        }

        try {
            if (LmsUtil.checkPackage(mContext, PACKAGE_NAME_SOLNOLIA) == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName(PACKAGE_NAME_SOLNOLIA, CLASS_NAME_SOLNOLIA);
                intent.putExtra(EXTRA_CALL_PACKAGE, mContext.getPackageName());

                intent.putExtra(EXTRA_DEVICE_ID, device.getServiceId());
                intent.putExtra(EXTRA_MODEL_NAME, device.getModelName());
                intent.putExtra(EXTRA_REQUEST_TYPE, "detail");

                ThingsAccount account = getAccount();
                if (account != null) {
                    intent.putExtra(EXTRA_ACCOUNT_USER_ID, account.getUserId());
                    intent.putExtra(EXTRA_ACCOUNT_USER_NAME, account.getUserName());
                    intent.putExtra(EXTRA_ACCOUNT_TYPE, account.getUserType());
                }

                mContext.startActivity(intent);
            } else {
                Intent intent = LmsUtil.getOpenApplicationIntent(mContext,
                        PACKAGE_NAME_SOLNOLIA, null, null, null);
                LmsUtil.openApplication(mContext, intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "startLocalDiscovery controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery");
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            ScannerManager.getInstance()
                    .startScan(LmsModel.ScanNetworkType.BLE, TAG, 30000L, 1);
            mIsDiscovered = true;
            if (this.mListener != null) {
                this.mListener.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SOLNOLIA);
            }
            result = ThingsModel.ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(result);
        }
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "stopLocalDiscovery controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery");
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
            mIsDiscovered = false;
            if (this.mListener != null) {
                this.mListener.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SOLNOLIA);
            }
            result = ThingsModel.ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(result);
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String deviceName) {
        if (controlHandler != null) {
            controlHandler.finish(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL);
        }
    }

    /**
     * Reacts to a reported-state document. Going offline triggers a forced refresh only when
     * desired.dashboardRefresh is "true". Coming online triggers one only if the device was shown
     * as disconnected. Forced refreshes bypass the 5 s throttle.
     */
    private class FeatureUpdateRunnable implements Runnable {
        private final String mDeviceId;
        private final long mTimestamp;
        private final JsonObject mData;

        FeatureUpdateRunnable(String deviceId, long timestamp, JsonObject data) {
            this.mDeviceId = deviceId;
            this.mTimestamp = timestamp;
            this.mData = data;
        }

        @Override
        public void run() {
            if (mDeviceId == null || mData == null) {
                CLog.w(TAG, "FeatureUpdateRunnable null parameter mDeviceId: " + mDeviceId + ", mData: " + mData);
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "FeatureUpdateRunnable start: " + mDeviceId);
            }

            ThingsDevice device = mThingsDevices.get(mDeviceId);
            if (device == null) {
                CLog.w(TAG, "FeatureUpdateRunnable device not exist: " + mDeviceId);
                return;
            }

            JsonObject state = JsonHelper.getJsonObject(mData, "state");
            JsonObject reported = JsonHelper.getJsonObject(state, "reported");
            if (!JsonHelper.isNull(reported, "online")) {
                String value = JsonHelper.getString(reported, "online");
                boolean isOnline = value != null && value.equals("true") ? true : false;
                if (!isOnline) {
                    JsonObject desired = JsonHelper.getJsonObject(state, "desired");
                    if (desired != null && !JsonHelper.isNull(desired, "dashboardRefresh")) {
                        value = JsonHelper.getString(desired, "dashboardRefresh");
                        boolean isNeedToRefresh = value != null && value.equals("true") ? true : false;
                        if (isNeedToRefresh) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "FeatureUpdateRunnable need to refresh dashboard");
                            }
                            getDevicesFromServer(true);
                        }
                    }
                } else {
                    if (device.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "FeatureUpdateRunnable changed to online");
                        }
                        getDevicesFromServer(true);
                    }
                }
            }
        }
    }

    /**
     * Resolves the country in this order: config, then account, then system locale, then Korea.
     * The language resolves as config, then locale as "lang-COUNTRY", then Korean. Proxies are
     * re-initialized on the worker thread only when one of the three values changed.
     */
    private void setCountry() {
        String region = ConfigManager.getInstance().getConfig().solnoliaUseMode;
        String country = ConfigManager.getInstance().getConfig().solnoliaCountry;
        if (TextUtils.isEmpty(country)) {
            ThingsAccount account = AccountManager.getInstance().getAccount(mLssAccountType);
            if (account != null) {
                country = account.getCountryCode();
            }
        }

        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.KOREA.getCountry();
        }

        String language = ConfigManager.getInstance().getConfig().solnoliaLanguage;
        if (TextUtils.isEmpty(language)) {
            // This string is never empty because of the hyphen, so the Korean fallback below is
            // reached only through the config path.
            language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(language)) {
            language = Locale.KOREA.getLanguage() + "-" + Locale.KOREA.getCountry();
        }

        boolean isUpdated = false;
        if (!country.equals(mCountryCode)) {
            mCountryCode = country;
            isUpdated = true;
        }
        if (!language.equals(mLanguageCode)) {
            mLanguageCode = language;
            isUpdated = true;
        }
        if (!region.equals(mSolnoliaUseMode)) {
            mSolnoliaUseMode = region;
            isUpdated = true;
        }
        if (!isUpdated) {
            return;
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (ExternalUtils.isSystemUid(mContext)) {
                        LssProxy.getInstance().init(mCountryCode, mSolnoliaUseMode);
                    }

                    if (mIsSupportSolnoliaModelType) {
                        SolnoliaServerInfo.init();
                        SolnoliaApi.Service.init();
                        SolnoliaProxy.getInstance().init(
                                mCountryCode,
                                mLanguageCode,
                                mISolnoliaProxy);
                    }
                }
            });
        }
    }

    private NotificationSettings.INotificationSettings mNotificationSettings = new NotificationSettings.INotificationSettings() {

        @Override
        public void onUpdatedFlag() {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean useRegi = NotificationSettings.getInstance()
                                .isUseRegistration();
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onUpdatedFlag: " + useRegi);
                        }
                        // Clearing the id set allows notifications to be shown again once
                        // registration prompts are turned back on.
                        if (useRegi) {
                            clearNotification();
                        }
                    }
                });
            }
        }

        @Override
        public void onUpdatedDevices() {

        }

        @Override
        public void onUpdatedRegiDevices() {

        }
    };

    /**
     * Registration runs in this order: drop any existing BLE link, connect to the device, then
     * pair. On success the Wi-Fi sync and registration features are added so the caller can
     * continue. On failure the link is released.
     */
    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId, ComponentName compName) {
        if (controlHandler == null || deviceId == null) {
            CLog.e(TAG, "registerDevice invalid parameter");
            return;
        }
        final ThingsDevice device = mThingsDevices.get(deviceId);
        if (device == null) {
            CLog.e(TAG, "registerDevice device not founded deviceId: " + deviceId);
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.DEVICE_NOT_FOUND);
            }
            return;
        }
        if (!device.isSupportRegister()) {
            CLog.e(TAG, "registerDevice device not supported: " + deviceId);
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL);
            }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice deviceId: " + deviceId);
        }

        if (LssLbsConnectionManager.getInstance().isConnected()) {
            LssLbsConnectionManager.getInstance().disconnectBleConnection();
        }
        if (!LssLbsConnectionManager.getInstance().makeConnection(controlHandler, device)) {
            CLog.e(TAG, "registerDevice device not connected: " + deviceId);
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.NETWORK_FAIL);
            }
            return;
        }

        LBSManager.LBSConnection connection = LssLbsConnectionManager.getInstance().getConnection();

        ThingsModel.ControlReason result = LssPairingManager.getInstance()
                .registerDevice(controlHandler, device, connection);
        if (result == ThingsModel.ControlReason.SUCCESS) {
            // The AP value holds the current SSID and PSK only on 2.4 GHz Wi-Fi. Otherwise the
            // default value is used, with empty strings and security -1.
            device.addFeature(new ThingsFeature.WifiSync(true, createApValue(), null));
            device.addFeature(new ThingsFeature.RegisterFeature(true,
                    new ThingsFeature.RegisterValue(0, 0)));
            if (mListener != null) {
                mListener.onDeviceUpdated(ThingsModel.ServiceType.SOLNOLIA, device);
            }
        } else {
            LssLbsConnectionManager.getInstance().disconnectBleConnection();
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice end deviceId: " + deviceId + ", result: " + result);
        }
        if (controlHandler != null) {
            controlHandler.finish(result);
        }
    }

    /**
     * Only the pairing features and the registered flag are undone locally. The device stays in
     * the table and nothing is sent to the server.
     */
    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        if (controlHandler == null || deviceId == null) {
            CLog.e(TAG, "unregisterDevice invalid parameter");
            return;
        }
        final ThingsDevice device = mThingsDevices.get(deviceId);
        if (device == null) {
            CLog.e(TAG, "unregisterDevice device not founded deviceId: " + deviceId);
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.DEVICE_NOT_FOUND);
            }
            return;
        }
        if (!device.isSupportRegister()) {
            CLog.e(TAG, "unregisterDevice device not supported: " + deviceId);
            if (controlHandler != null) {
                controlHandler.finish(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL);
            }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice deviceId: " + deviceId);
        }

        device.removeFeature("feature.wifisync");
        device.removeFeature("feature.registerfeature");
        device.setIsRegistered(false);

        LssLbsConnectionManager.getInstance().disconnectBleConnection();

        if (controlHandler != null) {
            controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
        }
    }

    /**
     * Subscribes events for every device flagged is_t20. The whole loop runs under the table lock.
     * Any exception is reported as UNKNOWN.
     */
    @Override
    public void active(ControlHandler controlHandler) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (AccountManager.getInstance().isLogin(mLssAccountType)) {
                String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
                if (accessToken == null) {
                    CLog.w(TAG, "active token is null");
                    result = ThingsModel.ControlReason.LOGIN_FAIL;
                    return;
                }

                synchronized (mThingsDevices) {
                    List<ThingsDevice> tempDevices = new ArrayList<ThingsDevice>(mThingsDevices.values());
                    for (ThingsDevice info : tempDevices) {
                        if (info.getBoolean("is_t20", false)) {
                            LssProxy.getInstance().subscribeEvent(accessToken, mCountryCode, info.getServiceId(), 1);
                        }
                    }
                }

                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                CLog.w(TAG, "active device not login");
                result = ThingsModel.ControlReason.LOGIN_FAIL;
            }
        } catch (Exception e) {
            result = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            if (controlHandler != null) {
                controlHandler.finish(result);
            }
        }
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (AccountManager.getInstance().isLogin(mLssAccountType)) {
                String accessToken = AccountManager.getInstance().getAccessToken(mLssAccountType);
                if (accessToken == null) {
                    CLog.w(TAG, "inactive token is null");
                    result = ThingsModel.ControlReason.LOGIN_FAIL;
                    return;
                }

                synchronized (mThingsDevices) {
                    List<ThingsDevice> tempDevices = new ArrayList<ThingsDevice>(mThingsDevices.values());
                    for (ThingsDevice info : tempDevices) {
                        if (info.getBoolean("is_t20", false)) {
                            LssProxy.getInstance().unsubscribeEvent(accessToken, mCountryCode, info.getServiceId());
                        }
                    }
                }

                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                CLog.w(TAG, "inactive device not login");
                result = ThingsModel.ControlReason.LOGIN_FAIL;
            }
        } catch (Exception e) {
            result = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            if (controlHandler != null) {
                controlHandler.finish(result);
            }
        }
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery mIsDiscovered: " + mIsDiscovered);
        }
        return mIsDiscovered;
    }

    public void setAccountType(ThingsModel.AccountType accountType) {
        mLssAccountType = accountType;
    }
}
