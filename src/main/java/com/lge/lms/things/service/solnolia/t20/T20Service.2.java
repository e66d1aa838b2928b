package com.lge.lms.things.service.solnolia.t20;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Parcelable;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.security.CertManager;
import com.lge.lms.security.InfoManager;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.util.LmsUtil;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class T20Service implements IThingsService {
    public static final String TAG;

    private static final String TEST_CONTROL_DEVICE_ID;

    public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    private IThingsListener mListener = null;
    private Context mContext = null;

    private Handler mWorkerHandler = null;

    private long mUpdatedTimeForDevices = 0;

    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

    private ControlHandler mWaitDeviceControlHandler = null;
    private GetDeviceRetryRunnable mGetDeviceRetryRunnable = null;

    private void checkResultCode(String resultCode) {
        if (resultCode == null) {
            return;
        }

        // "0102": authentication failed, "0110": terms not agreed
        if ("0102".equals(resultCode)) {
            if (CLog.sIsEnabled) CLog.d(TAG, "checkResultCode EMP_AUTHENTICATION_FAILED need update token");
            AccountManager.getInstance().setExpiredToken(mSolnoliaAccountType);
            expiredDevices();
        } else if ("0110".equals(resultCode)) {
            if (CLog.sIsEnabled) CLog.d(TAG, "checkResultCode NOT_AGREED_TERMS need update terms");
            AccountManager.getInstance().setUpdatedTerm(mSolnoliaAccountType);
            expiredDevices();
        }
    }

    private boolean checkTestControl(String id, ThingsFeature.Feature feature) {
        if (id == null) {
            return false;
        }

        if (id.startsWith(TEST_CONTROL_DEVICE_ID)) {
            String requestDeviceId = ThingsDevice.getServiceId(id.replace("TEST_CONTROL_", ""));

            if (CLog.sIsEnabled) CLog.d(TAG, "checkTestControl requestDeviceId: " + requestDeviceId);

            if (feature instanceof ThingsFeature.ExternalInput) {
                String value = ((ThingsFeature.ExternalInput)feature).getValue().getValue();
                SolnoliaProxy.getInstance().sendPush(requestDeviceId, value);
            }
            return true;
        }
        return false;
    }

    private void clearDevices() {
        // remove devices
        for (String deviceId : new ArrayList<>(mThingsDevices.keySet())) {
            synchronized (mThingsDevices) {
                mThingsDevices.remove(deviceId);
            }

            if (mListener != null) {
                mListener.onDeviceRemoved(ThingsModel.ServiceType.SOLNOLIA, deviceId);
            }
        }

        // Devices inserted by another thread after the key snapshot was taken are dropped here
        // without a removal callback.
        synchronized (mThingsDevices) {
            mThingsDevices.clear();
        }
    }

    /**
     * Joins the device's own Wi-Fi AP using the ScanResult stored under "scan_data", trying the
     * connect at most twice. Returns true only when Wi-Fi reports CONNECTED and the connected SSID
     * equals the device SSID. Returns false at once on cancel or finish, or when no ScanResult is
     * stored.
     */
    private boolean connectDevice(final ControlHandler controlHandler, ThingsDevice device) {
        boolean isConnected = false;
        DataManager.IDataManager listener = null;

        try {
            // initialize
            listener = new DataManager.IDataManager() {
                @Override
                public void onDataStatusChanged(boolean isActive) {
                    if (isActive) {
                        if (DataManager.getInstance().getActiveNetworkType() == LmsModel.NetworkType.WIFI) {
                            controlHandler.notifyPrepare("connectDevice");
                        }
                    }
                }
            };
            DataManager.getInstance().registerListener(listener);

            Parcelable scanResultParcelable = device.getParcelable("scan_data");
            if (scanResultParcelable != null && scanResultParcelable instanceof ScanResult) {
                ScanResult scanResult = (ScanResult) scanResultParcelable;
                LmsModel.ApInfo deviceApInfo = new LmsModel.ApInfo(scanResult, SolnoliaProductInfo.Ssid.getPassword(scanResult.SSID));

                // Cancel and finish are checked again before every blocking step, because each
                // wait can take up to 30 seconds.
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return isConnected;
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "connectDevice deviceApInfo: " + deviceApInfo.getSsid());

                // connect
                for (int i=0; i<2; ++i) {
                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return isConnected;
                    }

                    // A negative network id means the connect request failed; that attempt is
                    // skipped without waiting, and the loop moves on to the next try.
                    int networkId = NetworkManager.getInstance().connect(LmsModel.NetworkType.WIFI, false, deviceApInfo);
                    if (networkId >= 0) {
                        // wait connected state
                        controlHandler.waitPrepare(30000, "connectDevice");

                        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                            return isConnected;
                        }

                        // check connected
                        try {
                            if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) == LmsModel.ConnectionState.CONNECTED) {
                                LmsModel.ApInfo connectedApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
                                // A CONNECTED state alone is not enough, since Wi-Fi may have
                                // joined some other AP; only an SSID match counts as success.
                                if (connectedApInfo != null && connectedApInfo.getSsid().equals(deviceApInfo.getSsid())) {
                                    isConnected = true;
                                    if (CLog.sIsEnabled) CLog.d(TAG, "connect AP info: " + connectedApInfo.getSsid()+ ", networkId: " + networkId);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit path, including the early cancel returns, so the listener never
            // outlives this call.
            DataManager.getInstance().unregisterListener(listener);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "connectDevice isConnected: " + isConnected);

        return isConnected;
    }

    /**
     * Restores Wi-Fi after a device connection. A non-negative networkId reconnects to that
     * network and removes removeNetworkId. A negative one only disconnects removeNetworkId and
     * reports whether any data path became active.
     */
    private boolean connectOriginalNetwork(final ControlHandler controlHandler, final int networkId, final int removeNetworkId) {
        if (CLog.sIsEnabled) CLog.d(TAG, "connectOriginalNetwork networkId: " + networkId + ", removeNetId: " + removeNetworkId);

        if (networkId >= 0) {
            DataManager.IDataManager listener = new DataManager.IDataManager() {
                @Override
                public void onDataStatusChanged(boolean isActive) {
                    if (isActive && DataManager.getInstance().getActiveNetworkType() == LmsModel.NetworkType.WIFI) {
                        controlHandler.notifyPrepare("onConnected");
                    }
                }
            };
            // The listener is registered before the connect is posted to the worker, so an
            // activation that happens quickly is not missed.
            DataManager.getInstance().registerListener(listener);

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().connect(LmsModel.NetworkType.WIFI, true, networkId, removeNetworkId);
                    }
                });
            }

            controlHandler.waitPrepare(30000, "onConnected");
            DataManager.getInstance().unregisterListener(listener);

            // Success means Wi-Fi ended up on the requested network id, whether or not the wait
            // timed out.
            return (networkId == NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI));
        } else {
            DataManager.IDataManager listener = new DataManager.IDataManager() {
                @Override
                public void onDataStatusChanged(boolean isActive) {
                    // Any active data network, such as mobile data, counts as recovered once the
                    // device AP is dropped.
                    if (isActive) {
                        controlHandler.notifyPrepare("onDisconnected");
                    }
                }
            };
            DataManager.getInstance().registerListener(listener);

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().disconnect(LmsModel.NetworkType.WIFI, removeNetworkId);
                    }
                });
            }

            controlHandler.waitPrepare(10000, "onDisconnected");
            DataManager.getInstance().unregisterListener(listener);

            return DataManager.getInstance().isActive();
        }
    }

    /**
     * Only devices that are online change state; offline ones keep their detail state, for example
     * LOGIN_EXPIRED. Every feature except the Launch feature is removed, so the device can still
     * open the app.
     */
    private void disableDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "disableDevices");

        for (ThingsDevice device : new ArrayList<>(mThingsDevices.values())) {
            if (device.isOnline()) {
                device.setIsOnline(false);
                device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);

                device.setDetailState(ThingsModel.DetailState.UNKNOWN);

                // NETWORK_DISCONNECTED takes priority over UNKNOWN when there is no active data
                // connection.
                if (!DataManager.getInstance().isActive()) {
                    device.setDetailState(ThingsModel.DetailState.NETWORK_DISCONNECTED);
                }

                device.clearFeature();
                device.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));

                notiDeviceUpdated(device);
            }
        }
    }

    /**
     * Makes one pass over deviceIds and returns the first match or null. Only devices that are
     * local and not remote qualify, and Solnolia easy-pairing SSIDs are skipped. In SmartTV mode the
     * first qualifying device ends the search even when it is not a supported match.
     */
    private ThingsDevice doFindDevice(final ControlHandler controlHandler, ArrayList<String> deviceIds, ThingsDevice requestDevice, boolean isBySmartTV) {
        ThingsDevice foundDevice = null;

        for (String deviceId : deviceIds) {
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                break;
            }

            ThingsDevice searchedDevice = mThingsDevices.get(deviceId);
            if (searchedDevice != null && !SolnoliaProductInfo.EasyPairingSsid.isSolnolia(searchedDevice.getServiceId())) {
                if (searchedDevice.isLocal() && !searchedDevice.isRemote()) {
                    if (isBySmartTV) {
                        if (searchedDevice.getBoolean("is_t20", false)
                                && requestDevice.getDeviceType().equals(searchedDevice.getDeviceType())) {
                            if (CLog.sIsEnabled) CLog.d(TAG, "doFindDevice supported device: " + searchedDevice.getDeviceId());
                            foundDevice = searchedDevice;
                            break;
                        } else {
                            CLog.w(TAG, "doFindDevice not found supported device: " + requestDevice.getDeviceId());
                            break;
                        }
                    } else {
                        // Outside SmartTV mode, devices are matched by the MAC address derived
                        // from the service id. A match also needs "is_t20" to be set and a
                        // ScanResult under "scan_data", which connectDevice relies on.
                        String requestSsid = SolnoliaProductInfo.Ssid.getMacAddress(requestDevice.getServiceId());
                        String searchedSsid = SolnoliaProductInfo.Ssid.getMacAddress(searchedDevice.getServiceId());

                        if (requestSsid != null && requestSsid.equals(searchedSsid)) {
                            if (searchedDevice.getBoolean("is_t20", false)) {
                                Parcelable parcelable = searchedDevice.getParcelable("scan_data");
                                if (parcelable != null && parcelable instanceof ScanResult) {
                                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                                        break;
                                    }

                                    if (CLog.sIsEnabled) CLog.d(TAG, "doFindDevice device: " + searchedDevice.getDeviceId());
                                    foundDevice = searchedDevice;
                                    break;
                                }
                            } else {
                                CLog.w(TAG, "doFindDevice not T20 device: " + searchedDevice.getDeviceId());
                            }
                        }
                    }
                } else {
                    CLog.w(TAG, "doFindDevice device: " + searchedDevice.getDeviceId() + ", local: " + searchedDevice.isLocal() + " , remote: " +  searchedDevice.isRemote());
                }
            }
        }

        return foundDevice;
    }

    /**
     * Returns SUCCESS even when launching fails, because exceptions are only logged. The detail
     * request goes to the app only when checkPackage returns 1; any other result just opens the
     * app.
     */
    private ThingsModel.ControlReason doLaunchControl(final ThingsDevice device) {
        if (device == null) {
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "doLaunchControl");

        try {
            if (LmsUtil.checkPackage(mContext, "com.misalor.nuts") == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.misalor.nuts", "com.misalor.nuts.MainActivity");

                intent.putExtra("callPackage", mContext.getPackageName());
                intent.putExtra("deviceId", device.getServiceId());
                intent.putExtra("modelName", device.getModelName());
                // The device code is turned into a String because the extra is read as text.
                intent.putExtra("deviceType", SolnoliaProductInfo.DeviceCode.getDeviceCode(device.getDeviceType()) + "");
                intent.putExtra("requestType", "detail");

                ThingsAccount account = getAccount();
                if (account != null) {
                    intent.putExtra("accountUserId", account.getUserId());
                    intent.putExtra("accountUserName", account.getUserName());
                    intent.putExtra("accountType", account.getUserType());
                }

                mContext.startActivity(intent);
            } else {
                Intent intent = LmsUtil.getOpenApplicationIntent(mContext, "com.misalor.nuts", null, null, null);
                LmsUtil.openApplication(mContext, intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Devices already DISCONNECTED with LOGIN_EXPIRED are skipped, so repeated auth failures do
     * not trigger duplicate update notifications.
     */
    private void expiredDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "expiredDevices");

        for (ThingsDevice device : new ArrayList<>(mThingsDevices.values())) {

            if (device.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED &&
                    device.getDetailState() == ThingsModel.DetailState.LOGIN_EXPIRED) {
                continue;
            }

            device.setIsOnline(false);
            device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);

            device.setDetailState(ThingsModel.DetailState.LOGIN_EXPIRED);

            device.clearFeature();
            device.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));

            notiDeviceUpdated(device);
        }
    }

    /**
     * Polls until a device matches, the timeout elapses, or the handler is canceled or finished.
     * Each miss blocks in waitPrepare for the remaining time. For example, with a 60000 ms timeout
     * and 20000 ms elapsed, the next wait is at most 40000 ms.
     */
    private ThingsDevice findDevice(ControlHandler controlHandler, ThingsDevice requestDevice, long timeout, boolean isBySmartTV) {
        ThingsDevice foundDevice = null;

        try {
            ArrayList<String> deviceIds = new ArrayList<>();

            long startTime = System.currentTimeMillis();

            while (true) {
                long remainTime = timeout - (System.currentTimeMillis() - startTime);
                if (remainTime <= 0 || controlHandler.isCanceled() || controlHandler.isFinished()) {
                    break;
                }

                deviceIds.clear();
                // The key snapshot is refreshed on every pass so devices discovered during the
                // wait are included.
                deviceIds.addAll(mThingsDevices.keySet());

                foundDevice = doFindDevice(controlHandler, deviceIds, requestDevice, isBySmartTV);
                if (foundDevice != null) {
                    break;
                }

                // Publishes the handler so device discovery elsewhere can wake this wait through
                // notifyPrepare("findDevice").
                mWaitDeviceControlHandler = controlHandler;
                controlHandler.waitPrepare(remainTime, "findDevice");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "findDevice device: " + foundDevice);

        return foundDevice;
    }

    private void finishRegisterActivity(boolean isSuccess) {
        if (CLog.sIsEnabled) CLog.d(TAG, "finishRegisterActivity result: " + isSuccess);

        RegistrationManager.getInstance().finishRegistration(ThingsModel.ServiceType.SOLNOLIA, isSuccess);
    }

    private KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, new SecureRandom());
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return keyPair;
    }

    /**
     * Skipped when logged out or when awareness is not listening. Without isForce, calls within
     * 5000 ms of the last start are dropped. Any pending retry is cancelled before a new fetch is
     * posted.
     */
    private void getDevicesFromServer(boolean isForce) {
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "getDevicesFromServer not login");
            return;
        }

        if (!AwarenessManager.getInstance().isListening()) {
            CLog.w(TAG, "getDevicesFromServer not listening state");
            return;
        }

        if (!isForce && System.currentTimeMillis() - mUpdatedTimeForDevices < 5000) {
            if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesFromServer is updating");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesFromServer start updating isForce: " + isForce);

        // The timestamp is set at the start rather than at completion, so the 5-second window also
        // covers a fetch that is still running.
        mUpdatedTimeForDevices = System.currentTimeMillis();
        if (mWorkerHandler != null) {
            if (mGetDeviceRetryRunnable != null) {
                mWorkerHandler.removeCallbacks(mGetDeviceRetryRunnable);
                mGetDeviceRetryRunnable.exit();
                mGetDeviceRetryRunnable = null;
            }

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<SolnoliaServerInfo.GetDeviceList.Response> responseList = SolnoliaProxy.getInstance().getDeviceList().get();
                        // A null list means the request failed, so devices are marked offline
                        // instead of removed. An empty list is a valid answer and removes every
                        // registered device.
                        if (responseList == null) {
                            CLog.w(TAG, "getDevicesFromServer getDeviceList fail");
                            disableDevices();
                            return;
                        }

                        // Starts from every registered device; each one the server returns is
                        // taken off the list, and whatever is left is deleted.
                        List<String> toBeDeleteIds = new ArrayList<>();
                        for (ThingsDevice device : new ArrayList<>(mThingsDevices.values())) {
                            if (device.isRegistered()) {
                                toBeDeleteIds.add(device.getDeviceId());
                            }
                        }

                        boolean isRetryNeeded = false;
                        if (!responseList.isEmpty()) {
                            for (SolnoliaServerInfo.GetDeviceList.Response response : responseList) {
                                toBeDeleteIds.remove(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, response.deviceId));
                                if (handleDevice(response) > 0) {
                                    isRetryNeeded = true;
                                }
                            }
                        }

                        for (String deviceId : toBeDeleteIds) {
                            DeviceManager.getInstance().removeDevice(deviceId);
                            // The registration count is read before and after each removal so
                            // device monitoring can react when the count crosses a threshold.
                            int preSize = getRegistrationDeviceSize();
                            notiDeviceRemoved(deviceId);
                            checkDeviceMonitoring(preSize, getRegistrationDeviceSize());
                        }

                        if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesFromServer isRetry: " + isRetryNeeded);

                        // A positive result from handleDevice for any device schedules one full
                        // refetch in 10 seconds. A newer call to getDevicesFromServer cancels that
                        // retry.
                        if (isRetryNeeded) {
                            if (mWorkerHandler != null) {
                                mGetDeviceRetryRunnable = new GetDeviceRetryRunnable();
                                mWorkerHandler.postDelayed(mGetDeviceRetryRunnable, 10000);
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * Request certification and key for access the broker.
     */
    private boolean getMQTTCertKey() {
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "getMQTTCertKey not login");
            return false;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getMQTTCertKey requestCert");

        // A fresh 2048-bit RSA pair is made for each request. The private key is stored together
        // with the issued certificate.
        KeyPair keyPair = generateKeyPair();
        if (keyPair == null) {
            CLog.w(TAG, "generateKeyPair keyPair is null");
            return false;
        }

        String dn = makeCsr(keyPair);

        SolnoliaServerInfo.RequestCert.Response certification = SolnoliaProxy.getInstance().requestCert(dn).get();
        if (certification == null) {
            CLog.w(TAG, "getMQTTCertKey invalid certification is null");
            return false;
        }

        // Both the certificate and the subscriptions are required. Nothing is stored unless both
        // are present, so the previous cert stays in place on failure.
        if (certification.certificatePem == null || certification.subscriptions == null) {
            CLog.w(TAG, "getMQTTCertKey invalid certificatePem: " + certification.certificatePem + ", subscription: " + certification.subscriptions);
            return false;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getMQTTCertKey success");

        // The old entry is cleared first so the new certificate and key pair replace it
        // completely.
        CertManager.getInstance().clear("SOLNOLIA_MQTT_CERT_ID");
        CertManager.getInstance().setCert("SOLNOLIA_MQTT_CERT_ID", certification.certificatePem, keyPair);

        InfoManager.getInstance().setStringData("SOLNOLIA_MQTT_SUB", certification.subscriptions);

        return true;
    }

    /**
     * Returns null when data is inactive, when logged out, or when the server returns a null or
     * empty list. Callers only ever get a non-empty list.
     */
    private List<SolnoliaServerInfo.GetPushConfig.Response> getPushConfig() {
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "getPushConfig data inActive");
            return null;
        }

        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "getPushConfig not login");
            return null;
        }

        List<SolnoliaServerInfo.GetPushConfig.Response> responseList = SolnoliaProxy.getInstance().getPushConfig(null).get();
        if (responseList == null || responseList.isEmpty()) {
            CLog.w(TAG, "getPushConfig getPushConfig failed");
            return null;
        }

        return responseList;
    }
}
