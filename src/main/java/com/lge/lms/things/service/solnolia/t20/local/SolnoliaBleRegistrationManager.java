package com.lge.lms.things.service.solnolia.t20.local;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.LmsUtil;

import java.util.UUID;

/**
 * Runs the BLE registration steps for a SolnoLia device over one LBS connection. There is one
 * instance holding one connection field, so it serves only one registration at a time.
 */
public class SolnoliaBleRegistrationManager {

    public static final String TAG = "SolnoliaBleRegistrationManager";

    /**
     * Upper bound, in milliseconds, on waiting for the onConnected callback after connect().
     */
    private static final long TIMEOUT_WAIT_LBS_CONNECTION = 10000L;

    private static final String TAG_WAIT_LBS_CONNECTION = "tag_wait_lbs_connection";
    private static final String KEY_LBS_CONNECTION_RESULT = "key_lbs_connection_result";

    private static final String TAG_REQUEST_RESULT = "request_result";

    /**
     * Upper bound for each request/response exchange: 60 * 1000 ms = 60 s.
     */
    private static final long TIMEOUT_REQUEST = 60 * 1000L;

    private LBSManager.LBSConnection mLbsConnection = null;

    //*****************************************************************************************
    // Singleton
    private static SolnoliaBleRegistrationManager sInstance = new SolnoliaBleRegistrationManager();

    public static SolnoliaBleRegistrationManager getInstance() {
        return sInstance;
    }

    private SolnoliaBleRegistrationManager() {
    }

    //*****************************************************************************************
    // Ble
    private void disconnectBleConnection() {
        // The listener is cleared before disconnecting so a late onConnected cannot write a result
        // or notify a waiter. The field is then nulled, which makes any later request() return
        // null at once.
        if (mLbsConnection != null) {
            mLbsConnection.setListener(null);
            mLbsConnection.disconnect();
            mLbsConnection = null;
        }
    }

    /**
     * Sends GetDeviceInfo and fills the device's service id, model name, model code and
     * "encrypt_val". Any exception, including an interrupt reported by the device, ends in false.
     */
    private boolean getDeviceInfo(@NonNull final ControlHandler controlHandler, @NonNull final ThingsDevice device, @NonNull final String countryCode, final String publicKey) {
        try {
            // Maps the configured mode to a country type: "qa" gives "kic-qa", "st" gives
            // "kic-st", and anything else gives "kic".
            final String countryType = ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa") ? "kic-qa"
                    : ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st") ? "kic-st" : "kic";
            final String requestStr = SolnoliaProductInfo.Registration.GetDeviceInfo.Request.getJsonT20(countryType, countryCode, LmsUtil.getTimeZoneOffsetStr(), publicKey);

            JsonObject responseJson = request(controlHandler, requestStr);

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getDeviceInfoT20 request: " + requestStr + " , response: " + responseJson);
            }

            SolnoliaProductInfo.Registration.GetDeviceInfo.Response response = SolnoliaProductInfo.Registration.GetDeviceInfo.Response.createT20(responseJson);
            if (response != null) {
                // The device reports that it is busy with another user. Throwing here lands in the
                // catch below, so the step returns false.
                if (response.isInterrupt) {
                    throw new Exception("Interrupt other user");
                }

                final String agentVer = response.agentVer;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDeviceInfoT20 agentVer: " + agentVer);
                }

                // For agent versions 1 and 2 the identity fields are taken from the requestConfirm
                // reply, not from this response. In that case the UI step is reported with reason
                // 0, and requestConfirm reports reason 1 only after it succeeds.
                if (agentVer != null && (agentVer.equals("1") || agentVer.equals("2"))) { // agent versions 1 and 2 need an extra confirm request
                    LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
                    registrationStep.step = 3;
                    registrationStep.reason = 0;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, registrationStep);

                    return requestConfirm(controlHandler, device, countryCode, publicKey);
                } else {
                    LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
                    registrationStep.step = 3;
                    registrationStep.reason = 1;
                    RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, registrationStep);
                }

                final String uuid = response.uuid;
                final String modelName = response.modelName;
                final String deviceType = response.deviceType;
                final String encryptVal = response.encrypt_val;

                // All four fields are required. If any is null, the device object is left
                // untouched and the step fails.
                if (uuid != null && modelName != null && deviceType != null && encryptVal != null) {
                    device.setServiceId(uuid);
                    device.setModelName(modelName);
                    device.setModelCode(deviceType);
                    device.putData("encrypt_val", encryptVal);

                    return true;
                } else {
                    CLog.w(TAG, "getDeviceInfoT20 uuid: " + response.uuid + " , modelName: " + response.modelName + ", deviceType: " + response.deviceType + ", encrypt_val: " + response.encrypt_val);
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * Opens the BLE connection and blocks until it reports a state or the timeout passes. It
     * returns true only when onConnected delivered true.
     */
    private boolean makeBleConnection(@NonNull final ControlHandler controlHandler, @NonNull final LBSManager.LBSDevice lbsDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeBleConnection lbsDevice: " + lbsDevice.id);
        }

        mLbsConnection = LBSManager.getInstance().makeLBSConnection(lbsDevice.id);
        if (mLbsConnection == null) {
            CLog.w(TAG, "makeBleConnection lbsConnect fail");
            return false;
        }
        // The result is reset to false before connecting. Otherwise a value left in the handler
        // from an earlier attempt could be read as success after a timeout.
        controlHandler.setData(KEY_LBS_CONNECTION_RESULT, false);
        mLbsConnection.setListener(new LBSManager.ILBSConnection() {
            @Override
            public void onConnected(boolean isConnected) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "makeBleConnection onConnected isConnected: " + isConnected);
                }
                controlHandler.setData(KEY_LBS_CONNECTION_RESULT, isConnected);
                controlHandler.notifyPrepare(TAG_WAIT_LBS_CONNECTION);
            }

            @Override
            public void onNotify(UUID characteristic, byte[] data) {
                // Nothing on register
            }
        });
        mLbsConnection.connect();

        boolean isConnected = false;
        // The wait is skipped when connect() already completed. The result is read from the
        // handler data, not from isConnected().
        if (!mLbsConnection.isConnected()) {
            controlHandler.waitPrepare(TIMEOUT_WAIT_LBS_CONNECTION, TAG_WAIT_LBS_CONNECTION);
        }
        // Guards the unboxing cast against a missing entry.
        if (controlHandler.getData(KEY_LBS_CONNECTION_RESULT) != null) {
            isConnected = (boolean) controlHandler.getData(KEY_LBS_CONNECTION_RESULT);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeBleConnection lbsDevice: " + lbsDevice.id + ", isConnected: " + isConnected);
        }

        return isConnected;
    }

    private boolean releaseDev(@NonNull ControlHandler controlHandler) {
        final String requestStr = SolnoliaProductInfo.Registration.ReleaseDev.Request.getJsonT20();

        JsonObject responseJson = request(controlHandler, requestStr);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "releaseDevT20 request: " + requestStr + " , response: " + responseJson);
        }

        SolnoliaProductInfo.Registration.ReleaseDev.Response response = SolnoliaProductInfo.Registration.ReleaseDev.Response.createT20(responseJson);
        if (response != null) {
            return response.result;
        }

        return false;
    }

    /**
     * Sends one JSON request over BLE and blocks for the reply. It returns null when the request
     * is null or empty, when there is no live connection, when the wait times out, when the result
     * is not a String, or when the text is not a JSON object.
     */
    private JsonObject request(@NonNull final ControlHandler controlHandler, String requestStr) {
        if (requestStr == null || requestStr.isEmpty()) {
            CLog.w(TAG, "request requestJson is null: " + requestStr);
            return null;
        }

        if (mLbsConnection == null || !mLbsConnection.isConnected()) {
            CLog.w(TAG, "request disconnected");
            return null;
        }

        // The result is reset before sending so that a reply stored by an earlier request cannot
        // be read as this request's response.
        controlHandler.setData(TAG_REQUEST_RESULT, false);

        LBSManager.Action action = new LBSManager.Action();
        action.actionId = 13;
        action.actionData = requestStr.getBytes();
        mLbsConnection.action(action, new LBSManager.IActionRequest() {
            @Override
            public void onFinish(boolean result) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "request onFinish result: " + result);
                }
                // A failed send never produces onResult, so the waiter is released here. Otherwise
                // it would sit out the full timeout.
                if (!result) {
                    controlHandler.notifyPrepare(TAG_REQUEST_RESULT);
                }
            }

            @Override
            public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "request onResult result: " + result + ", errorCode: " + errorCode + " , resultData: " + resultData);
                }
                // Only a successful String payload is stored. Any other outcome leaves the reset
                // value in place, and the parse below is skipped.
                if (result && resultData instanceof String) {
                    controlHandler.setData(TAG_REQUEST_RESULT, resultData);
                }
                // Notifies on every result, so the waiter wakes for failures as well.
                controlHandler.notifyPrepare(TAG_REQUEST_RESULT);
            }
        });

        // This is woken either by onResult or by a failed onFinish. After a timeout, no data is
        // set and null is returned.
        controlHandler.waitPrepare(TIMEOUT_REQUEST, TAG_REQUEST_RESULT);

        JsonObject responseJson = null;
        try {
            Object responseObject = controlHandler.getData(TAG_REQUEST_RESULT);
            if (responseObject instanceof String) {
                // getAsJsonObject throws for JSON that is not an object. The catch turns that into
                // a null response.
                responseJson = new JsonParser().parse((String) responseObject).getAsJsonObject();
            }
        } catch (Exception e) {
            CLog.w(TAG, e.getMessage());
        }

        return responseJson;
    }

    /**
     * Sends the same GetDeviceInfo request a second time. Its reply must carry all four identity
     * fields, and only then is the step reported as reason 1 and true returned.
     */
    private boolean requestConfirm(@NonNull final ControlHandler controlHandler, @NonNull final ThingsDevice device, @NonNull final String countryCode, final String publicKey) {
        final String countryType = ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("qa") ? "kic-qa"
                : ConfigManager.getInstance().getConfig().solnoliaUseMode.equals("st") ? "kic-st" : "kic";
        final String requestStr = SolnoliaProductInfo.Registration.GetDeviceInfo.Request.getJsonT20(countryType, countryCode, LmsUtil.getTimeZoneOffsetStr(), publicKey);

        JsonObject responseJson = request(controlHandler, requestStr);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestConfirmT20 request: " + requestStr + " , response: " + responseJson);
        }

        SolnoliaProductInfo.Registration.GetDeviceInfo.Response response = SolnoliaProductInfo.Registration.GetDeviceInfo.Response.createT20(responseJson);
        if (response != null) {
            final String uuid = response.uuid;
            final String modelName = response.modelName;
            final String deviceType = response.deviceType;
            final String encryptVal = response.encrypt_val;

            if (uuid != null && modelName != null && deviceType != null && encryptVal != null) {
                device.setServiceId(uuid);
                device.setModelName(modelName);
                device.setModelCode(deviceType);
                device.putData("encrypt_val", encryptVal);

                LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
                registrationStep.step = 3;
                registrationStep.reason = 1;
                RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, registrationStep);

                return true;
            } else {
                CLog.w(TAG, "requestConfirmT20 uuid: " + response.uuid + " , modelName: " + response.modelName + ", deviceType: " + response.deviceType + ", encrypt_val: " + response.encrypt_val);
            }
        }

        return false;
    }

    /**
     * Passes the request code to the device. Without a parsed response, it returns false.
     */
    private boolean setCertInfo(@NonNull ControlHandler controlHandler, @NonNull String requestCode) {
        final String requestStr = SolnoliaProductInfo.Registration.SetCertInfo.Request.getJsonT20(requestCode);

        JsonObject responseJson = request(controlHandler, requestStr);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setCertInfoT20 request: " + requestStr + " , response: " + responseJson);
        }

        SolnoliaProductInfo.Registration.SetCertInfo.Response response = SolnoliaProductInfo.Registration.SetCertInfo.Response.createT20(responseJson);
        if (response != null) {
            return response.result;
        }

        return false;
    }

    /**
     * First request on a fresh connection. Without a parsed response, it returns false.
     */
    private boolean setDeviceInit(@NonNull ControlHandler controlHandler) {
        final String requestStr = SolnoliaProductInfo.Registration.SetDeviceInit.Request.getJsonT20(true);

        JsonObject responseJson = request(controlHandler, requestStr);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setDeviceInitT20 request: " + requestStr + " , response: " + responseJson);
        }

        SolnoliaProductInfo.Registration.SetDeviceInit.Response response = SolnoliaProductInfo.Registration.SetDeviceInit.Response.createT20(responseJson);
        if (response != null) {
            return response.result;
        }

        return false;
    }

    //*****************************************************************************************
    // Register
    public ThingsModel.ControlReason registerDevice(ControlHandler controlHandler, ThingsDevice device, String requestCode, String publicKey, String countryCode) {
        // Any null argument fails fast, before a connection is opened. The request code is masked
        // in the log.
        if (controlHandler == null || device == null || requestCode == null || publicKey == null || countryCode == null) {
            CLog.w(TAG, "registerDevice null parameter , device: " + device + ", otp: " + (requestCode != null ? "***" : null) + ", publicKey: " + publicKey + ", countryCode: " + countryCode);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice device: " + device.getDeviceId() + ", otp: ***" + ", publicKey:" + publicKey);
        }

        // The LBS device is looked up by the device's current service id. The connection can only
        // be made with that id, and getDeviceInfo later overwrites it with the uuid the device
        // reports.
        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(device.getServiceId());
        if (lbsDevice == null) {
            CLog.w(TAG, "registerDevice lbsDevice not found");
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        // Steps run strictly in this order: connect, init, get info, certify, release.
        // Cancellation or finish is checked after each step, so a cancel stops the flow before the
        // next request is sent.
        try {
            // BLE connection
            if (!makeBleConnection(controlHandler, lbsDevice)) {
                CLog.w(TAG, "registerDevice ble connection fail");
                return ThingsModel.ControlReason.NETWORK_FAIL;
            }
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // Set device init
            if (!setDeviceInit(controlHandler)) {
                CLog.w(TAG, "registerDevice setDeviceInit fail");
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // Get device info
            if (!getDeviceInfo(controlHandler, device, countryCode, publicKey)) {
                CLog.w(TAG, "registerDevice getDeviceInfo fail");
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // Set certification information
            if (!setCertInfo(controlHandler, requestCode)) {
                CLog.w(TAG, "registerDevice setCertInfo fail");
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // Release device
            if (!releaseDev(controlHandler)) {
                CLog.w(TAG, "registerDevice releaseDev fail");
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return ThingsModel.ControlReason.UNKNOWN;
        } finally {
            // BLE disconnect
            disconnectBleConnection();
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice device: " + device.getDeviceId());
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Dropping the connection makes the next request() return null, so the running registration
     * fails at its next step.
     */
    public void cancelRegistration() {
        disconnectBleConnection();
    }

}
