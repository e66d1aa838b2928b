package com.lge.lms.things.service.solnolia.t20;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.lge.common.CLog;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsResourceUtil;
import com.lge.lms.things.model.ThingsSupportedDevice;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.local.SolnoliaRegistrationManager;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelUtils;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.IdsMatcher;
import java.util.ArrayList;
import java.util.Hashtable;

public class T20Service implements IThingsService {
    public static final String TAG;

    private IThingsListener mListener = null;

    private Context mContext = null;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

    public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    String mCountryCode = null;

    private boolean mIsNextStep = false;

    /**
     * Registers a device over Wi-Fi: finds the device, requests an OTP from the server,
     * connects to the device, registers it locally and on the server, and finally
     * restores the original network and Wi-Fi state.
     */
    private ThingsModel.ControlReason registerDeviceOnWifi(@NonNull ControlHandler controlHandler, @NonNull String deviceId, ComponentName componentName) {
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        ThingsDevice device = null;
        boolean isWifiTurnedOn = false;
        // -2 marks that no Wi-Fi network id has been recorded yet; the finally block restores the
        // original network only once nwIdBefore has been set above -2, which happens just before
        // connectDevice.
        int nwIdBefore = -2;
        int nwIdAfter = -1;

        try {
            device = mThingsDevices.get(deviceId);
            boolean supported = SupportedDeviceManager.getInstance().isSupportedDeviceId(deviceId);

            // An unknown id is still accepted when SupportedDeviceManager recognises it; in that
            // case the device comes from the supported-device catalogue instead of the local
            // table.
            if (device == null && !supported) {
                CLog.e(TAG, "registerDeviceOnWifi device not founded deviceId: " + deviceId);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return reason;
            }
            if (supported) {
                ThingsSupportedDevice supportedDevice = SupportedDeviceManager.getInstance().getSolnoLiaDevice(SupportedDeviceManager.getModelName(deviceId));
                if (supportedDevice != null && supportedDevice.getServiceType() != null) {
                    device = supportedDevice.getThingsDevice();
                    if (device == null) {
                        CLog.e(TAG, "registerDeviceOnWifi device not founded deviceId: " + deviceId);
                        reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                        return reason;
                    }
                }
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                reason = ThingsModel.ControlReason.CANCELED;
                return reason;
            }

            RegistrationListener registrationListener = new RegistrationListener(controlHandler);

            startRegisterActivity(controlHandler, device, componentName, registrationListener);

            // The activity may already report creation while it is starting, so the 5 second wait
            // is skipped in that case.
            if (!registrationListener.mIsActivityCreated) {
                controlHandler.waitPrepare(5000, "startRegister");
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                reason = ThingsModel.ControlReason.CANCELED;
                return reason;
            }

            // If the activity never appeared, reason is still UNKNOWN here, and that is what gets
            // returned.
            if (!registrationListener.mIsActivityCreated) {
                CLog.e(TAG, "registerDeviceOnWifi registration activity not created");
                return reason;
            }

            LmsUiModel.RegistrationStep step = new LmsUiModel.RegistrationStep();
            step.step = 1;
            updateRegisterActivity(step);
            // Wi-Fi off is tolerated only when mobile data is active; the flag records that Wi-Fi
            // was turned on here so finally can turn it back off.
            if (NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI) == LmsModel.OnOffStatus.OFF) {
                if (!DataManager.getInstance().isActive()) {
                    CLog.e(TAG, "registerDeviceOnWifi device not connected network: " + deviceId);
                    reason = ThingsModel.ControlReason.NETWORK_FAIL;
                    return reason;
                }
                isWifiTurnedOn = true;
                NetworkManager.getInstance().setOnOff(LmsModel.NetworkType.WIFI, true);
            }

            // A device found before login lets the UI skip ahead; a changed id tells listeners
            // that the entry was replaced by the discovered one.
            ThingsDevice deviceOnNW = doFindDevice(controlHandler, new ArrayList<>(mThingsDevices.keySet()), device, supported);
            if (deviceOnNW != null) {
                step = new LmsUiModel.RegistrationStep();
                step.step = 1;
                step.reason = 5;
                updateRegisterActivity(step);
                if (!deviceOnNW.getDeviceId().equals(deviceId)) {
                    IThingsListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, deviceId, deviceOnNW.getDeviceId());
                    }
                }
            }

            boolean isWaitLogin = false;
            if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                CLog.w(TAG, "registerDeviceOnWifi device not login");
                // 604800000 ms is seven days, which in practice means waiting until login
                // completes or the control is cancelled.
                controlHandler.waitPrepare(604800000L, "waitLogin");
                isWaitLogin = true;
            }

            // A cancel during the login wait returns UNKNOWN rather than CANCELED, but finally
            // turns it into CANCELED when the handler reports a cancel.
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return reason;
            }

            if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                CLog.e(TAG, "registerDeviceOnWifi device not login");
                reason = ThingsModel.ControlReason.LOGIN_FAIL;
                return reason;
            }

            SolnoliaProxy.Result<SolnoliaServerInfo.GetOtp.Response> result = SolnoliaProxy.getInstance().getOtp();
            // "0000" is the only result code treated as success; the retries apply only when the
            // user has just logged in.
            if (result.get() == null || !"0000".equals(result.getResultCode())) {
                if (isWaitLogin) {
                    // right after login the server may not be ready yet, so retry a few times
                    for (int retry = 0; retry < 6; retry++) {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                            return reason;
                        }
                        result = SolnoliaProxy.getInstance().getOtp();
                        if (result.get() != null && "0000".equals(result.getResultCode())) {
                            break;
                        }
                    }
                }
                if (result.get() == null || !"0000".equals(result.getResultCode())) {
                    CLog.e(TAG, "registerDeviceOnWifi getOtp failed");
                    reason = SolnoliaModelUtils.convertControlReason(result.getResultCode());
                    return reason;
                }
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return reason;
            }

            SolnoliaServerInfo.GetOtp.Response response = result.get();

            // In this mode, searching repeats in 30 second attempts until the device is found or
            // the control ends. Each miss clears mIsReady and moves the UI back to step 2, so the
            // user must signal readiness again.
            if (mIsNextStep) {
                while (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
                    if (!registrationListener.mIsReady) {
                        controlHandler.waitPrepare(604800000L, "waitOnReady");
                    }
                    deviceOnNW = findDevice(controlHandler, device, 30000L, supported);
                    if (deviceOnNW != null) {
                        break;
                    }
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerDevice need retry searching");
                    }
                    registrationListener.mIsReady = false;
                    step = new LmsUiModel.RegistrationStep();
                    step.step = 2;
                    updateRegisterActivity(step);
                }
            } else {
                if (!registrationListener.mIsReady) {
                    controlHandler.waitPrepare(604800000L, "waitOnReady");
                }

                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return reason;
                }

                // A device already found in the first search is reused, and the search is not
                // repeated.
                if (deviceOnNW == null) {
                    deviceOnNW = findDevice(controlHandler, device, supported);
                    if (deviceOnNW != null && !deviceOnNW.getDeviceId().equals(deviceId)) {
                        IThingsListener listener = mListener;
                        if (listener != null) {
                            listener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, deviceId, deviceOnNW.getDeviceId());
                        }
                    }
                }
            }

            if (deviceOnNW == null) {
                CLog.e(TAG, "registerDeviceOnWifi failed find device");
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return reason;
            }
            SolnoliaProxy.Result<Boolean> registerResult = null;

            NotificationManager.getInstance().clearRegistrationNotification(deviceOnNW.getDeviceId());

            LmsUiModel.RegistrationStep RegStep = new LmsUiModel.RegistrationStep();
            RegStep.step = 3;
            updateRegisterActivity(RegStep);

            // Wi-Fi may have been switched off by the user while waiting. Clearing isWifiTurnedOn
            // stops finally from switching it off a second time.
            if (NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI) == LmsModel.OnOffStatus.OFF) {
                CLog.e(TAG, "registerDeviceOnWifi enable wifi");
                // wifi is already off, nothing to turn off afterwards
                isWifiTurnedOn = false;
                reason = ThingsModel.ControlReason.NETWORK_FAIL;
                return reason;
            }

            // The ids read before and after connectDevice let connectOriginalNetwork tell the
            // device's network apart from the one to go back to.
            nwIdBefore = NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI);

            if (!connectDevice(controlHandler, deviceOnNW)) {
                CLog.e(TAG, "registerDeviceOnWifi connect device failed");
                reason = ThingsModel.ControlReason.NETWORK_FAIL;
                return reason;
            }
            nwIdAfter = NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI);

            // dummy registration for test devices
            if (deviceOnNW.getDeviceId().contains("3a11")) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDeviceOnWifi solnolia dummy register test");
                }
                RegStep = new LmsUiModel.RegistrationStep();
                RegStep.step = 4;
                updateRegisterActivity(RegStep);
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                return reason;
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return reason;
            }

            // The id and service id are captured before local registration, which may change the
            // device's id. prevDeviceId is later used to drop the old table entry and to report
            // the change.
            String prevDeviceId = deviceOnNW.getDeviceId();
            String serviceId = deviceOnNW.getServiceId();
            reason = SolnoliaRegistrationManager.getInstance().registerDevice(controlHandler, mContext, deviceOnNW, response.otp, response.publicKey, registrationListener.getApInfo(), mCountryCode, supported);
            if (reason != ThingsModel.ControlReason.SUCCESS) {
                CLog.e(TAG, "registerDeviceOnWifi local register failed");
                return reason;
            }

            if (connectOriginalNetwork(controlHandler, nwIdBefore, nwIdAfter)) {
                reason = ThingsModel.ControlReason.SUCCESS;
            } else {
                reason = ThingsModel.ControlReason.NETWORK_FAIL;
            }

            // When mobile data is not active, a failed first reconnect is retried once, and a
            // second failure aborts. When mobile data is active, registration continues, since the
            // server can still be reached.
            if (reason != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "registerDeviceOnWifi connectOriginalNetwork failed");
                if (!DataManager.getInstance().isActive()) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerDeviceOnWifi data active, do continue registration");
                    }
                } else {
                    if (connectOriginalNetwork(controlHandler, nwIdBefore, nwIdAfter)) {
                        reason = ThingsModel.ControlReason.SUCCESS;
                    } else {
                        reason = ThingsModel.ControlReason.NETWORK_FAIL;
                    }
                    if (reason != ThingsModel.ControlReason.SUCCESS) {
                        CLog.e(TAG, "registerDeviceOnWifi connectOriginalNetwork retry failed" );
                        return reason;
                    }
                }
            }

            // Server registration needs the service id, model name and model code reported by the
            // device; if any is empty, the result is UNKNOWN.
            if (!TextUtils.isEmpty(deviceOnNW.getServiceId()) && !TextUtils.isEmpty(deviceOnNW.getModelName()) && !TextUtils.isEmpty(deviceOnNW.getModelCode())) {
                RegStep = new LmsUiModel.RegistrationStep();
                RegStep.step = 4;
                updateRegisterActivity(RegStep);
                String alias = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, SolnoliaProductInfo.Ssid.getDeviceType(serviceId));
                String encryptValue = deviceOnNW.getString("encrypt_val", null);
                registerResult = SolnoliaProxy.getInstance().registerDevice(deviceOnNW, encryptValue, alias);
                if (registerResult.get()) {
                    IdsMatcher.getInstance().set(deviceOnNW.getDeviceId(), serviceId);
                    IdsMatcher.getInstance().set(deviceOnNW.getDeviceId(), SolnoliaProductInfo.EasyPairingSsid.getEasyPairingId(SolnoliaProductInfo.DeviceCode.getDeviceCode(deviceOnNW.getDeviceType()), deviceOnNW.getModelName(), SolnoliaProductInfo.Ssid.getMacAddress(serviceId)));
                    // Registered counts are taken before and after the update so that
                    // checkDeviceMonitoring can react to the count changing.
                    int count = getRegistrationDeviceSize();
                    // The old entry is removed and the updated one is put back under the same
                    // lock, so other threads never see both ids or neither.
                    synchronized (mThingsDevices) {
                        mThingsDevices.remove(prevDeviceId);
                        deviceOnNW.setIsRegistered(true);
                        deviceOnNW.setIsRemote(true);
                        deviceOnNW.setAlias(alias);
                        mThingsDevices.put(deviceOnNW.getDeviceId(), deviceOnNW);
                    }
                    checkDeviceMonitoring(count, getRegistrationDeviceSize());
                    storeDevice(deviceOnNW);
                    IThingsListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, prevDeviceId, deviceOnNW.getDeviceId());
                    }
                    reason = ThingsModel.ControlReason.SUCCESS;
                } else {
                    CLog.w(TAG, "registerDeviceOnWifi register fail");
                    reason = SolnoliaModelUtils.convertControlReason(registerResult.getResultCode());
                    // A null result code means there was no server response to map, so it is
                    // reported as SERVER_ERROR.
                    if (registerResult.getResultCode() == null) {
                        reason = ThingsModel.ControlReason.SERVER_ERROR;
                    }
                    return reason;
                }
            } else {
                CLog.e(TAG, "registerDeviceOnWifi invalid response uuid: " + deviceOnNW.getServiceId() + ", modelName: " + deviceOnNW.getModelName() + ", deviceType: " + deviceOnNW.getModelCode());
                reason = ThingsModel.ControlReason.UNKNOWN;
                return reason;
            }
        } catch (Exception e) {
            reason = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        } finally {
            int nwIdCurrent = NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI);
            // The network is restored on every exit after nwIdBefore was read, including early
            // returns and exceptions, so a failure while joined to the device's network does not
            // leave the phone there.
            if (nwIdBefore > -2 && nwIdBefore != nwIdCurrent) {
                if (!connectOriginalNetwork(controlHandler, nwIdBefore, nwIdAfter)) {
                    CLog.w(TAG, "registerDeviceOnWifi connect origin network fail");
                }
            }
            // Wi-Fi is switched back off only when this method turned it on, so a user who had
            // Wi-Fi enabled keeps it enabled.
            if (isWifiTurnedOn) {
                NetworkManager.getInstance().setOnOff(LmsModel.NetworkType.WIFI, false);
            }
            finishRegisterActivity(reason == ThingsModel.ControlReason.SUCCESS);
            // Gives the registration activity up to one second to close before the handler is
            // finished, so a late activity callback does not act on a finished control.
            controlHandler.waitPrepare(1000, "waitOnDestroy"); //waitAllActivityDestroy
            // A cancel that happens during cleanup overrides whatever reason was reached,
            // including SUCCESS.
            if (controlHandler.isCanceled()) {
                reason = ThingsModel.ControlReason.CANCELED;
            }
            controlHandler.finish(reason);
            if (reason == ThingsModel.ControlReason.SUCCESS) {
                // The server list is refreshed only after success, so the newly registered device
                // is picked up under its server-side id.
                getDevicesFromServer(true);
            }
        }
        return reason;
    }
}
