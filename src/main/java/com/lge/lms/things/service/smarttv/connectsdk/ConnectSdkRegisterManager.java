package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.firstuse.FirstUseManager;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.util.WatchDog;

import java.util.Hashtable;
import java.util.List;

public class ConnectSdkRegisterManager {
    private static final String TAG = ConnectSdkRegisterManager.class.getSimpleName();

    private static final String KEY_CONTROL_REASON_RESULT = "key_control_reson_result";
    private static final long TIMEOUT_WAIT_START_REGISTER = 5000; // milisecond
    private static final String TAG_WAIT_PINCODE = "wait_pincode";
    private static final long TIMEOUT_WAIT_PINCODE = 30000; // milisecond
    private static final String TAG_WAIT_REQUEST_PAIR = "wait_request_pair";
    private static final String TAG_WAIT_START_REGISTER = "wait_star_register";
    private static final String KEY_REGISTERING = "key_registering";
    private static final String COMPONENT_CLASS = "data_component_class";
    private static final long TIMEOUT_WAIT_UI = 5 * 60 * 1000; // minute
    private static final String TAG_WAIT_LOGIN = "tag_wait_login";
    private static final String TAG_WAIT_UI_INPUT = "tag_wait_ui_input";
    private static final long TIMEOUT_POPUP_MAINTAIN = 60 * 1000; // minute
    private static final String IS_SUPPORT_AISPEAKER = "data_support_aispeaker";

    private static final String TAG_WAIT_UI_ON_READY_PINCODE = "tag_wait_ui_on_ready";
    private static final String TAG_WAIT_UI_ON_READY_SELECT_DEVICE = "tag_wait_ui_on_ready_select";
    private static final String TAG_WAIT_ACCOUNT_SYNC = "tag_wait_account_sync";

    private static ConnectSdkRegisterManager sInstance = new ConnectSdkRegisterManager();

    private static class RegisterInfo {
        public String nextFeatureId;
        public ControlHandler controlHandler;
        public RegisterDeviceListener deviceListener;
        public boolean readyToComplete;

    }

    interface Listener {
        void onUpdateDeviceState(ThingsDevice device, ThingsModel.ConnectionState state);

        void onUpdateDeviceDeatilState(ThingsDevice device, ThingsModel.ConnectionState state,
                ThingsModel.DetailState detailState);

        void onUpdateFeature(ThingsDevice device, ThingsFeature.Feature feature);

        void onUnregisterDevice(String id);

        boolean onHandlingConnectSdkError(ConnectableDevice connectableDevice, ServiceCommandError error);

        void onRegisterControlCompleted(String id);

        void onUpdateDeviceAlias(String id, boolean isSupportAISpeaker, boolean isRegisteruation,
                boolean unregisteringServer);

        ConnectSdkDevice onGetDevice(String id);

        ConnectSdkDevice onFindDevice(ControlHandler control, String id, long timeout);
    }

    private Listener mListener = null;

    private final Hashtable<String, RegisterInfo> mRegisterInfoList = new Hashtable<>();

    private String mRegisteringControlId = null;

    private class RegisterDeviceListener implements ConnectableDeviceListener {
        private boolean mIsPairingSuccess = false;
        private boolean mIsRequestPair = false;
        private boolean mIsRequestConnect = false;
        private ControlHandler mControlHandler;

        RegisterDeviceListener(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        boolean isPairSuccess() {
            return mIsPairingSuccess;
        }

        boolean isRequestPair() {
            return mIsRequestPair;
        }

        @Override
        public void onConnectionFailed(final ConnectableDevice device, final ServiceCommandError e) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onConnectionFailed id: " + device + ", error: " + e);
            }
            // Sets the failure before notifying, so the woken waiter reads isPairSuccess() as
            // false.
            mIsPairingSuccess = false;
            if(mControlHandler != null) {
                mControlHandler.notifyPrepare(TAG_WAIT_REQUEST_PAIR);
                // When the control driving this listener is already finished, the async multi-step
                // registration for this device is torn down, because nothing else will continue
                // it.
                if (mControlHandler.isFinished()) {
                    String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                            device.getId());
                    RegisterInfo registerInfo = mRegisterInfoList.get(deviceId);
                    if (registerInfo != null) {
                        requestControlFinish(deviceId, ThingsModel.ControlReason.UNKNOWN);
                    }
                }
            }
        }

        @Override
        public void onDeviceDisconnected(final ConnectableDevice device,
                final ServiceCommandError e) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceDisconnected device: " + device + ", error: " + e
                        + ", mIsPairingSuccess: " + mIsPairingSuccess);
            }
            String deviceId = ThingsDevice.getDeviceId(
                    ThingsModel.ServiceType.SMART_TV, device.getId());
            // Any disconnect during an async registration aborts it, which also kills the watchdog
            // and clears the stored certification.
            RegisterInfo registerInfo = mRegisterInfoList.get(deviceId);
            if (registerInfo != null) {
                requestControlFinish(deviceId, ThingsModel.ControlReason.UNKNOWN);
            }
            // The listener may handle the error itself; in that case the control is canceled
            // instead of woken with a failure.
            if (mListener == null || !mListener.onHandlingConnectSdkError(device, e)) {
                // After a successful pairing, a later disconnect does not wake a PIN wait.
                if (!mIsPairingSuccess) {
                    mIsPairingSuccess = false;
                    if (mIsRequestConnect && mControlHandler != null) {
                        mControlHandler.notifyPrepare(TAG_WAIT_REQUEST_PAIR);
                    }
                }
            } else {
                if (mControlHandler != null) {
                    mControlHandler.cancel();
                }
            }
        }

        @Override
        public void onDeviceReady(final ConnectableDevice device) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceReady device: " + device);
            }
            // Flags are set before notifying, so the waiter sees success as soon as it wakes.
            mIsPairingSuccess = true;
            mIsRequestConnect = false;
            if (mControlHandler != null) {
                mControlHandler.notifyPrepare(TAG_WAIT_REQUEST_PAIR);
            }
        }

        @Override
        public void onCapabilityUpdated(final ConnectableDevice device,
                final List<String> added, final List<String> removed) {
        }

        @Override
        public void onPairingRequired(final ConnectableDevice device,
                final DeviceService service, final DeviceService.PairingType paringType) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onPairingRequired device: " + device + ", paringType: " + paringType);
            }
            switch (paringType) {
                // First-screen pairing sets no flag and wakes nothing, so establishConnection
                // waits out its full timeout unless onDeviceReady arrives.
                case FIRST_SCREEN:
                    break;
                case PIN_CODE:
                    mIsRequestPair = true;
                    if (mControlHandler != null) {
                        mControlHandler.notifyPrepare(TAG_WAIT_REQUEST_PAIR);
                    }
                    break;
                default:
                    mIsRequestPair = false;
                    if (mControlHandler != null) {
                        mControlHandler.notifyPrepare(TAG_WAIT_REQUEST_PAIR);
                    }
                    break;
            }

        }

        void setControlHandler(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        void setRequestConnect(boolean isRequestConnect) {
            mIsRequestConnect = isRequestConnect;
        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice device) {}
    }

    public static class RegistrationUiListener implements RegistrationManager.IRegistration {
        private final ControlHandler mControlHandler;
        private String mPincode;
        private String mDeviceId;
        private boolean mIsCreated;
        private boolean mIsOk;

        RegistrationUiListener(final ControlHandler controlHandler) {
            mControlHandler = controlHandler;
            mPincode = null;
            mDeviceId = null;
            mIsCreated = false;
            mIsOk = false;
        }

        String getDeviceId() {
            return mDeviceId;
        }

        String getPincode() {
            return mPincode;
        }

        boolean isCreated() {
            return mIsCreated;
        }

        boolean getIsOk() {
            return mIsOk;
        }

        @Override
        public void onCancel() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationUiListener onCancel");
            }
            mControlHandler.cancel();
        }

        @Override
        public void onCreate() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationUiListener onCreate");
            }
            mIsCreated = true;
            mControlHandler.notifyPrepare(TAG_WAIT_START_REGISTER);
        }

        @Override
        public void onDestroy() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationUiListener onDestroy");
            }
            mIsCreated = false;
            boolean isRegistering = false;
            // KEY_REGISTERING is true only while registerDevice(Context, ...) runs. Closing the UI
            // mid-flow cancels the control; closing it afterwards has no effect.
            if (mControlHandler.getData(KEY_REGISTERING) != null) {
                isRegistering = (boolean)mControlHandler.getData(KEY_REGISTERING);
            }
            if (isRegistering) {
                mControlHandler.cancel();
            }
        }

        @Override
        public void onLoginResult() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationUiListener onLoginResult");
            }
        }

        @Override
        public void onReady(final Object data) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationUiListener onReady data: " + data);
            }
            if (data == null) {
                CLog.w(TAG, "RegistrationUiListener onReady invalid data");
                return;
            }
            if (data instanceof LmsUiModel.RegistrationDeviceInfo) {
                mDeviceId = ((LmsUiModel.RegistrationDeviceInfo) data).id;
                mControlHandler.notifyPrepare(TAG_WAIT_UI_ON_READY_SELECT_DEVICE);
            } else if (data instanceof LmsUiModel.RegistrationPrepareInfo) {
                mPincode = ((LmsUiModel.RegistrationPrepareInfo) data).passwordInfo;
                mIsOk = ((LmsUiModel.RegistrationPrepareInfo) data).isOk;
                // A null password means a plain yes/no answer (isOk) rather than a PIN entry, so
                // it wakes the generic UI-input wait.
                if (mPincode == null) {
                    mControlHandler.notifyPrepare(TAG_WAIT_UI_INPUT);
                } else {
                    mControlHandler.notifyPrepare(TAG_WAIT_UI_ON_READY_PINCODE);
                }
            }
        }

        /**
         * Only the PIN is cleared; mIsOk and mDeviceId keep their last values.
         */
        void retryPairing() {
            mPincode = null;
        }
    }

    private ConnectSdkRegisterManager() {
    }

    public static ConnectSdkRegisterManager getInstance() {
        return sInstance;
    }

    /**
     * Resets all in-progress registration state; any watchdogs already running for devices are not
     * killed here.
     */
    public void initialize(final Listener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        mListener = listener;
        mRegisterInfoList.clear();
        mRegisteringControlId = null;
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        mRegisteringControlId = null;
        for (String deviceId : mRegisterInfoList.keySet()) {
            WatchDog.getInstance().kill(deviceId);
        }
        mRegisterInfoList.clear();
        mListener = null;
    }

    /**
     * Removes the device's async state and watchdog first, so a second call for the same id finds
     * nothing and does not detach again. mListener must be non-null here. On SUCCESS the device is
     * marked registered and completion is reported; otherwise the control is canceled.
     * Certification is cleared only when the device was not registered before.
     */
    private void requestControlFinish(final String deviceId, final ThingsModel.ControlReason reason) {
        if (TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "requestControlFinish deviceId is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestControlFinish deviceId: " + deviceId + ", reason: " + reason);
        }
        // Removing the entry before any callback ensures re-entrant calls from listener callbacks
        // see no pending registration.
        RegisterInfo registerInfoInAll = mRegisterInfoList.remove(deviceId);
        WatchDog.getInstance().kill(deviceId);

        ConnectSdkDevice connectSdkDevice = mListener.onGetDevice(deviceId);
        if (registerInfoInAll != null && registerInfoInAll.deviceListener != null
                && connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null) {
            connectSdkDevice.mConnectableDevice.removeListener(registerInfoInAll.deviceListener);
        }

        if (reason == ThingsModel.ControlReason.SUCCESS) {
            boolean isRegisterdAccount = false;
            boolean isSupportAISpeaker = false;
            if (connectSdkDevice != null && connectSdkDevice.mThingsDevice != null) {
                connectSdkDevice.mThingsDevice.setIsRegistered(true);

                isRegisterdAccount = connectSdkDevice.mThingsDevice
                        .getBoolean("is_register_account", false);
                mListener.onUpdateDeviceDeatilState(connectSdkDevice.mThingsDevice,
                        ThingsModel.ConnectionState.CONNECTING,
                        ThingsModel.DetailState.UNKNOWN);

                ThingsFeature.Feature feature = connectSdkDevice.mThingsDevice
                        .getFeatures().get("feature.account.sync");
                if (feature instanceof ThingsFeature.AccountSync) {
                    isSupportAISpeaker = ((ThingsFeature.AccountSync)feature).getIsSupportAISpeaker();
                }
            }
            mListener.onUpdateDeviceAlias(deviceId, isSupportAISpeaker, isRegisterdAccount, false);
            mListener.onRegisterControlCompleted(deviceId);
        } else {
            if (registerInfoInAll != null && registerInfoInAll.controlHandler != null) {
                registerInfoInAll.controlHandler.cancel();
            }
            // An already-registered device keeps its connection and store entry even when a
            // re-registration fails.
            if (connectSdkDevice != null  && connectSdkDevice.mThingsDevice != null
                    && !connectSdkDevice.mThingsDevice.isRegistered()) {
                mListener.onUpdateDeviceDeatilState(connectSdkDevice.mThingsDevice,
                        ThingsModel.ConnectionState.DISCONNECTED, ThingsModel.DetailState.UNKNOWN);

                ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
                if (connectableDevice != null) {
                    clearConnectableDevice(connectableDevice);
                }
            }
        }
    }

    private ThingsModel.ControlReason requestPairing(ControlHandler controlHandler,
            RegistrationUiListener uiListener, String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestPairing deviceId: " + deviceId);
        }

        ThingsModel.ControlReason pairResult = ThingsModel.ControlReason.UNKNOWN;
        // Each pass rebuilds the listener and looks the device up again, because a retry
        // disconnects the TV and the previous listener has been removed. The loop ends only on
        // SUCCESS, a cancel/finish, a missing device, or a thrown exception.
        while (!pairResult.equals(ThingsModel.ControlReason.SUCCESS)) {
            if (checkForCancel(controlHandler)) {
                return ThingsModel.ControlReason.CANCELED;
            }

            RegisterDeviceListener registerDeviceListener = new RegisterDeviceListener(controlHandler);
            ConnectSdkDevice connectSdkDevice = mListener.onFindDevice(controlHandler,
                    deviceId, 30 * 1000);
            // A device with no services cannot be paired, so an empty service list is treated the
            // same as not found.
            if (connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null
                    || connectSdkDevice.mConnectableDevice.isEmptyService()) {
                CLog.w(TAG, "requestPairing device removed");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            pairResult = ThingsModel.ControlReason.UNKNOWN;

            // Drops any existing session so connect() below starts a fresh pairing and the PIN
            // prompt is shown again.
            if (connectableDevice.isConnecting() || connectableDevice.isConnected()) {
                connectSdkDevice.mConnectableDevice.disconnect();
            }
            mListener.onUpdateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTING);
            try {
                connectableDevice.addListener(registerDeviceListener);

                boolean isSupportPinCode = establishConnection(controlHandler, connectableDevice, registerDeviceListener);

                // No pairing request or ready event arrived in time. The error popup is shown with
                // reason 7, and the loop retries once the user answers it.
                if (!isSupportPinCode) {
                    if (checkForCancel(controlHandler)) {
                        return ThingsModel.ControlReason.CANCELED;
                    }

                    registerDeviceListener.setRequestConnect(false);
                    connectableDevice.removeListener(registerDeviceListener);

                    // Clears the stored PIN so the next pass waits for a new entry instead of
                    // resending the rejected one.
                    uiListener.retryPairing();

                    connectableDevice.disconnect();

                    if (waitUpdatePinerrorUi(controlHandler, 7)) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestPairing retry");
                        }
                        continue;
                    }

                    if (checkForCancel(controlHandler)) {
                        return ThingsModel.ControlReason.CANCELED;
                    }
                }

                // The TV may accept the connection without asking for a PIN, in which case pairing
                // is already done here.
                if (registerDeviceListener.isPairSuccess()) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestPairing connect and success");
                    }
                    pairResult = ThingsModel.ControlReason.SUCCESS;
                    return pairResult;
                }

                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                waitInputPinCode(controlHandler, uiListener);

                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                String pincode = uiListener.getPincode();
                // An empty PIN after the UI wait means the user gave none or the wait timed out;
                // this is handled like the connect failure, with error reason 7.
                if (TextUtils.isEmpty(pincode)) {
                    registerDeviceListener.setRequestConnect(false);
                    connectableDevice.removeListener(registerDeviceListener);

                    uiListener.retryPairing();

                    connectableDevice.disconnect();

                    if (waitUpdatePinerrorUi(controlHandler, 7)) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestPairing retry");
                        }
                        continue;
                    }
                }

                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestPairing send pincode");
                }
                connectableDevice.sendPairingKey(pincode);

                // onDeviceReady or onConnectionFailed wakes this wait through
                // TAG_WAIT_REQUEST_PAIR, not TAG_WAIT_PINCODE. So whether notifyPrepare wakes this
                // wait depends on ControlHandler matching tags; otherwise the result is read after
                // the 30000 ms timeout.
                controlHandler.waitPrepare(TIMEOUT_WAIT_PINCODE, TAG_WAIT_PINCODE);

                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                boolean isPairSuccess = registerDeviceListener.isPairSuccess();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestPairing pairResult: " + isPairSuccess);
                }

                if (isPairSuccess) {
                    pairResult = ThingsModel.ControlReason.SUCCESS;
                } else {
                    registerDeviceListener.setRequestConnect(false);
                    connectableDevice.removeListener(registerDeviceListener);

                    uiListener.retryPairing();

                    connectableDevice.disconnect();

                    // A wrong PIN uses error reason 3, unlike the reason 7 used for no response or
                    // empty input.
                    if (waitUpdatePinerrorUi(controlHandler, 3)) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestPairing retry");
                        }
                        continue;
                    }

                    if (checkForCancel(controlHandler)) {
                        return ThingsModel.ControlReason.CANCELED;
                    }
                }
            } finally {
                connectableDevice.removeListener(registerDeviceListener);
                if (!pairResult.equals(ThingsModel.ControlReason.SUCCESS)) {
                    connectableDevice.disconnect();
                }
            }
        }

        // Unreachable in practice, since the loop only exits by return; kept as a final cancel
        // check.
        if (checkForCancel(controlHandler)) {
            return ThingsModel.ControlReason.CANCELED;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestPairing end result: " + pairResult);
        }

        return pairResult;
    }

    private ThingsModel.ControlReason searchTvForReregister(ControlHandler controlHandler, RegistrationUiListener uiListener, String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "searchTvForReregister deviceId: " + deviceId);
        }

        // If the device is already known with services, no search or UI step is needed.
        ConnectSdkDevice connectSdkDevice = mListener.onGetDevice(deviceId);
        if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null && !connectSdkDevice.mConnectableDevice.isEmptyService()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "searchTvForReregister device found");
            }
            return ThingsModel.ControlReason.SUCCESS;
        }

        LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
        try {
            while (true) {
                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                // Step 7 with reason -1 shows the searching state; reason 6 below shows the
                // not-found state on the same step.
                registrationStep.step = 7;
                registrationStep.reason = -1;
                RegistrationManager.getInstance()
                        .updateRegistration(ThingsModel.ServiceType.SEAMLESS, registrationStep);

                ConnectSdkDevice searchedDevice = mListener.onFindDevice(controlHandler,
                        deviceId, 15 * 1000);
                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }
                if (searchedDevice != null &&
                        searchedDevice.mConnectableDevice != null &&
                        !searchedDevice.mConnectableDevice.isEmptyService()) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "searchTvForReregister device found");
                    }
                    return ThingsModel.ControlReason.SUCCESS;
                }

                CLog.w(TAG, "searchTvForReregister device not found");
                registrationStep.reason = 6;
                RegistrationManager.getInstance()
                        .updateRegistration(ThingsModel.ServiceType.SEAMLESS, registrationStep);

                long startWaitTime = System.currentTimeMillis();
                controlHandler.waitPrepare(TIMEOUT_WAIT_UI, TAG_WAIT_UI_INPUT);
                long now = System.currentTimeMillis();

                // Elapsed time of at least TIMEOUT_WAIT_UI (300000 ms) is taken as a timeout
                // rather than a user reply, and the whole control is canceled.
                if (now - startWaitTime >= TIMEOUT_WAIT_UI) {
                    controlHandler.cancel();
                    return ThingsModel.ControlReason.UNKNOWN;
                }

                // The value is only logged; whatever the user chose, the loop searches again
                // unless the control was canceled.
                boolean isResearchRequested = uiListener.getIsOk();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "searchTvForReregister requestResearch: " + isResearchRequested);
                }

                if (checkForCancel(controlHandler)) {
                    break;
                }
            }
        } catch (Exception e) {
            CLog.e(TAG,  e.getMessage());
            return ThingsModel.ControlReason.UNKNOWN;
        }

        return ThingsModel.ControlReason.UNKNOWN;
    }

    private void waitInputPinCode(ControlHandler control, RegistrationUiListener listener) {
        LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
        registrationStep.step = 1;
        registrationStep.reason = -1;
        RegistrationManager.getInstance()
                .updateRegistration(ThingsModel.ServiceType.SEAMLESS, registrationStep);
        String pinCode = listener.getPincode();
        if (TextUtils.isEmpty(pinCode)) {
            // Waits only when no PIN is held yet; a PIN that arrived earlier through onReady is
            // used directly.
            control.waitPrepare(TIMEOUT_WAIT_UI, TAG_WAIT_UI_ON_READY_PINCODE);
        }
    }

    private boolean waitUpdatePinerrorUi(ControlHandler control, int reason) {
        LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
        registrationStep.step = 5;
        registrationStep.reason = reason;
        RegistrationManager.getInstance()
                .updateRegistration(ThingsModel.ServiceType.SMART_TV, registrationStep);

        // TIMEOUT_POPUP_MAINTAIN * 60 is 60000 ms x 60 = 3600000 ms, one hour, so the popup waits
        // far longer than other UI steps.
        control.waitPrepare(TIMEOUT_POPUP_MAINTAIN * 60, TAG_WAIT_UI_INPUT);

        // Returns true (retry) whenever the wait ends without a cancel, including a timeout.
        if (checkForCancel(control)) {
            CLog.w(TAG, "waitUpdatePinerrorUi canceled");
            return false;
        }

        return true;
    }

    private void waitUiInput(ControlHandler controlHandler) {
        if (controlHandler == null) {
            return;
        }

        // Wall-clock measurement lets a timeout be told apart from a notify, because waitPrepare
        // returns nothing here.
        long startWaitTime  = System.currentTimeMillis();
        controlHandler.waitPrepare(TIMEOUT_WAIT_UI, TAG_WAIT_UI_INPUT);
        long now = System.currentTimeMillis();
        if (now - startWaitTime >= TIMEOUT_WAIT_UI) {
            controlHandler.cancel();
        }
    }

    /**
     * Blocking, UI-driven registration: open the registration screen, optionally search again for
     * a device whose registration failed, pair by PIN, then optionally run account sync. The
     * finally block always clears KEY_REGISTERING and closes the UI with the result.
     */
    public ThingsModel.ControlReason registerDevice(Context context, ControlHandler controlHandler,
            String id, ComponentName componentName) {
        if (mListener == null || context == null || controlHandler == null || id == null) {
            CLog.w(TAG, "registerDevice not ready to register context: " + context
                    + ", mListener: " + mListener + ", deviceId: " + id
                    + ", controlHandler: " + controlHandler);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ConnectSdkDevice connectSdkDevice = mListener.onGetDevice(id);
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "registerDevice device not founded deviceId: " + id
                    + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }
        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;

        // A second request is refused while another registration control is active, and is
        // canceled rather than queued.
        if (checkForPreviousRequestExist(controlHandler.getId())) {
            CLog.w(TAG, "registerDevice current request cancel id: " + controlHandler.getId());

            controlHandler.cancel();
            return ThingsModel.ControlReason.CANCELED;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice control: " + controlHandler.getId()
                    + ", deviceId: " + id
                    + ", componentName: " + componentName);
        }
        ThingsModel.ControlReason retValue = ThingsModel.ControlReason.UNKNOWN;

        try {
            controlHandler.setData(KEY_REGISTERING, true);

            RegistrationUiListener uiListener = new RegistrationUiListener(controlHandler);

            if (componentName != null && !TextUtils.isEmpty(componentName.getClassName())) {
                thingsDevice.putData(COMPONENT_CLASS, componentName.getClassName());
            }
            RegistrationManager.getInstance()
                    .startRegistration(context, thingsDevice,
                            null, componentName, uiListener);
            // onCreate may fire during startRegistration; waiting is skipped then, otherwise the
            // wait is up to 5000 ms.
            if (!uiListener.isCreated()) {
                controlHandler.waitPrepare(TIMEOUT_WAIT_START_REGISTER, TAG_WAIT_START_REGISTER);
            }

            if (checkForCancel(controlHandler)) {
                retValue = ThingsModel.ControlReason.CANCELED;
                return retValue;
            }

            if (!uiListener.isCreated()) {
                CLog.e(TAG, "registerDevice registration activity not created");
                return retValue;
            }

            // Registered devices are re-paired only in REGISTRATION_FAILED state; the old
            // registration is dropped once the TV is found. Any other registered device returns
            // UNKNOWN.
            if (thingsDevice.isRegistered()) {
                if (ThingsModel.DetailState.REGISTRATION_FAILED == thingsDevice.getDetailState()) {
                    retValue = searchTvForReregister(controlHandler, uiListener, id);
                    if (retValue != ThingsModel.ControlReason.SUCCESS) {
                        CLog.w(TAG, "registerDevice searchTvForReregister failed result: " + retValue);
                        return retValue;
                    }
                    mListener.onUnregisterDevice(id);
                } else {
                    CLog.w(TAG, "registerDevice device registered");
                    return retValue;
                }
            }

            mListener.onUpdateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTING);

            retValue = requestPairing(controlHandler, uiListener, id);
            if (retValue != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "registerDevice requestPairing failed result: " + retValue);
                return retValue;
            }
            boolean isSupportAISpeaker = false;
            boolean isSupportAccountSync = false;

            // Looked up again after pairing, because requestPairing may have fetched a different
            // ConnectableDevice instance.
            ConnectSdkDevice tempDevice = mListener.onGetDevice(id);
            ConnectableDevice pairedDevice = null;

            if (tempDevice != null && tempDevice.mConnectableDevice != null) {
                pairedDevice = tempDevice.mConnectableDevice;
                ConnectSdkUtils.SDXHeaderInfo sdxHeaderInfo = ConnectSdkUtils
                        .getSDXHeaderInfo(controlHandler, pairedDevice);
                if (sdxHeaderInfo != null &&
                        ConnectSdkUtils.isSupportedLGAccountSync(pairedDevice, sdxHeaderInfo.country)) {
                    isSupportAccountSync = true;
                    String ric = ConnectSdkUtils.getRicCode(controlHandler, pairedDevice);
                    thingsDevice.putData("ric", ric);

                    thingsDevice.putData("is_support_account_sync", true);

                    isSupportAISpeaker = ConnectSdkUtils.isSupportedAISpeaker(pairedDevice,
                            sdxHeaderInfo.country, sdxHeaderInfo.product,
                            sdxHeaderInfo.platform, sdxHeaderInfo.model,
                            sdxHeaderInfo.fck, sdxHeaderInfo.brand, ric);
                    thingsDevice.putData("is_support_aispeaker", isSupportAISpeaker);
                }
            }

            if (isSupportAccountSync) {
                retValue = registerLGAccount(context, controlHandler, thingsDevice,
                        pairedDevice, uiListener, isSupportAISpeaker,
                        ConnectSdkUtils.isAccountSyncOnly(connectableDevice) ? 1 : 0);
                if (retValue != ThingsModel.ControlReason.SUCCESS) {
                    CLog.w(TAG, "registerDevice registerLGAccount failed");
                    // An account failure clears the pairing too, and any non-success is reported
                    // as LOGIN_FAIL.
                    clearConnectableDevice(pairedDevice);

                    retValue = ThingsModel.ControlReason.LOGIN_FAIL;
                    return retValue;
                }
                thingsDevice.putData("data_seamless_supported", true);
            }

            mListener.onUpdateDeviceAlias(id, isSupportAISpeaker,
                    thingsDevice.getBoolean("is_register_account",
                            false), false);

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice result: " + retValue);
            }
            return retValue;
        } finally {
            controlHandler.setData(KEY_REGISTERING, false);
            RegistrationManager.getInstance()
                    .finishRegistration(ThingsModel.ServiceType.SMART_TV,
                            retValue == ThingsModel.ControlReason.SUCCESS);
        }
    }

    /**
     * Feature-driven, non-blocking registration keyed by device id. Request type 1 starts pairing
     * and leaves state in mRegisterInfoList under a 300000 ms watchdog. Type 0 sends the PIN, type
     * 2 cancels, and type 3 completes. Each step must name the nextFeatureId stored by the
     * previous one.
     */
    public ThingsModel.ControlReason registerDevice(ControlHandler controlHandler, String id,
            ThingsFeature.RegisterFeature registerFeature) {
        if (controlHandler == null || id == null || registerFeature == null) {
            CLog.w(TAG, "registerDevice null parameter ch: " + controlHandler + ", deviceId: " + id
                    + ", feature" + registerFeature);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsFeature.RegisterValue registerValue = registerFeature.getValue();
        if (registerValue == null) {
            CLog.w(TAG, "registerDevice registerValue is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (checkForPreviousRequestExist(controlHandler.getId())) {
            CLog.w(TAG, "registerDevice current request cancel id: " + controlHandler.getId());
            controlHandler.cancel();
            return ThingsModel.ControlReason.CANCELED;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice control: " + controlHandler.getId()
                    + " deviceId: " + id
                    + ", registerFeature: " + registerFeature);
        }

        ThingsModel.ControlReason retValue = ThingsModel.ControlReason.UNKNOWN;

        RegisterInfo registerInfoInChList = mRegisterInfoList.get(id);
        if (1 == registerValue.getRequestType()) {
            // A new start replaces any pending registration for the same device.
            if (registerInfoInChList != null) {
                CLog.w(TAG, "registerDevice cancel previous registration state: "
                        + registerInfoInChList.nextFeatureId);
                requestControlFinish(id, ThingsModel.ControlReason.CANCELED);
            }

            ConnectSdkDevice connectSdkDevice = mListener.onGetDevice(id);
            if (connectSdkDevice != null && connectSdkDevice.mThingsDevice != null
                    && connectSdkDevice.mThingsDevice.isRegistered()
                    && ThingsModel.DetailState.REGISTRATION_FAILED != connectSdkDevice.mThingsDevice.getDetailState()) {
                CLog.w(TAG, "registerDevice device registered");
                return retValue;
            }

            ConnectSdkDevice tempDevice = mListener.onFindDevice(controlHandler, id, 30 * 1000);
            if (tempDevice == null || tempDevice.mConnectableDevice == null
                    || tempDevice.mConnectableDevice.isEmptyService()
                    || tempDevice.mThingsDevice == null) {
                CLog.w(TAG, "registerDevice device is null connectSdkDevice: " + tempDevice);
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            ConnectableDevice connectableDevice = tempDevice.mConnectableDevice;
            ThingsDevice thingsDevice = tempDevice.mThingsDevice;

            if (thingsDevice.isRegistered()
                    && ThingsModel.DetailState.REGISTRATION_FAILED == thingsDevice.getDetailState()) {
                mListener.onUnregisterDevice(id);
            }

            if (checkForCancel(controlHandler)) {
                return ThingsModel.ControlReason.CANCELED;
            }

            if (connectableDevice.isConnecting() || connectableDevice.isConnected()) {
                tempDevice.mConnectableDevice.disconnect();
            }

            mListener.onUpdateDeviceDeatilState(thingsDevice,
                    ThingsModel.ConnectionState.CONNECTING,
                    ThingsModel.DetailState.REGISTERING);

            RegisterInfo registerInfo = new RegisterInfo();
            registerInfo.nextFeatureId = "feature.registerfeature";
            registerInfo.controlHandler = controlHandler;
            registerInfo.deviceListener = new RegisterDeviceListener(controlHandler);

            mRegisterInfoList.put(id, registerInfo);
            // If no follow-up request arrives within TIMEOUT_WAIT_UI, the pending registration is
            // canceled; each later step calls feed() to restart the timer.
            WatchDog.getInstance().live(id, TIMEOUT_WAIT_UI, new WatchDog.IWatchDog() {
                @Override
                public void onExpired(final String id) {
                    CLog.w(TAG, "registerDevice onExpired id: " + id);
                    requestControlFinish(id, ThingsModel.ControlReason.CANCELED);
                }

                @Override
                public void onKilled(final String id) {
                }
            });

            connectableDevice.addListener(registerInfo.deviceListener);
            boolean isSupportPinCode = establishConnection(controlHandler, connectableDevice, registerInfo.deviceListener);

            // SUCCESS here only means the TV is waiting for a PIN; the registration entry stays
            // until a type 0 or 2 request or the watchdog ends it.
            if (isSupportPinCode) {
                retValue = ThingsModel.ControlReason.SUCCESS;
            }

            if (checkForCancel(controlHandler)) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // The cancel return above skips this cleanup, leaving the entry to the watchdog or a
            // disconnect.
            if (ThingsModel.ControlReason.SUCCESS != retValue) {
                requestControlFinish(id, retValue);
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_START end result: " + retValue);
            }
        } else if (2 == registerValue.getRequestType()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_CANCEL");
            }
            // Cancel always reports SUCCESS, even when nothing was pending.
            requestControlFinish(id, ThingsModel.ControlReason.CANCELED);
            retValue = ThingsModel.ControlReason.SUCCESS;
        } else if (3 == registerValue.getRequestType()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerDevice REQUEST_TYPE_COMPLETE");
            }
            // readyToComplete is set only after PIN pairing or account sync succeeds; without it,
            // completion succeeds only if the device is already registered.
            if (registerInfoInChList != null && registerInfoInChList.readyToComplete) {
                retValue = ThingsModel.ControlReason.SUCCESS;
                requestControlFinish(id, retValue);
            } else {
                ConnectSdkDevice connectSdkDevice = mListener.onGetDevice(id);
                if (connectSdkDevice != null && connectSdkDevice.mThingsDevice != null
                        && connectSdkDevice.mThingsDevice.isRegistered()) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerDevice REQUEST_TYPE_COMPLETE registered");
                    }
                    retValue = ThingsModel.ControlReason.SUCCESS;
                } else {
                    CLog.w(TAG, "registerDevice REQUEST_TYPE_COMPLETE register not completed : " + registerInfoInChList);
                }
            }
        } else if (0 == registerValue.getRequestType()) {
            if (registerInfoInChList != null &&
                    registerInfoInChList.nextFeatureId.equalsIgnoreCase(registerFeature.getId())) {
                if (TextUtils.isEmpty(registerValue.getPincode())) {
                    CLog.w(TAG, "registerDevice fail requestType: " + registerValue.getRequestType()
                            + ", pin: " + registerValue.getPincode());
                    return ThingsModel.ControlReason.PINCODE_ERROR;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice requestPairing deviceId: " + id);
                }
                // The new control replaces the one from the start request, so listener callbacks
                // now wake this request's waits.
                registerInfoInChList.controlHandler = controlHandler;
                RegisterDeviceListener deviceListener = registerInfoInChList.deviceListener;
                if (deviceListener == null) {
                    CLog.w(TAG, "registerDevice deviceListener is null");
                    return retValue;
                }
                deviceListener.setControlHandler(controlHandler);

                WatchDog.getInstance().feed(id);
                ConnectSdkDevice connectSdkDevice = mListener.onFindDevice(controlHandler, id, 30 * 1000);
                if (connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null
                        || connectSdkDevice.mConnectableDevice.isEmptyService()
                        || connectSdkDevice.mThingsDevice == null) {
                    CLog.w(TAG, "requestPairing device removed");
                    return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                }

                ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
                ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                try {
                    connectableDevice.addListener(deviceListener);
                    connectableDevice.sendPairingKey(registerValue.getPincode());

                    controlHandler.waitPrepare(TIMEOUT_WAIT_PINCODE, TAG_WAIT_PINCODE);
                    if (deviceListener.isPairSuccess()) {
                        retValue = ThingsModel.ControlReason.SUCCESS;
                    } else {
                        retValue = ThingsModel.ControlReason.PINCODE_ERROR;
                        // A wrong PIN ends the registration; the client must start over with
                        // request type 1.
                        requestControlFinish(thingsDevice.getDeviceId(), retValue);
                        return retValue;
                    }
                } finally {
                    connectableDevice.removeListener(deviceListener);
                }

                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                ThingsFeature.AccountSync feature = ConnectSdkRegisterHelper.makeAccountSyncFeature(
                        controlHandler, connectableDevice, false);

                // With account sync available, completion waits for the account step or a type 3
                // request; otherwise the device is finished and marked registered right away.
                if (feature != null) {
                    thingsDevice.putData("data_seamless_supported", true);
                    if (feature.getIsSupportAISpeaker()) {
                        thingsDevice.putData("is_support_aispeaker", true);
                    }
                    mListener.onUpdateFeature(thingsDevice, feature);

                    registerInfoInChList.nextFeatureId = "feature.account.sync";
                    registerInfoInChList.readyToComplete = true;
                } else {
                    registerInfoInChList.nextFeatureId = "";
                    registerInfoInChList.readyToComplete = true;
                    requestControlFinish(thingsDevice.getDeviceId(), retValue);
                }

                ThingsFeature.DataChannelValue dataChannelValue
                        = new ThingsFeature.DataChannelValue(-1, null, null);
                mListener.onUpdateFeature(thingsDevice, new ThingsFeature.DataChannelFeature(true,
                        dataChannelValue));

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDevice requestPairing result: " + retValue);
                }
            } else {
                CLog.w(TAG, "registerDevice invalid request registerInfo: " + registerInfoInChList);
                return retValue;
            }
        } else {
            CLog.w(TAG, "registerDevice not supported control registerFeature: " + registerFeature);
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }
        return retValue;
    }

    /**
     * Account-sync step of the feature-driven flow. It runs only when the pending registration
     * expects this feature id. Success marks the registration ready to complete, and it finishes
     * immediately when the AI speaker is already registered.
     */
    ThingsModel.ControlReason registerLGAccount(
            Context context, ControlHandler controlHandler, ConnectSdkDevice connectSdkDevice,
            ThingsFeature.AccountSync feature) {
        if (context == null || controlHandler == null || connectSdkDevice == null || feature == null) {
            CLog.w(TAG, "registerLGAccount invalid Param context: " + context + ", ch: " + controlHandler
                    + ", cd: " + connectSdkDevice
                    + ", account: " + feature);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if (thingsDevice == null || connectableDevice == null) {
            CLog.w(TAG, "registerLGAccount device is null td: " + thingsDevice
                    + ", cd: " + connectableDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        RegisterInfo registerInfoInChList = mRegisterInfoList.get(thingsDevice.getDeviceId());
        if (registerInfoInChList == null ||
                !registerInfoInChList.nextFeatureId.equalsIgnoreCase(feature.getId())) {
            CLog.w(TAG, "registerLGAccount invalid request registerInfo: " + registerInfoInChList);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        registerInfoInChList.controlHandler = controlHandler;
        WatchDog.getInstance().feed(thingsDevice.getDeviceId());

        // Set before the helper runs, so the flag stays true even if the sync fails.
        thingsDevice.putData("is_register_account", true);
        ThingsModel.ControlReason ret = ConnectSdkRegisterHelper.registerLGAccount(
                context, controlHandler, thingsDevice, connectableDevice, feature, false);

        if (ThingsModel.ControlReason.SUCCESS.equals(ret)) {
            registerInfoInChList.nextFeatureId = "";
            registerInfoInChList.readyToComplete = true;

            if (feature.getIsRegisteredAISpeaker()) {
                requestControlFinish(thingsDevice.getDeviceId(), ret);
            } else if (feature.getIsSupportAISpeaker()){
                // The AI-speaker step still follows, so the same feature id is expected again.
                registerInfoInChList.nextFeatureId = "feature.account.sync";
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerLGAccount end result: " + ret);
        }
        return ret;
    }

    /**
     * Interactive account sync for the blocking flow. It loops over consent, login, and sync until
     * the user declines, the sync succeeds, or the control ends. FirstUseManager.complete is
     * always called after the ping.
     */
    private ThingsModel.ControlReason registerLGAccount(
            Context context, ControlHandler controlHandler, ThingsDevice thingsDevice,
            ConnectableDevice connectableDevice, RegistrationUiListener uiListener,
            boolean isSupportAISpeaker, int requestType) {
        if (connectableDevice == null || uiListener == null) {
            CLog.w(TAG, "registerLGAccount invalid parameter connectableDevice: "
                    + connectableDevice + ", uiListener: " + uiListener
                    + ", isSupportAISpeaker: " + isSupportAISpeaker
                    + ", requestType: " + requestType
            );
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerLGAccount");
        }
        LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
        registrationStep.step = 3;
        registrationStep.data.putBoolean("isSupportAISpeaker", isSupportAISpeaker);

        RegistrationManager.getInstance()
                .updateRegistration(ThingsModel.ServiceType.SEAMLESS, registrationStep);

        boolean commonServerAlreadyRegistered = false;
        try {
            // When the common server already knows this TV, the final confirmation wait for the AI
            // speaker is skipped.
            if (isSupportAISpeaker &&
                    AccountSyncManager.getInstance().checkRegisteredCommonServer(controlHandler,
                            connectableDevice) != null) {
                commonServerAlreadyRegistered = true;
            }

            FirstUseManager.getInstance().ping(connectableDevice);

            // repeats until the user declines, the sync succeeds or the control is canceled
            while (!checkForCancel(controlHandler)) {
                waitUiInput(controlHandler);

                if (checkForCancel(controlHandler)) {
                    return ThingsModel.ControlReason.CANCELED;
                }

                boolean isRegister = uiListener.getIsOk();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerLGAccount isRegister: " + isRegister);
                }
                thingsDevice.putData("is_register_account", isRegister);
                // Declining returns SUCCESS; only the flag records that no account was linked.
                if (!isRegister) {
                    break;
                }

                // if not logined
                try {
                    ThingsAccount account = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
                    // A null account skips the login prompt and goes straight to sync.
                    if (account != null && account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
                        AccountManager.IAccountManager listener = new AccountManager.IAccountManager() {
                            @Override
                            public void onAccountInfoChanged(ThingsModel.AccountType type) {
                            }

                            @Override
                            public void onLoginStatusChanged(ThingsModel.AccountType type, ThingsModel.AccountStatus status) {
                                if (ThingsModel.AccountType.SOLNOLIA.equals(type)) {
                                    controlHandler.notifyPrepare(TAG_WAIT_LOGIN);
                                }
                            }

                            @Override
                            public void onTokenExpired(ThingsModel.AccountType type) {
                            }

                            @Override
                            public void onTokenUpdated(ThingsModel.AccountType type) {
                            }
                        };
                        try {
                            AccountManager.getInstance().registerListener(listener);
                            // The listener is registered before login so a fast status change
                            // still wakes the wait; it is removed on every path.
                            AccountManager.getInstance().login(controlHandler, ThingsModel.AccountType.SOLNOLIA);

                            controlHandler.waitPrepare(TIMEOUT_POPUP_MAINTAIN, TAG_WAIT_LOGIN);
                        } finally {
                            AccountManager.getInstance().unregisterListener(listener);
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                    continue;
                }

                try {
                    if (checkForCancel(controlHandler)) {
                        return ThingsModel.ControlReason.CANCELED;
                    }

                    // UNKNOWN marks the result as not yet arrived. If onResult runs synchronously,
                    // the wait below is skipped.
                    controlHandler.setData(KEY_CONTROL_REASON_RESULT, ThingsModel.ControlReason.UNKNOWN);

                    AccountSyncManager.getInstance().syncAccount(
                            controlHandler, context, connectableDevice,
                            true, isSupportAISpeaker, requestType, "TV",
                            new AccountSyncManager.IAccountSyncManager() {
                                @Override
                                public void onResult(boolean isSuccess, ThingsModel.ControlReason reason) {
                                    if (CLog.sIsEnabled) {
                                        CLog.d(TAG, "registerLGAccount onResult result: " + isSuccess
                                                + ", reason: " + reason);
                                    }
                                    controlHandler.setData(KEY_CONTROL_REASON_RESULT, reason);
                                    controlHandler.notifyPrepare(TAG_WAIT_ACCOUNT_SYNC);
                                }
                            });

                    if (ThingsModel.ControlReason.UNKNOWN.equals(controlHandler.getData(KEY_CONTROL_REASON_RESULT))) {
                        controlHandler.waitPrepare(TIMEOUT_WAIT_PINCODE, TAG_WAIT_ACCOUNT_SYNC);
                    }

                    if (checkForCancel(controlHandler)) {
                        return ThingsModel.ControlReason.CANCELED;
                    }

                    if (!ThingsModel.ControlReason.SUCCESS
                            .equals(controlHandler.getData(KEY_CONTROL_REASON_RESULT))) {
                        registrationStep = new LmsUiModel.RegistrationStep();
                        registrationStep.step = 3;
                        registrationStep.data.putBoolean("isSupportAISpeaker", isSupportAISpeaker);

                        if (ThingsModel.ControlReason.ACCESS_DENIED
                                .equals(controlHandler.getData(KEY_CONTROL_REASON_RESULT))) {
                            // Access denied shows reason 0 and other failures show reason 7, then
                            // the loop asks the user again.
                            registrationStep.reason = 0;
                        } else {
                            registrationStep.reason = 7;
                        }

                        RegistrationManager.getInstance()
                                .updateRegistration(ThingsModel.ServiceType.SEAMLESS, registrationStep);
                        continue;
                    }

                    if (!isSupportAISpeaker) {
                        break;
                    }

                    registrationStep.step = 6;
                    RegistrationManager.getInstance()
                            .updateRegistration(ThingsModel.ServiceType.SEAMLESS, registrationStep);

                    if (!commonServerAlreadyRegistered) {
                        waitUiInput(controlHandler);

                        if (checkForCancel(controlHandler)) {
                            return ThingsModel.ControlReason.CANCELED;
                        }
                    }
                    break;
                } catch (Exception ex) {
                    CLog.exception(TAG, ex);
                }
            }

            if (checkForCancel(controlHandler)) {
                return ThingsModel.ControlReason.CANCELED;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerLGAccount end");
            }
            return ThingsModel.ControlReason.SUCCESS;
        } finally {
            FirstUseManager.getInstance().complete(connectableDevice);
        }
    }

    /**
     * Clears the stored pairing certificate, disconnects, and drops the device from the discovery
     * store so the next pairing starts fresh. getInstance can throw an Error when discovery is not
     * set up, so that case is caught and logged, and nothing is cleared.
     */
    private void clearConnectableDevice(@NonNull ConnectableDevice connectableDevice) {
        DiscoveryManager discoveryManager = null;
        try {
            discoveryManager = DiscoveryManager.getInstance();
        } catch (Error er) {
            CLog.exception(TAG, er);
        }
        if (discoveryManager != null) {
            try {
                ConnectableDeviceStore connectableDeviceStore
                        = discoveryManager.getConnectableDeviceStore();
                connectableDevice.clearCertification();
                connectableDevice.disconnect();
                connectableDeviceStore.removeDevice(connectableDevice);
            } catch (Exception ex) {
                CLog.exception(TAG, ex);
            }
        }
    }

    /**
     * A finished control counts the same as a canceled one; every wait loop returns CANCELED on
     * either.
     */
    private boolean checkForCancel(@NonNull ControlHandler controlHandler) {
        return controlHandler.isCanceled() || controlHandler.isFinished();
    }

    /**
     * Only one registration control may run at a time. When no earlier control is still active,
     * this call also claims the slot by recording controlId, so a true result never changes the
     * stored id.
     */
    private boolean checkForPreviousRequestExist(final String controlId) {
        ControlHandler previousControlHandler = ControlManager.getInstance()
                .getControlHandler(mRegisteringControlId);

        boolean isPreviousRequestExist = previousControlHandler != null
                && !previousControlHandler.isFinished()
                && !previousControlHandler.isCanceled();

        if (!isPreviousRequestExist) {
            mRegisteringControlId = controlId;
        }

        return isPreviousRequestExist;
    }

    /**
     * Sets PIN-code pairing, connects, then blocks up to 30000 ms unless a pairing request or
     * ready event already arrived. Returns true when the TV asked for a PIN or finished pairing
     * without one; false means timeout or connection failure.
     */
    private boolean establishConnection(
            @NonNull ControlHandler controlHandler, @NonNull ConnectableDevice connectableDevice,
            @NonNull RegisterDeviceListener listener) {
        connectableDevice.setPairingType(DeviceService.PairingType.PIN_CODE);

        connectableDevice.setDeviceName(
                DeviceNameManager.getInstance().getDeviceName());
        listener.setRequestConnect(true);
        connectableDevice.connect();

        // The listener flags can be set synchronously inside connect(), so checking them first
        // avoids waiting the full 30 seconds for a notify that already happened.
        if (!listener.isRequestPair() && !listener.isPairSuccess()) {
            controlHandler.waitPrepare(TIMEOUT_WAIT_PINCODE, TAG_WAIT_REQUEST_PAIR);
        }

        if (listener.isRequestPair() || listener.isPairSuccess()) {
            return true;
        } else {
            return false;
        }
    }
}
