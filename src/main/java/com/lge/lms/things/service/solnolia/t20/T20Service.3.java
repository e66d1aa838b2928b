package com.lge.lms.things.service.solnolia.t20;
import android.content.Context;
import android.net.wifi.ScanResult;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsResourceUtil;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaUtils;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelStatus;
import com.lge.lms.util.DownloadHelper;
import com.lge.lms.util.IdsMatcher;
import com.lge.lms.util.JsonHelper;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Service for SolnoLia devices. It merges server device-list entries, BLE advertisements and Wi-Fi
 * scan results into mThingsDevices, which is keyed by ThingsDevice.getDeviceId(SOLNOLIA, id).
 */
public class T20Service implements IThingsService {
    public static final String TAG;

    private IThingsListener mListener = null;
    private Context mContext = null;
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();
    private ControlHandler mWaitDeviceControlHandler = null;

    /***
     * PRIVATE FUNCTIONs
     ***/
    private int getRegistrationDeviceSize() {
        // The lock is on the table itself, so the count is consistent with other blocks that also
        // synchronize on mThingsDevices.
        synchronized (mThingsDevices) {
            int count = 0;
            for (ThingsDevice device : mThingsDevices.values()) {
                if (device.isRegistered()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Returns -1 when nothing more is needed or the entry is rejected. Returns 2 while the
     * connection state is CONNECTING, and 1 when the device is connected but its snapshot gives no
     * usable features yet.
     */
    private int handleDevice(SolnoliaServerInfo.GetDeviceList.Response deviceInfo) {
        if (deviceInfo == null) {
            CLog.w(TAG, "handleDevice deviceInfo is null");
            return -1;
        }
        if (deviceInfo.deviceId == null || deviceInfo.alias == null || deviceInfo.modelName == null || deviceInfo.deviceType == null) {
            CLog.w(TAG, "handleDevice lack of device info");
            return -1;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "handleDevice deviceInfo device id: " + deviceInfo.deviceId);

        boolean isChanged = false;
        ThingsDevice solnoliaDevice = mThingsDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, deviceInfo.deviceId));
        // deviceType must be a decimal string, because Integer.parseInt throws
        // NumberFormatException on anything else and nothing here catches it.
        ThingsModel.DeviceType deviceType = SolnoliaProductInfo.DeviceCode.getDeviceType(Integer.parseInt(deviceInfo.deviceType));
        if (!SolnoliaModelStatus.isSupported(deviceType)) {
            CLog.w(TAG, "handleDevice not supported deviceType: " + deviceType);
            return -1;
        }
        // Only entries whose platformType is exactly "solnolia2" are handled. A null platformType is
        // rejected here as well.
        if (!"solnolia2".equals(deviceInfo.platformType)) {
            CLog.w(TAG, "handleDevice not supported platformType: " + deviceInfo.platformType);
            return -1;
        }
        if (solnoliaDevice != null) {
            // Every return below still runs the finally block, so the launch feature is refreshed
            // and a change is reported on every path.
            try {
                solnoliaDevice.setIsOnline(true);
                if (!solnoliaDevice.isRemote()) {
                    solnoliaDevice.setIsRemote(true);
                    isChanged = true;
                }
                // getAlias() must be non-null for a known device, or this line throws before the
                // finally notification.
                if (!solnoliaDevice.getAlias().equals(deviceInfo.alias)) {
                    solnoliaDevice.setName(deviceInfo.alias);
                    solnoliaDevice.setAlias(deviceInfo.alias);
                    isChanged = true;
                }
                // The model JSON is fetched only once: when no supported features exist yet and no
                // download for this URL is already running.
                if (deviceInfo.modelJsonUrl != null && solnoliaDevice.getSupportedFeatures().isEmpty() && !DownloadHelper.getInstance().isRunning(deviceInfo.modelJsonUrl)) {
                    DownloadHelper.getInstance().getJsonObject(deviceInfo.modelJsonUrl, new DownloadHelper.IResult() {
                        @Override
                        public void onResult(boolean success, Object data) {
                            if (success && data != null) {
                                JsonObject modelJson = (JsonObject) data;
                                List<ThingsFeature.Feature> features = SolnoliaModelStatus.getFeaturesFromModelJson(solnoliaDevice, modelJson);
                                if (features != null && !features.isEmpty()) {
                                    // Both power values are appended after the model features, so
                                    // power control is listed for every device whose model JSON
                                    // yields at least one feature.
                                    features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
                                    features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                                    solnoliaDevice.setSupportedFeatures(features);

                                    notiDeviceUpdated(solnoliaDevice);
                                }
                            }
                        }
                    });
                }

                // A missing "online" field counts as offline. Only the exact string "true" counts
                // as online.
                boolean isOnline = !JsonHelper.isNull(deviceInfo.snapshot, "online") ? "true".equals(JsonHelper.getString(deviceInfo.snapshot, "online")) : false;
                if (updateConnectionState(solnoliaDevice, deviceInfo.deviceState, isOnline) == true) {
                    isChanged = true;
                }

                // A disconnected device keeps no stale feature values.
                if (solnoliaDevice.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                    solnoliaDevice.clearFeature();
                    return -1;
                } else if (solnoliaDevice.getConnectionState() == ThingsModel.ConnectionState.CONNECTING) {
                    return 2;
                } else {
                    // A connected device whose snapshot is not available is shown as CONNECTING
                    // with no features, and the caller gets 1.
                    if (!SolnoliaModelStatus.isAvailable(solnoliaDevice.getDeviceType(), deviceInfo.snapshot)) {
                        if (solnoliaDevice.getFeatures() != null && solnoliaDevice.getFeatures().isEmpty() == false) {
                            solnoliaDevice.clearFeature();
                            isChanged = true;
                        }
                        if (solnoliaDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTING) {
                            solnoliaDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                            isChanged = true;
                        }

                        CLog.w(TAG, "handleDevice snapshot not available:" + solnoliaDevice.getName());
                        return 1;
                    } else {
                        // isChanged stays true if anything earlier in this call changed, even when
                        // setFeatures reports no change.
                        if (SolnoliaModelStatus.setFeatures(solnoliaDevice, deviceInfo.snapshot, -1L, mListener) == false && !isChanged) {
                            isChanged = false;
                        } else {
                            isChanged = true;
                        }
                    }
                }

                // Reached only after setFeatures. An empty feature list downgrades the device to
                // CONNECTING so it is treated like a missing snapshot.
                if (solnoliaDevice.getFeatures().isEmpty()) {
                    if (solnoliaDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTING) {
                        solnoliaDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                        isChanged = true;
                    }
                    CLog.w(TAG, "handleDevice features to update not changed: " + solnoliaDevice.getName());
                    return 1;
                }
                return -1;
            } finally {
                SolnoliaModelStatus.setLaunchFeature(solnoliaDevice, mLaunchAppName, mLaunchAppStatus, mListener);
                if (isChanged) {
                    notiDeviceUpdated(solnoliaDevice);
                }
            }
        } else {
            // Unknown devices are added only when deviceState is "E". A null deviceState throws
            // here.
            if (deviceInfo.deviceState.equals("E") == false) {
                CLog.e(TAG, "handleDevice device is not registered");
                return -1;
            }

            ThingsDevice newDevice = null;
            try {
                newDevice = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, deviceInfo.deviceId, deviceType, deviceInfo.alias, deviceInfo.modelName, deviceInfo.deviceType, deviceInfo.alias);
                newDevice.setIsSupportRegister(true);
                newDevice.setIsRegistered(true);
                newDevice.setIsRemote(true);
                newDevice.setIsOnline(true);

                if (newDevice.getServiceType() == null) {
                    CLog.e(TAG, "handleDevice serviceType is null");
                    return -1;
                }

                if (deviceInfo.modelJsonUrl != null && !DownloadHelper.getInstance().isRunning(deviceInfo.modelJsonUrl)) {
                    // This is a blocking fetch, unlike the callback used for devices that are
                    // already known.
                    JsonObject modelJson = DownloadHelper.getInstance().getJsonObject(deviceInfo.modelJsonUrl);
                    if (modelJson != null) {
                        List<ThingsFeature.Feature> features = SolnoliaModelStatus.getFeaturesFromModelJson(newDevice, modelJson);
                        if (features != null && !features.isEmpty()) {
                            features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
                            features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                            newDevice.setSupportedFeatures(features);
                        }
                    }
                }

                // isChanged is always false at this point, so a missing "online" field again means
                // offline.
                boolean isOnline = !JsonHelper.isNull(deviceInfo.snapshot, "online") ? "true".equals(JsonHelper.getString(deviceInfo.snapshot, "online")) : isChanged;
                updateConnectionState(newDevice, deviceInfo.deviceState, isOnline);

                if (newDevice.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                    return -1;
                }
                if (newDevice.getConnectionState() == ThingsModel.ConnectionState.CONNECTING) {
                    return 2;
                }

                if (!SolnoliaModelStatus.isAvailable(newDevice.getDeviceType(), deviceInfo.snapshot)) {
                    if (newDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTING) {
                        newDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                    }
                    CLog.w(TAG, "handleDevice snapshot not available:" + newDevice.getName());
                    return 1;
                } else {
                    // The listener is null because the device has not been announced yet. Its
                    // feature values reach listeners through notiDeviceAdded in the finally block.
                    if (SolnoliaModelStatus.setFeatures(newDevice, deviceInfo.snapshot, -1L, null) == false) {
                        CLog.w(TAG, "handleDevice features not changed: " + newDevice.getName());
                    }
                }

                return -1;
            } finally {
                // The device is added and announced whenever it was constructed, including on the
                // DISCONNECTED and CONNECTING returns above.
                if (newDevice != null) {
                    SolnoliaModelStatus.setLaunchFeature(newDevice, mLaunchAppName, mLaunchAppStatus, null);
                    DeviceManager.getInstance().addDevice(newDevice);

                    // The registered count is taken before and after the add notification, so
                    // checkDeviceMonitoring can react when the count changes, such as going from 0
                    // to 1.
                    int registrationSize = getRegistrationDeviceSize();
                    notiDeviceAdded(newDevice);
                    checkDeviceMonitoring(registrationSize, getRegistrationDeviceSize());
                }
            }
        }
    }

    /**
     * Creates an unregistered local placeholder from a BLE advertisement. It is created only for
     * advertised device type 9 with service module 11 in state 1.
     */
    private void handleLbsDevice(LBSManager.LBSDevice lbsDevice) {
        int deviceType = 0;
        int mobileId = 0;
        int featureId = 0;
        boolean isSupportSmartDryer = false;
        BleModel.LeccpRegistInfo.LeccpAdvertisingInfo advertisingInfo = null;

        if (lbsDevice == null || lbsDevice.id == null) {
            return;
        }

        advertisingInfo = lbsDevice.advertisingInfo;
        if (advertisingInfo == null || advertisingInfo.serviceModuleInfos == null) {
            return;
        }
        deviceType = advertisingInfo.deviceType;
        // Any other advertised device type is ignored.
        if (deviceType != 9) {
            return;
        }

        Iterator<BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo> utilModuleStateInfo = advertisingInfo.serviceModuleInfos.iterator();
        while (utilModuleStateInfo.hasNext()) {
            BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo moduleInfo = utilModuleStateInfo.next();
            mobileId = moduleInfo.serviceModuleId;
            featureId = moduleInfo.serviceModuleState;

            // only the first module with id 11 decides the support
            if (mobileId == 11) {
                if (featureId == 1) {
                    isSupportSmartDryer = true;
                }
                break;
            }
        }

        if (isSupportSmartDryer == false) {
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "handleLbsDevice lbsDevice id: " + lbsDevice.id + ", lbsDevice name: " + lbsDevice.name);

        ThingsModel.ServiceType serviceType = ThingsModel.ServiceType.SOLNOLIA;
        // An existing entry with the same id stops processing, so repeated advertisements never
        // create duplicates.
        String priId = ThingsDevice.getDeviceId(serviceType, lbsDevice.id);
        ThingsDevice device = mThingsDevices.get(priId);
        if (device != null) {
            return;
        }

        // The type is fixed to AIRCON, and the model code is fixed to "1". The model name is the
        // BLE id itself.
        ThingsModel.DeviceType devicetype = ThingsModel.DeviceType.AIRCON;
        String name = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, devicetype);
        String alias = name + " (" +  lbsDevice.id + ")";
        device = new ThingsDevice(serviceType, lbsDevice.id, devicetype, name, lbsDevice.id, 1 + "", alias);
        device.setTag(lbsDevice);
        // These flags mark the device for later steps that read "is_ble_t20" and "is_t20".
        device.putData("is_ble_t20", true);
        device.putData("is_t20", true);
        device.setIsSupportRegister(true);
        device.setIsRegistered(false);
        device.setIsLocal(true);
        if (device.getServiceType() != null) {
            int registrationSize = getRegistrationDeviceSize();
            notiDeviceAdded(device);
            checkDeviceMonitoring(registrationSize, getRegistrationDeviceSize());
        }
    }

    /**
     * Creates an unregistered local device from a Wi-Fi scan SSID that matches either SolnoLia SSID
     * pattern. data must be a ScanResult on the plain-SSID path, or the cast throws
     * ClassCastException.
     */
    private void handleScanInfo(String ssid, Object data) {
        int code = 0;
        ThingsModel.DeviceType deviceType = null;
        String name = null;
        String alias = null;
        String mac = null;
        ThingsDevice device = null;
        if (ssid == null || data == null) {
            CLog.w(TAG, "handleScanInfo invalid id: " + ssid + ", data: " + data);
            return;
        }

        boolean isMatched = SolnoliaProductInfo.Ssid.isSolnolia(ssid);
        boolean isOtherSolnolia = SolnoliaProductInfo.EasyPairingSsid.isSolnolia(ssid);
        if (!isMatched && !isOtherSolnolia) {
            return;
        }
        // The loop iterates over a copy of the keys, because the table may change during
        // iteration. Either match stops processing, so an SSID already tied to a known device is
        // never added twice.
        for (String matchedId : new ArrayList<>(mThingsDevices.keySet())) {
            if (IdsMatcher.getInstance().isMatched(matchedId, ssid)) {
                if (CLog.sIsEnabled) CLog.d(TAG, "handleScanInfo already registered priId: " + matchedId + ", secondId: " + ssid);
                return;
            }
            if (matchedId.equals(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, ssid))) {
                return;
            }
        }

        // Easy-pairing SSIDs take their model name from the SSID parser and store no scan data.
        // They always carry "is_t20" as true.
        if (isOtherSolnolia) {
            code = SolnoliaProductInfo.EasyPairingSsid.getDeviceCode(ssid);
            deviceType = SolnoliaProductInfo.EasyPairingSsid.getDeviceType(ssid);
            name = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, deviceType);
            mac = SolnoliaProductInfo.EasyPairingSsid.getMacAddress(ssid);
            // The MAC is appended when available, so several devices of the same type get distinct
            // aliases.
            alias = mac != null ? name + " (" + mac + ")" : name;
            device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, ssid, deviceType, name, SolnoliaProductInfo.EasyPairingSsid.getModelName(ssid), code + "", alias);
            device.putData("is_t20", true);
        } else {
            code = SolnoliaProductInfo.Ssid.getDeviceCode(ssid);
            deviceType = SolnoliaProductInfo.Ssid.getDeviceType(ssid);
            name = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, deviceType);
            mac = SolnoliaProductInfo.Ssid.getMacAddress(ssid);
            alias = mac != null ? name + " (" + mac + ")" : name;
            device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, ssid, deviceType, name, ssid, code + "", alias);
            device.putData("scan_data", (ScanResult) data);
            device.putData("is_t20", SolnoliaProductInfo.Ssid.isT20(ssid));
        }
        device.setIsSupportRegister(true);
        device.setIsRegistered(false);
        device.setIsLocal(true);
        if (device.getServiceType() != null) {
            int registrationSize = getRegistrationDeviceSize();
            notiDeviceAdded(device);
            checkDeviceMonitoring(registrationSize, getRegistrationDeviceSize());
        }

        // Only plain SolnoLia SSIDs release a waiting control handler. The handler is cleared so it
        // is notified only once.
        if (isMatched) {
            if (mWaitDeviceControlHandler != null) {
                mWaitDeviceControlHandler.notifyPrepare("findDevice");
                mWaitDeviceControlHandler = null;
            }
        }
    }

    /**
     * Returns null when CSR generation throws. Callers must check for null.
     */
    private String makeCsr(KeyPair keyPair) {
        String csr = null;
        try {
            csr = SolnoliaUtils.generateCsrPemString(keyPair);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return csr;
    }
}
