package com.lge.lms.things.service.solnolia.lss.local;

import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;

public class LssPairingManager {
    private static final String TAG_ACTION_RESULT = "action_result";
    private static final String TAG_WAIT_PAIR_ACTION = "wait_pair_action";
    private static final long TIMEOUT_WAIT_PAIR_ACTION = 30000;
    private static LssPairingManager sInstance = new LssPairingManager();
    public static final String TAG = "LssPairingManager";
    private boolean mIsStartedNear = false;
    private LBSManager.LBSConnection mCurrentLbsConnection = null;
    private ControlHandler mCurrentControlHandler = null;

    private LssPairingManager() {
    }

    public static LssPairingManager getInstance() {
        return sInstance;
    }

    /**
     * Runs the pairing confirm exchange and, on success, requires the LBS device to hold a
     * non-empty tempKey. Cancellation is checked before and after pairing so a cancelled handler
     * returns CANCELED even if pairing finished.
     */
    public ThingsModel.ControlReason registerDevice(ControlHandler controlHandler, ThingsDevice device, LBSManager.LBSConnection lbsConnection) {
        if (controlHandler == null || device == null || lbsConnection == null) {
            CLog.w(TAG, "registerDevice null parameter , device: " + device);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice device: " + device.getDeviceId());
        }
        this.mIsStartedNear = false;
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (!lbsConnection.isConnected()) {
                CLog.w(TAG, "registerDevice ble connection fail");
                return ThingsModel.ControlReason.NETWORK_FAIL;
            } else if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            } else {
                // A BLE scan runs during pairing only when bleConfirm is enabled, presumably so
                // onNear can be triggered; the finally block stops it under the same condition.
                if (SolnoliaProxy.getInstance().getBleConfirm() > 0) {
                    ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 32000);
                }
                result = requestPairing(controlHandler, lbsConnection);
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return ThingsModel.ControlReason.CANCELED;
                } else if (result != ThingsModel.ControlReason.SUCCESS) {
                    CLog.w(TAG, "registerDevice requestPairing failed result: " + result);
                    return result;
                } else {
                    LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(device.getServiceId());
                    // SUCCESS from pairing is not enough on its own; without a tempKey the device
                    // is treated as not responding.
                    if (lbsDevice == null || TextUtils.isEmpty(lbsDevice.tempKey)) {
                        CLog.w(TAG, "registerDevice requestPairing tempKey is empty");
                        return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
                    }
                }
            }
        } catch (Exception e) {
            // An exception leaves result as it was, which is UNKNOWN unless requestPairing already
            // returned a value.
            CLog.exception(TAG, e);
        } finally {
            if (SolnoliaProxy.getInstance().getBleConfirm() > 0) {
                ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice device: " + device.getDeviceId());
        }
        return result;
    }

    /**
     * Publishes the connection and handler so onNear can send the near action during the wait, and
     * clears them in finally so onNear sees no pairing state afterwards. Waits up to 30 seconds.
     */
    private ThingsModel.ControlReason requestPairing(final ControlHandler controlHandler, final LBSManager.LBSConnection lbsConnection) {
        try {
            this.mCurrentLbsConnection = lbsConnection;
            this.mCurrentControlHandler = controlHandler;
            LBSManager.Action action = new LBSManager.Action();
            action.actionId = 12;
            action.subActionId = 1;
            action.actionData = new byte[]{6};
            lbsConnection.action(action, new LBSManager.IActionRequest() {
                @Override
                public void onFinish(boolean result) {
                }

                @Override
                public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) {
                        CLog.d(LssPairingManager.TAG, "requestPairing SUB_PAIRING_PAIR CONFIRM onResult result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);
                    }
                    // Any callback, including a failed one, wakes the waiter; only a successful
                    // Pairing payload stores a result byte.
                    if (result && (resultData instanceof BleModel.BleAction.Pairing)) {
                        BleModel.BleAction.Pairing pairing = (BleModel.BleAction.Pairing) resultData;
                        if (pairing != null) {
                            controlHandler.setData(LssPairingManager.TAG_ACTION_RESULT, Byte.valueOf(pairing.result));
                        }
                    }
                    controlHandler.notifyPrepare(LssPairingManager.TAG_WAIT_PAIR_ACTION);
                }
            });
            controlHandler.waitPrepare(30000, TAG_WAIT_PAIR_ACTION);
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }
            // No stored byte after the wait means neither this callback nor onNear's delivered a
            // result, which is treated as a timeout.
            if (controlHandler.getData(TAG_ACTION_RESULT) == null) {
                if (CLog.sIsEnabled) {
                    CLog.w(TAG, "requestPairing timeout!");
                }
                return ThingsModel.ControlReason.TIME_OUT;
            } else if (((Byte) controlHandler.getData(TAG_ACTION_RESULT)).byteValue() == 1) {
                return ThingsModel.ControlReason.SUCCESS;
            } else {
                return ThingsModel.ControlReason.UNKNOWN;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return ThingsModel.ControlReason.UNKNOWN;
        } finally {
            this.mIsStartedNear = false;
            this.mCurrentLbsConnection = null;
            this.mCurrentControlHandler = null;
        }
    }

    /**
     * Sends the near action at most once per pairing attempt, only while requestPairing is
     * waiting, only when bleConfirm is exactly 1, and only for the device whose id matches the
     * current connection.
     */
    public void onNear(LBSManager.LBSDevice lbsDevice) {
        if (lbsDevice == null) {
            CLog.w(TAG, "onNear null parameter");
            return;
        }
        // Fields are copied to locals because requestPairing's finally may null them concurrently.
        LBSManager.LBSConnection currentLbsConnection = this.mCurrentLbsConnection;
        final ControlHandler controlHandler = this.mCurrentControlHandler;
        if (currentLbsConnection == null || controlHandler == null) {
            CLog.w(TAG, "onNear not pairing state");
        } else if (this.mIsStartedNear) {
            CLog.w(TAG, "onNear already send pairing");
        } else {
            int bleConfirm = SolnoliaProxy.getInstance().getBleConfirm();
            if (bleConfirm != 1) {
                CLog.w(TAG, "onNear bleConfirm disabled bleConfirm: " + bleConfirm);
                return;
            }
            try {
                if (currentLbsConnection.getId().equals(lbsDevice.id)) {
                    // Set before sending so a second onNear for the same attempt is rejected even
                    // if the first send throws.
                    this.mIsStartedNear = true;
                    CLog.d(TAG, "onNear lbsDevice: " + lbsDevice);
                    LBSManager.Action action = new LBSManager.Action();
                    action.actionId = 12;
                    action.subActionId = 2;
                    action.actionData = new byte[]{5};
                    currentLbsConnection.action(action, new LBSManager.IActionRequest() {
                        @Override
                        public void onFinish(boolean result) {
                        }

                        @Override
                        public void onResult(LBSManager.Action action2, boolean result, int errorCode, Object resultData) {
                            if (CLog.sIsEnabled) {
                                CLog.d(LssPairingManager.TAG, "onNear SUB_PAIRING_SEND NEAR onResult result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);
                            }
                            // Only a reply to the near sub-action writes the shared result and
                            // wakes requestPairing, which then reads it as the pairing outcome.
                            if (action2.subActionId == 2) {
                                if (result && (resultData instanceof BleModel.BleAction.Pairing)) {
                                    BleModel.BleAction.Pairing pairing = (BleModel.BleAction.Pairing) resultData;
                                    if (pairing != null) {
                                        controlHandler.setData(LssPairingManager.TAG_ACTION_RESULT, Byte.valueOf(pairing.result));
                                    }
                                }
                                controlHandler.notifyPrepare(LssPairingManager.TAG_WAIT_PAIR_ACTION);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    public void cancelRegistration() {
    }
}
