package com.lge.lms.things.service.seamless;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.autoconnect.AutoConnectManager;
import com.lge.lms.things.service.seamless.firstuse.FirstUseManager;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkRegisterHelper;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.util.WatchDog;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Drives seamless registration of a TV, in two forms. The first form is feature-driven:
 * registerDevice with a RegisterFeature, then registerWifiSync, then registerLGAccount, each step
 * keyed by RegisterInfo.nextFeatureId. The second form is UI-driven: registerDevice with a
 * ComponentName runs pairing, Wi-Fi and account steps in one blocking call. Per-device state is
 * keyed by the ThingsDevice id in the tables below.
 */
public class SeamlessRegisterManager {
    private static final String TAG = SeamlessRegisterManager.class.getSimpleName();

    private static final String KEY_LBS_CONNECTION_RESULT = "key_lbs_connection_result";
    private static final String TAG_WAIT_LBS_CONNECTION = "tag_wait_lbs_connection";
    /**
     * Upper bound in milliseconds (10 s) that connectTvOnBle blocks waiting for the BLE link to
     * report onConnected.
     */
    private static final long TIMEOUT_WAIT_LBS_CONNECTION = 10000;

    private static final String COMPONENT_CLASS = "data_component_class";

    private static final String KEY_CONTROL_REASON_RESULT = "key_controlreson_result";

    private static final String KEY_RECEIVE_CANCEL_NOTI = "key_receive_cancel_noti";

    private static final String KEY_REGISTERING = "key_registering";

    private static final String TAG_WAIT_SUB_PAIRING_SEND = "wait_sub_pairing_send";
    private static final String TAG_WAIT_INPUT = "wait_ui_input";
    /**
     * Five minutes (5 * 60 * 1000 = 300000 ms) for any single UI prompt. If waitUiInput uses up
     * the whole window, it cancels the control handler.
     */
    private static final long TIMEOUT_WAIT_UI = 5 * 60 * 1000;

    private static final String TAG_WAIT_LOGIN = "tag_wait_login";

    private static final String TAG_WAIT_RETRY = "tag_wait_retry";

    /**
     * One minute for the login popup. Half of it (30000 ms) bounds the wait for the account sync
     * callback.
     */
    private static final long TIMEOUT_POPUP_MAINTAIN = 60000;

    private static final String TAG_WAIT_ACCOUNT_SYNC = "tag_wait_account_sync";

    /**
     * State of one feature-driven registration. nextFeatureId names the only feature request that
     * registerDevice, registerWifiSync or registerLGAccount will accept next. It is
     * "feature.registerfeature", then "feature.wifisync", then "feature.account.sync", and finally
     * "" once done. readyToComplete lets a REQUEST_TYPE_COMPLETE finish with SUCCESS.
     * timeForPinDelay is the time the BLE link came up. It is Long.MAX_VALUE while the near-device
     * shortcut must not fire, because the difference then goes negative.
     */
    private static class RegisterInfo {

        @Override
        public String toString() {
            return "RegisterInfo[" +
                    "nextFeatureId='" + nextFeatureId +
                    ", readyToComplete=" + readyToComplete +
                    ']';
        }

        /**
         * Handler of the latest request for this device. A failed requestControlFinish cancels it.
         */
        public ControlHandler controlHandler;
        public String nextFeatureId;
        public boolean readyToComplete;
        public long timeForPinDelay;
    }

    private Listener mListener = null;
    /**
     * Id of the control handler that owns the single registration allowed at a time.
     * checkForPreviousRequestExist replaces it only when the old handler is gone, finished or
     * canceled.
     */
    private String mRegisteringControlId = null;
    private final Hashtable<String, RegistrationUiListener> mRegisterUiListener = new Hashtable<>();
    private final Hashtable<String, LBSManager.LBSConnection> mLbsConnection = new Hashtable<>();
    /**
     * An entry exists from REQUEST_TYPE_START until requestControlFinish removes it. Its presence
     * also makes isRegistration report true.
     */
    private final Hashtable<String, RegisterInfo> mRegisterInfoList = new Hashtable<>(); // <TD.id, RegisterInfo>

    private static SeamlessRegisterManager sInstance = new SeamlessRegisterManager();

    /**
     * Bridges the registration UI to the blocking UI-driven flow. UI callbacks store the user's
     * answers and wake the waiting control handler through notifyPrepare(TAG_WAIT_INPUT).
     */
    private static class RegistrationUiListener implements RegistrationManager.IRegistration {
        private final ControlHandler mControlHandler;
        private String mPincode = null;
        private LmsModel.ApInfo mApInfo = null;
        /**
         * Set by notifyNearDevice while the flow waits for the PIN. When set, pairing is sent
         * without a PIN.
         */
        private boolean mIsNear = false;
        /**
         * Step the blocking flow is in. It is TAG_WAIT_INPUT while waiting for a PIN,
         * TAG_WAIT_SUB_PAIRING_SEND while sending, and "" or null otherwise. onReady and
         * notifyNearDevice only act during TAG_WAIT_INPUT.
         */
        private String mStatus;
        private boolean mIsOk;

        RegistrationUiListener(ControlHandler controlHandler) {
            mIsOk = false;
            mControlHandler = controlHandler;
            mPincode = null;
            mApInfo = null;
        }

        LmsModel.ApInfo getApInfo() {
            return mApInfo;
        }

        boolean getIsOk() {
            return mIsOk;
        }

        String getPincode() {
            return mPincode;
        }

        String getStatus() {
            return mStatus;
        }

        void initIsOk() {
            mIsOk = false;
        }

        @Override
        public void onCancel() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onCancel");
            }
            if (mControlHandler != null) {
                mControlHandler.cancel();
            }
        }

        @Override
        public void onCreate() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG,"onCreate");
            }
        }

        /**
         * Closing the UI cancels the handler only while KEY_REGISTERING is true. After
         * registerDevice's final block clears the flag, a normal close leaves the finished handler
         * alone. A missing flag counts as false.
         */
        @Override
        public void onDestroy() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDestroy");
            }
            if (mControlHandler != null) {
                if ((mControlHandler.getData(KEY_REGISTERING) != null) ? (Boolean) mControlHandler.getData(KEY_REGISTERING) : false) {
                    mControlHandler.cancel();
                }
            }
        }

        @Override
        public void onLoginResult() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onLoginResult");
            }
        }

        /**
         * Every prepare info received updates the PIN, the AP info and the OK flag. The waiter is
         * woken when there is no PIN, when no step is active, or during PIN input. While a pairing
         * send is in progress the input is kept but nobody is woken.
         */
        @Override
        public void onReady(Object readyData) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onReady readyData: " + readyData);
            }
            if (readyData == null) {
                return;
            }
            if (readyData instanceof LmsUiModel.RegistrationPrepareInfo) {
                LmsUiModel.RegistrationPrepareInfo prepareInfo = (LmsUiModel.RegistrationPrepareInfo) readyData;
                mPincode = prepareInfo.passwordInfo;
                mApInfo = prepareInfo.apInfo;
                mIsOk = prepareInfo.isOk;
                if ((mPincode == null) || TextUtils.isEmpty(mStatus)) {
                    if (mControlHandler != null) {
                        mControlHandler.notifyPrepare(TAG_WAIT_INPUT);
                    }
                } else if (TAG_WAIT_INPUT.equals(mStatus)) {
                    if (mControlHandler != null) {
                        mControlHandler.notifyPrepare(TAG_WAIT_INPUT);
                    }
                } else {
                    CLog.w(TAG, "onReady onNearDevice notified mStatus: " + mStatus);
                }
            }
        }

        void setStatus(String status) {
            mStatus = status;
        }
    }

    interface Listener {
        SeamlessDevice onGetDevice(String deviceId);
        void onUpdateDeviceState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState);
        void onUpdateDeviceDeatilState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState);
        ConnectableDevice onGetConnectableDevice(String deviceId, String address);
        boolean onConnectConnectSdkDevice(SeamlessDevice seamlessDevice, String key);
        void onUpdateConnectSdkFeature(String deviceId, ThingsFeature.Feature feature);
        void onUpdateFeature(String deviceId, ThingsFeature.Feature feature);
        void onRegisterControlCompleted(String deviceId, ControlHandler controlHandler);
        void onUpdateRegisterFeatureNotify(String deviceId, ThingsModel.ControlReason reason);
    }

    private SeamlessRegisterManager() {
    }

    /**
     * Claims the single registration slot for controlId. Returns true without claiming when the
     * registration currently recorded is still running, so the caller must cancel its own request.
     * Any other outcome hands the slot to controlId, including an unknown id or a finished or
     * canceled handler.
     */
    private boolean checkForPreviousRequestExist(String controlId) {
        boolean result = false;
        ControlHandler ch = ControlManager.getInstance().getControlHandler(mRegisteringControlId);
        if ((ch != null)
                && !ch.isFinished() && !ch.isCanceled()) {
            result = true;
        }

        if (!result) {
            mRegisteringControlId = controlId;
        }
        return result;
    }

    /**
     * Classifies the TV's network from the AP it reported over BLE. The result is ALREADY_LINKED
     * for a wired LAN, SAME_NETWORK when its SSID equals the phone's current Wi-Fi SSID, and
     * UNKNOWN otherwise. The result is also UNKNOWN when the phone has no Wi-Fi connection, so
     * both shortcuts need the phone on Wi-Fi.
     */
    private ThingsModel.ControlReason checkTvApStatus(LBSManager.LBSDevice lbsDevice) {
        if (lbsDevice == null) {
            CLog.w(TAG, "checkTvApStatus lbsDevice is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (!LmsModel.ConnectionState.CONNECTED.equals(NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI))) {
            CLog.w(TAG, "checkTvApStatus wifi not connected");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if(lbsDevice.apInfo == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkTvApStatus apInfo is null");
            }
            return ThingsModel.ControlReason.UNKNOWN;
        } else {
            // A TV on wired LAN reports this literal SSID. It is checked before the SSID
            // comparison so a wired TV never counts as the same network.
            if ("WIRED CONNECTED".equals(lbsDevice.apInfo.getSsid())) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice TV is connected to the wired LAN");
                }
                return ThingsModel.ControlReason.ALREADY_LINKED;
            }

            final LmsModel.ApInfo mobileApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
            if ((mobileApInfo != null) && (lbsDevice.apInfo.getSsid() != null) && lbsDevice.apInfo.getSsid().equals(mobileApInfo.getSsid())) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice same AP ssid: " + lbsDevice.apInfo.getSsid());
                }
                return ThingsModel.ControlReason.SAME_NETWORK;
            }
        }

        return ThingsModel.ControlReason.UNKNOWN;
    }

    /**
     * Drops the Connect SDK device so a failed or abandoned registration leaves no certification
     * or stored entry behind. DiscoveryManager.getInstance can throw an Error, which is caught
     * separately. Any failure is only logged.
     */
    private void clearConnectableDevice(final @NonNull ConnectableDevice connectableDevice) {
        DiscoveryManager discoveryManager = null;

        try {
            discoveryManager = DiscoveryManager.getInstance();
        } catch (Error e) {
            CLog.exception(TAG, e);
        }

        if (discoveryManager != null) {
            try {
                ConnectableDeviceStore connectableDeviceStore = discoveryManager.getConnectableDeviceStore();
                connectableDevice.clearCertification();
                connectableDevice.disconnect();
                connectableDeviceStore.removeDevice(connectableDevice);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Opens a BLE link to the TV and starts sub-pairing. On success the connection is stored in
     * mLbsConnection under deviceId. The link stays open for later steps, and disconnectTvOnBle or
     * the final block of registerDevice releases it. If the handler ends during the wait, the
     * result is CANCELED.
     */
    private ThingsModel.ControlReason connectTvOnBle(final @NonNull ControlHandler controlHandler, final @NonNull String deviceId) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        String serviceId = ThingsDevice.getServiceId(deviceId);
        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(serviceId);
        if (lbsDevice == null) {
            CLog.w(TAG, "connectTvOnBle device is not found");
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }
        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
            return ThingsModel.ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "connectTvOnBle ch: " + controlHandler.getId() + ", deviceId: " + deviceId);
        }

        final LBSManager.LBSConnection connection = LBSManager.getInstance().makeLBSConnection(serviceId);
        if (connection == null) {
            CLog.w(TAG, "connectTvOnBle lbsConnect fail");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        // Stored before connecting so the listener and requestControlFinish can find and release
        // the connection even if the connect fails.
        mLbsConnection.put(deviceId, connection);
        // Preset to FALSE so a wait that times out without onConnected is read as a failure below.
        controlHandler.setData(KEY_LBS_CONNECTION_RESULT, Boolean.FALSE);
        connection.setListener(new LBSManager.ILBSConnection() {

            @Override
            public void onConnected(boolean isConnected) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "connectTvOnBle onConnected isConnected: " + isConnected);
                }
                controlHandler.setData(KEY_LBS_CONNECTION_RESULT, isConnected);
                controlHandler.notifyPrepare(TAG_WAIT_LBS_CONNECTION);

                // On a disconnect, the link is forgotten. If the registration already ended while
                // its RegisterInfo is still present, the cleanup is finished here.
                if (!isConnected) {
                    mLbsConnection.remove(deviceId);
                    RegisterInfo registerInfo = mRegisterInfoList.get(deviceId);
                    if (controlHandler.isFinished() && (registerInfo != null)) {
                        requestControlFinish(deviceId, null, ThingsModel.ControlReason.UNKNOWN);
                    }
                }
            }

            @Override
            public void onNotify(UUID uuid, byte[] value) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "connectTvOnBle data:" + CUtil.byteArrayToString(value));
                }

                // A one-byte action value 0x06 on the action characteristic means the TV cancelled
                // pairing. The flag is set before cancel() so the final block of registerDevice
                // skips sending actionCancel back to the TV.
                if (BleModel.BleCharacteristic.UUID_LECCP_ACTION.equals(uuid) && (value != null) && (0x06 == value[0])) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "connectTvOnBle pairing cancel");
                    }

                    requestControlFinish(deviceId, null, ThingsModel.ControlReason.CANCELED);
                    controlHandler.setData(KEY_RECEIVE_CANCEL_NOTI, true);
                    controlHandler.cancel();
                }
            }
        });

        connection.connect();
        // Waits only if connect() did not complete synchronously.
        if (!connection.isConnected()) {
            controlHandler.waitPrepare(TIMEOUT_WAIT_LBS_CONNECTION, TAG_WAIT_LBS_CONNECTION);
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }
        }

        // A null value counts as success here, so only an explicit FALSE from onConnected, or the
        // preset, stops the flow.
        if ((controlHandler.getData(KEY_LBS_CONNECTION_RESULT) != null)
                && !((Boolean) controlHandler.getData(KEY_LBS_CONNECTION_RESULT))) {
            CLog.w(TAG, "connectTvOnBle ble connection fail");
            connection.setListener(null);
            connection.disconnect();
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }
            return ThingsModel.ControlReason.UNKNOWN;
        }

        result = SeamlessRegisterHelper.actionSubPairingPair(controlHandler, connection);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "connectTvOnBle result: " + result);
        }

        return result;
    }

    /**
     * Releases the BLE link for deviceId if one is stored. Clearing the listener first stops a
     * late onConnected(false) from starting a second requestControlFinish. Calling it when no link
     * is stored is harmless, and the result is always SUCCESS.
     */
    private ThingsModel.ControlReason disconnectTvOnBle(final String deviceId) {
        LBSManager.LBSConnection connection = mLbsConnection.remove(deviceId);
        if (connection != null) {
            connection.setListener(null);
            connection.disconnect();
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    public static SeamlessRegisterManager getInstance() {
        return sInstance;
    }

    /**
     * The LBS device's advertised mode wins when it is present. Otherwise the mode is read over
     * the handler, and an empty read also counts as first use.
     */
    private boolean isFirstUse(ControlHandler controlHandler, String deviceId) {
        boolean firstUse = false;
        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(deviceId);
        if ((lbsDevice != null) && !TextUtils.isEmpty(lbsDevice.mode)) {
            if ("FIRSTUSE".equals(lbsDevice.mode)) {
                firstUse = true;
            }
        } else {
            String mode = SeamlessRegisterHelper.readMode(deviceId, controlHandler);
            firstUse = TextUtils.isEmpty(mode) || "FIRSTUSE".equals(mode);
        }
        return firstUse;
    }

    /**
     * Ends a feature-driven registration for deviceId. It removes the RegisterInfo, stops the
     * watchdog, releases BLE and stops the BLE scan; this cleanup runs for every reason. Calling
     * it again for the same id only repeats the cleanup, since the entry is already gone.
     */
    private void requestControlFinish(final String deviceId, final ControlHandler controlHandler, final ThingsModel.ControlReason reason) {
        if (TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "requestControlFinish deviceId is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestControlFinish deviceId: " + deviceId + ", reason: " + reason);
        }

        RegisterInfo registerInfo = mRegisterInfoList.remove(deviceId);
        WatchDog.getInstance().kill(deviceId);
        disconnectTvOnBle(deviceId);
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);

        // mListener must be set by initialize. After terminate this call throws.
        SeamlessDevice seamlessDevice = mListener.onGetDevice(deviceId);
        if (reason == ThingsModel.ControlReason.SUCCESS) {
            // SUCCESS needs the handler to report completion. Without it the cleanup has still
            // happened but no completion is sent.
            if (controlHandler == null) {
                CLog.w(TAG, "requestControlFinish controlHandler is null");
                return;
            }
            if ((seamlessDevice != null) && (seamlessDevice.thingsDevice != null)){
                mListener.onUpdateDeviceDeatilState(seamlessDevice.thingsDevice, seamlessDevice.thingsDevice.getConnectionState(), ThingsModel.DetailState.UNKNOWN);
            }
            // Once a registration succeeds, auto connect for this device is turned off.
            AutoConnectManager.getInstance().setEnabled(deviceId, false);
            mListener.onRegisterControlCompleted(deviceId, controlHandler);

        } else {
            // For any non-success reason, the handler stored for the device is cancelled. A device
            // that is not yet registered is shown as disconnected and its Connect SDK state is
            // dropped.
            if ((registerInfo != null) && (registerInfo.controlHandler != null)) {
                registerInfo.controlHandler.cancel();
            }
            if ((seamlessDevice != null) && (seamlessDevice.thingsDevice != null) && !seamlessDevice.thingsDevice.isRegistered()) {
                mListener.onUpdateDeviceDeatilState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED, ThingsModel.DetailState.UNKNOWN);
                if (seamlessDevice.connectableDevice != null) {
                    clearConnectableDevice(seamlessDevice.connectableDevice);
                }
            }
        }
    }

    /**
     * Feature-driven PIN step. It reuses the BLE link opened at START, or opens one if it is gone,
     * then sends the PIN. It succeeds only if the TV then provided a tempKey, which is used later
     * to connect over Connect SDK.
     */
    private ThingsModel.ControlReason requestPairing(@NonNull ControlHandler controlHandler, @NonNull final String deviceId, @NonNull final String pincode) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        if (mLbsConnection.get(deviceId) == null) {
            result = connectTvOnBle(controlHandler, deviceId);
            if (result != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "requestPairing connectTvOnBle failed result: " + result);
                return result;
            }
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }
        }

        LBSManager.LBSConnection connection = mLbsConnection.get(deviceId);
        if (connection == null) {
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        result = SeamlessRegisterHelper.actionSubPairingSend(controlHandler, connection, false, pincode);
        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
            return ThingsModel.ControlReason.CANCELED;
        }

        if (result != ThingsModel.ControlReason.SUCCESS) {
            CLog.w(TAG, "requestPairing actionSubPairingSend failed result: " + result);
            return result;
        }

        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(ThingsDevice.getServiceId(deviceId));
        if ((lbsDevice != null) && !TextUtils.isEmpty(lbsDevice.tempKey)) {
            return result;
        }

        CLog.w(TAG, "requestPairing tempKey is empty");
        return ThingsModel.ControlReason.UNKNOWN;
    }

    /**
     * Blocks until the UI wakes TAG_WAIT_INPUT or five minutes pass. Elapsed time is measured
     * because waitPrepare gives no timeout result. A full-length wait is treated as the user
     * walking away.
     */
    private void waitUiInput(ControlHandler controlHandler) {
        if (controlHandler == null) {
            return;
        }

        long now = System.currentTimeMillis();
        controlHandler.waitPrepare(TIMEOUT_WAIT_UI, TAG_WAIT_INPUT);
        if ((System.currentTimeMillis() - now) >= TIMEOUT_WAIT_UI) {
            controlHandler.cancel();
        }
    }

    /**
     * Shows error step 5 with the given reason and then waits up to one hour (3600000 ms) for the
     * user to choose retry. It returns false when the handler ends, which includes a timeout
     * because the timeout cancels it. The 500 ms wait after a retry gives the UI time to settle
     * before reconnecting.
     */
    private boolean waitUpdatePinerrorUi(ControlHandler controlHandler, int reason) {
        if (controlHandler == null) {
            return false;
        }

        LmsUiModel.RegistrationStep response = new LmsUiModel.RegistrationStep();
        response.step = 5;
        response.reason = reason;
        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);

        final long time = System.currentTimeMillis();
        controlHandler.waitPrepare(60*60* 1000, TAG_WAIT_RETRY);
        if ((System.currentTimeMillis() - time) >= 60 * 60* 1000) {
            controlHandler.cancel();
        }

        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
            CLog.w(TAG, "waitUpdatePinerrorUi canceled");
            return false;
        }

        controlHandler.waitPrepare(500, "prepare_time");
        return true;
    }

    /**
     * Finishes the Wi-Fi step once the TV and phone share a network. It connects over Connect SDK
     * with the BLE tempKey and only then drops BLE. Next comes the account sync feature, or the
     * registration completes at once if that feature is not offered. It returns UNKNOWN without
     * changing RegisterInfo when Wi-Fi, the LBS device or the Connect SDK connection is missing.
     */
    private ThingsModel.ControlReason wifiSyncCompleted(final @NonNull ControlHandler controlHandler, final @NonNull RegisterInfo registerInfo, final @NonNull SeamlessDevice seamlessDevice) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        if (seamlessDevice.thingsDevice == null) {
            CLog.w(TAG, "wifiSyncCompleted thingsDevice is null");
            return result;
        }

        if (!LmsModel.ConnectionState.CONNECTED.equals(NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI))) {
            CLog.w(TAG, "wifiSyncCompleted wifi not connected");
            return result;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "wifiSyncCompleted id: " + seamlessDevice.thingsDevice.getDeviceId());
        }

        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(seamlessDevice.thingsDevice.getServiceId());
        if (lbsDevice == null) {
            return result;
        }

        ConnectableDevice connectableDevice = mListener.onGetConnectableDevice(lbsDevice.id, lbsDevice.p2pAddress);
        boolean isConnected = false;
        if (connectableDevice != null) {
            seamlessDevice.connectableDevice = connectableDevice;
            isConnected = mListener.onConnectConnectSdkDevice(seamlessDevice, lbsDevice.tempKey);
        }

        if (!isConnected) {
            CLog.w(TAG, "wifiSyncCompleted connect connectSDK fail");
            return result;
        }

        // BLE is no longer needed once Connect SDK is up.
        disconnectTvOnBle(seamlessDevice.thingsDevice.getDeviceId());
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);

        ThingsFeature.AccountSync accountSync = ConnectSdkRegisterHelper.makeAccountSyncFeature(controlHandler, connectableDevice, isFirstUse(controlHandler,seamlessDevice.thingsDevice.getServiceId()));
        if (accountSync != null) {
            seamlessDevice.thingsDevice.putData("data_aispeaker_supported", accountSync.getIsSupportAISpeaker());
            mListener.onUpdateFeature(seamlessDevice.thingsDevice.getDeviceId(), accountSync);
            registerInfo.nextFeatureId = "feature.account.sync";
            registerInfo.readyToComplete = true;

        } else {
            registerInfo.nextFeatureId = "";
            registerInfo.readyToComplete = true;
            requestControlFinish(seamlessDevice.thingsDevice.getDeviceId(), controlHandler, ThingsModel.ControlReason.SUCCESS);
        }
        // Announces a data channel feature for the device. The -1 and nulls are passed as shown,
        // with no value filled in yet.
        ThingsFeature.DataChannelValue dataChannelValue = new ThingsFeature.DataChannelValue(-1, null, null);
        mListener.onUpdateConnectSdkFeature(seamlessDevice.thingsDevice.getDeviceId(), new ThingsFeature.DataChannelFeature(true, dataChannelValue));

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Must run before any registration, since most paths call mListener without a null check.
     * Earlier per-device state is discarded. BLE links in mLbsConnection are not touched.
     */
    public void initialize(Listener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mListener = listener;
        mRegisterUiListener.clear();
        mRegisterInfoList.clear();
    }

    public boolean isRegistration() {
        return !mRegisterUiListener.isEmpty() || !mRegisterInfoList.isEmpty();
    }

    /**
     * Called when the TV is detected close to the phone. During blocking PIN input it wakes the
     * waiter and lets pairing go without a PIN. In the feature flow it sends the same no-PIN
     * pairing on its own control once more than 3000 ms have passed since the BLE link came up.
     */
    public void notifyNearDevice(final String deviceId) {
        RegistrationUiListener uiListener = mRegisterUiListener.get(deviceId);
        if ((uiListener != null) && TAG_WAIT_INPUT.equals(uiListener.getStatus())) {
            uiListener.mIsNear = true;
            uiListener.mControlHandler.notifyPrepare(TAG_WAIT_INPUT);
        }

        RegisterInfo registerInfo = mRegisterInfoList.get(deviceId);
        if ((registerInfo != null) && "feature.registerfeature".equalsIgnoreCase(registerInfo.nextFeatureId)) {
            if (System.currentTimeMillis() - registerInfo.timeForPinDelay > 3 * 1000) {
                // Setting MAX_VALUE and moving nextFeatureId on before the async request stops a
                // second near event, or a PIN request, from repeating it.
                registerInfo.timeForPinDelay = Long.MAX_VALUE;
                registerInfo.nextFeatureId = "feature.wifisync";
                ControlManager.IControl notiControl = new ControlManager.IControl() {

                    @Override
                    public void onResponse(String controlId, ThingsModel.ControlReason result, Object data) {
                        /* Do nothing */
                    }

                    @Override
                    public void request(ControlHandler controlHandler) {
                        SeamlessRegisterHelper.actionSubPairingSend(controlHandler, mLbsConnection.get(deviceId), true, "");
                        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(ThingsDevice.getServiceId(deviceId));
                        if ((lbsDevice == null) || TextUtils.isEmpty(lbsDevice.tempKey)) {
                            CLog.w(TAG, "requestPairing tempKey is empty");
                            requestControlFinish(deviceId, null, ThingsModel.ControlReason.UNKNOWN);
                            return;
                        }
                        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
                        ThingsModel.ControlReason tvApStatus = checkTvApStatus(lbsDevice);
                        if (tvApStatus == ThingsModel.ControlReason.ALREADY_LINKED) {
                            result = ThingsModel.ControlReason.ALREADY_LINKED;
                            requestControlFinish(deviceId, null, ThingsModel.ControlReason.ALREADY_LINKED);
                        } else if (tvApStatus == ThingsModel.ControlReason.SAME_NETWORK) {
                            result = wifiSyncCompleted(controlHandler, registerInfo, mListener.onGetDevice(deviceId));
                            if (result != ThingsModel.ControlReason.SUCCESS) {
                                requestControlFinish(deviceId, null, result);
                            } else {
                                result = ThingsModel.ControlReason.SAME_NETWORK;
                            }
                        }

                        // This sends ALREADY_LINKED or SAME_NETWORK. It sends UNKNOWN when the TV
                        // is on another network, in which case the user goes on to the Wi-Fi sync
                        // feature.
                        mListener.onUpdateRegisterFeatureNotify(deviceId, result);
                    }
                };
                ControlManager.getInstance().requestControl(notiControl);
            }
        }
    }

    /**
     * Feature-driven entry point. Request types: 1 starts (opens BLE and arms a 5-minute
     * watchdog), 2 cancels, 3 completes, and 0 sends the PIN for the "feature.registerfeature"
     * step. Any other type is NOT_SUPPORTED_CONTROL. Only one registration may be active across
     * devices; see checkForPreviousRequestExist.
     */
    public ThingsModel.ControlReason registerDevice(ControlHandler controlHandler, SeamlessDevice device, ThingsFeature.RegisterFeature feature) {
        if ((controlHandler == null) || (device == null) || (feature == null)) {
            CLog.w(TAG, "registerDevice null parameter ch: " + controlHandler + ", sd: " + device + ", feature" + feature);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        ThingsFeature.RegisterValue registerValue = feature.getValue();
        if (registerValue == null) {
            CLog.w(TAG, "registerDevice registerValue is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsDevice thingsDevice = device.thingsDevice;
        if (thingsDevice == null) {
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // This check claims the slot for this handler even for cancel and complete requests.
        if (checkForPreviousRequestExist(controlHandler.getId())) {
            CLog.w(TAG, "registerDevice current request cancel id: " + controlHandler.getId());
            controlHandler.cancel();
            return ThingsModel.ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice control: " + controlHandler.getId() + " td: " + thingsDevice + ", registerFeature: " + feature);
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        RegisterInfo registerInfo = mRegisterInfoList.get(thingsDevice.getDeviceId());
        if (1 == registerValue.getRequestType()) {
            // Starting again for the same device throws away the earlier attempt first.
            if (registerInfo != null) {
                CLog.w(TAG, "registerDevice cancel previous registration state: " + registerInfo.nextFeatureId);
                requestControlFinish(thingsDevice.getDeviceId(), registerInfo.controlHandler, ThingsModel.ControlReason.CANCELED);
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_START deviceId: " + thingsDevice.getDeviceId());
            }

            mListener.onUpdateDeviceDeatilState(device.thingsDevice, ThingsModel.ConnectionState.CONNECTING, ThingsModel.DetailState.REGISTERING);
            registerInfo = new RegisterInfo();
            registerInfo.nextFeatureId = "feature.registerfeature";
            registerInfo.timeForPinDelay = Long.MAX_VALUE;
            registerInfo.controlHandler = controlHandler;
            mRegisterInfoList.put(thingsDevice.getDeviceId(), registerInfo);
            // Expiry after five minutes without a feed cancels the registration. The later steps
            // feed it, and requestControlFinish kills it.
            WatchDog.getInstance().live(thingsDevice.getDeviceId(), 5 * 60 * 1000, new WatchDog.IWatchDog() {

                @Override
                public void onExpired(String id) {
                    CLog.w(TAG, "registerDevice onExpired id: " + id);
                    requestControlFinish(id, null, ThingsModel.ControlReason.CANCELED);
                }

                @Override
                public void onKilled(String id) {
                }
            });

            result = connectTvOnBle(controlHandler, thingsDevice.getDeviceId());
            if(result == ThingsModel.ControlReason.SUCCESS) {
                registerInfo.timeForPinDelay = System.currentTimeMillis();
                // Scans BLE for five minutes, which is presumably what lets notifyNearDevice be
                // called. timeForPinDelay starts the 3-second window before the near shortcut can
                // fire.
                ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 5*60*1000, 1);
            } else {
                requestControlFinish(thingsDevice.getDeviceId(), null, result);
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_START end result: " + result);
            }
            return result;

        } else if (2 == registerValue.getRequestType()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_CANCEL");
            }

            LBSManager.LBSConnection connection = mLbsConnection.get(thingsDevice.getDeviceId());
            if (connection != null) {
                SeamlessRegisterHelper.actionCancel(controlHandler, connection, thingsDevice.getDeviceId());
            }
            requestControlFinish(thingsDevice.getDeviceId(), null, ThingsModel.ControlReason.CANCELED);
            return ThingsModel.ControlReason.SUCCESS;

        } else if (3 == registerValue.getRequestType()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_COMPLETE");
            }
            // Completion is accepted once a step set readyToComplete, or when the device already
            // counts as registered. In the second case there is no cleanup.
            if ((registerInfo != null) && registerInfo.readyToComplete) {
                requestControlFinish(thingsDevice.getDeviceId(), controlHandler, ThingsModel.ControlReason.SUCCESS);
                return ThingsModel.ControlReason.SUCCESS;

            } else if (thingsDevice.isRegistered()) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice REQUEST_TYPE_COMPLETE registered");
                }
                return ThingsModel.ControlReason.SUCCESS;
            } else {
                CLog.w(TAG, "registerDevice REQUEST_TYPE_COMPLETE register not completed : " + registerInfo);
                return result;
            }

        } else if (registerValue.getRequestType() == 0) {
            // Only accepted while the flow expects the step this feature names.
            if ((registerInfo != null) && registerInfo.nextFeatureId.equalsIgnoreCase(feature.getId())) {
                if (TextUtils.isEmpty(registerValue.getPincode())) {
                    CLog.w(TAG, "registerDevice fail requestType: " + registerValue.getRequestType() + ", pin: " + registerValue.getPincode());
                    return ThingsModel.ControlReason.PINCODE_ERROR;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice requestPairing deviceId: " + thingsDevice.getDeviceId());
                }
                // Later failures cancel this newest handler rather than the one from START.
                registerInfo.controlHandler = controlHandler;
                WatchDog.getInstance().feed(thingsDevice.getDeviceId());

                result = requestPairing(controlHandler, thingsDevice.getDeviceId(), registerValue.getPincode());
                if (result == ThingsModel.ControlReason.SUCCESS) {
                    LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(thingsDevice.getServiceId());
                    ThingsModel.ControlReason tvApStatus = checkTvApStatus(lbsDevice);
                    if (tvApStatus == ThingsModel.ControlReason.ALREADY_LINKED) {
                        result = ThingsModel.ControlReason.ALREADY_LINKED;
                        requestControlFinish(thingsDevice.getDeviceId(), null, ThingsModel.ControlReason.ALREADY_LINKED);
                    } else if (tvApStatus == ThingsModel.ControlReason.SAME_NETWORK) {
                        result = wifiSyncCompleted(controlHandler, registerInfo, device);
                        if (result != ThingsModel.ControlReason.SUCCESS) {
                            requestControlFinish(thingsDevice.getDeviceId(), null, result);
                        } else {
                            result = ThingsModel.ControlReason.SAME_NETWORK;
                        }

                    } else {
                        // The TV is on another network, so the client must send the Wi-Fi sync
                        // feature next.
                        registerInfo.nextFeatureId = "feature.wifisync";
                    }

                } else {
                    requestControlFinish(thingsDevice.getDeviceId(), null, result);
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice requestPairing result: " + result);
                }

                return result;
            } else {
                CLog.w(TAG, "registerDevice invalid request registerInfo: " + registerInfo);
                return result;
            }

        } else {
            CLog.w(TAG, "registerDevice not supported control registerFeature: " + feature);
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }
    }

    /**
     * Feature-driven account step, accepted only when nextFeatureId matches. It reconnects over
     * Connect SDK if the device lost its connectable device. On success the flow is marked ready
     * to complete, and it finishes right away only when an AI speaker is already registered;
     * otherwise the client sends a COMPLETE.
     */
    ThingsModel.ControlReason registerLGAccount(final Context context, final ControlHandler controlHandler, SeamlessDevice seamlessDevice, ThingsFeature.AccountSync accountSync) {
        if ((context == null) || (controlHandler == null) || (seamlessDevice == null) || (accountSync == null)) {
            CLog.w(TAG, "registerLGAccount invalid Param context: " + context + ", ch: " + controlHandler + ", sd: " + seamlessDevice + ", account: " + accountSync);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (seamlessDevice.thingsDevice == null) {
            return ThingsModel.ControlReason.UNKNOWN;
        }
        RegisterInfo registerInfo = mRegisterInfoList.get(seamlessDevice.thingsDevice.getDeviceId());
        if ((registerInfo == null) || !registerInfo.nextFeatureId.equalsIgnoreCase(accountSync.getId())) {
            CLog.w(TAG, "registerLGAccount invalid request registerInfo: " + registerInfo);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        registerInfo.controlHandler = controlHandler;
        WatchDog.getInstance().feed(seamlessDevice.thingsDevice.getDeviceId());

        ConnectableDevice connectableDevice = seamlessDevice.connectableDevice;
        if (connectableDevice == null) {
            LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(seamlessDevice.thingsDevice.getServiceId());
            if (lbsDevice == null) {
                CLog.w(TAG, "registerLGAccount lbsDevice is null");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            connectableDevice = mListener.onGetConnectableDevice(lbsDevice.id, lbsDevice.p2pAddress);
            boolean isConnected = false;
            if (connectableDevice != null) {
                seamlessDevice.connectableDevice = connectableDevice;
                isConnected = mListener.onConnectConnectSdkDevice(seamlessDevice, lbsDevice.tempKey);
            }

            if (!isConnected) {
                CLog.w(TAG, "registerLGAccount connect connectSDK fail");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }
        }

        ThingsModel.ControlReason result = ConnectSdkRegisterHelper.registerLGAccount(context, controlHandler, seamlessDevice.thingsDevice,
                connectableDevice, accountSync, isFirstUse(controlHandler, seamlessDevice.thingsDevice.getServiceId()));
        if (result == ThingsModel.ControlReason.SUCCESS) {
            registerInfo.nextFeatureId = "";
            registerInfo.readyToComplete = true;
            if (accountSync.getIsRegisteredAISpeaker()) {
                requestControlFinish(seamlessDevice.thingsDevice.getDeviceId(), controlHandler, result);
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerLGAccount end result : " + result);
        }

        return result;
    }

    /**
     * Feature-driven Wi-Fi step, accepted only when nextFeatureId matches. It sends the phone's AP
     * to the TV over the stored BLE link. On failure or cancel the link is released, but
     * RegisterInfo stays so the step can be retried until the watchdog expires.
     */
    ThingsModel.ControlReason registerWifiSync(final Context context, final ControlHandler controlHandler, SeamlessDevice seamlessDevice, ThingsFeature.WifiSync wifiSync) {
        if ((context == null) || (controlHandler == null) || (seamlessDevice == null) || (wifiSync == null)) {
            CLog.w(TAG, "registerWifiSync invalid Param context: " + context + ", ch: " + controlHandler + ", sd: " + seamlessDevice + ", wifi: " + wifiSync);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (seamlessDevice.thingsDevice == null) {
            return ThingsModel.ControlReason.UNKNOWN;
        }
        RegisterInfo registerInfo = mRegisterInfoList.get(seamlessDevice.thingsDevice.getDeviceId());
        if ((registerInfo == null) || !registerInfo.nextFeatureId.equalsIgnoreCase(wifiSync.getId())) {
            CLog.w(TAG, "registerWifiSync invalid request registerInfo: " + registerInfo);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        registerInfo.controlHandler = controlHandler;
        WatchDog.getInstance().feed(seamlessDevice.thingsDevice.getDeviceId());

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerWifiSync wifisync deviceId: " + seamlessDevice.thingsDevice.getDeviceId());
        }

        ThingsModel.ControlReason result = SeamlessControl.wifiSync(context, controlHandler, seamlessDevice.thingsDevice, wifiSync, mLbsConnection.get(seamlessDevice.thingsDevice.getDeviceId()));
        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
            disconnectTvOnBle(seamlessDevice.thingsDevice.getDeviceId());
            return ThingsModel.ControlReason.CANCELED;
        }

        if (result != ThingsModel.ControlReason.SUCCESS) {
            disconnectTvOnBle(seamlessDevice.thingsDevice.getDeviceId());
            CLog.w(TAG, "registerWifiSync registerWifiSync fail result: " + result);
            return result;
        }

        result = wifiSyncCompleted(controlHandler, registerInfo, seamlessDevice);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerWifiSync wifisync deviceId: " + seamlessDevice.thingsDevice.getDeviceId() + ", result: " + result);
        }

        return result;
    }

    /**
     * Clears per-device state and the listener. Any method that calls mListener afterwards throws
     * until initialize runs again.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        mRegisterInfoList.clear();
        mRegisterUiListener.clear();
        mListener = null;
    }

    /**
     * Blocking pairing loop for the UI flow. Each round connects BLE, waits for a PIN or a near
     * event, and sends sub-pairing. Failures show an error screen and retry after the user
     * confirms. It ends only with SUCCESS or with CANCELED when the handler ends. Exceptions are
     * logged and the loop retries at once.
     */
    private ThingsModel.ControlReason requestPairing(ControlHandler controlHandler, RegistrationUiListener uiListener, String lbsId, String deviceId) {
        if ((controlHandler == null) || (uiListener == null)) {
            CLog.w(TAG, "requestPairing invalid parameter ch: " + controlHandler + ", uiListener: " + uiListener);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestPairing lbsId: " + lbsId);
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        while (true) {
            try {
                ThingsModel.ControlReason connectResult = connectTvOnBle(controlHandler, deviceId);
                if (connectResult == ThingsModel.ControlReason.SUCCESS) {

                    final LBSManager.LBSConnection connection = mLbsConnection.get(deviceId);
                    if (connection == null) {
                        if (!waitUpdatePinerrorUi(controlHandler, 7)) {
                            return ThingsModel.ControlReason.CANCELED;
                        }
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestPairing retry");
                        }
                        continue;
                    }

                    LmsUiModel.RegistrationStep response = new LmsUiModel.RegistrationStep();
                    response.step = 1;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                    uiListener.mIsNear = false;
                    uiListener.setStatus(TAG_WAIT_INPUT);
                    long before = System.currentTimeMillis();
                    // Returns as soon as the PIN arrives or the TV is detected nearby.
                    waitUiInput(controlHandler);

                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return ThingsModel.ControlReason.CANCELED;
                    }

                    long diff = System.currentTimeMillis() - before;
                    // Waits at least 3 seconds from the prompt before sending. Example: input
                    // after 1200 ms sleeps for 1800 ms more.
                    if (diff <= 3000) {
                        try {
                            Thread.sleep(3000 - diff);
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }
                    }

                    boolean isNear = uiListener.mIsNear;
                    // Leaving TAG_WAIT_INPUT stops onReady and notifyNearDevice from waking a
                    // waiter that no longer exists.
                    uiListener.setStatus(TAG_WAIT_SUB_PAIRING_SEND);
                    if(isNear) {
                        response.step = 1;
                        response.reason = 1;
                        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                        result = SeamlessRegisterHelper.actionSubPairingSend(controlHandler, connection, true, "");

                    } else {
                        String pinCode = uiListener.getPincode();

                        if (TextUtils.isEmpty(pinCode)) {
                            CLog.w(TAG, "requestPairing pincode is empty");
                            connection.setListener(null);
                            connection.disconnect();
                            uiListener.setStatus("");
                            if (!waitUpdatePinerrorUi(controlHandler, 7)) {
                                return ThingsModel.ControlReason.CANCELED;
                            }
                            if(CLog.sIsEnabled) {
                                CLog.d(TAG, "requestPairing retry");
                            }
                            continue;
                        }
                        result = SeamlessRegisterHelper.actionSubPairingSend(controlHandler, connection, false, pinCode);
                    }

                    if (result != ThingsModel.ControlReason.SUCCESS) {
                        CLog.w(TAG, "requestPairing pincode is empty");
                        connection.setListener(null);
                        connection.disconnect();
                        uiListener.setStatus("");

                        // Reason 7 is the general retry screen, and a wrong PIN shows reason 3
                        // instead.
                        int reason = 7;
                        if (result == ThingsModel.ControlReason.PINCODE_ERROR) {
                            reason = 3;
                        }
                        if (!waitUpdatePinerrorUi(controlHandler, reason)) {
                            return ThingsModel.ControlReason.CANCELED;
                        }
                        if(CLog.sIsEnabled) {
                            CLog.d(TAG, "requestPairing retry");
                        }
                        continue;
                    }

                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return ThingsModel.ControlReason.CANCELED;
                    }
                    uiListener.setStatus("");

                } else {
                    /* connect error */
                    if (!waitUpdatePinerrorUi(controlHandler, 7)) {
                        return ThingsModel.ControlReason.CANCELED;
                    }
                    if(CLog.sIsEnabled) {
                        CLog.d(TAG, "requestPairing retry");
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            if (result == ThingsModel.ControlReason.SUCCESS) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestPairing result: " + result);
                }
                return result;
            }
        }
    }

    /**
     * UI-flow Wi-Fi step. A wired TV ends with DUPLICATED_DATA after showing error reason 8. If
     * the phone and TV share an SSID, no input is asked. Otherwise the user picks an AP until the
     * phone joins it, and that AP is then sent to the TV over BLE unless the TV already uses it.
     * The TV's result code 1 is success.
     */
    private ThingsModel.ControlReason registerWifiSync(Context context, ControlHandler controlHandler, RegistrationUiListener uiListener, String deviceId, LBSManager.LBSDevice lbsDevice) {
        if ((context == null) || (controlHandler == null) || (uiListener == null) || (deviceId == null) || (lbsDevice == null)) {
            CLog.w(TAG, "registerWifiSync null parameter context: " + context + " controlHandler: " + controlHandler + ", uiListener: " + uiListener + ", deviceId: " + deviceId + ", lbsDevice: " + lbsDevice);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerWifiSync controlHandler: " + controlHandler.getId() + ", deviceId: " + deviceId);
        }

        SeamlessDevice seamlessDevice = mListener.onGetDevice(deviceId);
        if (seamlessDevice == null) {
            CLog.w(TAG, "registerWifiSync seamlessDevice not found");
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (seamlessDevice.thingsDevice == null) {
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if ((lbsDevice.apInfo != null) && "WIRED CONNECTED".equals(lbsDevice.apInfo.getSsid())) {
            CLog.w(TAG, "registerWifiSync TV is connected to the wired LAN");
            LmsUiModel.RegistrationStep response = new LmsUiModel.RegistrationStep();
            response.step = 5;
            response.reason = 8;
            RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
            return ThingsModel.ControlReason.DUPLICATED_DATA;
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        if (NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI) == LmsModel.OnOffStatus.OFF) {
            // Wi-Fi is turned on here so the AP info can be read and the AP joined later.
            NetworkManager.getInstance().setOnOff(LmsModel.NetworkType.WIFI, true);
        }

        final LmsModel.ApInfo mobileApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
        if ((lbsDevice.apInfo != null) && (mobileApInfo != null) && (lbsDevice.apInfo.getSsid() != null) && lbsDevice.apInfo.getSsid().equals(mobileApInfo.getSsid())) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerWifiSync same AP ssid: " + lbsDevice.apInfo.getSsid());
            }
            return ThingsModel.ControlReason.SUCCESS;
        } else {
            LmsUiModel.RegistrationStep response = new LmsUiModel.RegistrationStep();
            response.step = 2;
            RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);

            // Repeats until the phone is on the chosen AP. A timeout, cancel, or an answer without
            // OK or AP info ends the loop.
            while (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
                uiListener.initIsOk();
                waitUiInput(controlHandler);
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                if (!uiListener.getIsOk() || uiListener.getApInfo() == null) {
                    CLog.w(TAG, "registerWifiSync uiListener.getAPInfo is null");
                    return ThingsModel.ControlReason.UNKNOWN;
                }

                ThingsModel.ControlReason resultOfConnectAP = ThingsModel.ControlReason.UNKNOWN;
                LmsModel.ApInfo currentApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);

                if ((currentApInfo != null) && !TextUtils.isEmpty(currentApInfo.getSsid())) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerWifiSync mobileApInfo: " + currentApInfo.getSsid());
                    }
                    // If the phone is already on that AP with a known PSK, the PSK must match; a
                    // mismatch is NETWORK_FAIL, with no reconnect attempted. If the PSK is
                    // unknown, the phone joins again to check the password.
                    if (SeamlessUtils.isSameAp(currentApInfo, uiListener.getApInfo())) {
                        if (currentApInfo.getPsk() != null) {
                            if (currentApInfo.getPsk().equals(uiListener.getApInfo().getPsk())) {
                                resultOfConnectAP = ThingsModel.ControlReason.SUCCESS;
                            } else {
                                resultOfConnectAP = ThingsModel.ControlReason.NETWORK_FAIL;
                            }
                        } else {
                            resultOfConnectAP = SeamlessUtils.connectAp(context, controlHandler, uiListener.getApInfo());
                        }
                    } else {
                        resultOfConnectAP = SeamlessUtils.connectAp(context, controlHandler, uiListener.getApInfo());
                    }
                } else {
                    resultOfConnectAP = SeamlessUtils.connectAp(context, controlHandler, uiListener.getApInfo());
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerWifiSync resultOfConnectAP: " + resultOfConnectAP);
                }

                response = new LmsUiModel.RegistrationStep();
                response.step = 2;
                if (resultOfConnectAP == ThingsModel.ControlReason.SUCCESS) {
                    response.reason = 1;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                    break;
                } else if (resultOfConnectAP == ThingsModel.ControlReason.NETWORK_FAIL) {
                    response.reason = 7;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                    CLog.w(TAG, "registerWifiSync connect fail ssid: " + uiListener.getApInfo().getSsid());
                } else if (resultOfConnectAP == ThingsModel.ControlReason.DUPLICATED_DATA) {
                    response.reason = 9;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                    CLog.w(TAG, "registerWifiSync wrong data ssid: " + uiListener.getApInfo().getSsid());
                } else {
                    response.reason = 6;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                    CLog.w(TAG, "registerWifiSync not found ssid: " + uiListener.getApInfo().getSsid());
                }
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }
        }

        reason = ThingsModel.ControlReason.SUCCESS;
        if (!SeamlessUtils.isSameAp(lbsDevice.apInfo, uiListener.getApInfo())) {
            BleModel.BleData.WiFiSyncData wifiSyncData = SeamlessRegisterHelper.actionWiFiSync(controlHandler, mLbsConnection.get(deviceId), deviceId, uiListener.getApInfo());
            if (wifiSyncData == null) {
                CLog.w(TAG, "registerWifiSync wifiSyncData is null");
                return ThingsModel.ControlReason.UNKNOWN;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerWifiSync wifiSynData result: " + wifiSyncData.getResultCode());
            }
            if (wifiSyncData.getResultCode() != 1) {
                reason = ThingsModel.ControlReason.UNKNOWN;
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerWifiSync result: " + reason);
        }
        return reason;
    }

    /**
     * UI-flow account step. It waits for the user to agree, logs in to SolnoLia if needed, and syncs
     * the account to the TV. Declining counts as SUCCESS. A failed sync shows step 3 again with
     * reason 0 for ACCESS_DENIED or 7 otherwise, and waits for another try. Only a cancel or end
     * of the handler returns CANCELED.
     */
    private ThingsModel.ControlReason registerLGAccount(Context context, ControlHandler controlHandler, ThingsDevice thingsDevice, ConnectableDevice connectableDevice, RegistrationUiListener uiListener, boolean isFirstUse, boolean isSupportAISpeaker, int requestType) {
        if ((context == null) || (controlHandler == null) || (connectableDevice == null) || (uiListener == null)) {
            CLog.w(TAG, "registerLGAccount invalid parameter context: " + context + ", ch: " + controlHandler +", connectableDevice: " + connectableDevice + ", thingsDevice: " + thingsDevice + ", uiListener: " + uiListener);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        LmsUiModel.RegistrationStep response = new LmsUiModel.RegistrationStep();
        response.step = 3;
        response.data.putBoolean("isSupportAISpeaker", isSupportAISpeaker);
        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);

        boolean preRegistered = false;
        // Checked once, before the loop. When the AI speaker was already registered on the common
        // server, the extra AI speaker prompt after a successful sync is skipped.
        if (isSupportAISpeaker && !isFirstUse) {
            preRegistered = AccountSyncManager.getInstance().checkRegisteredCommonServer(controlHandler, connectableDevice) != null;
        }

        while (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
            uiListener.initIsOk();

            waitUiInput(controlHandler);
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            boolean isOk = uiListener.getIsOk();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerLGAccount isRegister: " + isOk
                        + ", isFirstUse: " + isFirstUse
                        + ", isSupportAISpeaker: " + isSupportAISpeaker
                        + ", requestType: " + requestType
                        + ", preRegistered: " + preRegistered);
            }
            thingsDevice.putData("data_is_register_account", isOk);

            if (!isOk) {
                break;
            }

            try {
                final ThingsAccount solnoliaAccount = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
                if ((solnoliaAccount != null) && (solnoliaAccount.getAccountStatus() != ThingsModel.AccountStatus.LOGIN)) {
                    AccountManager.IAccountManager accountManagerListener = new AccountManager.IAccountManager() {
                        @Override
                        public void onAccountInfoChanged(ThingsModel.AccountType accountType) {
                            /* do nothing */
                        }

                        @Override
                        public void onLoginStatusChanged(ThingsModel.AccountType accountType, ThingsModel.AccountStatus accountStatus) {
                            if (ThingsModel.AccountType.SOLNOLIA.equals(accountType)) {
                                controlHandler.notifyPrepare(TAG_WAIT_LOGIN);
                            }
                        }

                        @Override
                        public void onTokenUpdated(ThingsModel.AccountType accountType) {
                            /* do nothing */
                        }

                        @Override
                        public void onTokenExpired(ThingsModel.AccountType accountType) {
                            /* do nothing */
                        }
                    };

                    // The listener is always unregistered, even if login throws. It only wakes the
                    // wait when the SolnoLia login state changes; the sync below runs whatever the
                    // outcome.
                    try {
                        AccountManager.getInstance().registerListener(accountManagerListener);
                        AccountManager.getInstance().login(controlHandler, ThingsModel.AccountType.SOLNOLIA);
                        controlHandler.waitPrepare(TIMEOUT_POPUP_MAINTAIN, TAG_WAIT_LOGIN);
                    } finally {
                        AccountManager.getInstance().unregisterListener(accountManagerListener);
                    }
                }
                ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
                // Stores UNKNOWN as the marker for no result yet. A callback that fires
                // synchronously overwrites it, so the wait below is skipped.
                controlHandler.setData(KEY_CONTROL_REASON_RESULT, result);

                // In first use, the background sync result is not checked. The step ends after at
                // most one more prompt.
                if (isFirstUse) {
                    AccountSyncManager.getInstance().syncAccountBackground(controlHandler, context, connectableDevice, isSupportAISpeaker, requestType,
                            new AccountSyncManager.IAccountSyncManager() {
                                @Override
                                public void onResult(boolean success, ThingsModel.ControlReason reason) {
                                    if (CLog.sIsEnabled) {
                                        CLog.d(TAG, "registerLGAccount onResult result: " + success + ", reason: " + reason);
                                    }
                                    controlHandler.setData(KEY_CONTROL_REASON_RESULT, reason);
                                    controlHandler.notifyPrepare(TAG_WAIT_ACCOUNT_SYNC);
                                }
                            });
                } else {
                    AccountSyncManager.getInstance().syncAccount(controlHandler, context, connectableDevice, true, isSupportAISpeaker, requestType, "TV",
                            new AccountSyncManager.IAccountSyncManager() {
                                @Override
                                public void onResult(boolean success, ThingsModel.ControlReason reason) {
                                    if (CLog.sIsEnabled) {
                                        CLog.d(TAG, "registerLGAccount onResult result: " + success + ", reason: " + reason);
                                    }
                                    controlHandler.setData(KEY_CONTROL_REASON_RESULT, reason);
                                    controlHandler.notifyPrepare(TAG_WAIT_ACCOUNT_SYNC);
                                }
                            });
                }

                if (result.equals(controlHandler.getData(KEY_CONTROL_REASON_RESULT))) {
                    controlHandler.waitPrepare(TIMEOUT_POPUP_MAINTAIN / 2, TAG_WAIT_ACCOUNT_SYNC);
                }

                if (isFirstUse) {
                    if (isSupportAISpeaker) {
                        response.step = 6;
                        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                        waitUiInput(controlHandler);
                        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                            return ThingsModel.ControlReason.CANCELED;
                        }
                    }
                    break;
                } else if (ThingsModel.ControlReason.SUCCESS.equals(controlHandler.getData(KEY_CONTROL_REASON_RESULT))) {
                    if (isSupportAISpeaker) {
                        response.step = 6;
                        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                        if (!preRegistered) {
                            waitUiInput(controlHandler);
                            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                                return ThingsModel.ControlReason.CANCELED;
                            }
                        }
                    }
                    break;
                }

                response = new LmsUiModel.RegistrationStep();
                response.step = 3;
                response.data.putBoolean("isSupportAISpeaker", isSupportAISpeaker);
                if (ThingsModel.ControlReason.ACCESS_DENIED.equals(controlHandler.getData(KEY_CONTROL_REASON_RESULT))) {
                    response.reason = 0;
                } else {
                    response.reason = 7;
                }
                RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);

            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
            return ThingsModel.ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerLGAccount end ");
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * UI-driven entry point. It runs pairing, then Wi-Fi, then Connect SDK connection, then the
     * account step in one blocking call, and updates the registration UI at each step. The nested
     * finally blocks always release BLE, always end first-use mode on the TV once it is reached,
     * and always report the final UI and device state.
     */
    public ThingsModel.ControlReason registerDevice(Context context, ControlHandler controlHandler, String deviceId, ComponentName componentName) {
        if ((context == null) || (controlHandler == null) || (deviceId == null)) {
            CLog.w(TAG, "registerDevice null parameter context: " + context + ", controlHandler: " + controlHandler + ", deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        SeamlessDevice seamlessDevice = mListener.onGetDevice(deviceId);
        if (seamlessDevice == null || seamlessDevice.thingsDevice == null) {
            CLog.w(TAG, "registerDevice seamlessDevice is null device: " + seamlessDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        // If another registration is still running, this request is cancelled, not queued.
        if (checkForPreviousRequestExist(controlHandler.getId())) {
            CLog.w(TAG, "registerDevice current request cancel id: " + controlHandler.getId());
            controlHandler.cancel();
            return ThingsModel.ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice control: " + controlHandler.getId() + " deviceId: " + seamlessDevice.thingsDevice.getDeviceId() + ", componentName: " + componentName);
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            // getTag is expected to hold an LBSDevice, and any other type throws
            // ClassCastException. null falls back to the LBS manager lookup.
            LBSManager.LBSDevice lbsDevice = (LBSManager.LBSDevice) seamlessDevice.thingsDevice.getTag();
            if (lbsDevice == null) {
                lbsDevice = LBSManager.getInstance().getDevice(seamlessDevice.thingsDevice.getServiceId());
            }
            if (lbsDevice == null) {
                CLog.w(TAG, "registerDevice lbsDevice not found");
                result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return result;
            }

            String lbsId = lbsDevice.id;
            RegistrationUiListener uiListener = new RegistrationUiListener(controlHandler);
            mRegisterUiListener.put(seamlessDevice.thingsDevice.getDeviceId(), uiListener);

            if ((componentName != null) && !TextUtils.isEmpty(componentName.getClassName())) {
                seamlessDevice.thingsDevice.putData(COMPONENT_CLASS, componentName.getClassName());
            }
            RegistrationManager.getInstance().startRegistration(context, seamlessDevice.thingsDevice, null, componentName, uiListener);
            // Both flags are set before any path can reach the final block, which unboxes
            // KEY_RECEIVE_CANCEL_NOTI without a null check.
            controlHandler.setData(KEY_RECEIVE_CANCEL_NOTI, false);
            controlHandler.setData(KEY_REGISTERING, true);

            ConnectableDevice connectableDevice = null;
            try {
                mListener.onUpdateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.CONNECTING);
                result = requestPairing(controlHandler, uiListener, lbsId, deviceId);
                if (result != ThingsModel.ControlReason.SUCCESS) {
                    CLog.w(TAG, "registerDevice requestPairing failed result: " + result);
                    return result;
                }

                if (TextUtils.isEmpty(lbsDevice.tempKey)) {
                    CLog.w(TAG, "registerDevice tempkey is null");
                    result = ThingsModel.ControlReason.UNKNOWN;
                    return result;
                }

                result = registerWifiSync(context, controlHandler, uiListener, deviceId, lbsDevice);
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    result = ThingsModel.ControlReason.CANCELED;
                    return result;
                }
                if (result == ThingsModel.ControlReason.DUPLICATED_DATA) {
                    return result;
                }
                if (result != ThingsModel.ControlReason.SUCCESS) {
                    CLog.w(TAG, "registerDevice registerWifiSync failed");
                    result = ThingsModel.ControlReason.NETWORK_FAIL;
                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        result = ThingsModel.ControlReason.CANCELED;
                    }
                    return result;
                }

                connectableDevice = mListener.onGetConnectableDevice(lbsId, lbsDevice.p2pAddress);
                boolean isConnected = false;
                if (connectableDevice != null) {
                    seamlessDevice.connectableDevice = connectableDevice;
                    isConnected = mListener.onConnectConnectSdkDevice(seamlessDevice, lbsDevice.tempKey);
                }

                if (!isConnected) {
                    CLog.w(TAG, "registerDevice connect connectSDK fail");
                    result = ThingsModel.ControlReason.NETWORK_FAIL;
                    return result;
                }
            } finally {
                // the BLE link is released once pairing and Wi-Fi setup are over
                boolean isReceiveCancelNoti = (Boolean) controlHandler.getData(KEY_RECEIVE_CANCEL_NOTI);
                // The TV is told to cancel only after a failure it did not start itself, since a
                // cancel from the TV has already set the flag.
                if ((result != ThingsModel.ControlReason.SUCCESS) && !isReceiveCancelNoti) {
                    SeamlessRegisterHelper.actionCancel(controlHandler, mLbsConnection.get(deviceId), deviceId);
                }
                LBSManager.LBSConnection connection = mLbsConnection.remove(deviceId);
                if (connection != null) {
                    connection.setListener(null);
                    connection.disconnect();
                }
            }

            // Also covers paths that leave the inner try early, where connectableDevice was never
            // set.
            if (connectableDevice == null) {
                CLog.w(TAG, "registerDevice connect connectSDK fail");
                result = ThingsModel.ControlReason.NETWORK_FAIL;
                return result;
            }

            boolean firstUse = isFirstUse(controlHandler, lbsId);
            try {
                // complete() in the finally block always matches this ping, even when the account
                // step fails.
                FirstUseManager.getInstance().ping(connectableDevice);
                ThingsFeature.AccountSync accountSyncFeature = ConnectSdkRegisterHelper.makeAccountSyncFeature(controlHandler, connectableDevice, firstUse);

                // If the TV offers no account sync, the account step is skipped and registration
                // still succeeds.
                if (accountSyncFeature == null) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerDevice account sync not supported");
                    }
                } else {
                    seamlessDevice.thingsDevice.putData("data_support_account", true);
                    boolean isSupportAISpeaker = accountSyncFeature.getIsSupportAISpeaker();
                    seamlessDevice.thingsDevice.putData("data_aispeaker_supported", isSupportAISpeaker);
                    result = registerLGAccount(context, controlHandler, seamlessDevice.thingsDevice, seamlessDevice.connectableDevice, uiListener, firstUse,
                            isSupportAISpeaker, accountSyncFeature.getRequestType());
                    if (result != ThingsModel.ControlReason.SUCCESS) {
                        CLog.w(TAG, "registerDevice registerLGAccount failed");
                        clearConnectableDevice(connectableDevice);
                        result = ThingsModel.ControlReason.LOGIN_FAIL;
                        return result;
                    }
                }
            } finally {
                FirstUseManager.getInstance().complete(connectableDevice);
            }
        } finally {
            // Cleared first, so closing the UI after this point does not cancel a handler that has
            // already finished.
            controlHandler.setData(KEY_REGISTERING, false);

            if (result == ThingsModel.ControlReason.SUCCESS) {
                AutoConnectManager.getInstance().setEnabled(deviceId, false);
                RegistrationManager.getInstance().finishRegistration(ThingsModel.ServiceType.SEAMLESS, true);
            } else if (result == ThingsModel.ControlReason.NETWORK_FAIL) {
                LmsUiModel.RegistrationStep response = new LmsUiModel.RegistrationStep();
                // Error step 5, reason 6, is the network failure screen. The UI is not finished
                // here, as it is for other failures.
                response.step = 5;
                response.reason = 6;
                RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SEAMLESS, response);
                mListener.onUpdateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
            } else if (result == ThingsModel.ControlReason.DUPLICATED_DATA) {
                mListener.onUpdateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
            } else {
                RegistrationManager.getInstance().finishRegistration(ThingsModel.ServiceType.SEAMLESS, false);
                mListener.onUpdateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
            }
            mRegisterUiListener.remove(deviceId);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice result: " + result);
        }
        return result;
    }
}
