package com.lge.lms.things.service.solnolia.t20;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.model.LmsUiModel;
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
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelControl;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelUtils;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaMqttManager;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.things.service.util.HeavyControlManager;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PushMessageManager;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class T20Service implements IThingsService {
    public static final String TAG = T20Service.class.getSimpleName();

    private Context mContext = null;
    private Handler mWorkerHandler = null;
    public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

    String mCountryCode = null;
    String mLanguageCode = null;

    private Hashtable<String, String> mLastControlTable = new Hashtable<>();

    private boolean mIsRegisteredClient = false;

    /**
     * Push registration needs all of these: notifications enabled, at least one known device, an
     * active data connection, a SOLNOLIA login and a push token. Success also pushes the per-device
     * push settings to the server.
     */
    private boolean registerPush() {
        if (!NotificationSettings.getInstance().isUseDevice()) {
            CLog.w(TAG, "registerPush not used notification flag");
            return false;
        }
        if (mThingsDevices.isEmpty()) {
            CLog.w(TAG, "registerPush device not exist");
            return false;
        }
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "registerPush data inActive");
            return false;
        }
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "registerPush not login");
            return false;
        }
        String pushId = PushMessageManager.getInstance().getToken();
        if (pushId == null) {
            CLog.w(TAG, "registerPush invalid pushId: " + pushId);
            return false;
        }
        SolnoliaProxy.Result<SolnoliaServerInfo.RegisterPush.Response> result
                = SolnoliaProxy.getInstance().registerPush(pushId);
        SolnoliaServerInfo.RegisterPush.Response response = result.get();
        // A response without an endpoint is treated the same as no response.
        if (response == null || response.endpoint == null) {
            CLog.w(TAG, "registerPush failed");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerPush success: " + response.endpoint);
        }
        syncPushConfig();
        return true;
    }

    /**
     * Devices restored from storage start offline and disconnected with unknown detail. Each has
     * its features reset to a single launch feature built from the current launch app name and
     * status, and is then announced as added.
     */
    private void restoreDevice() {
        List<ThingsDevice> thingsDevices = DeviceManager.getInstance().getDevices(ThingsModel.ServiceType.SOLNOLIA);
        if (thingsDevices == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDevice : " + thingsDevices.size());
        }
        for (ThingsDevice thingsDevice: thingsDevices) {
            thingsDevice.setIsOnline(false);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
            thingsDevice.clearFeature();
            thingsDevice.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));
            notiDeviceAdded(thingsDevice);
        }
    }

    /**
     * Resolves the country in this order: config, then the account, then the default locale, then
     * Korea. The language follows a similar chain, but built as language-country. For example, a
     * US English default locale gives "en-US". The proxy is initialised on the worker thread, and
     * only when a worker handler exists.
     */
    private void setCountry() {
        mCountryCode = ConfigManager.getInstance().getConfig().solnoliaCountry;
        if (TextUtils.isEmpty(mCountryCode)) {
            ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
            if (account != null) {
                mCountryCode = account.getCountryCode();
            }
        }
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = Locale.KOREA.getCountry();
        }
        mLanguageCode = ConfigManager.getInstance().getConfig().solnoliaLanguage;
        if (TextUtils.isEmpty(mLanguageCode)) {
            mLanguageCode = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(mLanguageCode)) {
            mLanguageCode = Locale.KOREA.getLanguage() + "-" + Locale.KOREA.getCountry();
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    SolnoliaProxy.getInstance().init(mCountryCode, mLanguageCode, mISolnoliaProxy);
                }
            });
        }
    }

    /**
     * Builds a change request for one device's push setting. Only the first reject entry is read
     * and changed. It returns null when the config is null, when the reject list is null or empty,
     * or when the entry already matches the requested state. For example, rejectYn "Y" with
     * disable true gives null.
     */
    private JsonObject setPushConfig(SolnoliaServerInfo.GetPushConfig.Response solnoliaPushConfig, boolean disable) {
        if (solnoliaPushConfig == null) {
            CLog.w(TAG, "setPushConfig null parameter");
            return null;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setPushConfig deviceId: " + solnoliaPushConfig.deviceId
                    + ", isReject: " + disable);
        }
        List<SolnoliaServerInfo.RejectInfo> pushRejectList = solnoliaPushConfig.rejectList;
        if (pushRejectList != null && !pushRejectList.isEmpty()) {
            boolean isReject = false;
            // Any value other than "Y" is treated as not rejected. A null rejectYn would throw
            // here.
            if (pushRejectList.get(0).rejectYn.equals("Y")) {
                isReject = true;
            }
            if (disable == isReject) {
                CLog.w(TAG, "setPushConfig already set config");
                return null;
            }
            if (pushRejectList.size() > 0) {
                if (disable) {
                    pushRejectList.get(0).rejectYn = "Y";
                } else {
                    pushRejectList.get(0).rejectYn = "N";
                }
                return SolnoliaServerInfo.ChangePushConfig.Request.getJson(solnoliaPushConfig.deviceId, solnoliaPushConfig.rejectList);
            }
        }
        return null;
    }

    /**
     * Monitoring starts only when devices exist, data is active, awareness is listening and the
     * account is logged in. Activation goes through ControlManager on the worker thread, and its
     * response is ignored.
     */
    private void startMonitoring() {
        if (mThingsDevices.isEmpty()) {
            CLog.w(TAG, "startMonitoring device not exist");
            return;
        }
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "startMonitoring data inActive");
            return;
        }
        if (!AwarenessManager.getInstance().isListening()) {
            CLog.w(TAG, "startMonitoring not listening state");
            return;
        }
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "startMonitoring device not login");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startMonitoring MQTT active");
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                        @Override
                        public void request(ControlHandler controlHandler) {
                            T20Service.this.active(controlHandler);
                        }
                        @Override
                        public void onResponse(String s, ThingsModel.ControlReason controlReason, Object o) {
                        }
                    });
                }
            });
        }
    }

    /**
     * A fresh, empty RegistrationInfo is passed for each registration start.
     */
    private void startRegisterActivity(ControlHandler controlHandler, @NonNull ThingsDevice device, ComponentName activityName, RegistrationManager.IRegistration iRegistration) {
        if (controlHandler == null || device == null) {
            CLog.e(TAG, "startRegisterActivity invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRegisterActivity");
        }
        LmsUiModel.RegistrationInfo registrationInfo = new LmsUiModel.RegistrationInfo();
        RegistrationManager.getInstance().startRegistration(mContext, device, registrationInfo, activityName, iRegistration);
    }

    /**
     * Deactivates on the worker thread with no control handler, so no completion is reported to
     * anyone.
     */
    private void stopMonitoring() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopMonitoring MQTT inactive");
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    inactive(null);
                }
            });
        }
    }

    private void storeDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "storeDevice : " + thingsDevice.getDeviceId());
        }
        DeviceManager.getInstance().addDevice(thingsDevice);
    }

    /**
     * A device counts as disabled when its SOLNOLIA-qualified id appears in the notification
     * settings' disabled list. changePushByDevice is called whenever configs were fetched, even if
     * no entry needed a change and the array is empty.
     */
    private void syncPushConfig() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncPushConfig");
        }
        JsonArray jsonArray = new JsonArray();
        List<String> disabledDevices = NotificationSettings.getInstance().getDisabledDevices();
        List<SolnoliaServerInfo.GetPushConfig.Response> solnoliaPushConfigs = getPushConfig();
        if (solnoliaPushConfigs != null) {
            for (SolnoliaServerInfo.GetPushConfig.Response solnoliaPushConfig: solnoliaPushConfigs) {
                JsonObject pushConfig = setPushConfig(solnoliaPushConfig, disabledDevices.contains(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, solnoliaPushConfig.deviceId)));
                if (pushConfig != null) {
                    jsonArray.add(pushConfig);
                }
            }
            changePushByDevice(jsonArray);
        }
    }

    /**
     * Clears the registered flag first. The stored subscription is read before it is cleared,
     * because unsubscribe needs it. Both the certificate and the subscription are removed, so the
     * next active call fetches them again. This always returns true.
     */
    private boolean unregisterClient() {
        mIsRegisteredClient = false;
        String subscription = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
        if (subscription != null) {
            SolnoliaMqttManager.getInstance().unsubscribe(subscription);
        }
        CertManager.getInstance().clear("SOLNOLIA_MQTT_CERT_ID");
        InfoManager.getInstance().clear("SOLNOLIA_MQTT_SUB");
        return true;
    }

    /**
     * This reports success only when data is active and the server call returns true. Local push
     * state is not touched here.
     */
    private boolean unregisterPush() {
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "unregisterPush data inActive");
            return false;
        }
        SolnoliaProxy.Result<Boolean> result
                = SolnoliaProxy.getInstance().unregisterPush();
        if (!result.get()) {
            CLog.w(TAG, "unregisterPush failed");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterPush success");
        }
        return true;
    }

    /**
     * Maps the server state letter and the online flag to a connection state and a detail state.
     * It returns true only when either value actually changed, so callers can skip redundant
     * updates. Unknown letters fall back to DISCONNECTED with UNKNOWN. For example, "E" while
     * offline also stays DISCONNECTED.
     */
    private boolean updateConnectionState(@NonNull ThingsDevice thingsDevice, @NonNull String deviceState, boolean isOnline) {
        if (thingsDevice == null || deviceState == null) {
            CLog.e(TAG, "updateConnectionState null parameter" + " thingsDevice: " + thingsDevice + ", deviceState: " + deviceState);
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateConnectionState deviceState: " + deviceState + ", isOnline: " + isOnline);
        }
        ThingsModel.ConnectionState connectionState = ThingsModel.ConnectionState.DISCONNECTED;
        ThingsModel.DetailState detailState = ThingsModel.DetailState.UNKNOWN;
        if (deviceState.equals("R")) {
            connectionState = ThingsModel.ConnectionState.CONNECTING;
            detailState = ThingsModel.DetailState.REGISTERING;
        } else if (deviceState.equals("T")) {
            detailState = ThingsModel.DetailState.REGISTRATION_FAILED;
        } else if (deviceState.equals("U")) {
            // "U" yields LIMITED_ACCESS only while online. The connection state stays DISCONNECTED
            // in both cases.
            if (isOnline) {
                detailState = ThingsModel.DetailState.LIMITED_ACCESS;
            }
        } else if (deviceState.equals("F")) {
            detailState = ThingsModel.DetailState.FIRMWARE_UPDATING;
        } else if (deviceState.equals("E")) {
            if (isOnline) {
                connectionState = ThingsModel.ConnectionState.CONNECTED;
            }
        } else if (deviceState.equals("D")) {
            // keeps the default disconnected state
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateConnectionState device: " + thingsDevice.getName() + ", connectionState: " + connectionState.name() + ", detailState: " + detailState.name());
        }
        if (thingsDevice.getConnectionState() != connectionState || thingsDevice.getDetailState() != detailState) {
            thingsDevice.setConnectionState(connectionState);
            thingsDevice.setDetailState(detailState);
            return true;
        }
        return false;
    }

    private void updateRegisterActivity(LmsUiModel.RegistrationStep step) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateRegisterActivity step: " + step);
        }
        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, step);
    }

    @Override
    public void active(ControlHandler controlHandler) {
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                CLog.w(TAG, "active device not login");
                controlReason = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }
            KeyStore keyStore = CertManager.getInstance().getCert("SOLNOLIA_MQTT_CERT_ID");
            String subscription = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
            if (keyStore == null || subscription == null) {
                if (!getMQTTCertKey()) {
                    CLog.w(TAG, "active failed get cert info");
                    controlReason = ThingsModel.ControlReason.ACCESS_DENIED;
                    return;
                }
            }
            // Reads the certificate and subscription again, because getMQTTCertKey stores them
            // rather than returning them. If either is still missing, the method returns with the
            // reason left at UNKNOWN.
            keyStore = CertManager.getInstance().getCert("SOLNOLIA_MQTT_CERT_ID");
            subscription = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
            if (keyStore == null || subscription == null) {
                CLog.w(TAG, "active failed request cert info"
                        + " keyStore: " + keyStore + ", subscription: " + subscription);
                return;
            }
            controlReason = SolnoliaMqttManager.getInstance().subscribe(controlHandler, keyStore, subscription);
        } catch (Exception e) {
            controlReason = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            // The finally block also runs after the login and certificate failures, so the handler
            // always gets the reason set last. A null handler is allowed here, unlike in control.
            if (controlHandler != null) {
                controlHandler.finish(controlReason);
            }
        }
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, ThingsFeature.Feature feature) {
        if (controlHandler == null) {
            CLog.e(TAG, "control controlHandler is null");
            return;
        }
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (deviceId == null || feature == null) {
                CLog.w(TAG, "control invalid parameter"
                        + " deviceId: " + deviceId + ", feature: " + feature);
                return;
            }
            // A test control short-circuits everything else and reports SUCCESS without contacting
            // the server.
            if (checkTestControl(deviceId, feature)) {
                controlReason = ThingsModel.ControlReason.SUCCESS;
                return;
            }
            if (!feature.isConfigurable()) {
                CLog.w(TAG, "control feature not configurable");
                controlReason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                return;
            }
            // Registers the work with a 1000 ms timeout that ends in SUCCESS. The check right
            // after returns early if the handler was already cancelled or finished, so no server
            // request is made for it.
            HeavyControlManager.getInstance().addWork(feature.getId(), 1000L, ThingsModel.ControlReason.SUCCESS, controlHandler);
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return;
            }
            ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
            if (thingsDevice == null) {
                CLog.w(TAG, "control device not founded deviceId: " + deviceId);
                controlReason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }
            // The launch feature is handled locally through doLaunchControl and never builds a
            // server control payload.
            if (feature.getId().equals("feature.launch")) {
                controlReason = doLaunchControl(thingsDevice);
                return;
            }
            JsonObject jsonObjectControl = SolnoliaModelControl.getControl(deviceId, thingsDevice.getDeviceType(), feature);
            if (jsonObjectControl == null) {
                CLog.w(TAG, "control getControl failed"
                        + " deviceType: " + thingsDevice.getDeviceType()
                        + ", feature: " + feature.getId());
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "control: " + thingsDevice + ", feature: " + feature.getId());
            }
            // Records which handler last sent a control for this feature. The retry below reads
            // this table to see whether a newer control has taken over the same feature.
            mLastControlTable.put(feature.getId(), controlHandler.getId());
            SolnoliaProxy.Result<SolnoliaServerInfo.ControlSyncDevice.Response> responseData
                    = SolnoliaProxy.getInstance().controlSyncDevice(thingsDevice.getServiceId(), jsonObjectControl);
            if (!"0000".equals(responseData.getResultCode())) {
                // The retry runs only if this handler is still the latest for the feature. If a
                // newer control replaced the entry while the first request was in flight, this one
                // gives up rather than resend stale values.
                String feaatureId = mLastControlTable.get(feature.getId());
                if (controlHandler.getId().equals(feaatureId)) {
                    CLog.w(TAG, "control retry");
                    responseData = SolnoliaProxy.getInstance().controlSyncDevice(
                            thingsDevice.getServiceId(), jsonObjectControl);
                }
            }
            if (!"0000".equals(responseData.getResultCode())) {
                // Any code other than "0000", including a missing code, counts as failure here. A
                // null code is reported as SERVER_ERROR, whatever convertControlReason returned
                // for it.
                CLog.w(TAG, "control failed");
                controlReason = SolnoliaModelUtils.convertControlReason(responseData.getResultCode());
                if (responseData.getResultCode() == null) {
                    controlReason = ThingsModel.ControlReason.SERVER_ERROR;
                }
                return;
            }
            controlReason = ThingsModel.ControlReason.SUCCESS;
        } catch (Exception e) {
            controlReason = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            // Every path, including the early returns and exceptions, ends by finishing the
            // handler. An early return that never sets controlReason finishes with UNKNOWN.
            controlHandler.finish(controlReason);
        }
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount");
        }
        return AccountManager.getInstance().getAccount(mSolnoliaAccountType);
    }

    /**
     * When data is active, this first refreshes the device list from the server and then looks up
     * the device in the local table. Offline, it returns whatever is cached, or null.
     */
    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }
        if (DataManager.getInstance().isActive()) {
            getDevicesFromServer(false);
        }
        return mThingsDevices.get(deviceId);
    }

}
