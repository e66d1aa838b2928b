package com.lge.lms.things.service.solnolia.lss.local;

import android.content.Context;

import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelUtils;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.IdsMatcher;
import com.lge.lms.util.LmsUtil;

import java.util.UUID;

public class LssRegistrationManager {

    public static final String TAG = LssRegistrationManager.class.getSimpleName();

    private static final long TIMEOUT_REQUEST = 180_000L; // 180sec.

    private static final String PUBLIC_KEY = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApYRAZXRWijMuWNr9LHOJ\n" +
            "fcPcZHDYcO3CwRF9olsPvtJpkrDXR7jEDA6qPHF1jvJ7ArxDLVj8rbkwXb3oXNmN\n" +
            "Sc+n0DPNDiRgghDaDyJpN0qfzmt06MKdihVScwghyYKWD+oA9d1+j3wy3W32he+X\n" +
            "7FnS+yUmmbQ8cT0PYS7p2E8YtbgHrH+SbUzHAgBbaS8E92l7f0qOpQFmYEyP\\/OX+\n" +
            "1n0dLdXXJ8kFxCLP2n8Wy6XXTutrT0YuZCxabPVYSKsjLh86MuHEM6V8BdBoZItW\n" +
            "qA1bDeDvjP7QC93lGxmwIYR0H8VVQq7gBZYWpPfsRSfwsE\\/PCMrF1WS4sPnSauaV\n" +
            "QwIDAQAB\n" +
            "-----END PUBLIC KEY-----\n";

    private static final String OTP = "NDA3MjQ2ODEtNTk0MC00ZDYyLWFjMDItNDRkODU2NTM1OGUw";

    private static final String TAG_REQUEST_RESULT = "request_result";

    /**
     * The instance is created eagerly. All callers share it, along with its mutable connection and
     * context fields.
     */
    private static LssRegistrationManager sInstance = new LssRegistrationManager();

    public static LssRegistrationManager getInstance() {
        return sInstance;
    }

    private LssRegistrationManager() {
    }

    public static class Register {
        public static class Request {
            /**
             * Builds the register-info payload. Gson's addProperty omits nothing here, because
             * setRegisterInfo has already rejected every null field.
             */
            public static String getJson(String pairKey, String appVer, String countryCode, String regionalCode,
                                         String timezone, String publicKey, String svccode, String svcphase, String otp) {
                JsonObject json = new JsonObject();
                json.addProperty("pairKey", pairKey);
                json.addProperty("appVer", appVer);
                json.addProperty("countryCode", countryCode);
                json.addProperty("regionalCode", regionalCode);
                json.addProperty("timezone", timezone);
                json.addProperty("publicKey", publicKey);
                json.addProperty("svccode", svccode);
                json.addProperty("svcphase", svcphase);
                json.addProperty("otp", otp);
                return json.toString();
            }
        }
    }

    private LBSManager.LBSConnection mLbsConnection = null;
    private Context mContext = null;

    /**
     * Runs the whole registration synchronously: it gets a key and OTP, sends the register info
     * over BLE, reads the device info, then either hands the result back (direct mode) or
     * registers with the server and triggers the device. It returns UNKNOWN on null arguments or
     * any exception.
     */
    public ThingsModel.ControlReason registerDeviceStart(Context context, final ControlHandler controlHandler, ThingsDevice device, String countryCode,
                ThingsFeature.RegisterFeature registerFeature, LBSManager.LBSConnection lbsConnection, IThingsListener thingsListener) {
        if (controlHandler == null || device == null || countryCode == null || registerFeature == null || lbsConnection == null) {
            CLog.w(TAG, "registerDeviceStart null parameter"
                    + " , device: " + device + ", countryCode: " + countryCode
                    + ", registerFeature: " + registerFeature + ", lbsConnection: " + lbsConnection);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDeviceStart device: " + device.getDeviceId()
                    + ", countryCode: " + countryCode
                    + ", registerFeature:" + registerFeature);
        }
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;

        try {
            mContext = context;
            mLbsConnection = lbsConnection;

            String publicKey = PUBLIC_KEY;
            String otp = OTP;

            // Direct mode applies only when the caller supplies both publicKey and otp. Otherwise
            // the pair comes from the SolnoLia server, and the built-in PUBLIC_KEY and OTP defaults
            // are always overwritten on that path.
            if (registerFeature.getValue().getDirectData().publicKey != null
                && registerFeature.getValue().getDirectData().otp != null) {
                publicKey = registerFeature.getValue().getDirectData().publicKey;
                otp = registerFeature.getValue().getDirectData().otp;
            } else {
                SolnoliaProxy.Result<SolnoliaServerInfo.GetOtp.Response> otpResult = SolnoliaProxy.getInstance().getOtp();
                // A null response and any result code other than "0000" both count as failure. The
                // server code is converted into the returned ControlReason.
                if (otpResult.get() == null
                        || !"0000".equals(otpResult.getResultCode())) {
                    CLog.e(TAG, "registerDeviceStart getOtp failed");
                    return SolnoliaModelUtils.convertControlReason(otpResult.getResultCode());
                }
                SolnoliaServerInfo.GetOtp.Response response = otpResult.get();
                publicKey = response.publicKey;
                otp = response.otp;
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return result;
                }
            }

            LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(lbsConnection.getId());
            if (lbsDevice == null) {
                CLog.e(TAG, "registerDeviceStart getLbsDevice failed");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            // Cancellation is checked between each blocking step. Once the handler is canceled or
            // finished, no further BLE or server request is sent.
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // The pair key is the temporary key held by the connected LBS device.
            String pairKey = lbsDevice.tempKey;
            // This default app version is sent unless the caller supplies appVer directly.
            String appVer = "6.0.3";
            if (registerFeature.getValue().getDirectData().appVer != null) {
                appVer = registerFeature.getValue().getDirectData().appVer;
            }
            String regionalCode = "kic";
            // The config mode selects the region suffix: "qa" gives "kic-qa", "st" gives "kic-st",
            // and any other mode keeps "kic". A regionalCode supplied directly overrides all of
            // these.
            if (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa")) {
                regionalCode = "kic-qa";
            }  else if (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st")) {
                regionalCode = "kic-st";
            }

            if (registerFeature.getValue().getDirectData().regionalCode != null) {
                regionalCode = registerFeature.getValue().getDirectData().regionalCode;
            }
            String timezone = LmsUtil.getTimeZoneOffsetStr();

            // Sent in the regionalCode field of the request
            String timeZone = regionalCode;
            if (registerFeature.getValue().getDirectData().timeZoneStr != null) {
                timeZone = registerFeature.getValue().getDirectData().timeZoneStr;
            }

            String svccode = "SVC202";
            String svcphase = "OP";

            // svcphase follows the same config mode as the region ("qa" gives QA, "st" gives ST,
            // anything else gives OP). Directly supplied svccode and svcphase override these
            // defaults.
            if (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa")) {
                svcphase = "QA";
            } else if (ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st")) {
                svcphase = "ST";
            }
            if (registerFeature.getValue().getDirectData().svccode != null) {
                svccode = registerFeature.getValue().getDirectData().svccode;
            }
            if (registerFeature.getValue().getDirectData().svcphase != null) {
                svcphase = registerFeature.getValue().getDirectData().svcphase;
            }

            // The argument order matters: timeZone (derived from regionalCode) fills
            // setRegisterInfo's regionalCode parameter, and timezone (the UTC offset string) fills
            // its timezone parameter.
            ThingsModel.ControlReason setInfoResult = setRegisterInfo(
                    controlHandler,
                    pairKey,
                    appVer,
                    countryCode,
                    timeZone,
                    timezone,
                    publicKey,
                    svccode,
                    svcphase,
                    otp
            );
            if (setInfoResult != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "registerDeviceStart setRegisterInfo fail");
                return setInfoResult;
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // The device info read over BLE must include encrypt_val, because both the server
            // registration and the direct result depend on it.
            SolnoliaProductInfo.DeviceInfo.Result deviceInfo = SolnoliaProductInfo.DeviceInfo.getDeviceInfo(lbsDevice.deviceInfo);
            if (deviceInfo == null || deviceInfo.encrypt_val == null) {
                CLog.w(TAG, "registerDeviceStart deviceInfo is null");
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
            // This is the same direct-mode test as above. In direct mode the device's uuid, type,
            // model and encrypted value go back to the caller through the feature instead of being
            // registered with the server here. The caller finishes the flow later with
            // registerDeviceComplete.
            if (registerFeature.getValue().getDirectData().publicKey != null
                    && registerFeature.getValue().getDirectData().otp != null)
            {
                registerFeature.getValue().setResultDirect(deviceInfo.uuid,
                                                            deviceInfo.deviceType,
                                                            deviceInfo.modelName,
                                                            deviceInfo.encrypt_val);
                if (thingsListener != null) {
                    thingsListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SOLNOLIA, device.getDeviceId(), registerFeature);
                }
                result = registerAction(controlHandler);
                if (result != ThingsModel.ControlReason.SUCCESS) {
                    CLog.w(TAG, "registerDeviceStart registerAction fail result: " + result);
                }
            } else {
                SolnoliaProxy.Result<Boolean> registerResult = SolnoliaProxy.getInstance().registerDevice2(
                        deviceInfo.uuid,
                        deviceInfo.deviceType,
                        deviceInfo.modelName,
                        countryCode,
                        deviceInfo.encrypt_val,
                        device.getAlias()
                );
                // If get() returns null here, unboxing throws. The catch below then turns that
                // into UNKNOWN.
                if (!registerResult.get()) {
                    CLog.w(TAG, "registerDeviceStart server register fail");
                    return SolnoliaModelUtils.convertControlReason(registerResult.getResultCode());
                }

                // The server registration already exists at this point. If the device-side action
                // then fails, the server entry is deleted so no orphaned record is left. On
                // success, the uuid is mapped to the BLE device name.
                result = registerAction(controlHandler);
                if (result == ThingsModel.ControlReason.SUCCESS) {
                    IdsMatcher.getInstance().set(deviceInfo.uuid, lbsDevice.name);
                } else {
                    CLog.w(TAG, "registerDeviceStart registerAction fail result: " + result);
                    SolnoliaProxy.getInstance().deleteDevice(deviceInfo.uuid);
                }
            }
        } catch (Exception e) {
            result = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDeviceStart finish device: " + device.getDeviceId());
        }
        return result;
    }

    /**
     * This is the second half of direct-mode registration. It runs after the caller has handled
     * the result that registerDeviceStart put into the feature.
     */
    public ThingsModel.ControlReason registerDeviceComplete(Context context, final ControlHandler controlHandler, ThingsDevice device, String countryCode,
                        ThingsFeature.RegisterFeature registerFeature, LBSManager.LBSConnection lbsConnection, IThingsListener thingsListener) {
        if (controlHandler == null || device == null || countryCode == null || registerFeature == null || lbsConnection == null) {
            CLog.w(TAG, "registerDeviceComplete null parameter"
                    + " , device: " + device + ", countryCode: " + countryCode
                    + ", registerFeature: " + registerFeature + ", lbsConnection: " + lbsConnection);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDeviceComplete device: " + device.getDeviceId()
                    + ", countryCode: " + countryCode
                    + ", registerFeature:" + registerFeature);
        }
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;

        try {
            mContext = context;
            mLbsConnection = lbsConnection;

            LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(lbsConnection.getId());
            if (lbsDevice == null) {
                CLog.e(TAG, "registerDeviceComplete getLbsDevice failed");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            // The device is told whether the caller's direct flow succeeded, based on the reason
            // already stored in the feature. The uuid recorded by setResultDirect during
            // registerDeviceStart is mapped to the device name only when the device acknowledges.
            result = registerCompleteAction(controlHandler, registerFeature.getValue().getReason() == ThingsModel.ControlReason.SUCCESS);
            if (result == ThingsModel.ControlReason.SUCCESS) {
                IdsMatcher.getInstance().set(registerFeature.getValue().getResultDirect().deviceUuid, lbsDevice.name);
            } else {
                CLog.w(TAG, "registerDeviceComplete registerAction fail result: " + result);
            }
        } catch (Exception e) {
            result = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDeviceComplete finish device: " + device.getDeviceId());
        }
        return result;
    }

    /**
     * Sends the register info as encrypted JSON under sub-action 1. Any null field aborts before
     * sending. The pairKey and otp are masked in the log, while the other fields are logged as
     * they are.
     */
    private ThingsModel.ControlReason setRegisterInfo(final ControlHandler controlHandler, String pairKey, String appVer, String countryCode, String regionalCode,
                                                      String timezone, String publicKey, String svccode, String svcphase, String otp) {
        if (controlHandler == null
                || pairKey == null || appVer == null || countryCode == null || regionalCode == null
                || timezone == null || publicKey == null || svccode == null || svcphase == null || otp == null)
        {
            CLog.w(TAG, "setRegisterInfo null parameter"
                    + " , controlHandler: " + controlHandler
                    + ", pairKey: " + (pairKey != null ? "***" : null)
                    + ", appVer: " + appVer
                    + ", countryCode: " + countryCode
                    + ", regionalCode: " + regionalCode
                    + ", timezone: " + timezone
                    + ", publicKey: " + publicKey
                    + ", svccode: " + svccode
                    + ", svcphase: " + svcphase
                    + ", otp: " + (otp != null ? "***" : null)
            );
            return ThingsModel.ControlReason.UNKNOWN;
        }

        String requestJson = Register.Request.getJson(pairKey, appVer, countryCode, regionalCode, timezone, publicKey, svccode, svcphase, otp);
        BleModel.BleAction.Register requestResult = request(controlHandler, (byte) 1, requestJson, null, true);
        if (requestResult == null) {
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setRegisterInfo result: " + requestResult.result);
        }
        // Only device result code 1 counts as success for this step. Every other code collapses to
        // UNKNOWN.
        if (requestResult.result == 1) {
            return ThingsModel.ControlReason.SUCCESS;
        }
        return ThingsModel.ControlReason.UNKNOWN;
    }

    /**
     * Sub-action 2 carries no payload. Device result codes 1 to 6 map to distinct reasons, and an
     * unknown code or no reply gives UNKNOWN.
     */
    private ThingsModel.ControlReason registerAction(final ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "registerAction null parameter");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        BleModel.BleAction.Register requestResult = request(controlHandler, (byte) 2, null, null, false);
        if (requestResult != null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerAction result: " + requestResult.result);
            }
            if (requestResult.result == 1) {
                return ThingsModel.ControlReason.SUCCESS;
            } else if (requestResult.result == 2) {
                return ThingsModel.ControlReason.UNKNOWN;
            } else if (requestResult.result == 3) {
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            } else if (requestResult.result == 4) {
                return ThingsModel.ControlReason.ACCESS_DENIED;
            } else if (requestResult.result == 5) {
                return ThingsModel.ControlReason.NETWORK_FAIL;
            } else if (requestResult.result == 6) {
                return ThingsModel.ControlReason.SERVER_ERROR;
            }
        }
        return ThingsModel.ControlReason.UNKNOWN;
    }

    /**
     * Sub-action 3 sends a single status byte: 1 when the direct flow succeeded, 2 otherwise. Any
     * reply other than 1, including no reply, is reported as SERVER_ERROR.
     */
    private ThingsModel.ControlReason registerCompleteAction(final ControlHandler controlHandler, boolean isSuccess) {
        if (controlHandler == null) {
            CLog.w(TAG, "registerCompleteAction null parameter");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        byte[] data = null;
        if (isSuccess) {
            data = new byte[] { 1 };
        } else {
            data = new byte[] { 2 };
        }
        BleModel.BleAction.Register requestResult = request(controlHandler, (byte) 3, null, data, false);
        if (requestResult != null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "registerCompleteAction result: " + requestResult.result);
            }
            if (requestResult.result == 1) {
                return ThingsModel.ControlReason.SUCCESS;
            } else if (requestResult.result == 2) {
                return ThingsModel.ControlReason.SERVER_ERROR;
            }
        }
        return ThingsModel.ControlReason.SERVER_ERROR;
    }

    /**
     * Sends one register sub-action (action 13) over the LBS connection and waits for the reply.
     * It returns the parsed Register reply, or null when disconnected, failed or timed out.
     */
    private BleModel.BleAction.Register request(final ControlHandler controlHandler, byte subActionId, String requestData, byte[] requestBinaryData, boolean needEncrypt) {
        // Uses the connection stored by the last registerDeviceStart or registerDeviceComplete
        // call. This singleton keeps one connection at a time, so overlapping registrations on
        // different connections would send to whichever was stored last.
        if (mLbsConnection == null || !mLbsConnection.isConnected()) {
            CLog.w(TAG, "request disconnected");
            return null;
        }

        BleModel.BleData.RegisterData data = new BleModel.BleData.RegisterData();

        if (requestData != null && !requestData.isEmpty()) {
            data.mData = requestData.getBytes();
        }
        // Binary data is applied after the string data, so when both are given the binary payload
        // replaces the string. No current caller passes both.
        if (requestBinaryData != null) {
            data.mData = requestBinaryData;
        }

        LBSManager.Action action = new LBSManager.Action();
        action.actionId = 13;
        action.subActionId = subActionId;
        // Only the info step (sub-action 1) is encrypted. Its key is derived from this phone's
        // Bluetooth address and the action characteristic UUID. The device must derive the same
        // key, so changing either input breaks decryption on its side.
        if (needEncrypt) {
            String address = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT);
            UUID uuid = BleModel.BleCharacteristic.UUID_LECCP_ACTION;
            byte[] key = LmsModelUtil.makeKey(address, uuid);
            data.setEncryptKey(key);
        }
        action.actionData = data.getBytes();

        mLbsConnection.action(action, new LBSManager.IActionRequest() {
            @Override
            public void onFinish(boolean result) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "request onFinish result: " + result);
                }
                if (!result) {
                    controlHandler.notifyPrepare(TAG_REQUEST_RESULT);
                }
            }
            @Override
            public void onResult(LBSManager.Action action, boolean result, int reason, Object resultData) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "request onResult result: " + result
                            + ", errorCode: " + reason
                            + " , resultData: " + resultData);
                }
                // Only a successful result carrying a BleModel.BleAction.Register is stored. Any
                // other outcome still calls notifyPrepare below, so the waiter wakes and reads no
                // data rather than waiting out the full timeout.
                if (result && resultData != null && resultData instanceof BleModel.BleAction.Register) {
                    controlHandler.setData(TAG_REQUEST_RESULT, resultData);
                }
                controlHandler.notifyPrepare(TAG_REQUEST_RESULT);
            }
        });

        // Blocks the calling thread for up to TIMEOUT_REQUEST (180 s) until a callback calls
        // notifyPrepare on TAG_REQUEST_RESULT. A failed send (onFinish false) and every onResult
        // both release it. On timeout, getData finds no stored Register object and this method
        // returns null, which callers treat as failure.
        controlHandler.waitPrepare(TIMEOUT_REQUEST, TAG_REQUEST_RESULT);

        BleModel.BleAction.Register requestResult = null;
        try {
            Object resultData = controlHandler.getData(TAG_REQUEST_RESULT);
            if (resultData instanceof BleModel.BleAction.Register) {
                requestResult = (BleModel.BleAction.Register) resultData;
            }
        } catch (Exception e) {
            CLog.w(TAG, e.getMessage());
        }
        return requestResult;
    }
}
