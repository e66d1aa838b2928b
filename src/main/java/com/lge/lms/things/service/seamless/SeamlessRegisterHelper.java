/*
 * Runs the device-side steps of seamless registration as blocking calls: pair-cancel, sub-pairing
 * request, PIN or near confirmation, wake-up, Wi-Fi credential sync and a mode read. Each method
 * builds an LBSManager request. It sends it on the given LBSConnection, or through the LBSManager
 * singleton by service id when there is none, and then calls ControlHandler.waitPrepare under a
 * per-step tag. The callbacks hand results back through ControlHandler.setData under string keys
 * and call notifyPrepare with that step's tag. After the wait, the calling thread reads the key
 * with getData and turns it into a ControlReason, a WiFiSyncData or a mode string.
 */
package com.lge.lms.things.service.seamless;

import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;

import java.util.UUID;

/**
 * Holds no state of its own; everything shared between a method and its callbacks lives in the
 * ControlHandler passed in.
 */
class SeamlessRegisterHelper {
    private static final String TAG = "SeamlessRegisterHelper";

    /**
     * Data key for actionWakeup's outcome: -1 means no answer or a failed request, 1 means the
     * WakeUp reply carried result 2, and 0 means any other reply.
     */
    private static final String KEY_BLE_REGI_RESULT = "ble_regi_result";
    /**
     * Shared by actionSubPairingPair and actionSubPairingSend; each resets it to -1 before
     * sending, so after the wait it only reflects the current step.
     */
    private static final String TAG_ACTION_RESULT = "action_result";
    private static final String TAG_ACTION_RESULT_WIFISYNCDATA = "action_result_wifi_sync_data";
    /**
     * Each wait tag links one waitPrepare call to the notifyPrepare calls in that step's own
     * callbacks.
     */
    private static final String TAG_WAIT_BLE_REGISTER = "wait_ble_register";
    private static final String TAG_WAIT_WIFI_SYNC = "wait_wifi_sync";
    private static final String TAG_WAIT_SUB_PAIR = "wait_sub_pair";
    private static final String TAG_WAIT_SUB_PAIRING_SEND = "wait_sub_pairing_send";
    private static final String TAG_WAIT_PAIR_CANCEL = "wait_pair_cancel";

    /**
     * A data key, not a wait tag; readMode waits on TAG_WAIT_READ_DATA instead.
     */
    private static final String TAG_DATA_MODE = "firstuse_data_mode";

    private static final String TAG_WAIT_READ_DATA = "tag_wait_read_data";


    /**
     * Bounds the PIN send and the mode read; the doubled TIMEOUT_POPUP_MAINTAIN bounds cancel,
     * pair request and Wi-Fi sync, while actionWakeup uses its own 33 * 1000.
     */
    private static final long TIMEOUT_WAIT_PAIRING = 30000;
    private static final long TIMEOUT_POPUP_MAINTAIN = 60000;

    /**
     * Returns nothing and logs any exception, so callers cannot tell whether the device answered;
     * an empty id returns before anything is sent, even when a connection is given.
     */
    static void actionCancel(final ControlHandler controlHandler, LBSManager.LBSConnection lbsConn, final String id) {
        if (TextUtils.isEmpty(id)) {
            CLog.w(TAG, "actionCancel deviceId is empty");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "actionCancel id: " + id);

        try {
            final String serviceId = ThingsDevice.getServiceId(id);

            final LBSManager.LBSConnection currentLbsConn = lbsConn;
            final LBSManager.Action cancelAction = new LBSManager.Action();
            // pairing action, cancel sub action
            cancelAction.actionId = 12;
            cancelAction.subActionId = 4;
            if (currentLbsConn != null) {
                // With a live connection, whichever callback ends the step also drops the listener
                // and disconnects, so the connection is unusable after a cancel.
                currentLbsConn.action(cancelAction, new LBSManager.IActionRequest() {
                    @Override
                    public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                        // The identity check ignores results for other requests on the same
                        // connection; onFinish below has no such filter.
                        if (action == cancelAction) {
                            currentLbsConn.setListener(null);
                            currentLbsConn.disconnect();
                            controlHandler.notifyPrepare(TAG_WAIT_PAIR_CANCEL);
                        }
                    }

                    @Override
                    public void onFinish(boolean result) {
                        currentLbsConn.setListener(null);
                        currentLbsConn.disconnect();
                        controlHandler.notifyPrepare(TAG_WAIT_PAIR_CANCEL);
                    }
                });
            } else {
                    // Without a connection the request is routed by the service id derived from
                    // id, and any callback simply releases the wait, as there is no connection
                    // here to close.
                    LBSManager.getInstance().action(serviceId, cancelAction, new LBSManager.IActionRequest() {
                        @Override
                        public void onFinish(boolean result) {
                            controlHandler.notifyPrepare(TAG_WAIT_PAIR_CANCEL);
                        }

                        @Override
                        public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                            controlHandler.notifyPrepare(TAG_WAIT_PAIR_CANCEL);
                        }
                    });
                }
            // Returns after either a callback's notify or the timeout; the outcome is not
            // inspected.
            controlHandler.waitPrepare(TIMEOUT_POPUP_MAINTAIN, TAG_WAIT_PAIR_CANCEL);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Needs both a handler and a connection. SUCCESS requires a Pairing reply with result 0x01 and
     * a handler that was neither canceled nor finished during the wait. An exception leaves
     * UNKNOWN.
     */
    static ThingsModel.ControlReason actionSubPairingPair(final ControlHandler controlHandler, LBSManager.LBSConnection lbsConn) {
        if (controlHandler == null || lbsConn == null) {
            CLog.w(TAG, "actionSubPairingPair null param ch: " + controlHandler + ", lbsConn: " + lbsConn);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            final LBSManager.LBSConnection currentLbsConn = lbsConn;

            final LBSManager.Action action = new LBSManager.Action();
            action.actionId = 12;
            action.subActionId = 1;

            // payload: mode byte, device name, terminator
            byte[] mode = new byte[]{0x02};
            byte[] appName = DeviceNameManager.getInstance().getDeviceName().getBytes();
            byte[] terminator = BleModel.BleData.NULL;
            byte[] merged = new byte[1 + appName.length + terminator.length];
            System.arraycopy(mode, 0, merged, 0, 1);
            System.arraycopy(appName, 0, merged, 1, appName.length);
            System.arraycopy(terminator, 0, merged, (1 + appName.length), terminator.length);

            action.actionData = merged;

            if (CLog.sIsEnabled) CLog.d(TAG, "actionSubPairingPair action: " + action);

            // Reset before sending, so a timeout with no stored reply lands in the failure branch
            // instead of reusing an earlier step's 1.
            controlHandler.setData(TAG_ACTION_RESULT, -1);
            currentLbsConn.action(action, new LBSManager.IActionRequest() {
                @Override
                public void onFinish(boolean result) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionSubPairingPair onFinish result: " + result);

                    // A successful onFinish does not end the wait; it then ends on onResult or the
                    // timeout.
                    if (result == false) {
                        controlHandler.notifyPrepare(TAG_WAIT_SUB_PAIR);
                    }
                }

                @Override
                public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionSubPairingPair onResult result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);

                    // A reply that is not a Pairing object, or result false, leaves -1 in place
                    // and only ends the wait early.
                    if (result && resultData instanceof BleModel.BleAction.Pairing) {
                        int pairingResult = ((BleModel.BleAction.Pairing) resultData).result;
                        if (pairingResult == 0x01) {
                            controlHandler.setData(TAG_ACTION_RESULT, 1);
                        } else {
                            controlHandler.setData(TAG_ACTION_RESULT, 0);
                        }
                        controlHandler.notifyPrepare(TAG_WAIT_SUB_PAIR);
                    } else {
                        controlHandler.notifyPrepare(TAG_WAIT_SUB_PAIR);
                    }
                }
            });
            controlHandler.waitPrepare(TIMEOUT_POPUP_MAINTAIN, TAG_WAIT_SUB_PAIR);
            // Cancel or finish takes precedence over whatever the callback stored.
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                result = ThingsModel.ControlReason.CANCELED;
            } else if (controlHandler.getData(TAG_ACTION_RESULT) != null && ((int) controlHandler.getData(TAG_ACTION_RESULT)) <= 0) {
                CLog.w(TAG, "actionSubPairingPair failed result: " + controlHandler.getData(TAG_ACTION_RESULT));
                currentLbsConn.setListener(null);
                currentLbsConn.disconnect();
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    result = ThingsModel.ControlReason.CANCELED;
                }
            } else {
                result = ThingsModel.ControlReason.SUCCESS;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return result;
    }

    /**
     * Sends a near confirmation or a PIN on the connection. A device code of 1 gives SUCCESS, 2
     * gives PINCODE_ERROR, a canceled or finished handler gives CANCELED, and anything else
     * UNKNOWN. Unlike actionSubPairingPair, a failure here does not disconnect.
     */
    static ThingsModel.ControlReason actionSubPairingSend(final ControlHandler controlHandler, LBSManager.LBSConnection lbsConn, boolean isNear, String pin) {
        if (controlHandler == null || lbsConn == null) {
            CLog.w(TAG, "actionSubPairingSend null param ch: " + controlHandler + ", lbsConn: " + lbsConn);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // The PIN itself is masked in the log.
        if (CLog.sIsEnabled) CLog.d(TAG, "actionSubPairingSend isNear: " + isNear + ", pin: " + (TextUtils.isEmpty(pin) ? "none" : "****"));

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            final LBSManager.LBSConnection currentLbsConn = lbsConn;

            LBSManager.Action action = new LBSManager.Action();

            if (isNear) {
                action.actionId = 12;
                action.subActionId = 2;

                // The near case sends a one-byte payload and ignores pin.
                action.actionData = new byte[]{0x05};
            } else {
                // The far case cannot proceed without a PIN, so an empty or null pin returns
                // UNKNOWN before the handler is touched or anything is sent.
                if (TextUtils.isEmpty(pin)) {
                    return result;
                }

                action.actionId = 12;
                action.subActionId = 2;

                BleModel.BleData.PairingData pairingData = new BleModel.BleData.PairingData();
                pairingData.mPairCode = 2;
                pairingData.mPinCode = pin;
                action.actionData = pairingData.getBytes();
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "actionSubPairingSend action: " + action);

            // Reset before sending, so a timeout leaves -1 rather than an earlier step's result.
            controlHandler.setData(TAG_ACTION_RESULT, -1);

            currentLbsConn.action(action, new LBSManager.IActionRequest() {
                @Override
                public void onFinish(boolean result) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "requestPairing SUB_PAIRING_SEND onFinish result: " + result);

                    if (result == false) {
                        controlHandler.notifyPrepare(TAG_WAIT_SUB_PAIRING_SEND);
                    }
                }

                @Override
                public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "requestPairing SUB_PAIRING_SEND onResult result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);

                    if (result && resultData instanceof BleModel.BleAction.Pairing) {
                        byte pairingResult = ((BleModel.BleAction.Pairing) resultData).result;

                        // Device codes 1 and 2 are stored as they are; any other code is stored as
                        // -1, the same value as no answer.
                        if (pairingResult == 1) {
                            controlHandler.setData(TAG_ACTION_RESULT, 1);
                        } else if (pairingResult == 2) {
                            controlHandler.setData(TAG_ACTION_RESULT, 2);
                        } else {
                            controlHandler.setData(TAG_ACTION_RESULT, -1);
                        }
                        controlHandler.notifyPrepare(TAG_WAIT_SUB_PAIRING_SEND);
                    } else {
                        controlHandler.notifyPrepare(TAG_WAIT_SUB_PAIRING_SEND);
                    }
                }
            });
            controlHandler.waitPrepare(TIMEOUT_WAIT_PAIRING, TAG_WAIT_SUB_PAIRING_SEND);
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                result = ThingsModel.ControlReason.CANCELED;
            } else if (controlHandler.getData(TAG_ACTION_RESULT) != null) {
                int pairingResult = (int) controlHandler.getData(TAG_ACTION_RESULT);
                if (1 == pairingResult) {
                    result = ThingsModel.ControlReason.SUCCESS;
                } else if (pairingResult == 2) {
                    result = ThingsModel.ControlReason.PINCODE_ERROR;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return result;
    }

    /**
     * A null handler or id yields DEVICE_NOT_FOUND, which is distinct from the no-answer and
     * rejection outcomes below; a null connection is allowed and routes through the singleton.
     */
    static ThingsModel.ControlReason actionWakeup(final ControlHandler controlHandler, LBSManager.LBSConnection connection, final String id) {
        if (controlHandler == null || id == null) {
            CLog.w(TAG, "actionWakeup null parameter controlHandler: " + controlHandler + ", deviceId: " + id);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "actionWakeup id: " + id);

        int result = -1;
        try {
            final String serviceId = ThingsDevice.getServiceId(id);

            final LBSManager.LBSConnection currentConn = connection;
            final LBSManager.Action action = new LBSManager.Action();

            action.actionId = 11;
            action.subActionId = 1;

            // Built once so the same callbacks apply whichever route sends the request.
            final LBSManager.IActionRequest actionRequest = new LBSManager.IActionRequest() {
                @Override
                public void onFinish(boolean isCompleted) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionWakeup onFinish result: " + isCompleted);

                    if (!isCompleted) {
                        controlHandler.setData(KEY_BLE_REGI_RESULT, -1);
                        controlHandler.notifyPrepare(TAG_WAIT_BLE_REGISTER);
                    }
                }

                @Override
                public void onResult(LBSManager.Action action, boolean isActioned, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionWakeup onResult result: " + isActioned + ", errorCode: " + errorCode + ", resultData: " + resultData);

                    // Mapping: a failed request or a non-WakeUp reply stores -1; a WakeUp with
                    // result 2 stores 1; a WakeUp with any other result stores 0.
                    int connectionResult = -1;
                    if (isActioned && resultData instanceof BleModel.BleAction.WakeUp) {
                        BleModel.BleAction.WakeUp wakeUp = (BleModel.BleAction.WakeUp) resultData;
                        if (wakeUp.result == 2) {
                            connectionResult = 1;
                        } else {
                            connectionResult = 0;
                        }
                    }
                    controlHandler.setData(KEY_BLE_REGI_RESULT, connectionResult);
                    controlHandler.notifyPrepare(TAG_WAIT_BLE_REGISTER);

                }
            };

            // Set before sending: if a callback stored its value first, this reset would overwrite
            // it.
            controlHandler.setData(KEY_BLE_REGI_RESULT, -1);

            if (currentConn != null) {
                currentConn.action(action, actionRequest);
            } else {
                LBSManager.getInstance().action(serviceId, action, actionRequest);
            }


            // Slightly longer than TIMEOUT_WAIT_PAIRING.
            controlHandler.waitPrepare(33 * 1000, TAG_WAIT_BLE_REGISTER);

            // On cancel, the pending request for this service id is cancelled through the
            // singleton, even when it went out on the given connection. The method still goes on
            // to read the stored result.
            if (controlHandler.isCanceled()) {
                LBSManager.getInstance().cancelAction(serviceId);
                CLog.w(TAG, "actionWakeup canceled");
            }

            // Always an int here, because both the reset and the callback store ints; -1 means no
            // answer within the wait.
            result = (int) controlHandler.getData(KEY_BLE_REGI_RESULT);
            if (result < 0) {
                CLog.w(TAG, "actionWakeup timeout");
                return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "actionWakeup result: " + result);

        // 1 gives SUCCESS and 0 gives ACCESS_DENIED. An exception thrown before the read leaves
        // result at -1 and skips the timeout check, so that path also ends in ACCESS_DENIED.
        return (result == 1) ? ThingsModel.ControlReason.SUCCESS : ThingsModel.ControlReason.ACCESS_DENIED;
    }

    /**
     * Sends the access point's SSID and PSK to device id. It returns the device's WiFiSyncData
     * reply, or null for missing parameters, no reply in time, a non-matching reply or an
     * exception.
     */
    static BleModel.BleData.WiFiSyncData actionWiFiSync(final ControlHandler controlHandler, LBSManager.LBSConnection connection, final String id, final LmsModel.ApInfo apInfo) {
        if (controlHandler == null || id == null || apInfo == null) {
            CLog.w(TAG, "actionWiFiSync null parameter controlHandler: " + controlHandler + ", deviceId: " + id + ", apInfo: " + apInfo);
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "actionWiFiSync controlHandler: " + controlHandler.getId() + ", deviceId: " + id);

        try {
            final LBSManager.LBSConnection currentConn = connection;
            final LBSManager.Action action = new LBSManager.Action();
            action.actionId = 10;

            // security type name sent to the device
            String security = "NONE";
            if (apInfo.getSecurity() == 1) {
                security = "WEP";
            } else if (apInfo.getSecurity() == 2) {
                security = "PSK";
            } else if (apInfo.getSecurity() == 3) {
                security = "EAP";
            }

            // Two payload forms are attached: actionData carries SSID and PSK only, while
            // actionData2 adds the security name and the hidden-SSID value. Both get the same key,
            // made from the local Bluetooth address and UUID_LECCP_ACTION.
            BleModel.BleData.WiFiSyncData wiFiSyncData = new BleModel.BleData.WiFiSyncData((byte) 0, apInfo.getSsid(), apInfo.getPsk());
            wiFiSyncData.setEncryptKey(LmsModelUtil.makeKey(NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT), BleModel.BleCharacteristic.UUID_LECCP_ACTION));
            action.actionData = wiFiSyncData.getBytes();

            BleModel.BleData.WiFiSyncData2 wiFiSyncData2 = new BleModel.BleData.WiFiSyncData2((byte) 0, apInfo.getSsid(), apInfo.getPsk(), security, apInfo.getHiddenSsid());
            wiFiSyncData2.setEncryptKey(LmsModelUtil.makeKey(NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT), BleModel.BleCharacteristic.UUID_LECCP_ACTION));
            action.actionData2 = wiFiSyncData2.getBytes();

            final LBSManager.IActionRequest actionRequest = new LBSManager.IActionRequest() {
                @Override
                public void onFinish(boolean isCompleted) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionWiFiSync onFinish result: " + isCompleted);

                    // A successful onFinish does not end the wait; only a failure ends it early.
                    if (!isCompleted) {
                        controlHandler.notifyPrepare(TAG_WAIT_WIFI_SYNC);
                    }
                }

                @Override
                public void onResult(LBSManager.Action action, boolean isActioned, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionWiFiSync onResult result: " + isActioned + ", errorCode: " + errorCode + ", resultData: " + resultData);

                    // Only a successful WiFiSyncData reply is stored; any other reply just ends
                    // the wait, and the method then returns null.
                    if (isActioned && resultData instanceof BleModel.BleData.WiFiSyncData) {
                        controlHandler.setData(TAG_ACTION_RESULT_WIFISYNCDATA, resultData);
                    }
                    controlHandler.notifyPrepare(TAG_WAIT_WIFI_SYNC);
                }
            };

            String serviceId = ThingsDevice.getServiceId(id);
            if (currentConn != null) {
                currentConn.action(action, actionRequest);
            } else {
                LBSManager.getInstance().action(serviceId, action, actionRequest);
            }

            controlHandler.waitPrepare(TIMEOUT_POPUP_MAINTAIN, TAG_WAIT_WIFI_SYNC);

            // The instanceof test alone already excludes null.
            if (controlHandler.getData(TAG_ACTION_RESULT_WIFISYNCDATA) != null && controlHandler.getData(TAG_ACTION_RESULT_WIFISYNCDATA) instanceof BleModel.BleData.WiFiSyncData) {
                return (BleModel.BleData.WiFiSyncData) controlHandler.getData(TAG_ACTION_RESULT_WIFISYNCDATA);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    /**
     * Reads the mode characteristic of device id through the singleton, never over a connection.
     * Null parameters return "DEFAULT" without reading.
     */
    static String readMode(String id, final ControlHandler controlHandler) {
        if (id == null || controlHandler == null) {
            CLog.w(TAG, "readMode null parameter");
            return "DEFAULT";
        }

        // Preset so the final cast always has a String to return, even when no read result
        // arrives.
        controlHandler.setData(TAG_DATA_MODE, "");

        LBSManager.getInstance().readData(id, BleModel.BleCharacteristic.UUID_LECCP_MODE, new LBSManager.IReadData() {
            @Override
            public void onResult(UUID uuid, boolean result, int errorCode, Object resultData) {
                if (CLog.sIsEnabled)
                    CLog.d(TAG, "updateDevice onResult uuid: " + uuid + ", result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);

                // Only a String value for the mode characteristic is stored and releases the wait.
                // Since onFinish is empty, a failed read runs the wait to its full timeout.
                if ((BleModel.BleCharacteristic.UUID_LECCP_MODE.equals(uuid)) && (resultData instanceof String)) {
                    controlHandler.setData(TAG_DATA_MODE, resultData);
                    controlHandler.notifyPrepare(TAG_WAIT_READ_DATA);
                }
            }

            @Override
            public void onFinish(boolean result) {
            }
        });

        controlHandler.waitPrepare(TIMEOUT_WAIT_PAIRING, TAG_WAIT_READ_DATA);

        // After a timeout this is the blank value preset above, not "DEFAULT".
        return (String) controlHandler.getData(TAG_DATA_MODE);
    }
}
