package com.lge.lms.things.service.seamless;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;

import java.util.List;

public class SeamlessControl {
    public static final String TAG = SeamlessControl.class.getSimpleName();

    /**
     * Sends the phone's chosen Wi-Fi network to a TV over BLE, unless the TV already reports that
     * network or is on wired LAN.
     */
    static ThingsModel.ControlReason wifiSync(Context context, ControlHandler ch, ThingsDevice td, ThingsFeature.WifiSync wifi, @Nullable LBSManager.LBSConnection bleConnection) {
        // Returns UNKNOWN rather than throwing on any missing argument; bleConnection alone may be
        // null.
        if(!(context != null && ch != null && td != null && wifi != null)) {
            CLog.w(TAG, "wifiSync invalid Param context: " + context + ", ch: " + ch + ", td: " + td + ", wifi: " + wifi);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsFeature.ApValue apValue = wifi.getValue();
        if (apValue == null || apValue.getSsid() == null || apValue.getSecurity() == -1) {
            CLog.w(TAG, "wifiSync invalid param apValue: " + apValue);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // Security values 1 and 2 need a password, so an empty one is rejected before any connect
        // attempt.
        if (2 == apValue.getSecurity() || 1 == apValue.getSecurity()) {
            if (TextUtils.isEmpty(apValue.getPassword())) {
                CLog.w(TAG, "wifiSync password is empty security : " + apValue.getSecurity());
                return ThingsModel.ControlReason.UNKNOWN;
            }
        }

        com.lge.lms.model.LmsModel.ApInfo apInfo = new LmsModel.ApInfo(apValue.getSsid(), null, apValue.getPassword(), SeamlessUtils.convertSecurity(apValue.getSecurity()));

        //is same
        LmsModel.ApInfo mobileApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
        // When the value was not edited and matches the phone's current network, the phone's
        // stored psk and hidden flag replace the supplied ones.
        if (!apValue.getValueChanged() && mobileApInfo != null && !TextUtils.isEmpty(mobileApInfo.getPsk()) && SeamlessUtils.isSameAp(mobileApInfo, apInfo)) {
            if(CLog.sIsEnabled) CLog.d(TAG , "wifiSync set mobileApInfo psk");
            apInfo.setPsk(mobileApInfo.getPsk());
            apInfo.setHiddenSsid(mobileApInfo.getHiddenSsid());
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "wifiSync apInfo: " +apInfo);

        ThingsModel.ControlReason controlResult = ThingsModel.ControlReason.UNKNOWN;

        try {
            LBSManager.LBSDevice bleDevice = LBSManager.getInstance().getDevice(td.getServiceId());
            if (bleDevice == null) {
                CLog.w(TAG, "wifiSync blsDevice is null");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            LmsModel.ApInfo bleApInfo = bleDevice.apInfo;

            if (bleApInfo != null && "WIRED CONNECTED".equals(bleApInfo.getSsid())) {
                CLog.w(TAG, "wifiSync TV is connected to the wired LAN");
                return ThingsModel.ControlReason.ALREADY_LINKED;
            }

            // Read again because connection state may have changed since the first read.
            mobileApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
            if (mobileApInfo == null || TextUtils.isEmpty(mobileApInfo.getSsid())) {
                controlResult = SeamlessUtils.connectAp(context, ch, apInfo);
            } else {
                if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync mobileApInfo: " + mobileApInfo.getSsid());
                if (!SeamlessUtils.isSameAp(mobileApInfo, apInfo)) {
                    controlResult = SeamlessUtils.connectAp(context, ch, apInfo);
                } else {
                    // Same network as the phone: a known psk must match the requested one, and a
                    // different psk gives NETWORK_FAIL without reconnecting.
                    if (mobileApInfo.getPsk() != null) {
                        if (mobileApInfo.getPsk().equals(apInfo.getPsk())) {
                            controlResult = ThingsModel.ControlReason.SUCCESS;
                        } else {
                            controlResult = ThingsModel.ControlReason.NETWORK_FAIL;
                        }
                    } else {
                        controlResult = SeamlessUtils.connectAp(context, ch, apInfo);
                    }
                }
            }

            if (controlResult != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "wifiSync result: " + controlResult);
                return controlResult;
            }

            // Checked after the phone connects and before the BLE send, so a cancelled or finished
            // request sends nothing to the TV.
            if (ch.isCanceled() || ch.isFinished()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            //wifi default check
            if (!SeamlessUtils.isSameAp(bleApInfo, apInfo)) {
                boolean isHiddenSsid = apInfo.getHiddenSsid();
                // Only a network not yet marked hidden is looked up in saved configurations, which
                // may set the flag to true.
                if (true != isHiddenSsid) {
                    try {
                        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        if (wifiManager != null) {
                            List<WifiConfiguration> configurationList = wifiManager.getConfiguredNetworks();
                            if (configurationList != null) {
                                for (WifiConfiguration configuration : configurationList) {
                                    // Saved configurations store SSIDs in double quotes, so the
                                    // name is wrapped before comparing.
                                    if (configuration.SSID != null && configuration.SSID.equals("\"" + apInfo.getSsid() + "\"")) {
                                        isHiddenSsid = configuration.hiddenSSID;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }

                    apInfo.setHiddenSsid(isHiddenSsid);
                }

                BleModel.BleData.WiFiSyncData wiFiSyncData = SeamlessRegisterHelper.actionWiFiSync(ch, bleConnection, td.getDeviceId(), apInfo);
                if (wiFiSyncData == null) {
                    CLog.w(TAG, "wifiSync wifiSyncData is null");
                    return ThingsModel.ControlReason.UNKNOWN;
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync wifiSynData result: " + wiFiSyncData.getResultCode());

                // Only result code 1 counts as success; any other code gives UNKNOWN.
                if (wiFiSyncData.getResultCode() == 1) {
                    controlResult = ThingsModel.ControlReason.SUCCESS;
                } else {
                    controlResult = ThingsModel.ControlReason.UNKNOWN;
                }
            } else {
                controlResult = ThingsModel.ControlReason.SUCCESS;
            }
        } catch (Exception ex) {
            CLog.exception(TAG,ex);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "wifiSync result: " + controlResult);

        return controlResult;
    }

}
