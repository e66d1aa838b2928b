package com.lge.lms.things.service.smarttv.connectsdk;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.advertiser.AdvertiseManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.net.ssl.SSLException;
import org.json.JSONObject;

public class ConnectSdkHandler {

    private static final String TAG;

    private Handler mWorkerHandler = null;
    private DiscoveryManager mDiscoveryManager = null;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();
    private final Hashtable<String, ControlHandler> mBlePoweronControlHandlers = new Hashtable<>();
    private final Hashtable<String, ControlHandler> mFindBLEDeviceControlHandler = new Hashtable<>();

    private void handleLBSDevice(final LBSManager.LBSDevice lbsDevice) {
        if (lbsDevice == null ||
                lbsDevice.id == null ||
                lbsDevice.advertisingInfo == null) {
            CLog.w(TAG, "handleLBSDevice lbsDevice: " + lbsDevice);
            return;
        }
        // only advertising device type 3 is handled here
        if (lbsDevice.advertisingInfo.deviceType != 3) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleLBSDevice lbsDevice: " + lbsDevice.id + ", name: " + lbsDevice.name);
        }

        notifyLBSDeviceFound(lbsDevice);

        // Find-device waiters are notified before the online state is refreshed.
        updateIsOnlineBle(lbsDevice.id);
    }

    private boolean handlingConnectSdkError(final ConnectableDevice device, final ServiceCommandError error) {
        if (device == null) {
            CLog.w(TAG, "handlingConnectSdkError device is null");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handlingConnectSdkError error: " + error);
        }

        String detailMessage = null;
        if (error != null && error.getPayload() != null) {
            // The payload may be a nested ServiceCommandError. In that case the underlying
            // exception is read from the inner one, and otherwise from the outer error itself.
            ServiceCommandError errorPayload = (error.getPayload() instanceof ServiceCommandError)
                    ? (ServiceCommandError) (error.getPayload())
                    : error;
            // Only network-level failures (no route, connection refused or failed, SSL) supply a
            // message. All other payloads leave detailMessage null, and the method returns false.
            Exception exception = (errorPayload.getPayload() != null &&
                    (errorPayload.getPayload() instanceof NoRouteToHostException ||
                            errorPayload.getPayload() instanceof ConnectException ||
                            errorPayload.getPayload() instanceof SSLException))
                    ? (Exception) errorPayload.getPayload()
                    : null;
            if (exception != null) {
                detailMessage = exception.getMessage();
            }
        }

        if (detailMessage == null) {
            CLog.w(TAG, "detailMessage is null");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handlingConnectSdkError detailMessage: " + detailMessage + ", error: " + error);
        }

        boolean ret = false;
        // These messages mean the TV is not reachable. The device is then removed on the worker
        // thread, and true is reported only when the removal was actually posted. With no worker
        // handler the result is false.
        if (detailMessage.endsWith("connect failed: ECONNREFUSED (Connection refused)") ||
                detailMessage.endsWith("Connection reset by peer") ||
                "Host unreachable".equalsIgnoreCase(detailMessage)) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "handlingConnectSdkError device: " + device.getId());
                        }
                        removeDeviceForced(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId()));
                    }
                });
                ret = true;
            }
        }
        return ret;
    }

    private boolean isDeviceUnregistered(final String deviceId) {
        final ConnectSdkDevice device = mConnectSdkDevices.get(deviceId);
        // A device counts as registered when it is known here and either has no ThingsDevice or
        // its ThingsDevice is registered. An unknown or unregistered device is also disconnected
        // from Connect SDK as a side effect.
        if (device != null && (device.mThingsDevice == null || device.mThingsDevice.isRegistered())) {
            return false;
        } else {
            CLog.w(TAG, "getFeatures device unregistered");
            if (device != null && device.mConnectableDevice != null) {
                device.mConnectableDevice.disconnect();
            }
            return true;
        }
    }

    private boolean isMouseScroll(final ThingsFeature.MouseControl mouseControl) {
        final ThingsFeature.MouseControlValue mouseControlValue = mouseControl.getValue();

        if (mouseControlValue == null) {
            CLog.w(TAG, "isMouseScroll mouseControlValue is null");
            return false;
        }
        // Double.compare is used so that any nonzero scroll on either axis, NaN included, counts
        // as a scroll.
        return (Double.compare(mouseControlValue.getScrollX(), (double) 0) != 0 ||
                Double.compare(mouseControlValue.getScrollY(), (double) 0) != 0);
    }

    /**
     * Returns -1 when the check cannot be made, 1 when the webOS service UUID matches a stored
     * service key ignoring case, and 0 otherwise. An exception while reading the store is logged
     * and yields the current result, which is 0 unless a match was already found.
     */
    private int isSameUuid(@NonNull final ConnectableDevice device) {
        if (mDiscoveryManager == null) {
            return -1;
        }
        final DeviceService deviceService = device.getServiceByName("webOS TV");
        final WebOSTVService webOSTVService = (deviceService instanceof WebOSTVService)
                ? (WebOSTVService) deviceService
                : null;

        if (webOSTVService == null || webOSTVService.getServiceDescription() == null) {
            CLog.w(TAG, "isSameUuid invalid webOSTvservice info " + webOSTVService);
            return -1;
        }

        int result = 0;
        final String foundServiceUuid = webOSTVService.getServiceDescription().getUUID();
        if (TextUtils.isEmpty(foundServiceUuid)) {
            CLog.w(TAG, "isSameUuid foundServiceUuid is empty");
            return -1;
        }
        try {
            final ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager
                    .getConnectableDeviceStore();
            if (connectableDeviceStore == null) {
                return -1;
            }
            JSONObject services = connectableDeviceStore
                    .getDeviceServices(device.getId());
            if (services == null) {
                CLog.w(TAG, "isSameUuid services is null " + device.getId());
                return -1;
            }
            Iterator<String> uuids = services.keys();
            if (uuids == null) {
                CLog.w(TAG, "isSameUuid uuids is null " + services);
                return -1;
            }
            while (uuids.hasNext()) {
                final String storedUuid = uuids.next();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "isSameUuid foundServiceUuid: " + foundServiceUuid + ", storedUuid: " + storedUuid);
                }
                if (foundServiceUuid.equalsIgnoreCase(storedUuid)) {
                    result = 1;
                    break;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return result;
    }

    private void notifyLBSDeviceFound(final LBSManager.LBSDevice lbsDevice) {
        // Pending find handlers are keyed in lowercase. The P2P address is tried first, and the
        // LBS id is the fallback.
        if (mFindBLEDeviceControlHandler.isEmpty()) {
            return;
        }
        if (lbsDevice == null) {
            return;
        }
        ControlHandler controlHandler = null;
        if (lbsDevice.p2pAddress != null) {
            controlHandler = mFindBLEDeviceControlHandler.get(lbsDevice.p2pAddress.toLowerCase());
        }
        if (controlHandler == null && lbsDevice.id != null) {
            controlHandler = mFindBLEDeviceControlHandler.get(lbsDevice.id.toLowerCase());
        }
        if (controlHandler == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notifyLBSDeviceFound power on id: " + lbsDevice.id +
                    ", p2paddress: " + lbsDevice.p2pAddress);
        }
        controlHandler.setData("ble_find_device", lbsDevice);
        controlHandler.notifyPrepare("wait_lbsdevice");
    }

    private void notifyPowerOnBLEWakeup(final String connectableDevice) {
        if (TextUtils.isEmpty(connectableDevice) || mBlePoweronControlHandlers.isEmpty()) {
            return;
        }
        // The key is lowercased to match how powerOnBLEWakeup stores handlers.
        final ControlHandler handler = mBlePoweronControlHandlers.get(connectableDevice.toLowerCase());
        if (handler == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notifyPowerOnBLEWakeup power on connectableDevice: " + connectableDevice);
        }

        handler.setData("ble_wakeup_result", true);
        handler.notifyPrepare("wait_ble_wake_up");
    }

    private ThingsModel.ControlReason powerOnBLEWakeup(final ControlHandler controlHandler, final ConnectSdkDevice connectSdkDevice) {
        if (controlHandler == null || connectSdkDevice == null) {
            CLog.w(TAG, "powerOnBLEWakeup null parameter controlHandler: " + controlHandler + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final String connectableDevice = (connectSdkDevice.mThingsDevice != null)
                ? connectSdkDevice.mThingsDevice.getString("registered_bt_address", null)
                : null;

        if (connectableDevice == null) {
            CLog.w(TAG, "powerOnBLEWakeup not registered");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final String address = connectableDevice.toLowerCase();

        final String macAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT);
        byte[] hostAddress = CUtil.getBytesFromMacAddress(macAddress);
        // Without the phone's own BT address no advertising payload can be built, so the method
        // gives up before registering the handler.
        if (hostAddress == null) {
            CLog.w(TAG, "powerOnBLEWakeup macAddress is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "powerOnBLEWakeup start address: " + address);
        }

        LBSManager.ILBSManager lbsManager = null;
        try {
            // Only one BLE power-on waits per lowercased BT address. A second request for the same
            // TV replaces the first, and the earlier handler is cancelled so it stops waiting.
            final ControlHandler mappedControlHandler = mBlePoweronControlHandlers.put(address, controlHandler);
            if (mappedControlHandler != null) {
                mappedControlHandler.cancel();
            }
            // Reset the flag before advertising starts, so a stale true from an earlier run cannot
            // skip the wait below.
            controlHandler.setData("ble_wakeup_result", false);
            long startTimeMillis = System.currentTimeMillis();
            controlHandler.setData("key_start_time_millis", startTimeMillis);

            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }
            final BleModel.LeccpRegistInfo.LeccpControlAdvertisingInfo leccpControlAdvertisingInfo =
                    new BleModel.LeccpRegistInfo.LeccpControlAdvertisingInfo(hostAddress);

            // The control payload carries the target TV's BT address after the host's own BT
            // address. A malformed address yields whatever getBytesFromMacAddress returns.
            leccpControlAdvertisingInfo.addControlData(
                    (byte) 0,
                    CUtil.getBytesFromMacAddress(address));

            AdvertiseManager.getInstance().startAdvertise(LmsModel.ScanNetworkType.BLE, leccpControlAdvertisingInfo.getBytes());

            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // Internal discovery runs with the same 60000 ms window as the BLE scan and the wait.
            // This gives Connect SDK a chance to find the TV and fill mConnectableDevice while the
            // TV wakes.
            startInternalDiscovery(60000L);

            lbsManager = new LBSManager.ILBSManager() {
                private void notifyBleDevice(LBSManager.LBSDevice lbsDevice) {
                    if (lbsDevice == null) {
                        return;
                    }
                    // An advertisement or update wakes the waiter only when it comes from the
                    // target address, the advertising info does not report the wake-up-off
                    // service, and Connect SDK already has a connectable device.
                    if (address.equalsIgnoreCase(lbsDevice.id) &&
                            LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo) == false &&
                            connectSdkDevice.mConnectableDevice != null) {
                        controlHandler.setData("ble_wakeup_result", true);
                        controlHandler.notifyPrepare("wait_ble_wake_up");
                    }
                }

                @Override
                public void onAddDevice(LBSManager.LBSDevice lbsDevice) {
                    notifyBleDevice(lbsDevice);
                }

                @Override
                public void onNearDevice(LBSManager.LBSDevice lbsDevice) {
                    if (lbsDevice == null) {
                        return;
                    }
                    if (address.equalsIgnoreCase(lbsDevice.id) &&
                            LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo) == false) {
                        // A near-device report counts as a wake-up only after more than 15000 ms
                        // from the start. A TV that was already close before the advertisement
                        // took effect therefore cannot end the wait early. Example: a report at
                        // 12000 ms is ignored, and one at 16000 ms is accepted.
                        final long startTimeMillis = (Long) controlHandler.getData("key_start_time_millis");
                        long diff = System.currentTimeMillis() - startTimeMillis;
                        if (diff <= 15000L) {
                            // do not do anything
                        } else if (connectSdkDevice.mConnectableDevice != null) {
                            controlHandler.setData("ble_wakeup_result", true);
                            controlHandler.notifyPrepare("wait_ble_wake_up");
                        }
                    }
                }

                @Override
                public void onUpdateDevice(LBSManager.LBSDevice lbsDevice) {
                    notifyBleDevice(lbsDevice);
                }

                @Override
                public void onRemoveDevice(String id) {
                }
            };
            LBSManager.getInstance().registerListener(lbsManager);
            ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 60000L);

            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            // A listener or notifyPowerOnBLEWakeup may already have set the flag during setup. In
            // that case the 60000 ms wait is skipped.
            boolean isFound = (Boolean) controlHandler.getData("ble_wakeup_result");
            if (!isFound) {
                controlHandler.waitPrepare(60000L, "wait_ble_wake_up");
            }
            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, propagates without being wrapped. The finally
            // block still runs.
            throw rethrow$(thrown);
        } finally {
            // This cleanup runs on every exit path, including CANCELED returns and exceptions. It
            // frees the address slot, detaches the listener and stops the BLE advertising and the
            // scan that were started above.
            mBlePoweronControlHandlers.remove(address);
            if (lbsManager != null) {
                LBSManager.getInstance().unregisterListener(lbsManager);
            }
            // Advertising is stopped only if it is running, because an early return can happen
            // before startAdvertise is called.
            if (AdvertiseManager.getInstance().isAdvertising(
                    LmsModel.ScanNetworkType.BLE)) {
                AdvertiseManager.getInstance().stopAdvertise(
                        LmsModel.ScanNetworkType.BLE);
            }
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
        }
        // Read the wake-up flag again after the finally block, because listener callbacks may have
        // set it while waitPrepare was blocking.
        boolean isFound = (Boolean) controlHandler.getData("ble_wakeup_result");
        ThingsModel.ControlReason result;
        // If the BLE scan has seen the TV but Connect SDK has not, the result comes from
        // checkSameNetworkWithTv. After that check, a connectable device that has since appeared
        // still counts as SUCCESS. DEVICE_NOT_FOUND is returned only when BLE never saw the TV and
        // there is still no connectable device.
        LBSManager.LBSDevice device = LBSManager.getInstance().getDevice(address);
        if (device != null && connectSdkDevice.mConnectableDevice == null) {
            result = ConnectSdkUtils.checkSameNetworkWithTv(controlHandler, device);
            if (connectSdkDevice.mConnectableDevice != null) {
                result = ThingsModel.ControlReason.SUCCESS;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "powerOnBLEWakeup found connectableDevice");
                }
            } else {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "powerOnBLEWakeup checkSameNetworkWithTv result: " + result);
                }
            }
        } else if (!isFound && connectSdkDevice.mConnectableDevice == null) {
            result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            CLog.w(TAG, "powerOnBLEWakeup failed");
        } else {
            result = ThingsModel.ControlReason.SUCCESS;
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "powerOnBLEWakeup success isFound: " + isFound);
            }
        }
        return result;
    }

    private ThingsModel.ControlReason powerOnWol(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "powerOnWol connectSdkDevice is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "powerOnWol thingsDevice is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        final String ipAddress = thingsDevice.getString("tv_ipaddress", null);

        if (TextUtils.isEmpty(ipAddress)) {
            CLog.w(TAG, "powerOnWol ipAddress is empty");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        // The Wi-Fi MAC is looked up from mac_address, then p2p_mac_address, then the network
        // manager's lookup for the TV's IP.
        String wlanMac = thingsDevice.getString("mac_address", null);
        if (TextUtils.isEmpty(wlanMac)) {
            wlanMac = thingsDevice.getString("p2p_mac_address", null);
        }
        if (TextUtils.isEmpty(wlanMac)) {
            wlanMac = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, ipAddress);
        }

        // A magic packet is sent for the wireless MAC and for the wired MAC wherever each is
        // known. SUCCESS means only that the sending was attempted, and it is returned even when
        // neither MAC was found.
        if (!TextUtils.isEmpty(wlanMac)) {
            NetworkManager.getInstance().wakeOnLan(ipAddress, wlanMac);
        }

        final String lanMac = thingsDevice.getString("wired_mac_address", null);
        if (!TextUtils.isEmpty(lanMac)) {
            NetworkManager.getInstance().wakeOnLan(ipAddress, lanMac);
        }
        return ThingsModel.ControlReason.SUCCESS;
    }
}
