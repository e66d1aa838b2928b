package com.lge.lms.things.service.solnolia.lss.local;

import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.LBSManager.Action;
import com.lge.lms.connectivity.LBSManager.IActionRequest;
import com.lge.lms.connectivity.LBSManager.LBSConnection;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.BleModel.BleData.ApListData;
import com.lge.lms.model.BleModel.BleData.ApListData.Data;
import com.lge.lms.model.BleModel.BleData.WiFiSyncData;
import com.lge.lms.model.BleModel.BleData.WiFiSyncData2;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModel.ApInfo;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.ApValue;
import com.lge.lms.things.model.ThingsFeature.WifiSync;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that drives Wi-Fi provisioning of a device over an LBS connection: either pushes AP
 * credentials (type 0) or fetches the AP list the device sees (type 1), blocking the caller until
 * the device answers or 60 seconds pass.
 */
public class LssWifiSyncManager {
    public static final String TAG = LssWifiSyncManager.class.getSimpleName();

    private static LssWifiSyncManager sInstance = new LssWifiSyncManager();

    private static final String TAG_WAIT_GET_AP_LIST = "wait_get_ap_list";
    private static final String TAG_WAIT_WIFI_SYNC = "wait_wifi_sync";
    private static final String TAG_ACTION_RESULT_WIFISYNCDATA = "action_result_wifi_sync_data";

    private LssWifiSyncManager() {
    }

    public static LssWifiSyncManager getInstance() {
        return sInstance;
    }

    /**
     * Blocking call; returns UNKNOWN for any null argument, invalid AP value, unsupported type or
     * caught exception, DEVICE_NOT_FOUND when LBSManager has no device for the service id, and
     * SUCCESS only as described per branch.
     */
    public static ControlReason wifiSync(Context context, ControlHandler controlHandler, ThingsDevice thingsDevice, WifiSync wifiSync, LBSConnection lbsConnection, IThingsListener listener) {
        if ((context == null) || (controlHandler == null) || (thingsDevice == null) || (wifiSync == null) || (lbsConnection == null) || (listener == null)) {
            CLog.w(TAG, "wifiSync invalid Param" +
                    " context: " + context +
                    ", ch: " + controlHandler +
                    ", td: " + thingsDevice +
                    ", wifi: " + wifiSync +
                    ", lbsConnection: " + lbsConnection +
                    ", listener: " + listener);
            return ControlReason.UNKNOWN;
        }

        ControlReason result = ControlReason.UNKNOWN;
        if (wifiSync.getType() == 0) {
            ApValue apValue = wifiSync.getValue();
            // A security of -1 is the "unmapped" value produced by convertSecurity, so an AP with
            // an unrecognised security type is rejected here before anything is sent.
            if (apValue == null || apValue.getSsid() == null || apValue.getSecurity() == -1) {
                CLog.w(TAG, "wifiSync invalid param apValue: " + apValue);
                return result;
            }

            ApInfo apInfo = new ApInfo(apValue.getSsid(), null, apValue.getPassword(), convertSecurity(apValue.getSecurity()));
            if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync apInfo: " + apInfo);

            try {
                if (LBSManager.getInstance().getDevice(thingsDevice.getServiceId()) == null) {
                    CLog.w(TAG, "wifiSync blsDevice is null");
                    result = ControlReason.DEVICE_NOT_FOUND;
                    return result;
                }

                WiFiSyncData wifiSyncData = actionWiFiSync(controlHandler, lbsConnection, thingsDevice.getDeviceId(), apInfo);
                if (wifiSyncData == null) {
                    CLog.w(TAG, "wifiSync wifiSyncData is null");
                    return result;
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync wifiSynData result: " + wifiSyncData.getResultCode());
                // Only a device result code of 1 counts as success; any other code leaves the
                // result at UNKNOWN.
                if (wifiSyncData.getResultCode() == 1) {
                    result = ControlReason.SUCCESS;
                }
            }
            catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        else if (wifiSync.getType() == 1) {
            try {
                if (LBSManager.getInstance().getDevice(thingsDevice.getServiceId()) == null) {
                    CLog.w(TAG, "wifiSync getApList blsDevice is null");
                    result = ControlReason.DEVICE_NOT_FOUND;
                    return result;
                }

                ApListData apListData = getApList(controlHandler, lbsConnection, thingsDevice.getDeviceId());
                if (apListData == null) {
                    CLog.w(TAG, "wifiSync ApListData is null");
                    return result;
                }
                if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync ApListData result: " + apListData.apList);

                // The feature's own list is cleared and refilled in place, so the same WifiSync
                // object passed to the listener below carries the fresh scan; a null apList from
                // the device leaves it empty rather than stale.
                List<ApValue> apList = wifiSync.getApList();
                apList.clear();

                ArrayList<Data> listData = apListData.apList;
                if (listData != null) {
                    for (Data data : listData) {
                        // Scanned APs carry no password, so an empty string is stored; the device
                        // security code is passed through convertSecurity, so unknown codes become
                        // -1.
                        apList.add(new ApValue(data.ssid, "", convertSecurity(data.security), false, data.rssi));
                    }
                }

                // The listener is notified even when the device returned an empty list.
                listener.onDeviceFeatureUpdated(ServiceType.SOLNOLIA, thingsDevice.getDeviceId(), wifiSync);
                if (apListData != null) {
                    result = ControlReason.SUCCESS;
                }
            }
            catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        else {
            CLog.e(TAG, "wifiSync not supported type: " + wifiSync.getType());
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync result: " + result);
        return result;
    }

    /**
     * Identity mapping for codes 0 to 4; anything else becomes -1, the same invalid marker checked
     * in wifiSync.
     */
    static int convertSecurity(int lgeSecurity) {
        switch (lgeSecurity) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 3:
            return 3;
        case 4:
            return 4;
        default:
            return -1;
        }
    }

    /**
     * Case-insensitive name to code mapping. PSK2 maps to 4 and EAP to 3, not in listing order;
     * actionWiFiSync applies the reverse mapping and the two must stay in step. Null or unknown
     * names give -1.
     */
    static int convertSecurity(String thingsSecurity) {
        if ("NONE".equalsIgnoreCase(thingsSecurity)) {
            return 0;
        } else if ("WEP".equalsIgnoreCase(thingsSecurity)) {
            return 1;
        } else if ("PSK".equalsIgnoreCase(thingsSecurity)) {
            return 2;
        } else if ("PSK2".equalsIgnoreCase(thingsSecurity)) {
            return 4;
        } else if ("EAP".equalsIgnoreCase(thingsSecurity)) {
            return 3;
        }
        return -1;
    }

    /**
     * Sends action -16 and blocks up to 60 seconds for the reply; returns null on null arguments,
     * timeout, failure or a reply that is not ApListData.
     */
    static ApListData getApList(final ControlHandler controlHandler, final LBSConnection lbsConnection, String deviceId) {
        if (controlHandler == null || deviceId == null) {
            CLog.w(TAG, "getApList null parameter controlHandler: " + controlHandler + ", deviceId: " + deviceId);
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getApList controlHandler: " + controlHandler.getId() + ", deviceId: " + deviceId);

        try {
            Action action = new Action();
            action.actionId = -16;

            final IActionRequest actionRequest = new IActionRequest() {
                @Override
                public void onFinish(boolean result) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "getApList onFinish result: " + result);
                    if (result == false) {
                        controlHandler.notifyPrepare(TAG_WAIT_GET_AP_LIST);
                    }
                }

                @Override
                public void onResult(Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled)
                        CLog.d(TAG, "getApList onResult result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);
                    if ((result == true) && (resultData instanceof ApListData)) {
                        // The reply is handed to the waiting thread through the handler's data
                        // slot under the key "data"; it is stored only when the result is true and
                        // of the expected type.
                        controlHandler.setData("data", resultData);
                    }
                    // Released whatever the outcome so the waiting thread is never held for the
                    // full timeout once a result arrives.
                    controlHandler.notifyPrepare(TAG_WAIT_GET_AP_LIST);
                }
            };

            String serviceId = ThingsDevice.getServiceId(deviceId);
            // An existing connection is preferred; otherwise the action is routed through
            // LBSManager by the service id derived from the device id.
            if (lbsConnection != null) {
                lbsConnection.action(action, actionRequest);
            } else {
                LBSManager.getInstance().action(serviceId, action, actionRequest);
            }

            // The request must be sent before waiting, since the callbacks signal this tag; the
            // wait returns on notify or after 60000 ms.
            controlHandler.waitPrepare(60000, TAG_WAIT_GET_AP_LIST);

            if ((controlHandler.getData("data") != null) && (controlHandler.getData("data") instanceof ApListData)) {
                return (ApListData) controlHandler.getData("data");
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Sends action 10 carrying the AP credentials and blocks up to 60 seconds for a WiFiSyncData
     * reply; returns null on null arguments, timeout, failure or wrong reply type.
     */
    static WiFiSyncData actionWiFiSync(final ControlHandler controlHandler, final LBSConnection lbsConnection, String deviceId, final ApInfo apInfo) {
        if (controlHandler == null || deviceId == null || apInfo == null) {
            CLog.w(TAG, "actionWiFiSync null parameter controlHandler: " + controlHandler + ", deviceId: " + deviceId + ", apInfo: " + apInfo);
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "actionWiFiSync controlHandler: " + controlHandler.getId() + ", deviceId: " + deviceId);

        try {
            Action action = new Action();
            action.actionId = 10;

            // Security codes 1 to 4 are turned back into names; any other code, including 0, is
            // sent as "NONE".
            String security = "NONE";
            if (apInfo.getSecurity() == 1) {
                security = "WEP";
            } else if (apInfo.getSecurity() == 2) {
                security = "PSK";
            } else if (apInfo.getSecurity() == 4) {
                security = "PSK2";
            } else if (apInfo.getSecurity() == 3) {
                security = "EAP";
            }
            // The same credentials are encoded in two payload formats, the second also carrying
            // the security name and hidden-SSID flag, so the receiver can use either.
            WiFiSyncData wifiSyncData = new WiFiSyncData((byte) 0, apInfo.getSsid(), apInfo.getPsk());
            // Both payloads are encrypted with a key derived from this phone's Bluetooth address
            // and the LECCP action characteristic UUID, so the device must derive the same key.
            wifiSyncData.setEncryptKey(LmsModelUtil.makeKey(NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT), BleModel.BleCharacteristic.UUID_LECCP_ACTION));
            action.actionData = wifiSyncData.getBytes();

            WiFiSyncData2 wifiSyncData2 = new WiFiSyncData2((byte) 0, apInfo.getSsid(), apInfo.getPsk(), security, apInfo.getHiddenSsid());
            wifiSyncData2.setEncryptKey(LmsModelUtil.makeKey(NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT), BleModel.BleCharacteristic.UUID_LECCP_ACTION));
            action.actionData2 = wifiSyncData2.getBytes();

            final IActionRequest actionRequest = new IActionRequest() {
                @Override
                public void onFinish(boolean result) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "actionWiFiSync onFinish result: " + result);
                    // A failed finish releases the waiter immediately instead of letting it run to
                    // the 60-second timeout.
                    if (result == false) {
                        controlHandler.notifyPrepare(TAG_WAIT_WIFI_SYNC);
                    }
                }

                @Override
                public void onResult(Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled)
                        CLog.d(TAG, "actionWiFiSync onResult result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);
                    if ((result == true) && (resultData instanceof WiFiSyncData)) {
                        controlHandler.setData(TAG_ACTION_RESULT_WIFISYNCDATA, resultData);
                    }
                    controlHandler.notifyPrepare(TAG_WAIT_WIFI_SYNC);
                }
            };

            String serviceId = ThingsDevice.getServiceId(deviceId);
            if (lbsConnection != null) {
                lbsConnection.action(action, actionRequest);
            } else {
                LBSManager.getInstance().action(serviceId, action, actionRequest);
            }

            controlHandler.waitPrepare(60000, TAG_WAIT_WIFI_SYNC);

            // The result is read from the handler under its own key, distinct from the AP-list
            // key, so the two actions do not read each other's replies.
            if ((controlHandler.getData(TAG_ACTION_RESULT_WIFISYNCDATA) != null) && (controlHandler.getData(TAG_ACTION_RESULT_WIFISYNCDATA) instanceof WiFiSyncData)) {
                return (WiFiSyncData) controlHandler.getData(TAG_ACTION_RESULT_WIFISYNCDATA);
            }
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }
}
