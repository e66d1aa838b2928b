package com.lge.lms.things.service.smarttv.connectsdk;

import android.os.Handler;
import android.text.TextUtils;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkUtil;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ConnectSdkHandler {

    private static final String TAG;

    private static final int UNKNOWN = -1;
    private Handler mWorkerHandler = null;

    private DiscoveryManager mDiscoveryManager = null;
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();
    private final Hashtable<String, ControlHandler> mFindBLEDeviceControlHandler = new Hashtable<>();

    /**
     * Blocks the calling thread for up to 30 s while discovery runs, so it must not run on the
     * worker handler's thread, which the posted handleConnectableDevice work needs.
     */
    private ThingsModel.ControlReason findDevice(ControlHandler controlHandler, ConnectSdkDevice connectSdkDevice) {
        try {
            if(controlHandler == null || connectSdkDevice == null) {
                CLog.w(TAG, "findDevice null parameter");
                return ThingsModel.ControlReason.UNKNOWN;
            }

            // A device that already holds a ConnectableDevice needs no discovery.
            if(connectSdkDevice.mConnectableDevice != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "findDevice found connectableDevice");
                }
                return ThingsModel.ControlReason.SUCCESS;
            }

            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (thingsDevice == null) {
                CLog.w(TAG, "findDevice thingsDevice is null");
                return ThingsModel.ControlReason.UNKNOWN;
            }

            final String deviceId = thingsDevice.getDeviceId();
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "findDevice deviceId: " + deviceId);
            }

            final String serviceId = ThingsDevice.getServiceId(deviceId);
            if (serviceId == null) {
                CLog.w(TAG, "findDevice serviceId is null");
                return ThingsModel.ControlReason.UNKNOWN;
            }

            String btAddress = thingsDevice.getString("registered_bt_address", null);
            // With no stored Bluetooth address, a service id in MAC form is used in its place.
            if (btAddress == null && ConnectSdkUtils.isMacAddress(serviceId)) {
                btAddress = serviceId;
            }
            String macAddress = thingsDevice.getString("mac_address", null);

            final ConnectableDevice connectableDevice = getMatchedConnectableDevice(btAddress, macAddress);
            // A device already known by Bluetooth or Wi-Fi MAC is handled on the worker thread,
            // and no 30 s discovery runs.
            if(connectableDevice != null && mWorkerHandler != null) {
                // found matched ConnectableDevice
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleConnectableDevice(connectableDevice);
                    }
                });
                if(CLog.sIsEnabled) {
                    CLog.d(TAG, "findDevice device getMatchedConnectableDevice found deviceId: " + deviceId);
                }
                return ThingsModel.ControlReason.SUCCESS;
            }

            ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

            DiscoveryManagerListener listener = new DiscoveryManagerListener() {
                @Override
                public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                    if (serviceId.equalsIgnoreCase(device.getId())) {
                        // handleConnectableDevice is posted from here only while the shared
                        // mDiscoveryManagerListener is not registered, so the device is not
                        // handled twice.
                        if(mDiscoveryManager != null && !mDiscoveryManager.contains(mDiscoveryManagerListener) && mWorkerHandler != null) {
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleConnectableDevice(device);
                                }
                            });
                        }
                        // Set the flag before notifyPrepare so that when waitPrepare returns early
                        // the getData read below already sees true.
                        controlHandler.setData("key_find_device", true);
                        controlHandler.notifyPrepare("wait_find_specific_device");
                    }
                }

                @Override
                public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
                    if (serviceId.equalsIgnoreCase(device.getId())) {
                        if(mDiscoveryManager != null && !mDiscoveryManager.contains(mDiscoveryManagerListener) && mWorkerHandler != null) {
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    handleConnectableDevice(device);
                                }
                            });
                        }
                        controlHandler.setData("key_find_device", true);
                        controlHandler.notifyPrepare("wait_find_specific_device");
                    }
                }

                @Override
                public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                    //Do nothing
                }

                @Override
                public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
                    //Do nothing
                }
            };

            try {
                // Reset before discovery starts so a true value can only come from this call's
                // listener; it also keeps the later getData from returning null, which the boolean
                // cast would not accept.
                controlHandler.setData("key_find_device", false);
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.addListener(listener);
                    // The wait below runs only when mDiscoveryManager is set; otherwise
                    // key_find_device keeps the false stored above and the result is
                    // DEVICE_NOT_FOUND.
                    mDiscoveryManager.start("connectsdk_find_device", 30000L);
                    controlHandler.waitPrepare(30000L, "wait_find_specific_device");
                }
                // A match within the 30000 ms window gives SUCCESS; a timeout leaves the flag
                // false and gives DEVICE_NOT_FOUND.
                reason = (boolean) controlHandler.getData("key_find_device") ? ThingsModel.ControlReason.SUCCESS : ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                // The listener and the "connectsdk_find_device" discovery session are always
                // released, even when the wait throws, so no callback from this call reaches the
                // controlHandler afterwards.
                try {
                    if (mDiscoveryManager != null) {
                        mDiscoveryManager.removeListener(listener);
                        mDiscoveryManager.stop("connectsdk_find_device");
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "findDevice end result: " + reason);
            }

            return reason;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Blocks for up to 30 s during a BLE scan; returns null when there is no TV Wi-Fi MAC and no
     * Bluetooth address to match.
     */
    private LBSManager.LBSDevice findLBSDevice(ControlHandler controlHandler, ConnectSdkDevice connectSdkDevice) {
        if(controlHandler == null || connectSdkDevice == null) {
            CLog.w(TAG, "findLBSDevice null parameter controlHandler: " + controlHandler + ", connectSdkDevice: " + connectSdkDevice);
            return null;
        }

        final ThingsDevice storedDevice = connectSdkDevice.mThingsDevice;
        if(storedDevice == null) {
            CLog.w(TAG, "findLBSDevice storedDevice is null");
            return null;
        }

        String tvMacAddress = storedDevice.getString("mac_address", null);
        String tvP2pMacAddress = storedDevice.getString("p2p_mac_address", null);
        // With no stored P2P MAC, one is derived from the Wi-Fi MAC so that both addresses can
        // match a scan result.
        if(TextUtils.isEmpty(tvP2pMacAddress)) {
            tvP2pMacAddress = NetworkUtil.getWiFiToP2PMacAddress(tvMacAddress);
        }
        String btAddress = storedDevice.getString("registered_bt_address", null);
        if(btAddress == null) {
            ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
            if(connectableDevice != null) {
                btAddress = connectableDevice.getBluetoothMac();
            }
        }

        if (TextUtils.isEmpty(tvMacAddress) && TextUtils.isEmpty(btAddress)) {
            CLog.w(TAG, "findLBSDevice address is empty tvMacAddress: " + tvMacAddress + ", btAddress: " + btAddress);
            return null;
        }

        // Each known address is registered in lower case so that a scan result can find this
        // controlHandler whatever case the scanner reports; every key put here is removed in
        // finally.
        try {
            if (!TextUtils.isEmpty(tvMacAddress)) {
                mFindBLEDeviceControlHandler.put(tvMacAddress.toLowerCase(), controlHandler);
            }

            if (!TextUtils.isEmpty(tvP2pMacAddress)) {
                mFindBLEDeviceControlHandler.put(tvP2pMacAddress.toLowerCase(), controlHandler);
            }

            if (!TextUtils.isEmpty(btAddress)) {
                mFindBLEDeviceControlHandler.put(btAddress.toLowerCase(), controlHandler);
            }

            if (ConnectSdkUtils.isMacAddress(storedDevice.getServiceId())) {
                mFindBLEDeviceControlHandler.put(storedDevice.getServiceId().toLowerCase(), controlHandler);
            }

            ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 30000L);
            controlHandler.waitPrepare(30000L, "wait_lbsdevice");
        } finally {
            // Entries are removed even on exception, so a later scan never notifies a
            // controlHandler that has finished waiting. Two finds for the same address share one
            // key, and the first to finish removes it for both.
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);

            if (!TextUtils.isEmpty(tvMacAddress)) {
                mFindBLEDeviceControlHandler.remove(tvMacAddress.toLowerCase());
            }

            if (!TextUtils.isEmpty(tvP2pMacAddress)) {
                mFindBLEDeviceControlHandler.remove(tvP2pMacAddress.toLowerCase());
            }

            if (!TextUtils.isEmpty(btAddress)) {
                mFindBLEDeviceControlHandler.remove(btAddress.toLowerCase());
            }

            if (ConnectSdkUtils.isMacAddress(storedDevice.getServiceId())) {
                mFindBLEDeviceControlHandler.remove(storedDevice.getServiceId().toLowerCase());
            }
        }

        // "ble_find_device" is expected to be set by the scan result handler; when it is absent,
        // the result falls back to getLBSDevice.
        LBSManager.LBSDevice lbsDevice = (LBSManager.LBSDevice)controlHandler.getData("ble_find_device");
        if(lbsDevice == null) {
            lbsDevice = getLBSDevice(connectSdkDevice);
        }

        return lbsDevice;
    }

    /*
     * param -isSupportAISpeaker: indicates whether or not AI speaker is supported
     * param -registerId: id of the AI speaker registered in the TV (none: registerId == null)
     * param -deviceId: device id of current ThingsDevice
     */
    private List<String> getDeviceNameList(boolean isSupportAISpeaker, String registerId, String deviceId) {
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "getDeviceNameList isSupportAISpeaker: " + isSupportAISpeaker
                    + ", registerId: " + registerId
                    + ", deviceId: " + deviceId);
        }

        Hashtable<String, String> deviceNameList = null;
        // Speaker names are fetched only when a speaker is registered; otherwise only the TV
        // aliases are listed.
        if(isSupportAISpeaker && registerId != null) {
            deviceNameList = (Hashtable<String, String>)AccountSyncManager.getInstance().getDeviceNameList();
        }

        if(deviceNameList == null) {
            deviceNameList = new Hashtable<String, String>();
        }

        if(registerId != null) {
            // The registered speaker's own name is left out so it does not show up as a conflict.
            if(deviceNameList.containsKey(registerId)) {
                deviceNameList.remove(registerId);
            }
        }

        // Both copies are snapshots, so removals and iteration do not change the source tables.
        List<String> list = new ArrayList<String>(deviceNameList.values());

        List<ConnectSdkDevice> connectSdkDevices = new ArrayList<ConnectSdkDevice>(mConnectSdkDevices.values());
        for(ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            // The current device is skipped, so its own alias is never counted as taken. deviceId
            // must not be null here.
            if(thingsDevice != null && !deviceId.equals(thingsDevice.getDeviceId())) {
                String mac = thingsDevice.getString("device_id_aispeaker", null);
                if(mac != null) {
                    // A TV whose AI speaker id is already a key of the speaker map is skipped, so
                    // the same name is not listed twice.
                    if(deviceNameList.containsKey(mac)) {
                        continue;
                    }
                }

                list.add(thingsDevice.getAlias());
            }
        }

        return list;
    }

}
