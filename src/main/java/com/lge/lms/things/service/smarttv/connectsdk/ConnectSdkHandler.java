package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Patterns;
import androidx.annotation.NonNull;
import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.MouseControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.advertiser.AdvertiseManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkUtil;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.wfd.WfdManagerEx;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.autoconnect.AutoConnectManager;
import com.lge.lms.things.service.seamless.mobileconnection.DataChannelManager;
import com.lge.lms.things.service.seamless.mobileconnection.MagicRemoteVoiceManager;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.things.service.seamless.mobileconnection.MiracastConnector;
import com.lge.lms.things.service.smarttv.SmartTvService;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.things.service.smarttv.gyroscope.GyroscopeManager;
import com.lge.lms.things.service.smarttv.homeconnect.HomeConnectManager;
import com.lge.lms.things.service.smarttv.magicLink.NlpManager;
import com.lge.lms.things.service.smarttv.remote.TvCommonApi;
import com.lge.lms.things.service.smarttv.remote.TvCommonProxy;
import com.lge.lms.things.service.smarttv.remoteSound.RemoteSoundManager;
import com.lge.lms.things.service.smarttv.util.ConnectMouseManager;
import com.lge.lms.things.service.smarttv.util.wifiWakeupManager;
import com.lge.lms.things.service.smarttv.voicesearch.VoiceSearchManager;
import com.lge.lms.things.service.smarttv.wfdsink.WfdSinkManager;
import com.lge.lms.things.service.smarttv.wirelessCharge.WirelessChargeManager;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.HeavyControlManager;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.service.util.RegistrationDetector;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.BatteryTrigger;
import com.lge.lms.util.JsonHelper;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PackageChecker;
import com.lge.lms.util.ServiceInfoManager;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.SSLException;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectSdkHandler {
    private static final String TAG = "ConnectSdkHandler";


    private static final String KEY_FIND_DEVICE = "key_find_device";

    private static final String KEY_BLE_FIND_DEVICE = "ble_find_device";

    private static final String KEY_BLE_REGI_RESULT = "ble_regi_result";

    private static final String KEY_BLE_WAKEUP_RESULT = "ble_wakeup_result";

    private static final String KEY_START_TIME_MILLIS = "key_start_time_millis";


    /**
     * 30 seconds, used both as the BLE find wait and the requested-scan duration.
     */
    private static final long TIMEOUT_WAIT_FIND_BLE = 30000L;

    private static final long TICK_TIME = 300L;


    private static final String TAG_WAIT_FIND_BLE = "wait_lbsdevice";

    private static final String TAG_WAIT_FIND_DEVICE = "wait_find_specific_device";

    private static final String TAG_WAIT_BLE_WAKE_UP = "wait_ble_wake_up";

    private static final String TAG_WAIT_BLE_REGISTER = "wait_ble_register";


    private static final int UNKNOWN = -1;


    private static final String EXTRA_CLIENT_KEY = "clientKey";

    private static final String EXTRA_IPADDRESS = "ipAddress";


    private static final String SOLNOLIA_PACKAGE = "com.misalor.nuts";


    /**
     * 15 seconds.
     */
    private static final long CONNECT_TIMEOUT = 15000L;

    private static final String POLLING_ID_PING = "csdk_polling_id_ping";

    private static final String PACKAGE_NAME_TV_PLUS = "com.lge.app1";

    private static final String CLASS_ACTIVITY_TV_PLUS = "com.lge.app1.activity.SplashActivity";

    private static final String COUNTRY_CODE_JP = "JP";

    private static final String EXCEPTION_CONNECTION_FAIL_ECONNREFUSED = "connect failed: ECONNREFUSED (Connection refused)";

    private static final String EXCEPTION_CONNECTION_RESET = "Connection reset by peer";

    private static final String EXCEPTION_HOST_UNREACHABLE = "Host unreachable";

    /**
     * SAME_UUID and DIFFERNT_UUID are 1 and 0 respectively.
     */
    private static final int SAME_UUID = 1;

    private static final int DIFFERNT_UUID = 0;


    private static final String[] RUNNING_APP = {
            "com.webos.app.channelsetting",
            "com.webos.app.connectionwizard",
            "com.webos.app.membership",
            "com.webos.app.oobe",
            "com.webos.app.discovery",
            "com.webos.app.livetv",
            "com.webos.app.hdmi1",
            "com.webos.app.hdmi2",
            "com.webos.app.hdmi3",
            "com.webos.app.hdmi4"
    };


    public interface Listener {
        void onActiveStatusChanged();

        void onChannelUpdated(String deviceId, boolean updated);

        void onDeviceAdded(ThingsDevice device);

        void onDeviceChanged(String oldDeviceId, String newDeviceId);

        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);

        void onDeviceRemoved(String deviceId);

        void onDeviceUpdated(ThingsDevice device);

        void onLocalDiscoveryStatusChanged();
    }


    private Context mContext = null;

    private Listener mListener = null;

    private Handler mWorkerHandler = null;

    private Looper mWorkerLooper = null;


    private boolean mIsActive = false;

    private boolean mIsDiscovered = false;

    private long mUpdatedTimeForDevices = 0;


    private DiscoveryManager mDiscoveryManager = null;

    private String mLaunchAppName = null;

    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;


    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();

    private final Hashtable<String, ControlHandler> mBlePoweronControlHandlers = new Hashtable<>();

    private final Hashtable<String, ControlHandler> mFindBLEDeviceControlHandler = new Hashtable<>();


    private DeviceNameManager.IDeviceNameManager mIDeviceNameManager = new DeviceNameManager.IDeviceNameManager() {
        @Override
        public void onNameChanged(String deviceName) {
            if (mWorkerHandler == null) {
                return;
            }

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Held for the whole loop so the device table cannot change while client
                        // keys are pushed to connected TVs.
                        synchronized (mConnectSdkDevices) {
                            Collection<ConnectSdkDevice> values = mConnectSdkDevices.values();
                            for (ConnectSdkDevice connectSdkDevice : values) {
                                if (connectSdkDevice.isConnected()) {
                                    // The store is fetched per device; a missing store or
                                    // ThingsDevice skips only that device, not the whole loop.
                                    ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
                                    ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                                    if (connectableDeviceStore == null || thingsDevice == null) {
                                        continue;
                                    }

                                    final String clientKey = connectableDeviceStore.getClientKey(thingsDevice.getServiceId());
                                    // Pushes the new phone name to each connected TV together with
                                    // its stored client key.
                                    HomeConnectManager.getInstance().setUserNameInfo(mContext, connectSdkDevice.mConnectableDevice, clientKey, DeviceNameManager.getInstance().getDeviceName(), null, thingsDevice.getServiceId());
                                }
                            }
                        }

                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    };


    private NotificationSettings.INotificationSettings mINotificationSettings = new NotificationSettings.INotificationSettings() {
        @Override
        public void onUpdatedFlag() {
            // Nothing is posted when registration is off or the worker thread is not running.
            if (!NotificationSettings.getInstance().isUseRegistration() || mWorkerHandler == null) {
                return;
            }

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mConnectSdkDevices) {
                        Collection<ConnectSdkDevice> values = mConnectSdkDevices.values();
                        for (ConnectSdkDevice connectSdkDevice : values) {
                            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                            // Registration notices go only to devices that are known, not yet
                            // registered and not disabled by the user.
                            if (thingsDevice == null || thingsDevice.isRegistered() || NotificationSettings.getInstance().isDisableDevice(thingsDevice.getDeviceId())) {
                                continue;
                            }

                            NotificationManager.getInstance().makeRegistrationNotification(thingsDevice.getDeviceId(), thingsDevice, null);
                        }
                    }
                }
            });
        }

        @Override
        public void onUpdatedDevices() {
        }

        @Override
        public void onUpdatedRegiDevices() {
        }
    };


    private MediaShareManager.IMediaShareManager mIMediaShareManager
            = new MediaShareManager.IMediaShareManager() {
        @Override
        public void onChangedAllow(String deviceId, boolean allowUse) {
            ThingsFeature.PowerValue powerValue;
            if (allowUse) {
                powerValue = ThingsFeature.PowerValue.ON;
            } else {
                powerValue = ThingsFeature.PowerValue.OFF;
            }
            ThingsFeature.MediaShareAllow mediaShareAllow = new ThingsFeature.MediaShareAllow(true, powerValue);
            allowMediaShare(deviceId, mediaShareAllow);
        }

        @Override
        public void onChangedPopup(String deviceId, boolean usePopup) {
            setMediaSharePopup(deviceId, usePopup);

        }
    };


    private BatteryTrigger.IBatteryTrigger mIBatteryTrigger = new BatteryTrigger.IBatteryTrigger() {
        @Override
        public void onConnected(int battery) {
            // Only a battery value of 4 triggers Miracast connection; every other value returns at
            // once.
            if (battery != 4) {
                return;
            }

            if (!ExternalUtils.hasLeccpApi(mContext)) {
                return;
            }

            try {
                // Iterates the Hashtable enumeration without holding the mConnectSdkDevices lock,
                // unlike the other device loops in this class.
                Enumeration<ConnectSdkDevice> elements = mConnectSdkDevices.elements();
                while (elements.hasMoreElements()) {
                    ConnectSdkDevice connectSdkDevice = elements.nextElement();
                    if (CLog.sIsEnabled) {
                        // This log line dereferences mThingsDevice before the null check below, so
                        // it runs only when logging is enabled.
                        CLog.d(TAG, "IBatteryTrigger onConnected name: " + connectSdkDevice.mThingsDevice.getName() + ", isConnected: " + connectSdkDevice.isConnected());
                    }
                    // Skips null entries; the log above has already used the element by this
                    // point.
                    if (connectSdkDevice == null) {
                        continue;
                    }

                    if (connectSdkDevice.isConnected()) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "IBatteryTrigger onConnected name: " + connectSdkDevice.mThingsDevice.getName());
                        }
                        MiracastConnector.getInstance().connect(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice);
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    };


    private WirelessChargeManager.IWirelessChargeManager mIWirelessChargeManager
            = new WirelessChargeManager.IWirelessChargeManager() {

        @Override
        public void onChangedTagValue(String deviceId, ThingsFeature.TagValue tagValue, ArrayList<ThingsFeature.TagValue> tagValues) {
            // The value 1 is passed through unchanged along with the current tag and the full tag
            // list.
            ThingsFeature.WirelessChargeTag wirelessChargeTag = new ThingsFeature.WirelessChargeTag(true, tagValue, tagValues, 1);
            updateWirelessChargeFeature(deviceId, wirelessChargeTag);
        }
    };


    private StopDiscoveryRunnable mStopDiscoveryRunnable = null;

    private final DiscoveryManagerListener mLocalScanListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager manager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceAdded device is null");
                return;
            }

            // The local scan listener only acts while the main discovery listener is not
            // registered; once it is, that listener handles devices and this one stays silent.
            if (mDiscoveryManager == null || mDiscoveryManager.contains(mDiscoveryManagerListener) || mWorkerHandler == null) {
                return;
            }

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rechecked on the worker thread because the main listener may have been
                        // registered between posting and running.
                        if (mDiscoveryManager == null || mDiscoveryManager.contains(mDiscoveryManagerListener)) {
                            return;
                        }

                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onDeviceAdded device: " + device);
                        }

                        handleConnectableDevice(device);

                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager manager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceRemoved device is null");
                return;
            }

            if (mDiscoveryManager == null || mDiscoveryManager.contains(mDiscoveryManagerListener) || mWorkerHandler == null) {
                return;
            }

            // Only devices with no services left are removed; a device that merely lost one
            // service stays tracked.
            if (device.isEmptyService()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDiscoveryManager == null || mDiscoveryManager.contains(mDiscoveryManagerListener)) {
                            return;
                        }

                        // Checked again on the worker thread since a service may have been
                        // re-added before this runs.
                        if (device.isEmptyService()) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "onDeviceRemoved device: " + device);
                            }
                            // The tracked id is derived from the SMART_TV service type plus the
                            // Connect SDK device id, so removal must use the same derivation as
                            // insertion.
                            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId());
                            removeDevice(deviceId);
                        }
                    }
                });
            }
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager manager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceUpdated device is null");
                return;
            }

            if (mDiscoveryManager == null || mDiscoveryManager.contains(mDiscoveryManagerListener) || mWorkerHandler == null) {
                return;
            }

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (mDiscoveryManager == null || mDiscoveryManager.contains(mDiscoveryManagerListener)) {
                            return;
                        }

                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onDeviceUpdated device: " + device);
                        }

                        handleConnectableDevice(device);

                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDiscoveryFailed error: " + error);
            }
        }
    };


    /**
     * Stops the discovery session started under the "_internal" tag, separate from the main one
     * under TAG.
     */
    private class StopInternalDiscoveryRunnable implements Runnable {
        private final long mStopTimeMillis;

        StopInternalDiscoveryRunnable(long delayMillis) {
            // Records an absolute wall-clock stop time, for example now plus 30000 ms for a BLE
            // wait, so a later request can compare deadlines.
            mStopTimeMillis = System.currentTimeMillis() + delayMillis;
        }

        long getStopTimeMillis() {
            return mStopTimeMillis;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "StopInternalDiscoveryRunnable");
            }
            try {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.stop(TAG + "_internal");
                }

            } catch (Exception e) {
                CLog.exception(TAG, e);

            } finally {
                // Cleared even when stop throws, so a new internal discovery can always be
                // scheduled afterwards.
                mStopInternalDiscoveryRunnable = null;
            }
        }
    }


    private StopInternalDiscoveryRunnable mStopInternalDiscoveryRunnable = null;

    private ControlHandler mCurrentRegiWakeupHandler = null;

    private final NetworkManager.INetworkManager mINetworkManagerListener = new NetworkManager.INetworkManager() {
        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType networkType, LmsModel.ConnectionState connectionState) {
            // Only a Wi-Fi disconnect marks devices as disconnected; other network types are
            // ignored.
            if (LmsModel.NetworkType.WIFI.equals(networkType)
                    && LmsModel.ConnectionState.DISCONNECTED.equals(connectionState)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onNetworkConnectionStatusChanged");
                }

                updateDeviceDisconnectState();
            }
        }

        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType networkType, LmsModel.OnOffStatus onOffStatus) {
            // Only Wi-Fi being turned off counts; turning it on is handled elsewhere.
            if (LmsModel.NetworkType.WIFI.equals(networkType)
                    && LmsModel.OnOffStatus.OFF.equals(onOffStatus)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onNetworkOnOffStatusChanged");
                }

                updateDeviceDisconnectState();
            }
        }
    };


    private final AwarenessListener mAwarenessListener = new AwarenessListener() {

        @Override
        public void onScreenStateChanged() {
            LmsModel.ConnectionState connectionState = NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI);

            // With Wi-Fi down or going down, screen changes neither start nor stop listening.
            if (LmsModel.ConnectionState.DISCONNECTED.equals(connectionState)
                    || LmsModel.ConnectionState.DISCONNECTING.equals(connectionState)) {
                CLog.w(TAG, "onScreenStateChanged connState: " + connectionState);
                return;
            }

            if (AwarenessManager.getInstance().isScreenOn()) {
                if (mWorkerHandler != null) {
                    // Removed before posting so repeated screen-on events leave at most one
                    // pending start, 5 seconds after the last event.
                    mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                    mWorkerHandler.postDelayed(mStartDeviceListenRunnable, 1000 * 5L);
                }
            } else {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "checkSSDPListen stopListen");
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                }

                if (mDiscoveryManager != null) {
                    // Screen off stops SSDP listening, detaches the local scan listener and stops
                    // ping polling, in that order.
                    mDiscoveryManager.stopListen();
                    mDiscoveryManager.removeListener(mLocalScanListener);
                }
                PollingManager.getInstance().stopPolling(POLLING_ID_PING);
            }
        }

        @Override
        public void onRequestScan() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRequestScan");
            }

            // A scan request runs internal discovery for the same 30000 ms window used when
            // waiting for a BLE device.
            startInternalDiscovery(TIMEOUT_WAIT_FIND_BLE);
        }

        @Override
        public void onStartListening() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStartListening");
            }

            active();
        }

        @Override
        public void onStopListening() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStopListening");
            }

            if (mDiscoveryManager != null) {
                // The main listener is detached before both discovery sessions are stopped so no
                // callbacks arrive during shutdown.
                mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                mDiscoveryManager.stop(TAG);
                mDiscoveryManager.stop(TAG + "_internal");
            }

            inactive();
        }

        @Override
        public void onHomeStateChanged(LmsModel.InOutStatus inOutStatus) {
        }

        @Override
        public void onMyApStateChanged(String myAPSsid, String BSSSID, LmsModel.InOutStatus inOutStatus) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onMyApStateChanged ssid: " + myAPSsid + ", bssid: " + BSSSID);
            }

            if (LmsModel.InOutStatus.IN.equals(inOutStatus)) {
                if (mWorkerHandler != null) {
                    // A pending state update is cancelled and replaced, so only the latest home-AP
                    // entry is applied, 500 ms later.
                    if (mUpdateDeviceStateRunnable != null) {
                        mWorkerHandler.removeCallbacks(mUpdateDeviceStateRunnable);
                    }

                    mUpdateDeviceStateRunnable = new UpdateDeviceStateRunnable(LmsModel.InOutStatus.IN);
                    mWorkerHandler.postDelayed(mUpdateDeviceStateRunnable, 500L);

                    // Listening restarts on AP entry only while the screen is on, matching the
                    // screen-state rule above.
                    if (AwarenessManager.getInstance().isScreenOn()) {
                        mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                        mWorkerHandler.postDelayed(mStartDeviceListenRunnable, 1000 * 5L);
                    }
                }
            } else if (LmsModel.InOutStatus.OUT.equals(inOutStatus)) {
                // Leaving the home AP marks devices disconnected immediately, with no delay.
                updateDeviceDisconnectState();
            }
        }
    };


    private StartDeviceListenRunnable mStartDeviceListenRunnable = new StartDeviceListenRunnable();

    private UpdateDeviceStateRunnable mUpdateDeviceStateRunnable = null;


    /**
     * Only SEAMLESS registrations matter here: they carry account, AI speaker and wake-up flags
     * that are copied onto the matching SMART_TV device.
     */
    private RegistrationDetector.Listener mRegistrationDetector = new RegistrationDetector.Listener() {
        @Override
        public void onRegistered(ThingsModel.ServiceType serviceType, final ThingsDevice registeredThingsDevice) {
            if (registeredThingsDevice == null) {
                return;
            }
            if (!ThingsModel.ServiceType.SEAMLESS.equals(serviceType)) {
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                                    registeredThingsDevice.getServiceId());
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "onRegistered deviceId: " + deviceId);
                            }
                            // If the TV was not seen by this handler yet, try to build it from the
                            // compatible devices discovery already knows, then look it up again.
                            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
                            if (connectSdkDevice == null) {
                                final Map<String, ConnectableDevice> devices = mDiscoveryManager.getCompatibleDevices();
                                if (devices == null) {
                                    return;
                                }
                                final ConnectableDevice connectableDevice = devices.get(ThingsDevice.getServiceId(deviceId));
                                if (connectableDevice == null) {
                                    CLog.w(TAG, "onRegistered connectableDevice is null");
                                    return;
                                }
                                handleConnectableDevice(connectableDevice);
                                connectSdkDevice = mConnectSdkDevices.get(deviceId);
                            }
                            if (connectSdkDevice == null) {
                                CLog.w(TAG, "onRegistered connectSdkDevice is null");
                                return;
                            }
                            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                            if (thingsDevice == null) {
                                CLog.w(TAG, "onRegistered thingsDevice is null");
                                return;
                            }
                            // The wake-up data is applied even when the TV is already registered,
                            // so the early return below does not skip BLE wake-up support.
                            if (registeredThingsDevice.getBoolean("data_register_wake_up", false)) {
                                String serviceId = ThingsDevice.getServiceId(deviceId);
                                // Only a MAC-shaped service id is kept as the Bluetooth address;
                                // other ids still mark wake-up support without an address.
                                if (!TextUtils.isEmpty(serviceId) && ConnectSdkUtils.isMacAddress(serviceId)) {
                                    thingsDevice.putData("registered_bt_address", serviceId);
                                }
                                thingsDevice.putData("supported_ble_wakeup", true);
                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(true);
                                thingsDevice.addFeature(enableFeature);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                                }
                            }

                            // The account and AI speaker flags below are only taken over for a TV
                            // not registered yet; a registered TV keeps its own data.
                            if (thingsDevice.isRegistered()) {
                                CLog.w(TAG, "onRegistered connectSdkDevice registered");
                                return;
                            }
                            boolean isSupportAccount = registeredThingsDevice.getBoolean("data_support_account", false);
                            if (isSupportAccount) {
                                thingsDevice.putData("is_support_account_sync", true);
                            }
                            boolean isSupportAISpeaker = registeredThingsDevice.getBoolean("data_aispeaker_supported", false);
                            if (isSupportAISpeaker) {
                                thingsDevice.putData("is_support_aispeaker", true);
                            }
                            boolean isRegisterAccount = registeredThingsDevice.getBoolean("data_is_register_account", false);
                            if (isRegisterAccount) {
                                thingsDevice.putData("is_register_account", true);
                            }
                            updateDeviceAlias(deviceId, isSupportAISpeaker, isRegisterAccount, false);
                            storeDevice(connectSdkDevice);

                            // Runs only when the block above did not already set
                            // supported_ble_wakeup; with the same flag both blocks apply the same
                            // data, so the second is skipped.
                            if (registeredThingsDevice.getBoolean("data_register_wake_up", false)
                                    && !thingsDevice.getBoolean("supported_ble_wakeup", false)) {
                                String serviceId = ThingsDevice.getServiceId(deviceId);
                                if (!TextUtils.isEmpty(serviceId) && ConnectSdkUtils.isMacAddress(serviceId)) {
                                    thingsDevice.putData("registered_bt_address", serviceId);
                                }
                                thingsDevice.putData("supported_ble_wakeup", true);
                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(true);
                                thingsDevice.addFeature(enableFeature);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                                }
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onUnregistered(ThingsModel.ServiceType serviceType, String serviceId) {
        }
    };


    private final DiscoveryManagerListener mDiscoveryManagerListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceAdded device is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceAdded device: " + device);
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleConnectableDevice(device);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceUpdated device is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceUpdated device: " + device);
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            handleConnectableDevice(device);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceRemoved device is null");
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceRemoved device: " + device);
            }
            // Removal only happens once no service is left on the device. It is checked again on
            // the worker because a service may be added again before the posted task runs.
            if (mWorkerHandler != null && device.isEmptyService()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (device.isEmptyService()) {
                            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, device.getId());
                            removeDevice(deviceId);
                        }
                    }
                });
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError error) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDiscoveryFailed error: " + error);
            }
            // A discovery failure stops local discovery as a whole rather than retrying here.
            stopLocalDiscovery();
        }
    };


    /**
     * Each polling tick moves the ping work onto the worker thread instead of running it on the
     * polling thread.
     */
    private PollingManager.IPollingManager mPingPollingListener = new PollingManager.IPollingManager() {
        @Override
        public void onDoPolling(String pollingTag, Object o) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startPingPolling();
                    }
                });
            }
        }
    };


    private LBSManager.ILBSManager mLbsListener = new LBSManager.ILBSManager() {
        @Override
        public void onAddDevice(final LBSManager.LBSDevice lbsDevice) {
            if (lbsDevice == null) {
                CLog.w(TAG, "onAddDevice lbsDevice is null");
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLBSDevice(lbsDevice);
                    }
                });
            }
        }

        @Override
        public void onNearDevice(LBSManager.LBSDevice lbsDevice) {
        }

        @Override
        public void onUpdateDevice(final LBSManager.LBSDevice lbsDevice) {
            if (lbsDevice == null) {
                CLog.w(TAG, "onUpdateDevice lbsDevice is null");
                return;
            }
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleLBSDevice(lbsDevice);
                    }
                });
            }
        }

        @Override
        public void onRemoveDevice(final String id) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // An LBS removal does not drop the device; it only refreshes its BLE
                        // online state.
                        updateIsOnlineBle(id);
                    }
                });
            }
        }
    };


    private PackageChecker.ICheckPackageChanged mCheckPackageChangedListener = new PackageChecker.ICheckPackageChanged() {
        @Override
        public void onChangedPackage(String packageName) {
            // Only changes to the com.lge.app1 package affect the launch feature; other packages
            // are ignored.
            if (!PACKAGE_NAME_TV_PLUS.equalsIgnoreCase(packageName)) {
                return;
            }
            mLaunchAppName = LmsUtil.getAppName(mContext, PACKAGE_NAME_TV_PLUS);
            mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, PACKAGE_NAME_TV_PLUS));
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onChangedPackage appName: " + mLaunchAppName + ", status: " + mLaunchAppStatus);
            }
            if (mWorkerHandler != null && !mConnectSdkDevices.isEmpty()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Iterates over a snapshot so devices added or removed during the loop do
                        // not break iteration.
                        final ArrayList<ConnectSdkDevice> devices = new ArrayList<>(mConnectSdkDevices.values());
                        try {
                            for (ConnectSdkDevice connectSdkDevice : devices) {
                                final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                                if (thingsDevice == null) {
                                    continue;
                                }
                                ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.launch");
                                if (feature == null) {
                                    continue;
                                }
                                ThingsFeature.Launch launchFeature = (ThingsFeature.Launch) feature;
                                boolean isUpdateFeature = false;
                                // Compared ignoring case but stored with the exact current name,
                                // so a change of letter case alone still updates the feature.
                                if (launchFeature.getAppName() != null && launchFeature.getAppName().equalsIgnoreCase(mLaunchAppName)) {
                                    launchFeature.setAppName(mLaunchAppName);
                                    isUpdateFeature = true;
                                }
                                // Listeners get one update per device, even when both name and
                                // status changed.
                                if (launchFeature.getStatus() != mLaunchAppStatus) {
                                    launchFeature.setStatus(mLaunchAppStatus);
                                    isUpdateFeature = true;
                                }
                                if (isUpdateFeature && mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), launchFeature);
                                }
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }

        @Override
        public void onDataClearedPackage(String packageName) {
        }
    };


    private ConnectSdkRegisterManager.Listener mRegisterManagerListener = new ConnectSdkRegisterManager.Listener() {
        // Tag used to wait on the control handler between device lookups in onFindDevice.
        private static final String TAG_WAIT_DEVICE = "tag_wait_devace";

        @Override
        public ConnectSdkDevice onGetDevice(String deviceId) {
            return mConnectSdkDevices.get(deviceId);
        }

        @Override
        public ConnectSdkDevice onFindDevice(ControlHandler controlHandler, String deviceId, long timeoutMillis) {
            if (controlHandler == null) {
                CLog.w(TAG, "onFindDevice controlHandler is null");
                return null;
            }
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            // A device with no services left counts as not found, so discovery runs again.
            if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null && !connectSdkDevice.mConnectableDevice.isEmptyService()) {
                return connectSdkDevice;
            }
            final String FIND_TAG = "find_request_pairing";
            try {
                long millis = 0;
                // Discovery runs under its own tag with the caller's timeout and is always stopped
                // in finally, even on cancel or early return.
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.start(FIND_TAG, timeoutMillis);
                }
                long waitTime = 5000;
                // Polls every 5000 ms. The loop runs while millis <= timeoutMillis, so a timeout
                // of 12000 gives checks at 5000, 10000 and 15000 ms, and it may run past the
                // timeout by up to one wait. A timeout below 0 skips the loop and returns the last
                // lookup.
                while (millis <= timeoutMillis) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestPairing find connectSdkDevice wait  " + millis);
                    }
                    controlHandler.waitPrepare(waitTime, TAG_WAIT_DEVICE);
                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return null;
                    }
                    millis += waitTime;
                    connectSdkDevice = mConnectSdkDevices.get(deviceId);
                    if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null && !connectSdkDevice.mConnectableDevice.isEmptyService()) {
                        return connectSdkDevice;
                    }
                }
                // May return a device that is there but has no services; callers must check it
                // again.
                return connectSdkDevice;
            } finally {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.stop(FIND_TAG);
                }
            }
        }

        @Override
        public boolean onHandlingConnectSdkError(ConnectableDevice connectableDevice, ServiceCommandError serviceCommandError) {
            return handlingConnectSdkError(connectableDevice, serviceCommandError);
        }

        // After registration the device is saved and announced, and device listening starts unless
        // ping polling is already running.
        @Override
        public void onRegisterControlCompleted(String deviceId) {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            if (connectSdkDevice == null) {
                return;
            }
            storeDevice(connectSdkDevice);
            if (connectSdkDevice.mThingsDevice != null) {
                RegistrationDetector.getInstance().notifyRegisterDevice(ThingsModel.ServiceType.SMART_TV, connectSdkDevice.mThingsDevice);
            }
            if (!PollingManager.getInstance().isPolling(POLLING_ID_PING) && mWorkerHandler != null) {
                mWorkerHandler.post(mStartDeviceListenRunnable);
            }
        }

        @Override
        public void onUnregisterDevice(String deviceId) {
            final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            if (connectSdkDevice == null) {
                return;
            }
            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (thingsDevice == null) {
                return;
            }
            try {
                // AI speaker account reset is requested only for web_os_version 6.0 and above. It
                // runs through ControlManager asynchronously, so its result is not awaited here.
                if (ConnectSdkUtils.isSupportedAISpeaker(thingsDevice)) {
                    ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                        @Override
                        public void request(ControlHandler controlHandler) {
                            float aiSpeakerDeviceVersion = thingsDevice.getFloat("web_os_version", 0.0F);
                            if (Float.compare(aiSpeakerDeviceVersion, 6.0F) >= 0) {
                                AccountSyncManager.getInstance().resetDevice(controlHandler, connectSdkDevice.mConnectableDevice,
                                        thingsDevice.getString("device_id_aispeaker", null), thingsDevice.getAlias());
                            }
                        }

                        @Override
                        public void onResponse(String deviceId, ThingsModel.ControlReason reason, Object obj) {
                        }
                    });
                }
                String bssid = thingsDevice.getString("bssid", null);
                if (!TextUtils.isEmpty(bssid)) {
                    AwarenessManager.getInstance().removeMyAp(bssid, deviceId);
                }
                ChannelManager.getInstance().deleteChannelsWithDeviceId(deviceId, null);
                // The Connect SDK store entry is removed so the pairing is not restored. A live
                // device also has its certification cleared first.
                ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
                if (connectSdkDevice.mConnectableDevice != null) {
                    connectSdkDevice.mConnectableDevice.clearCertification();
                    connectableDeviceStore.removeDevice(connectSdkDevice.mConnectableDevice);
                } else {
                    ConnectableDevice connectableDevice = connectableDeviceStore.getDevice(ThingsDevice.getServiceId(deviceId));
                    if (connectableDevice != null) {
                        connectableDeviceStore.removeDevice(connectableDevice);
                    }
                }
                DeviceManager.getInstance().removeDevice(deviceId);
                // A device still present in discovery stays in the map as an unregistered,
                // disconnected TV offering only the register feature. A device known only from
                // storage is removed from the map and reported as removed.
                if (connectSdkDevice.mConnectableDevice != null) {
                    thingsDevice.setIsRegistered(false);
                    thingsDevice.clearFeature();
                    thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true,
                            new ThingsFeature.RegisterValue(0, 0)));
                    thingsDevice.clearData();
                    // The alias goes back to the device name because the registration-specific
                    // alias data was cleared just above.
                    thingsDevice.setAlias(thingsDevice.getName());
                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                    thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
                    connectSdkDevice.clearInfosFromSdk();
                    if (mListener != null) {
                        mListener.onDeviceUpdated(thingsDevice);
                    }
                } else if (mConnectSdkDevices.remove(deviceId) != null) {
                    if (mListener != null) {
                        mListener.onDeviceRemoved(deviceId);
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        // Delegates to handler methods so the register manager shares the same update path as
        // discovery events.
        @Override
        public void onUpdateDeviceAlias(String deviceId, boolean isSupportAISpeaker, boolean isRegisterAccount, boolean isForceUpdate) {
            updateDeviceAlias(deviceId, isSupportAISpeaker, isRegisterAccount, isForceUpdate);
        }

        @Override
        public void onUpdateDeviceState(ThingsDevice device, ThingsModel.ConnectionState connectionState) {
            updateDeviceState(device, connectionState);
        }

        @Override
        public void onUpdateDeviceDeatilState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState) {
            updateDeviceDetailState(thingsDevice, connectionState, detailState);
        }

        @Override
        public void onUpdateFeature(ThingsDevice device, ThingsFeature.Feature feature) {
            updateFeature(device, feature);
        }
    };


//-------------------------------AccountListener-----------------------------------//
    private AccountManager.IAccountManager mAccountListener = new AccountManager.IAccountManager() {
        @Override
        public void onTokenUpdated(ThingsModel.AccountType accountType) {
        }

        @Override
        public void onTokenExpired(ThingsModel.AccountType accountType) {
        }

        @Override
        public void onAccountInfoChanged(ThingsModel.AccountType accountType) {
        }

        @Override
        public void onLoginStatusChanged(ThingsModel.AccountType accountType, ThingsModel.AccountStatus accountStatus) {
            // Only SOLNOLIA account changes matter here; other account types are ignored.
            if (!ThingsModel.AccountType.SOLNOLIA.equals(accountType)) return;
            if (CLog.sIsEnabled) CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType + ", accoutStatus: " + accountStatus);
            if (ThingsModel.AccountStatus.LOGIN == accountStatus) {
                if (mConnectSdkDevices.isEmpty()) return;

                boolean isRegisteredAny = false;
                // Iterates a snapshot so concurrent changes to the table do not disturb the loop.
                List<ConnectSdkDevice> devices = new ArrayList<>(mConnectSdkDevices.values());
                for (ConnectSdkDevice sdkDevice : devices) {
                    ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
                    if (thingsDevice == null) continue;
                    if (thingsDevice.isRegistered()) {
                        isRegisteredAny = true;
                        break;
                    }
                }
                // Rediscovery and the name sync run only if at least one known device is
                // registered; the name sync is delayed 500 ms after discovery starts.
                if (isRegisteredAny) {
                    // 30*1000 = 30000 ms passed to startInternalDiscovery.
                    startInternalDiscovery(30*1000);
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                syncDeviceName(true);
                            }
                        }, 500);
                    }
                }
            } else if (ThingsModel.AccountStatus.LOGOUT == accountStatus) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            List<ConnectSdkDevice> devices = new ArrayList<>(mConnectSdkDevices.values());
                            for (ConnectSdkDevice sdkDevice : devices) {
                                // On logout only devices whose SDK link is connected are removed;
                                // disconnected entries stay in the table.
                                if (!sdkDevice.isConnected()) continue;
                                ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
                                if (thingsDevice == null) continue;
                                removeDevice(thingsDevice.getDeviceId());
                            }
                        }
                    });
                }
            }
        }
    };

//-------------------------------ServiceInfoListener-----------------------------------//
    private ServiceInfoManager.IServiceInfoManager mServiceInfoManager = new ServiceInfoManager.IServiceInfoManager() {
        @Override
        public void onServiceInfoAdded(ServiceInfoManager.Info info) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onServiceInfoAdded");
            if (info != null && SOLNOLIA_PACKAGE.equals(info.packageName)) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }

        @Override
        public void onServiceInfoRemoved(ServiceInfoManager.Info info) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onServiceInfoRemoved");
        }
    };


    private ThingsModel.ControlReason allowMediaShare(String deviceId, ThingsFeature.MediaShareAllow isAllow) {
        if (deviceId == null || isAllow == null) {
            CLog.w(TAG, "allowMediaShare null parameter deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ConnectSdkDevice sdkDevice = mConnectSdkDevices.get(deviceId);
        if (sdkDevice == null || sdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "allowMediaShare device not founded deviceId: " + deviceId + ", connectSdkDevice: " + sdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
        // Media share can be set only when the device already exposes this feature; otherwise the
        // control is reported as not supported.
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.allow.mediashare");
        if (feature == null) return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;

        if (CLog.sIsEnabled) CLog.d(TAG, "allowMediaShare isAllow: " + isAllow.getValue());
        // The value is stored both as raw device data and as the feature object before persisting,
        // so both views agree.
        thingsDevice.putData("is_allow_media_share", isAllow.getValue().getValue());
        thingsDevice.getFeatures().put("feature.allow.mediashare", isAllow);

        DeviceManager.getInstance().updateDevice(thingsDevice);

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(deviceId, isAllow);
        }
        return ThingsModel.ControlReason.SUCCESS;
    }


    private void checkAndUpdateForBssid(ConnectSdkDevice sdkDevice, ConnectableDevice connectableDevice) {
        if (sdkDevice == null || connectableDevice == null) {
            CLog.w(TAG, "checkAndUpdateForBssid sdkDevice: " + sdkDevice + ", connectableDevice: " + connectableDevice);
            return;
        }
        ThingsDevice thingsDevice = sdkDevice.mThingsDevice;
        // Address and AP tracking apply only to registered devices.
        if (thingsDevice == null || !thingsDevice.isRegistered()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "checkAndUpdateForBssid device not registered");
            return;
        }

        boolean needUpdate = false;
        String ipAddress = thingsDevice.getString("tv_ipaddress", null);
        // The stored address is replaced only when both the stored and the new address are present
        // and differ, ignoring case; a missing stored address is never filled here.
        if (ipAddress != null && connectableDevice.getIpAddress() != null &&
                !ipAddress.equalsIgnoreCase(connectableDevice.getIpAddress())) {
            thingsDevice.putData("tv_ipaddress", connectableDevice.getIpAddress());
            updateServiceId(sdkDevice, connectableDevice.getIpAddress());
            needUpdate = true;
        }

        String deviceBssid = thingsDevice.getString("bssid", null);
        String curBssid = ConnectSdkUtils.getCurrentBssid();
        // An empty current BSSID leaves the stored one untouched. On change the old AP link is
        // removed before the new one is added, so the device is tied to only the current AP.
        if (!TextUtils.isEmpty(curBssid) && !curBssid.equalsIgnoreCase(deviceBssid)) {
            if (CLog.sIsEnabled) CLog.d(TAG, "handleConnectableDevice devicebssid: " + deviceBssid + ", curentbssid: " + curBssid);
            thingsDevice.putData("bssid", curBssid);
            if (!TextUtils.isEmpty(deviceBssid)) {
                AwarenessManager.getInstance().removeMyAp(deviceBssid, thingsDevice.getDeviceId());
            }
            AwarenessManager.getInstance().addMyAp(curBssid, thingsDevice.getDeviceId());
            needUpdate = true;
        }

        // Persists at most once even when both the address and the BSSID changed.
        if (needUpdate) {
            DeviceManager.getInstance().updateDevice(thingsDevice);
        }
    }


    private void clearDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "clearDevices");
        List<String> devices;
        // The ids are copied and the table cleared under one lock, so listener callbacks below run
        // outside the lock and see an already empty table.
        synchronized (mConnectSdkDevices) {
            devices = new ArrayList<>(mConnectSdkDevices.keySet());
            mConnectSdkDevices.clear();
        }
        if (mListener != null) {
            for (String deviceId : devices) {
                mListener.onDeviceRemoved(deviceId);
            }
        }
    }


    private boolean connectDeviceSync(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "connectDeviceSync device is null");
            return false;
        }
        AccountManager accountManager = AccountManager.getInstance();
        // Connecting requires a SOLNOLIA login.
        if (!accountManager.isLogin(ThingsModel.AccountType.SOLNOLIA)) {
            CLog.w(TAG, "connectDeviceSync not login");
            return false;
        }
        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "connectDeviceSync thingsDevice is null");
            return false;
        }
        // A device that is mid-registration counts as success so a second connect is not started
        // over it.
        if (ThingsModel.DetailState.REGISTERING.equals(thingsDevice.getDetailState())) {
            if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync device registering");
            return true;
        }
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.power");
        if (feature instanceof ThingsFeature.Power) {
            ThingsFeature.Power power = (ThingsFeature.Power)feature;
            // Skips connecting when the cached power feature reads ON and the SDK link is already
            // up.
            if (ThingsFeature.PowerValue.ON.equals(power.getValue()) && connectableDevice.isConnected()) {
                if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync connected");
                return true;
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync connect start device: " + connectableDevice.getId());
        // Already connected but power not known ON: refresh features instead of reconnecting, and
        // return without waiting.
        if (connectableDevice.isConnected()) {
            getFeatures(connectSdkDevice);
            return true;
        }
        // Captured so the listener callbacks, which run on another thread, can notify this exact
        // thread while it waits below.
        final Thread thread = Thread.currentThread();

        connectableDevice.addListener(new ConnectableDeviceListener(){
            @Override
            public void onDeviceReady(ConnectableDevice connectableDevice) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onDeviceReady device: " + connectableDevice.getId());
                if (thingsDevice.isRegistered()) {
                    getFeatures(connectSdkDevice);
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice connectableDevice) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onDeviceDisconnected device: " + connectableDevice.getId());
                unsubscribe(connectSdkDevice);
                unsubscribeAllWithDataChannel(thingsDevice.getDeviceId());

                if (connectableDevice != null) {
                    connectableDevice.removeListener(this);
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onDeviceDisconnected(ConnectableDevice connectableDevice, ServiceCommandError error) {
                // Only the overload carrying an error is handled here; the plain disconnect
                // callback does the unsubscribe and wake-up.
                if (error == null) return;
                handlingConnectSdkError(connectableDevice, error);
            }

            @Override
            public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onPairingRequired device: " + connectableDevice.getId() + ", service: " + deviceService + ", pairingType: " + pairingType);
                if (thingsDevice.isRegistered()) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as the synchronous path: skip the update and
                                // notification when the device is already DISCONNECTED with
                                // REGISTRATION_FAILED.
                                if (ThingsModel.ConnectionState.DISCONNECTED != thingsDevice.getConnectionState() ||
                                        ThingsModel.DetailState.REGISTRATION_FAILED != thingsDevice.getDetailState()) {
                                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                                    thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                                    thingsDevice.putData("registration_failed", Boolean.TRUE);

                                    DeviceManager.getInstance().updateDevice(thingsDevice);

                                    if (mListener != null) {
                                        mListener.onDeviceUpdated(thingsDevice);
                                    }
                                }
                            }
                        });
                    }
                    // Disconnects only for registered devices; for an unregistered device the
                    // pairing request is left to proceed and only the waiting thread is woken.
                    if (connectableDevice != null) {
                        connectableDevice.disconnect();
                    }
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onConnectionFailed(final ConnectableDevice connectableDevice, ServiceCommandError error) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onConnectionFailed device: " + connectableDevice.getId() + ", error: " + error);
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The device id is rebuilt from the SMART_TV service type and the SDK
                            // id, the same pair createThingsDevice uses, so it matches the key of
                            // the failed device.
                            removeDevice(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId()));
                        }
                    });
                }
                if (connectableDevice != null) {
                    connectableDevice.removeListener(this);
                }
                synchronized (thread) {
                    try {
                        thread.notifyAll();
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            @Override
            public void onCapabilityUpdated(ConnectableDevice connectableDevice, List<String> list, List<String> list1) {
            }
        });

        AwarenessManager awareManager = AwarenessManager.getInstance();
        // The listen runnable is scheduled only while the screen is on and the ping poll is not
        // already running.
        if (awareManager.isScreenOn() && !PollingManager.getInstance().isPolling(POLLING_ID_PING)) {
            if (mWorkerHandler != null) {
                // Removing before posting keeps at most one pending StartDeviceListenRunnable, so
                // repeated connect attempts restart the 5 second delay instead of stacking runs.
                mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                mWorkerHandler.postDelayed(mStartDeviceListenRunnable, 5000);
            }
        }
        // A nonzero result from isSameUuid is the only path that connects; a zero result marks the
        // device as failed registration and returns false without waiting.
        if (isSameUuid(connectableDevice) != DIFFERNT_UUID) {
            connectableDevice.setPairingType(DeviceService.PairingType.PIN_CODE);
            if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTED) {
                updateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTING);
            }
            connectableDevice.connect();
        } else {
            // Writes and notifies only when either state differs, so repeating this path does not
            // send duplicate updates to DeviceManager or the listener.
            if (ThingsModel.ConnectionState.DISCONNECTED != thingsDevice.getConnectionState() ||
                    ThingsModel.DetailState.REGISTRATION_FAILED != thingsDevice.getDetailState()) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                thingsDevice.putData("registration_failed", Boolean.TRUE);

                DeviceManager.getInstance().updateDevice(thingsDevice);
                if (mListener != null) {
                    mListener.onDeviceUpdated(thingsDevice);
                }
            }
            return false;
        }

        // Block until a listener callback notifies this thread or the timeout passes
        synchronized (thread) {
            try {
                // Waits on the calling thread's own monitor; the listener callbacks wake it via
                // notifyAll on the same Thread object. The 15 second timeout bounds the wait if no
                // callback ever arrives.
                thread.wait(CONNECT_TIMEOUT);
            } catch (InterruptedException e) {
                CLog.exception(TAG, e);
            }
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "connectDeviceSync connection state: " + thingsDevice.getConnectionState());
        // Success is judged only by the device's connection state after waking, not by which
        // callback woke the thread, so a timeout or a failure callback both yield false unless the
        // state became CONNECTED.
        if (thingsDevice.getConnectionState() == ThingsModel.ConnectionState.CONNECTED) {
            return true;
        }
        return false;
    }


    private ThingsDevice createThingsDevice(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "createThingsDevice connectableDevice is null");
            return null;
        }

        String deviceName = ConnectSdkUtils.getDeviceName(connectableDevice);
        ThingsDevice thingsDevice = new ThingsDevice(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId(), ThingsModel.DeviceType.TV,
                deviceName, connectableDevice.getModelName(), connectableDevice.getModelNumber(), deviceName);
        // New devices start as local, online and registerable but not yet registered; registration
        // state is set elsewhere.
        thingsDevice.setIsLocal(true);
        thingsDevice.setIsOnline(true);
        thingsDevice.setIsSupportRegister(true);
        thingsDevice.setIsRegistered(false);

        return thingsDevice;
    }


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
                        controlHandler.setData(KEY_FIND_DEVICE, true);
                        controlHandler.notifyPrepare(TAG_WAIT_FIND_DEVICE);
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
                        controlHandler.setData(KEY_FIND_DEVICE, true);
                        controlHandler.notifyPrepare(TAG_WAIT_FIND_DEVICE);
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
                controlHandler.setData(KEY_FIND_DEVICE, false);
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.addListener(listener);
                    // The wait below runs only when mDiscoveryManager is set; otherwise
                    // key_find_device keeps the false stored above and the result is
                    // DEVICE_NOT_FOUND.
                    mDiscoveryManager.start("connectsdk_find_device", 30000L);
                    controlHandler.waitPrepare(30000L, TAG_WAIT_FIND_DEVICE);
                }
                // A match within the 30000 ms window gives SUCCESS; a timeout leaves the flag
                // false and gives DEVICE_NOT_FOUND.
                reason = (boolean) controlHandler.getData(KEY_FIND_DEVICE) ? ThingsModel.ControlReason.SUCCESS : ThingsModel.ControlReason.DEVICE_NOT_FOUND;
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
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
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

            ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, TIMEOUT_WAIT_FIND_BLE);
            controlHandler.waitPrepare(TIMEOUT_WAIT_FIND_BLE, TAG_WAIT_FIND_BLE);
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
        LBSManager.LBSDevice lbsDevice = (LBSManager.LBSDevice)controlHandler.getData(KEY_BLE_FIND_DEVICE);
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



    private void getFeatures(ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "getFeatures connectSdkDevice is null");
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "getFeatures thingsDevice is null");
            return;
        }

        // Power ON is reported right away, before the queued feature query completes, because the
        // device is reachable at this point.
        ThingsFeature.Power power = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
        thingsDevice.addFeature(power);

        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
        }

        // 1. getFeature
        if (mWorkerHandler != null && thingsDevice.isRegistered()) {
            final String deviceId = thingsDevice.getDeviceId();
            mWorkerHandler.post(new ConnectSdkModelStatus.GetFeaturesRunnable(thingsDevice.getDeviceId(),
                    thingsDevice, connectSdkDevice.mConnectableDevice, mLaunchAppName, mLaunchAppStatus, new ConnectSdkModelStatus.GetFeaturesRunnable.Listener() {
                        @Override
                        public Context getContext() {
                            return mContext;
                        }

                        @Override
                        public void finish(final List<ThingsFeature.Feature> features, final Hashtable<String, AppInfo> appInfos,
                                           final Hashtable<String, String> externalInputs, final Hashtable<String, ChannelInfo> channels) {

                            // The feature query runs later on the worker thread, so the device may
                            // have been unregistered meanwhile. In that case none of the results
                            // are applied.
                            if (isDeviceUnregistered(deviceId)) {
                                return;
                            }

                            // The channel mode is recorded only when the device's stored country
                            // is "JP", compared without case. Every other region skips the channel
                            // mode bookkeeping but still adds the channel feature.
                            boolean isJapan = COUNTRY_CODE_JP.equalsIgnoreCase(thingsDevice.getString("country", null));
                            if (features != null) {
                                // 1-1. add feature
                                for (final ThingsFeature.Feature feature : features) {
                                    // Save channel mode id for region JP.
                                    if (isJapan && feature instanceof ThingsFeature.Channel) {
                                        ThingsFeature.ChannelValue channelValue = ((ThingsFeature.Channel) feature).getValue();
                                        if (channelValue != null) {
                                            thingsDevice.putData("channel_mode", channelValue.getChannelModeId());
                                            connectSdkDevice.mControlChannelMode = ConnectSdkUtils.convertJpChannelModeId(channelValue.getChannelModeId());
                                        }
                                    }

                                    thingsDevice.addFeature(feature);

                                    if (mListener != null) {
                                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                    }
                                }
                            }

                            // 1-2. app info
                            if (appInfos != null) {
                                // Each non-null map replaces the cached app list in full, so apps
                                // no longer reported by the TV are dropped. A null result leaves
                                // the previous cache untouched rather than clearing it.
                                connectSdkDevice.mAppInfos.clear();
                                connectSdkDevice.mAppInfos.putAll(appInfos);
                            }

                            // 1-3. external inputs
                            if (externalInputs != null) {
                                connectSdkDevice.mExternalNames.clear();
                                connectSdkDevice.mExternalNames.putAll(externalInputs);
                            }

                            // 1-4. channel
                            if (channels != null) {
                                connectSdkDevice.mChannelInfos.clear();
                                connectSdkDevice.mChannelInfos.putAll(channels);
                            }

                            // 1-5. subscribe
                            if (mIsActive) {
                                subscribe(connectSdkDevice);
                            }

                            // 1-6. registration BLE Wakeup
                            if (thingsDevice.getBoolean("supported_ble_wakeup", false)) {
                                ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                                    @Override
                                    public void request(final ControlHandler handler) {
                                        // If the first BLE wakeup registration does not return
                                        // SUCCESS, it is tried exactly once more. The final result
                                        // is only logged, and onResponse ignores it.
                                        ThingsModel.ControlReason resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        if (resultWakeup != ThingsModel.ControlReason.SUCCESS) {
                                            if (CLog.sIsEnabled) {
                                                CLog.d(TAG, "getFeatures retry registrationBLEWakeup");
                                            }
                                            resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        }

                                        if (CLog.sIsEnabled) {
                                            CLog.d(TAG, "getFeatures resultWakeup: " + resultWakeup);
                                        }
                                    }

                                    @Override
                                    public void onResponse(String id, ThingsModel.ControlReason result, Object data) {

                                    }
                                });
                            }

                            // Store ClientKey and User Info into HomeConnectManager
                            if (mDiscoveryManager != null) {
                                ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
                                if (connectableDeviceStore != null) {
                                    // The client key is looked up by service id and passed to
                                    // HomeConnectManager along with this phone's device name and
                                    // the TV's webOS version, which defaults to 0.0 when it is
                                    // absent.
                                    String clientKey = connectableDeviceStore.getClientKey(thingsDevice.getServiceId());
                                    HomeConnectManager.getInstance().setUserInfo(mContext, connectSdkDevice.mConnectableDevice, clientKey, DeviceNameManager.getInstance().getDeviceName(), null, thingsDevice.getServiceId(), thingsDevice.getFloat("web_os_version", 0.0f));
                                }
                            }
                        }

                        @Override
                        public void onChannelUpdated(boolean isAir) {
                            if (mListener != null) {
                                mListener.onChannelUpdated(thingsDevice.getDeviceId(), isAir);
                            }
                        }
                    }, null));
        }

        // 2. update connection state
        if (mWorkerHandler != null) {
            final String deviceId = thingsDevice.getDeviceId();
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // This is the same check, because this runnable is also queued and may run
                        // after the device is unregistered.
                        if (isDeviceUnregistered(deviceId)) {
                            return;
                        }

                        // The connection state is set on the worker thread, after the feature
                        // request posted above, so it is ordered behind it in the handler queue.
                        updateDeviceState(connectSdkDevice.mThingsDevice, ThingsModel.ConnectionState.CONNECTED);

                        String mac = thingsDevice.getString("mac_address", null);
                        // The MAC address is looked up only once, while the device has no stored
                        // "mac_address".
                        if (mac == null) {
                            updateMacAddress(connectSdkDevice);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        // 3. subscribe host message
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ConnectSdkSubscription.getInstance().subscribeHostMessage(connectSdkDevice.mConnectableDevice, new ResponseListener<Object>() {
                        @Override
                        public void onSuccess(final Object object) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "subscribeHostMessage Listener object: " + object);
                            }

                            // Only JSON object payloads carry a host message, and anything else is
                            // ignored.
                            if (!(object instanceof JSONObject)) {
                                return;
                            }

                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "object: " + object.toString());
                            }
                            final String payload = ((JSONObject) object).optString("hostMessage");
                            // The TV reports a refused pairing through this host message text. The
                            // device is disconnected and then marked DISCONNECTED and
                            // REGISTRATION_FAILED, with a persistent "registration_failed" flag
                            // that handleConnectableDevice later honours.
                            if ("User denied access".equalsIgnoreCase(payload)) {
                                ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
                                if (connectableDevice != null) {
                                    connectableDevice.disconnect();
                                }

                                if (mWorkerHandler != null) {
                                    mWorkerHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                                            if (thingsDevice != null) {
                                                // The update and listener callback happen only if
                                                // either state differs, so repeated denial messages
                                                // do not raise duplicate onDeviceUpdated events.
                                                if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED
                                                        || thingsDevice.getDetailState() != ThingsModel.DetailState.REGISTRATION_FAILED) {
                                                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                                                    thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                                                    thingsDevice.putData("registration_failed", Boolean.TRUE);
                                                    DeviceManager.getInstance().updateDevice(thingsDevice);
                                                    if (mListener != null) {
                                                        mListener.onDeviceUpdated(thingsDevice);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                            // DO NOTHING
                        }
                    });
                }
            });
        }
    }



    private LBSManager.LBSDevice getLBSDevice(ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "getLBSDevice connectSdkDevice is null");
            return null;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "getLBSDevice thingsDevice is null");
            return null;
        }

        // find by service id (bt mac address)
        LBSManager.LBSDevice lbsDevice = null;
        if (ConnectSdkUtils.isMacAddress(thingsDevice.getServiceId())) {
            lbsDevice = LBSManager.getInstance().getDevice(thingsDevice.getServiceId());
        }

        // find by bluetooth mac address of the connectable device
        if (lbsDevice == null) {
            if (connectSdkDevice.mConnectableDevice != null && connectSdkDevice.mConnectableDevice.getBluetoothMac() != null) {
                lbsDevice = LBSManager.getInstance().getDevice(connectSdkDevice.mConnectableDevice.getBluetoothMac());
            }
        }

        if (lbsDevice != null) {
            return lbsDevice;
        }

        // As a last resort, all LBS devices are scanned. Matching is by registered BT address
        // against the id, then Wi-Fi MAC against the P2P address, then P2P MAC against the P2P
        // address. The first device that matches any rule wins, in list order.
        List<LBSManager.LBSDevice> lbsDevices = LBSManager.getInstance().getDevices();
        if (lbsDevices != null && !lbsDevices.isEmpty()) {
            String mac = thingsDevice.getString("mac_address", null);
            String p2pMac = thingsDevice.getString("p2p_mac_address", null);
            // When no P2P MAC is stored, it is derived from the Wi-Fi MAC. A null Wi-Fi MAC is
            // passed through as is.
            if (TextUtils.isEmpty(p2pMac)) {
                p2pMac = NetworkUtil.getWiFiToP2PMacAddress(mac);
            }
            String btMac = thingsDevice.getString("registered_bt_address", null);

            for (LBSManager.LBSDevice lbsDev : lbsDevices) {
                if (btMac != null && btMac.equalsIgnoreCase(lbsDev.id)) {
                    lbsDevice = lbsDev;
                    break;
                } else if (mac != null && mac.equalsIgnoreCase(lbsDev.p2pAddress)) {
                    lbsDevice = lbsDev;
                    break;
                } else if (p2pMac != null && p2pMac.equalsIgnoreCase(lbsDev.p2pAddress)) {
                    lbsDevice = lbsDev;
                    break;
                }
            }
        } else {
            CLog.d(TAG, "getLBSDevice getDevices is empty");
        }


        return lbsDevice;
    }


    private ConnectableDevice getMatchedConnectableDevice(String btMacAddress, String macAddress) {
        // At least one address is needed. With both null there is nothing to compare, so no device
        // is matched.
        if (btMacAddress == null && macAddress == null) {
            CLog.w(TAG, "getMatchedConnectableDevice lbsDevice leak info"
                    + " btMacAddress: " + btMacAddress + ", macAddress: " + macAddress);
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getMatchedConnectableDevice btMacAddress: " + btMacAddress + ", macAddress: " + macAddress);
        }

        ConnectableDevice device = null;
        Map<String, ConnectableDevice> deviceMap = mDiscoveryManager.getCompatibleDevices();
        if (deviceMap != null && !deviceMap.isEmpty()) {
            // The map values are copied first so iteration does not walk the discovery manager's
            // live collection.
            ArrayList<ConnectableDevice> devices = new ArrayList<>(deviceMap.values());
            for (ConnectableDevice connectableDevice : devices) {
                // Devices without any service are skipped even if their addresses match.
                if (connectableDevice.isEmptyService()) {
                    continue;
                }

                // For each device, a BT address match (device id or Bluetooth MAC) is checked
                // before the Wi-Fi MAC. The Wi-Fi MAC is resolved from the device's IP through the
                // network manager's address table.
                if (btMacAddress != null) {
                    if (btMacAddress.equalsIgnoreCase(connectableDevice.getId())) {
                        device = connectableDevice;
                        break;
                    }

                    if (btMacAddress.equalsIgnoreCase(connectableDevice.getBluetoothMac())) {
                        device = connectableDevice;
                        break;
                    }
                }

                if (macAddress != null) {
                    String ipAddress = connectableDevice.getIpAddress();
                    String mac = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, ipAddress);
                    if (macAddress.equalsIgnoreCase(mac)) {
                        device = connectableDevice;
                        break;
                    }
                }
            }
        } else {
            CLog.w(TAG, "getMatchedConnectableDevice deviceMap is empty");
        }

        return device;
    }



    private void handleConnectableDevice(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "handleConnectableDevice connectableDevice is null");
            return;
        }

        final boolean isLoggedIn = AccountManager.getInstance().isLogin(ThingsModel.AccountType.SOLNOLIA);
        final String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId());
        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        // A logged-in, registered entry whose new id is not a MAC address may need its device id
        // migrated. When updateDeviceId reports that it handled this, the rest of processing is
        // skipped.
        if (isLoggedIn && connectSdkDevice != null) {
            final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (!ConnectSdkUtils.isMacAddress(connectableDevice.getId()) && thingsDevice != null && thingsDevice.isRegistered()) {
                if (updateDeviceId(connectableDevice)) {
                    return;
                }
            }
        }

        try {
            if (connectSdkDevice != null) {
                long diff = System.currentTimeMillis() - connectSdkDevice.mUpdatedTime;
                // Rediscovery of a device already in the map within 1000 ms of its last update is
                // ignored. Without this, repeated discovery events for the same device would rerun
                // the whole connect, subscribe and rename path back to back.
                if (diff < 1000) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleConnectableDevice update id: " + connectableDevice.getId() + ", name: " + connectableDevice.getFriendlyName());
                }

                connectSdkDevice.mUpdatedTime = System.currentTimeMillis();
                connectSdkDevice.mConnectableDevice = connectableDevice;

                if (isLoggedIn) {
                    final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                    if (thingsDevice != null) {
                        if (ConnectSdkUtils.isWebOSTV(connectableDevice)) {
                            // The launch feature is replaced directly in the feature map with the
                            // current app name and status, without a listener callback.
                            thingsDevice.getFeatures().put("feature.launch", new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus));
                        }

                        if (thingsDevice.isRegistered()) {
                            notifyPowerOnBLEWakeup(thingsDevice.getServiceId());

                            checkAndUpdateForBssid(connectSdkDevice, connectableDevice);

                            // A changed friendly name on a registered device is persisted through
                            // DeviceManager. For an unregistered device, below, only the listener
                            // is told.
                            if (!thingsDevice.getName().equals(connectableDevice.getFriendlyName())) {
                                thingsDevice.setName(connectableDevice.getFriendlyName());
                                DeviceManager.getInstance().updateDevice(thingsDevice);
                            }

                            // A device that was denied access stays failed on rediscovery. Its
                            // state is re-asserted and the method returns before connecting or
                            // subscribing, though the deferred listen step at the end still runs.
                            if (thingsDevice.getBoolean("registration_failed", false)) {
                                if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED
                                        || thingsDevice.getDetailState() != ThingsModel.DetailState.REGISTRATION_FAILED) {
                                    thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                                    thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
                                    if (mListener != null) {
                                        mListener.onDeviceUpdated(thingsDevice);
                                    }
                                }

                                return;
                            }

                            // Supported features are computed once and kept. They are filled only
                            // while the list is empty, and a null result leaves it empty for the
                            // next pass.
                            if (thingsDevice.getSupportedFeatures().isEmpty()) {
                                List<ThingsFeature.Feature> features = ConnectSdkModelStatus.getSupportedFeature(connectableDevice, thingsDevice);
                                if (features != null) {
                                    thingsDevice.setSupportedFeatures(features);
                                }
                            }

                            // connect device
                            connectDeviceSync(connectSdkDevice);

                            // update mode feature
                            if (ConnectSdkUtils.isAPlusTv(thingsDevice)) {
                                updateModeFeature(thingsDevice, APlusTvManager.getInstance().getViewState(connectableDevice));
                            }

                            // subscribe
                            if (mIsActive) {
                                subscribe(connectSdkDevice);
                            }

                        } else {
                            boolean changed = false;

                            if (!thingsDevice.getName().equals(connectableDevice.getFriendlyName())) {
                                thingsDevice.setName(connectableDevice.getFriendlyName());
                                changed = true;
                            }

                            if (changed && mListener != null) {
                                mListener.onDeviceUpdated(thingsDevice);
                            }

                        }
                    } else {
                        CLog.e(TAG, "handleConnectableDevice device: " + connectableDevice.getFriendlyName());
                    }
                }
            } else {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleConnectableDevice add id: " + connectableDevice.getId() + ", name: " + connectableDevice.getFriendlyName());
                }

                connectSdkDevice = new ConnectSdkDevice();
                connectSdkDevice.mUpdatedTime = System.currentTimeMillis();
                connectSdkDevice.mConnectableDevice = connectableDevice;

                final ThingsDevice thingsDevice = createThingsDevice(connectableDevice);
                connectSdkDevice.mThingsDevice = thingsDevice;

                if (thingsDevice == null) {
                    CLog.w(TAG, "handleConnectableDevice create device fail");
                    return;
                }

                // The Bluetooth MAC update runs after the IP update, so when both exist, the
                // Bluetooth MAC is the value the service id ends up with.
                if (connectableDevice.getIpAddress() != null) {
                    updateServiceId(connectSdkDevice, connectableDevice.getIpAddress());
                }

                if (connectableDevice.getBluetoothMac() != null) {
                    updateServiceId(connectSdkDevice, connectableDevice.getBluetoothMac());
                }

                // The entry goes into the map only after a device was created. A creation failure
                // returns above, so a later discovery retries the add.
                mConnectSdkDevices.put(thingsDevice.getDeviceId(), connectSdkDevice);

                // A new device starts with a registration feature of (0, 0).
                thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true, new ThingsFeature.RegisterValue(0, 0)));

                if (mListener != null) {
                    mListener.onDeviceAdded(thingsDevice);
                }

                boolean autoRegi = false;
                // A MAC-shaped id can match an already-registered SEAMLESS device with the same
                // id. In that case it is registered automatically, copying the account, AI speaker
                // and account-registration flags, and no notification is shown.
                if (isLoggedIn && ConnectSdkUtils.isMacAddress(connectableDevice.getId())) {
                    final String seamlessDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, connectableDevice.getId());
                    ThingsDevice seamlessDevice = DeviceManager.getInstance().getDevice(seamlessDeviceId);
                    if (seamlessDevice != null && seamlessDevice.isRegistered()) {
                        autoRegi = true;

                        if (seamlessDevice.getBoolean("data_support_account", false)) {
                            thingsDevice.putData("is_support_account_sync", Boolean.TRUE);
                        }
                        if (seamlessDevice.getBoolean("data_aispeaker_supported", false)) {
                            thingsDevice.putData("is_support_aispeaker", Boolean.TRUE);
                        }
                        if (seamlessDevice.getBoolean("data_is_register_account", false)) {
                            thingsDevice.putData("is_register_account", Boolean.TRUE);
                        }

                        final boolean isRegisteredAISpeaker = seamlessDevice.getBoolean("data_aispeaker_supported", false);
                        final boolean isRegisteredAccount = seamlessDevice.getBoolean("data_is_register_account", false);
                        updateDeviceAlias(thingsDevice.getDeviceId(), isRegisteredAISpeaker, isRegisteredAccount, false);

                        storeDevice(connectSdkDevice);
                    }
                }

                if (!autoRegi) {
                    // Otherwise the user is asked through a notification. Registration starts only
                    // on OK, as a control request, and cancelling does nothing.
                    NotificationManager.getInstance().makeRegistrationNotification(thingsDevice.getDeviceId(), thingsDevice, new NotificationManager.IOnResult() {
                        @Override
                        public void onOk() {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "makeNotification onOk");
                            }

                            ControlManager.IControl iControl = new ControlManager.IControl() {
                                @Override
                                public void request(ControlHandler handler) {
                                    registerDevice(handler, thingsDevice.getDeviceId(), null);
                                }

                                @Override
                                public void onResponse(String id, ThingsModel.ControlReason result, Object data) {
                                    if (CLog.sIsEnabled) {
                                        CLog.d(TAG, "makeRegistrationNotification id: " + id + ", reason: " + result);
                                    }
                                }
                            };
                            ControlManager.getInstance().requestControl(iControl);
                        }

                        @Override
                        public void onCancel() {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "makeNotification onCancel");
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // This runs on every call that reaches this point, including the add and update paths,
        // when logged in, the screen is on and ping polling is idle. Removing before posting keeps
        // a single pending device-listen start, and each new discovery pushes it back to 5 seconds
        // (5 * 1000 ms) from the latest call.
        if (isLoggedIn && AwarenessManager.getInstance().isScreenOn()) {
            if (!PollingManager.getInstance().isPolling(POLLING_ID_PING)) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStartDeviceListenRunnable);
                    mWorkerHandler.postDelayed(mStartDeviceListenRunnable, 5 * 1000);
                }
            }
        }
    }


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
        if (detailMessage.endsWith(EXCEPTION_CONNECTION_FAIL_ECONNREFUSED) ||
                detailMessage.endsWith(EXCEPTION_CONNECTION_RESET) ||
                EXCEPTION_HOST_UNREACHABLE.equalsIgnoreCase(detailMessage)) {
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
            return UNKNOWN;
        }
        final DeviceService deviceService = device.getServiceByName("webOS TV");
        final WebOSTVService webOSTVService = (deviceService instanceof WebOSTVService)
                ? (WebOSTVService) deviceService
                : null;

        if (webOSTVService == null || webOSTVService.getServiceDescription() == null) {
            CLog.w(TAG, "isSameUuid invalid webOSTvservice info " + webOSTVService);
            return UNKNOWN;
        }

        int result = DIFFERNT_UUID;
        final String foundServiceUuid = webOSTVService.getServiceDescription().getUUID();
        if (TextUtils.isEmpty(foundServiceUuid)) {
            CLog.w(TAG, "isSameUuid foundServiceUuid is empty");
            return UNKNOWN;
        }
        try {
            final ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager
                    .getConnectableDeviceStore();
            if (connectableDeviceStore == null) {
                return UNKNOWN;
            }
            JSONObject services = connectableDeviceStore
                    .getDeviceServices(device.getId());
            if (services == null) {
                CLog.w(TAG, "isSameUuid services is null " + device.getId());
                return UNKNOWN;
            }
            Iterator<String> uuids = services.keys();
            if (uuids == null) {
                CLog.w(TAG, "isSameUuid uuids is null " + services);
                return UNKNOWN;
            }
            while (uuids.hasNext()) {
                final String storedUuid = uuids.next();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "isSameUuid foundServiceUuid: " + foundServiceUuid + ", storedUuid: " + storedUuid);
                }
                if (foundServiceUuid.equalsIgnoreCase(storedUuid)) {
                    result = SAME_UUID;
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
        controlHandler.setData(KEY_BLE_FIND_DEVICE, lbsDevice);
        controlHandler.notifyPrepare(TAG_WAIT_FIND_BLE);
    }


    private void notifyPowerOnBLEWakeup(final String address) {
        if (TextUtils.isEmpty(address) || mBlePoweronControlHandlers.isEmpty()) {
            return;
        }
        // The key is lowercased to match how powerOnBLEWakeup stores handlers.
        final ControlHandler handler = mBlePoweronControlHandlers.get(address.toLowerCase());
        if (handler == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notifyPowerOnBLEWakeup power on address: " + address);
        }

        handler.setData(KEY_BLE_WAKEUP_RESULT, true);
        handler.notifyPrepare(TAG_WAIT_BLE_WAKE_UP);
    }


    private ThingsModel.ControlReason powerOnBLEWakeup(final ControlHandler controlHandler, final ConnectSdkDevice connectSdkDevice) {
        if (controlHandler == null || connectSdkDevice == null) {
            CLog.w(TAG, "powerOnBLEWakeup null parameter controlHandler: " + controlHandler + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final String registeredBtAddress = (connectSdkDevice.mThingsDevice != null)
                ? connectSdkDevice.mThingsDevice.getString("registered_bt_address", null)
                : null;

        if (registeredBtAddress == null) {
            CLog.w(TAG, "powerOnBLEWakeup not registered");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final String address = registeredBtAddress.toLowerCase();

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
            controlHandler.setData(KEY_BLE_WAKEUP_RESULT, false);
            long startTimeMillis = System.currentTimeMillis();
            controlHandler.setData(KEY_START_TIME_MILLIS, startTimeMillis);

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
                        controlHandler.setData(KEY_BLE_WAKEUP_RESULT, true);
                        controlHandler.notifyPrepare(TAG_WAIT_BLE_WAKE_UP);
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
                        final long startTimeMillis = (Long) controlHandler.getData(KEY_START_TIME_MILLIS);
                        long diff = System.currentTimeMillis() - startTimeMillis;
                        if (diff <= 15000L) {
                            // do not do anything
                        } else if (connectSdkDevice.mConnectableDevice != null) {
                            controlHandler.setData(KEY_BLE_WAKEUP_RESULT, true);
                            controlHandler.notifyPrepare(TAG_WAIT_BLE_WAKE_UP);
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
            boolean isFound = (Boolean) controlHandler.getData(KEY_BLE_WAKEUP_RESULT);
            if (!isFound) {
                controlHandler.waitPrepare(60000L, TAG_WAIT_BLE_WAKE_UP);
            }
            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, propagates without being wrapped. The finally
            // block still runs.
            throw sneakyThrow(thrown);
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
        boolean isFound = (Boolean) controlHandler.getData(KEY_BLE_WAKEUP_RESULT);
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


    /**
     * Registers this phone for BLE wakeup on the TV. Returns DEVICE_NOT_FOUND for null inputs or a
     * device not found over BLE, and CANCELED when the handler is cancelled between steps.
     */
    private ThingsModel.ControlReason registrationBLEWakeup(ControlHandler controlHandler, ConnectSdkDevice connectSdkDevice, boolean enable) {
        if (controlHandler == null || connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "registrationBLEWakeup null parameter controlHandler: " + controlHandler + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        ThingsDevice device = connectSdkDevice.mThingsDevice;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registrationBLEWakeup enable: " + enable + ", device: " + device.getDeviceId());
        }

        String myBtAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT);
        boolean result = wifiWakeupManager.getInstance().registerDevice(controlHandler, connectSdkDevice.mConnectableDevice, myBtAddress);
        // When the wakeup manager accepts the registration directly, the BLE scan and setWakeup
        // steps below are skipped and only the registered address is recorded.
        if (result) {
            // Address precedence: a value already stored on the device wins, then the Bluetooth
            // MAC reported by the connectable device, then the id of an LBS device found by lookup
            // or scan.
            String registered_bt_address = device.getString("registered_bt_address", null);
            if (registered_bt_address == null && connectSdkDevice.mConnectableDevice != null) {
                registered_bt_address = connectSdkDevice.mConnectableDevice.getBluetoothMac();
            }

            if (registered_bt_address != null) {
                device.putData("registered_bt_address", registered_bt_address);
                DeviceManager.getInstance().updateDevice(device);
            } else {
                LBSManager.LBSDevice lbsDevice = getLBSDevice(connectSdkDevice);
                if (lbsDevice == null) {
                    lbsDevice = findLBSDevice(controlHandler, connectSdkDevice);
                }

                if (lbsDevice != null) {
                    device.putData("registered_bt_address", lbsDevice.id);
                    DeviceManager.getInstance().updateDevice(device);
                }
            }

            updateEnableFeatureForPower(device, true);
            return ThingsModel.ControlReason.SUCCESS;
        } else if (!enable) {
            if (mCurrentRegiWakeupHandler == null) {
                CLog.w(TAG, "registrationBLEWakeup no devices are registered");
                return ThingsModel.ControlReason.UNKNOWN;
            } else {
                mCurrentRegiWakeupHandler.cancel();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registrationBLEWakeup cancel success");
                }
                return ThingsModel.ControlReason.SUCCESS;
            }
        }

        ThingsModel.ControlReason controlReason = null;
        LBSManager.LBSDevice lbsDevice;
        // Published so that a later call with enable false can cancel this registration; the
        // finally block clears it on every exit path, including early returns.
        mCurrentRegiWakeupHandler = controlHandler;
        try {
            lbsDevice = getLBSDevice(connectSdkDevice);
            if (lbsDevice == null) {
                lbsDevice = findLBSDevice(controlHandler, connectSdkDevice);
            }

            if (controlHandler.isCanceled()) {
                CLog.w(TAG, "registrationBLEWakeup canceled");
                return ThingsModel.ControlReason.CANCELED;
            }

            if (lbsDevice == null) {
                CLog.w(TAG, "registrationBLEWakeup device not founded");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            } else if (LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo)) {
                lbsDevice = findLBSDevice(controlHandler, connectSdkDevice);
            }

            if (controlHandler.isCanceled()) {
                CLog.w(TAG, "registrationBLEWakeup canceled");
                return ThingsModel.ControlReason.CANCELED;
            }

            // After the rescan, the device must be present, carry advertising info and not
            // advertise wakeup-off; otherwise it counts as not found.
            if (lbsDevice == null || lbsDevice.advertisingInfo == null) {
                CLog.w(TAG, "registrationBLEWakeup device not founded");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            } else if (LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo)) {
                CLog.w(TAG, "registrationBLEWakeup device is off");
                return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }

            ThingsModel.ControlReason setWakeupResult = setWakeup(controlHandler, lbsDevice, true);
            // Cancellation is checked after each blocking step, so a cancel takes priority even
            // over a successful setWakeup result.
            if (controlHandler.isCanceled()) {
                CLog.w(TAG, "registrationBLEWakeup canceled");
                return ThingsModel.ControlReason.CANCELED;
            } else {
                controlReason = setWakeupResult;
            }

            if (setWakeupResult != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "registrationBLEWakeup registration failed setWakeupResult: " + setWakeupResult);
                return setWakeupResult;
            }
        } finally {
            mCurrentRegiWakeupHandler = null;
        }

        // Reached only after setWakeup returned SUCCESS, so lbsDevice is non-null and its id is
        // the address the wakeup was registered for.
        device.putData("registered_bt_address", lbsDevice.id);
        DeviceManager.getInstance().updateDevice(device);
        updateEnableFeatureForPower(device, true);

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registrationBLEWakeup success");
        }

        return controlReason;
    }


    private void removeDevice(final String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "removeDevice deviceId is null");
            return;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (null == connectSdkDevice) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice deviceId: " + deviceId);
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice != null && !thingsDevice.getFeatures().isEmpty()) {
            ThingsFeature.Feature remoteSoundReceiverFeature = thingsDevice.getFeatures().get(
                    ThingsFeature.RemoteSound.getId(ThingsFeature.SubCategoryValue.SOUND_RECEIVER));
            if (remoteSoundReceiverFeature != null) {
                // Feature teardown runs only when a worker handler exists; without one it is
                // skipped silently.
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            RemoteSoundManager.getInstance().cancelRemoteSoundControl(deviceId, connectSdkDevice.mConnectableDevice, ThingsFeature.SubCategoryValue.SOUND_RECEIVER);
                        }
                    });
                }
            }

            ThingsFeature.Feature wifiDisplayFeature = thingsDevice.getFeatures().get(
                    ThingsFeature.Connection.getId(1));
            if (wifiDisplayFeature != null) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            WfdSinkManager.getInstance().forceDisconnect(connectSdkDevice.mThingsDevice);
                        }
                    });
                }
            }
        }

        // A registered device is kept in the map but reset to offline state: its subscriptions are
        // dropped, the connection is closed, and SDK-derived fields are cleared. Only an
        // unregistered device is removed from the map and reported as removed.
        if (thingsDevice != null && thingsDevice.isRegistered()) {
            unsubscribe(connectSdkDevice);
            unsubscribeAllWithDataChannel(thingsDevice.getDeviceId());
            final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
            if (connectableDevice != null && mWorkerHandler != null && connectableDevice.isConnected()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The connection state is checked again on the worker thread because it
                        // may have changed between posting and running.
                        if (connectableDevice != null && connectableDevice.isConnected()) {
                            connectableDevice.disconnect();
                        }
                    }
                });
            }

            // mConnectableDevice is set to null here; requestDataChannel treats that as
            // disconnected and returns DEVICE_NOT_RESPONSE.
            connectSdkDevice.mConnectableDevice = null;
            connectSdkDevice.mUpdatedTime = 0;
            connectSdkDevice.mCurrentChannelModeId = -1;
            connectSdkDevice.mIsSubscribeChannel = false;
            connectSdkDevice.clearInfosFromSdk();

            updateIsOnline(thingsDevice);
            if (mListener != null) {
                mListener.onDeviceUpdated(thingsDevice);
            }
        } else if (mConnectSdkDevices.remove(deviceId) != null) {
            if (mListener != null) {
                mListener.onDeviceRemoved(deviceId);
            }
        }
    }


    /**
     * The discovery store entry is removed asynchronously on the worker, while the local state is
     * removed at once through removeDevice.
     */
    private void removeDeviceForced(final String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "removeDeviceForced deviceId is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDeviceForced deviceId: " + deviceId);
        }

        if (mWorkerHandler != null && mDiscoveryManager != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDiscoveryManager.removeDeviceForced(ThingsDevice.getServiceId(deviceId));
                }
            });
        }

        removeDevice(deviceId);
    }


    private ThingsModel.ControlReason requestDataChannel(final ControlHandler controlHandler, final String deviceId, ConnectableDevice connectableDevice, ThingsFeature.DataChannelFeature dataChannelFeature) {
        if (controlHandler == null || deviceId == null || connectableDevice == null || dataChannelFeature == null) {
            CLog.w(TAG, "requestDataChannel null parameter deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "requestDataChannel device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "requestDataChannel device disconnected");
            return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
        }

        final ThingsFeature.DataChannelValue dataChannelValue = dataChannelFeature.getValue();
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestDataChannel type: " + dataChannelValue.getType());
        }

        if (!ConnectSdkUtils.isWebOSTV(connectableDevice)) {
            CLog.w(TAG, "requestDataChannel not supported TV id: " + connectableDevice.getId());
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        Object serviceObject = connectableDevice.getServiceByName("webOS TV");
        final WebOSTVService service = serviceObject instanceof WebOSTVService ? (WebOSTVService) serviceObject : null;
        if (service == null) {
            CLog.w(TAG, "requestDataChannel service is null");
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        JSONObject params = null;
        // A value that is not valid JSON is logged and the request goes ahead with null params, so
        // it is not rejected.
        if (!TextUtils.isEmpty(dataChannelValue.getValue())) {
            try {
                params = new JSONObject(dataChannelValue.getValue());
            } catch (JSONException e) {
                CLog.exception(TAG, e);
            }
        }

        // Types: 0 one-shot request, 2 subscribe, 3 unsubscribe, 4 unsubscribe all
        String id = (dataChannelValue.getUrl() + params);
        if (dataChannelValue.getType() == 0) {
            service.requestSSG(dataChannelValue.getUrl(), params, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestDataChannel requestSSG onSuccess: " + response);
                    }

                    if (response != null) {
                        controlHandler.setData("response", response);
                    }

                    controlHandler.notifyPrepare("requestSSG");
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestDataChannel requestSSG url: "  + dataChannelValue.getUrl() + " onError: " + error);
                    }

                    if (error != null && error.getPayload() != null) {
                        controlHandler.setData("response", error.getPayload());
                    }

                    controlHandler.notifyPrepare("requestSSG");
                }
            });

            // Blocks the calling thread for up to 5 seconds until either callback calls
            // notifyPrepare. On timeout with no response, this still returns SUCCESS and reports
            // no feature update.
            controlHandler.waitPrepare(5000L, "requestSSG");
            if (controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            Object response = controlHandler.getData("response");
            if (response != null) {
                ThingsFeature.DataChannelFeature dataChannelFeatureForResponse = new ThingsFeature.DataChannelFeature(
                        true,
                        new ThingsFeature.DataChannelValue(1, dataChannelValue.getUrl(), ((JSONObject) response).toString()));
                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureForResponse);
                }
            }

            return ThingsModel.ControlReason.SUCCESS;
        } else if (dataChannelValue.getType() == 2) {
            // Subscribing twice to the same key is a no-op that returns SUCCESS.
            if (connectSdkDevice.mSubscriptions.containsKey(id)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "requestDataChannel already subscribed: " + id);
                }
                return ThingsModel.ControlReason.SUCCESS;
            }

            // The tvsession URL is served through DataChannelManager rather than an SSG
            // subscription. No entry is stored in mSubscriptions, so unsubscribe types 3 and 4 do
            // not affect it, and setting the listener replaces any listener set before.
            if ("com.webos.tvsession".equals(dataChannelValue.getUrl())) {
                DataChannelManager.getInstance().setListener(new DataChannelManager.Listener() {
                    @Override
                    public void onReceiveMessage(ThingsDevice device, JSONObject message) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestDataChannel onReceiveMessage: " + device.getDeviceId());
                        }

                        String serviceId = ThingsDevice.getServiceId(deviceId);
                        // The DataChannelManager listener is shared across devices, so messages
                        // are filtered to the one whose service id matches this device.
                        if (serviceId != null && serviceId.equals(device.getServiceId()) && message != null) {
                            ThingsFeature.DataChannelFeature dataChannelFeatureReceived = new ThingsFeature.DataChannelFeature(
                                    true,
                                    new ThingsFeature.DataChannelValue(5, dataChannelValue.getUrl(), message.toString()));
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureReceived);
                            }
                        }
                    }
                });
            } else {
                ServiceSubscription<ResponseListener<Object>> subscription = (ServiceSubscription<ResponseListener<Object>>) service.subscribeSSG(dataChannelValue.getUrl(), params, new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestDataChannel subscribeSSG url: "  + dataChannelValue.getUrl() + " onError: " + error);
                        }

                        if (error != null && error.getPayload() != null) {
                            String message = error.getPayload().toString();
                            ThingsFeature.DataChannelFeature dataChannelFeatureReceived = new ThingsFeature.DataChannelFeature(
                                    true,
                                    new ThingsFeature.DataChannelValue(5, dataChannelValue.getUrl(), message));
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureReceived);
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Object response) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "requestDataChannel subscribeSSG onSuccess");
                        }

                        if (response != null) {
                            String message = ((JSONObject) response).toString();
                            ThingsFeature.DataChannelFeature dataChannelFeatureReceived = new ThingsFeature.DataChannelFeature(
                                    true,
                                    new ThingsFeature.DataChannelValue(5, dataChannelValue.getUrl(), message));
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, dataChannelFeatureReceived);
                            }
                        }
                    }
                });

                // A null subscription is reported as UNKNOWN, and nothing is stored for it.
                if (subscription != null) {
                    connectSdkDevice.mSubscriptions.put(id, subscription);
                } else {
                    return ThingsModel.ControlReason.UNKNOWN;
                }
            }

            return ThingsModel.ControlReason.SUCCESS;
        } else if (dataChannelValue.getType() == 3) {
            ServiceSubscription subscription = connectSdkDevice.mSubscriptions.remove(id);
            if (subscription != null) {
                subscription.unsubscribe();
            }

            return ThingsModel.ControlReason.SUCCESS;
        } else if (dataChannelValue.getType() == 4) {
            // The values are copied first so that unsubscribe callbacks cannot change the map
            // while it is being iterated.
            for (ServiceSubscription subscription : new ArrayList<>(connectSdkDevice.mSubscriptions.values())) {
                if (subscription != null) {
                    subscription.unsubscribe();
                }
            }
            connectSdkDevice.mSubscriptions.clear();
            return ThingsModel.ControlReason.SUCCESS;
        }

        return ThingsModel.ControlReason.UNKNOWN;
    }


    private void restoreDevice() {
        final List<ThingsDevice> thingsDevices = DeviceManager.getInstance().getDevices(ThingsModel.ServiceType.SMART_TV);
        if (thingsDevices == null || thingsDevices.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDevice : " + thingsDevices.size());
        }

        final ArrayList<ThingsDevice> unavailableDevices = new ArrayList<ThingsDevice>();
        for (ThingsDevice thingsDevice : thingsDevices) {
            // A stored TV is restored only when its web_os_version is below 4.5 (a missing value
            // counts as 0), or when a matching SEAMLESS device exists. For example, version 5.0
            // with no SEAMLESS entry is dropped. Everything else is collected and purged below.
            if (Float.compare(thingsDevice.getFloat("web_os_version", 0), 4.5f)
                    < 0 || DeviceManager.getInstance().getDevice(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, thingsDevice.getServiceId())) != null) {
                updateIsOnline(thingsDevice);
                ConnectSdkDevice connectSdkDevice = new ConnectSdkDevice();
                connectSdkDevice.mThingsDevice = thingsDevice;
                // Every known address (wired MAC, Wi-Fi MAC, its P2P form, IP and BT address) is
                // registered as a service id, so discovery can match the TV by any of them.
                updateServiceId(connectSdkDevice, thingsDevice.getString("wired_mac_address", null));
                String mac = thingsDevice.getString("mac_address", null);
                updateServiceId(connectSdkDevice, mac);
                updateServiceId(connectSdkDevice, NetworkUtil.getWiFiToP2PMacAddress(mac));
                updateServiceId(connectSdkDevice, thingsDevice.getString("tv_ipaddress", null));
                updateServiceId(connectSdkDevice, thingsDevice.getString("registered_bt_address", null));

                // The service id itself is added only when it is a MAC address.
                if (ConnectSdkUtils.isMacAddress(thingsDevice.getServiceId())) {
                    updateServiceId(connectSdkDevice, thingsDevice.getServiceId());
                }

                mConnectSdkDevices.put(thingsDevice.getDeviceId(), connectSdkDevice);
                if (mListener != null) {
                    mListener.onDeviceAdded(thingsDevice);
                }
            } else {
                unavailableDevices.add(thingsDevice);
            }
        }

        // syncDeviceName runs once for each matching package entry, which can mean more than once.
        for (ServiceInfoManager.Info info : ServiceInfoManager.getInstance().getInfo()) {
            if (SOLNOLIA_PACKAGE.equals(info.packageName)) {
                syncDeviceName(true);
            }
        }

        // Unavailable devices are removed from the SDK store and from DeviceManager. A failure for
        // one device is logged and does not stop the removal of its bssid, or the processing of
        // the remaining devices.
        for (ThingsDevice thingsDevice : unavailableDevices) {
            try {
                ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
                ConnectableDevice connectableDevice = store.getDevice(thingsDevice.getServiceId());
                if (connectableDevice != null) {
                    store.removeDevice(connectableDevice);
                }

                DeviceManager.getInstance().removeDevice(thingsDevice.getDeviceId());
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            String bssid = thingsDevice.getString("bssid", null);
            if (!TextUtils.isEmpty(bssid)) {
                AwarenessManager.getInstance().removeMyAp(bssid, thingsDevice.getDeviceId());
            }
        }
    }


    private void setMediaSharePopup(String deviceId, boolean isDontShow) {
        if (deviceId == null) {
            CLog.w(TAG, "setMediaSharePopup null parameter");
        } else {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            ThingsDevice thingsDevice = (connectSdkDevice != null) ? connectSdkDevice.mThingsDevice : null;
            if (thingsDevice != null) {
                if (CLog.sIsEnabled) CLog.d(TAG, "setMediaSharePopup isDontShow: " + isDontShow);
                // Saves the flag on the device and pushes it through DeviceManager so the change
                // is kept. An unknown id only logs a warning.
                thingsDevice.putData("is_dont_show_media_share_popup", isDontShow);
                DeviceManager.getInstance().updateDevice(thingsDevice);
            } else {
                CLog.w(TAG, "setMediaSharePopup device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            }
        }
    }


    private ThingsModel.ControlReason setWakeup(final ControlHandler controlHandler, final LBSManager.LBSDevice lbsDevice, final boolean isRegistration) {
        ThingsModel.ControlReason resultWakeup;
        final int ERROR_BLE_WAKEUP_RESULT = -1;

        // A missing handler, device or device id returns DEVICE_NOT_FOUND without contacting the
        // device.
        if (controlHandler == null || lbsDevice == null || lbsDevice.id == null) {
            CLog.w(TAG, "setWakeup null parameter controlHandler: " + controlHandler + ", lbsDevice: " + lbsDevice);
            resultWakeup = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        } else {
            if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup isRegistration: " + isRegistration + ", id: " + lbsDevice.id);
            LBSManager.Action action = new LBSManager.Action();
            action.actionId = 11;
            // Sub-action 1 registers and 2 unregisters. The action id 11 is passed as it stands.
            action.subActionId = (isRegistration) ? (byte) 1 : (byte) 2;
            // Seeds the result with -1 before the request starts. A timeout, a cancel or a failed
            // finish therefore all read as "no result" instead of a stale value from an earlier
            // call.
            controlHandler.setData(KEY_BLE_REGI_RESULT, ERROR_BLE_WAKEUP_RESULT);
            LBSManager.getInstance().action(lbsDevice.id, action, new LBSManager.IActionRequest() {
                @Override
                public void onResult(LBSManager.Action action, boolean result, int errorCode, Object resultData) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup onResult result: " + result
                            + ", errorCode: " + errorCode + ", resultData: " + resultData);
                    // 1: registered, 0: rejected, -1: no result
                    int resultWakeup = ERROR_BLE_WAKEUP_RESULT;
                    if (result && resultData instanceof BleModel.BleAction.WakeUp) {
                        BleModel.BleAction.WakeUp wakeUp = (BleModel.BleAction.WakeUp) resultData;
                        // A WakeUp result of 2 maps to 1 (registered), and any other value maps to
                        // 0 (rejected). A true result without a WakeUp payload keeps -1.
                        resultWakeup = (wakeUp.result == 2) ? 1 : 0;
                    }
                    controlHandler.setData(KEY_BLE_REGI_RESULT, resultWakeup);
                    controlHandler.notifyPrepare(TAG_WAIT_BLE_REGISTER);
                }

                @Override
                public void onFinish(boolean result) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup onFinish result: " + result);
                    // Wakes the waiter only on failure. On success onResult is expected to have
                    // stored the outcome and notified already.
                    if (!result) {
                        controlHandler.setData(KEY_BLE_REGI_RESULT, ERROR_BLE_WAKEUP_RESULT);
                        controlHandler.notifyPrepare(TAG_WAIT_BLE_REGISTER);
                    }
                }
            });
            // Blocks the caller for up to 33 s until onResult or a failed onFinish calls
            // notifyPrepare("wait_ble_register"). If neither callback runs in time, the key still
            // holds the -1 seeded before the request, and the result is read as
            // DEVICE_NOT_RESPONSE.
            controlHandler.waitPrepare(33000L, TAG_WAIT_BLE_REGISTER);
            // After a cancel the pending LBS action is withdrawn. The stored code is still read
            // below, so a cancel normally ends as DEVICE_NOT_RESPONSE.
            if (controlHandler.isCanceled()) {
                LBSManager.getInstance().cancelAction(lbsDevice.id);
                CLog.w(TAG, "setWakeup canceled");
            }
            // The unboxing cast relies on the key having been set to an Integer before the request
            // started.
            int resultCode = (Integer) controlHandler.getData(KEY_BLE_REGI_RESULT);
            if (resultCode < 0) {
                CLog.w(TAG, "setWakeup timeout");
                resultWakeup = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            } else {
                if (CLog.sIsEnabled) CLog.d(TAG, "setWakeup result: " + resultCode);
                // Only code 1 counts as success. Code 0, an explicit rejection by the device,
                // becomes ACCESS_DENIED.
                resultWakeup = (resultCode == 1) ? ThingsModel.ControlReason.SUCCESS : ThingsModel.ControlReason.ACCESS_DENIED;
            }
        }
        return resultWakeup;
    }


    private void startDiscoveryByGetDevices() {
        if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) != LmsModel.ConnectionState.CONNECTED) {
            mUpdatedTimeForDevices = 0;
            if (CLog.sIsEnabled) CLog.d(TAG, "startDiscoveryByGetDevices disconnected");
        } else {
            // Throttles calls to one discovery per 30 s. Losing Wi-Fi resets the timestamp so the
            // next call after reconnecting scans at once.
            long diff = System.currentTimeMillis() - mUpdatedTimeForDevices;
            if (diff < 30 * 1000) {
                if (CLog.sIsEnabled) CLog.d(TAG, "startDiscoveryByGetDevices is updating");
            } else {
                if (CLog.sIsEnabled) CLog.d(TAG, "startDiscoveryByGetDevices start");
                mUpdatedTimeForDevices = System.currentTimeMillis();
                startInternalDiscovery(30 * 1000);
            }
        }
    }


    private void startInternalDiscovery(long timeOutMillis) {
        if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) != LmsModel.ConnectionState.CONNECTED) {
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "startInternalDiscovery timeout: " + timeOutMillis);

        if (mWorkerHandler != null) {
            long stopTimeMillis = 0;
            if (mStopInternalDiscoveryRunnable != null) {
                stopTimeMillis = mStopInternalDiscoveryRunnable.getStopTimeMillis();
            }
            // Reschedules only when the new window ends later than the pending one. This means
            // overlapping requests extend discovery and never shorten it. For example, 10 s left
            // with a new 30 s request moves the stop to now+30 s, while a 5 s request leaves it as
            // is.
            if (stopTimeMillis < System.currentTimeMillis() + timeOutMillis) {
                if (mStopInternalDiscoveryRunnable != null && mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStopInternalDiscoveryRunnable);
                }
                if (mWorkerHandler != null) {
                    mStopInternalDiscoveryRunnable = new StopInternalDiscoveryRunnable(timeOutMillis);
                    mWorkerHandler.postDelayed(mStopInternalDiscoveryRunnable, timeOutMillis);
                }
            }
        }

        try {
            if (mDiscoveryManager != null) {
                // Syncs known devices before adding the listener and starting, so the scan works
                // on the current device list.
                syncConnectableDevice();
                mDiscoveryManager.addListener(mLocalScanListener);
                mDiscoveryManager.start(TAG + "_internal", timeOutMillis);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


    private void startPingPolling() {
        // Copies the values so the reachability checks, which can remove entries, don't iterate
        // the live table.
        List<ConnectSdkDevice> connectSdkDevices = new ArrayList<ConnectSdkDevice>(mConnectSdkDevices.values());
        if (connectSdkDevices.isEmpty()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener device is empty");
            // Polling is stopped when nothing is left to check. It is also stopped below when no
            // device has both a ThingsDevice and an IP.
            PollingManager.getInstance().stopPolling(POLLING_ID_PING);
            return;
        }

        Map<String, String> connectedDevice = new HashMap<String, String>();
        for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            ConnectableDevice device = connectSdkDevice.mConnectableDevice;
            if (thingsDevice == null || device == null || device.getIpAddress() == null) {
                continue;
            }

            connectedDevice.put(thingsDevice.getDeviceId(), connectSdkDevice.mConnectableDevice.getIpAddress());
        }

        if (connectedDevice.isEmpty()) {
            if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener connectedDevice not exist");
            PollingManager.getInstance().stopPolling(POLLING_ID_PING);
            return;
        }

        // While P2P is connected the check is skipped without stopping polling, so a ping over
        // Wi-Fi can't drop a device reached another way.
        if (LmsModel.ConnectionState.CONNECTED.equals(NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.P2P))) {
            if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener device is connected by p2p");
            return;
        }

        for (Map.Entry<String, String> entry : connectedDevice.entrySet()) {
            try {
                InetAddress address = InetAddress.getByName(entry.getValue());
                CLog.d(TAG, "mPingPolling address: " + address.getHostAddress());
                // A device that fails a 1 s reachability check is removed by force. Lookup or I/O
                // errors are only logged, and the device is kept.
                if (!address.isReachable(1000)) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "mPingPollingListener remove deviceId: " + entry.getKey() + ", address: " + entry.getValue());
                    removeDeviceForced(entry.getKey());
                }
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }
    }


    private boolean storeDevice(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "storeDevice connectSdkDevice is null");
            return false;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "storeDevice thingsDevice is null");
            return false;
        }

        thingsDevice.putData("web_os_version", ConnectSdkUtils.getWebosReleaseVersion(connectSdkDevice.mConnectableDevice));
        // The device is marked CONNECTING before it is added, and CONNECTED only once the feature
        // fetch finishes.
        updateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTING);

        if (connectSdkDevice.mConnectableDevice != null && connectSdkDevice.mConnectableDevice.getIpAddress() != null) {
            thingsDevice.putData("tv_ipaddress", connectSdkDevice.mConnectableDevice.getIpAddress());
        }

        String bssid = ConnectSdkUtils.getCurrentBssid();
        if (!TextUtils.isEmpty(bssid)) {
            thingsDevice.putData("bssid", bssid);
            AwarenessManager.getInstance().addMyAp(bssid, thingsDevice.getDeviceId());
        }

        thingsDevice.setIsRegistered(true);

        if (ConnectSdkUtils.isWebOSTV(connectSdkDevice.mConnectableDevice)) {
            // Only webOS TVs get the launch feature, seeded with the current launch app name and
            // status.
            thingsDevice.getFeatures().put("feature.launch", new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus));
        }
        DeviceManager.getInstance().addDevice(thingsDevice);

        updateMacAddress(connectSdkDevice);

        if (mWorkerHandler != null) {
            // Fetches features, apps, inputs and channels on the worker thread. With no worker
            // handler the device stays stored in CONNECTING.
            mWorkerHandler.post(new ConnectSdkModelStatus.GetFeaturesRunnable(thingsDevice.getDeviceId(), thingsDevice, connectSdkDevice.mConnectableDevice, mLaunchAppName, mLaunchAppStatus,
                    new ConnectSdkModelStatus.GetFeaturesRunnable.Listener() {
                        @Override
                        public Context getContext() {
                            return mContext;
                        }

                        @Override
                        public void finish(List<ThingsFeature.Feature> features, Hashtable<String, AppInfo> appInfos, Hashtable<String, String> externalInputs, Hashtable<String, ChannelInfo> channelInfos) {
                            // Features are added one by one, with a listener call for each. Power
                            // ON and a subscription while active follow only when a feature list
                            // came back.
                            if (features != null) {
                                for (ThingsFeature.Feature feature : features) {
                                    thingsDevice.addFeature(feature);
                                    if ("feature.auto.connect".equals(feature.getId())) {
                                        // The matching SEAMLESS device's auto-connect is turned
                                        // off when the TV reports its own auto-connect feature.
                                        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, thingsDevice.getServiceId());
                                        AutoConnectManager.getInstance().setEnabled(deviceId, false);
                                    }
                                    if (mListener != null) mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                }

                                ThingsFeature.Power power = new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON);
                                thingsDevice.addFeature(power);
                                if (mListener != null) mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);

                                if (mIsActive) subscribe(connectSdkDevice);
                            }

                            if (appInfos != null) {
                                // Each non-null table replaces the cached one entirely. A null
                                // table keeps the previous contents.
                                connectSdkDevice.mAppInfos.clear();
                                connectSdkDevice.mAppInfos.putAll(appInfos);
                            }

                            if (externalInputs != null) {
                                connectSdkDevice.mExternalNames.clear();
                                connectSdkDevice.mExternalNames.putAll(externalInputs);
                            }

                            if (channelInfos != null) {
                                connectSdkDevice.mChannelInfos.clear();
                                connectSdkDevice.mChannelInfos.putAll(channelInfos);
                            }

                            // BLE wakeup registration is tried when the device already supports it
                            // or the webOS version qualifies. On failure it is retried once, and
                            // the flag is saved only on success.
                            if (thingsDevice.getBoolean("supported_ble_wakeup", false)
                                    || ConnectSdkUtils.isSupportedBLEWakeupHiddenVersion(connectSdkDevice.mConnectableDevice)) {

                                ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                                    @Override
                                    public void request(final ControlHandler handler) {
                                        ThingsModel.ControlReason resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        if (resultWakeup != ThingsModel.ControlReason.SUCCESS) {
                                            if (CLog.sIsEnabled) CLog.d(TAG, "getFeatures retry registrationBLEWakeup");
                                            resultWakeup = registrationBLEWakeup(handler, connectSdkDevice, true);
                                        }
                                        if (resultWakeup == ThingsModel.ControlReason.SUCCESS) {
                                            thingsDevice.putData("supported_ble_wakeup", Boolean.TRUE);
                                            DeviceManager.getInstance().updateDevice(thingsDevice);
                                        }
                                        if (CLog.sIsEnabled) CLog.d(TAG, "getFeatures resultWakeup: " + resultWakeup);
                                    }

                                    @Override
                                    public void onResponse(String action, ThingsModel.ControlReason reason, Object resultData) {
                                        // Do nothing.
                                    }
                                });
                            }
                            // CONNECTED is set whether or not features came back, once this
                            // callback runs.
                            updateDeviceState(thingsDevice, ThingsModel.ConnectionState.CONNECTED);

                            if (mDiscoveryManager != null) {
                                ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
                                if (store != null) {
                                    // The stored pairing key for this service is passed to
                                    // HomeConnect together with the phone's device name and the
                                    // webOS version, which defaults to 0.0.
                                    String clientKey = store.getClientKey(thingsDevice.getServiceId());
                                    HomeConnectManager.getInstance().setUserInfo(mContext, connectSdkDevice.mConnectableDevice,
                                            clientKey, DeviceNameManager.getInstance().getDeviceName(), null, thingsDevice.getServiceId(),
                                            thingsDevice.getFloat("web_os_version", 0.0F));
                                }
                            }
                        }

                        @Override
                        public void onChannelUpdated(boolean isExist) {
                            if (CLog.sIsEnabled) CLog.d(TAG, "thingsDevice onChannelUpdated isUpdated: " + isExist);
                            if (mListener != null) mListener.onChannelUpdated(thingsDevice.getDeviceId(), isExist);
                        }
                    }, null
            ));
        }

        return true;
    }


    private void subscribe(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "subscribe null parameter");
            return;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "subscribe thingsDevice is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "subscribe device: " + thingsDevice.getDeviceId());
        }

        // connectDeviceSync blocks until the connect attempt ends, so subscribe must run off the
        // main thread (subscribeDevices and the worker handler call it that way).
        boolean connectSuccess = connectDeviceSync(connectSdkDevice);
        if (!connectSuccess) {
            CLog.w(TAG, "subscribe device connect failed");
            if (connectSdkDevice.mConnectableDevice != null) {
                // After a failed connect, subscribing is skipped only when isSameUuid returns 0;
                // any other result still goes on and subscribes with the unconnected device.
                if (isSameUuid(connectSdkDevice.mConnectableDevice) == DIFFERNT_UUID) {
                    return;
                }
            }
        }

        // This is cleared before each new subscription and set again only when a channel change
        // resolves to a known channel value, so it tells whether the current subscription has
        // delivered a usable channel.
        connectSdkDevice.mIsSubscribeChannel = false;

        // One listener is built per subscribe call and captures this connectSdkDevice and its
        // ThingsDevice. Every callback writes into those captured objects, not into whatever the
        // map holds later, except onRunningAppChanged, which looks the device up again.
        ConnectSdkSubscription.Listener subscriptionListener =
                new ConnectSdkSubscription.Listener() {
                    private static final String APPINFO_KEY_CHANGE = "change";
                    private static final String VALUE_CHANGED_ADDED = "added";
                    private static final String VALUE_CHANGED_UPDATED = "updated";
                    private static final String VALUE_CHANGED_REMOVED = "removed";

                    @Override
                    public void onAppListChanged(@NonNull AppInfo appInfo) {
                        boolean needProcess = false;
                        ThingsFeature.AppInfo appInfoFeature =
                                (ThingsFeature.AppInfo) thingsDevice.getFeatures()
                                    .get("feature.appinfo");
                        if (appInfoFeature == null) {
                            return;
                        }
                        JSONObject rawData = appInfo.getRawData();
                        if (TextUtils.isEmpty(appInfo.getId()) ||
                                TextUtils.isEmpty(appInfo.getName()) ||
                                rawData == null) {

                            CLog.w(TAG, "onAppListChanged invalid appInfo: " + appInfo);
                            return;
                        }
                        String changeValue = rawData.optString(APPINFO_KEY_CHANGE);
                        List<ThingsFeature.AppValue> appList = appInfoFeature.getAppList();

                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onAppListChanged"
                                    + " id: " + appInfo.getId()
                                    + ", name: " + appInfo.getName()
                                    + ", changeValue: " + changeValue);
                        }

                        // An "added" entry is appended without checking for an existing id, so a
                        // repeated "added" event for the same app gives a duplicate list entry,
                        // while mAppInfos keeps a single entry keyed by id.
                        if (VALUE_CHANGED_ADDED.equalsIgnoreCase(changeValue)) {
                            ThingsFeature.AppValue appValue =
                                    ConnectSdkModelStatus.convertAppValue(appInfo);
                            if (appValue == null) {
                                CLog.w(TAG, "onAppListChanged convertAppValue failed " + appInfo);
                            } else {
                                appList.add(appValue);
                                connectSdkDevice.mAppInfos.put(appInfo.getId(), appInfo);
                                needProcess = true;
                            }
                        } else if (VALUE_CHANGED_REMOVED.equalsIgnoreCase(changeValue)) {
                            ThingsFeature.AppValue targetAppValue = null;
                            for (ThingsFeature.AppValue appValue : appList) {
                                if (appInfo.getId().equalsIgnoreCase(appValue.getId())) {
                                    targetAppValue = appValue;
                                    break;
                                }
                            }

                            if (targetAppValue != null) {
                                appList.remove(targetAppValue);
                                connectSdkDevice.mAppInfos.remove(appInfo.getId());
                                needProcess = true;
                            } else {
                                CLog.w(TAG, "onAppListChanged convertAppValue failed " + appInfo);
                            }
                        } else {
                            CLog.w(TAG, "onAppListChanged not progress value: " + changeValue);
                        }

                        if (needProcess && mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), appInfoFeature);
                        }
                    }

                    @Override
                    public void onChannelChanged(@NonNull ChannelInfo channelInfo) {
                        JSONObject rawData = channelInfo.getRawData();
                        // optInt gives 0 when "channelModeId" is absent, so a missing mode reads
                        // as mode 0 and can still trigger the mode-change check below.
                        int channelModeId = rawData.optInt("channelModeId");

                        // The channel mode is stored and reported only for devices whose "country"
                        // data is "JP", and this happens before the channel id is validated, so JP
                        // devices get onDeviceUpdated even for events that are dropped later.
                        if (COUNTRY_CODE_JP.equalsIgnoreCase(thingsDevice.getString("country", null))) {
                            thingsDevice.putData("channel_mode", channelModeId);

                            String channelMode = ConnectSdkUtils.convertJpChannelModeId(channelModeId);
                            // An unrecognised mode id gives an empty string, and the last known
                            // control mode is then kept.
                            if (!TextUtils.isEmpty(channelMode)) {
                                connectSdkDevice.mControlChannelMode = channelMode;
                            }

                            if (mListener != null) {
                                mListener.onDeviceUpdated(thingsDevice);
                            }
                        }

                        String channelId = ConnectSdkUtils.getChannelInfoId(channelInfo);
                        if (TextUtils.isEmpty(channelId)) {
                            CLog.w(TAG, "onChannelChanged invalid info: " + channelInfo);
                            return;
                        }
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onChannelChanged id: " + thingsDevice.getDeviceId()
                                    + ", channelId: " + channelId
                                    + ", channelModeId: " + channelModeId);
                        }

                        // A change of channel mode asks checkUpdateChannel to refresh the channel
                        // list for this device before the new channel is looked up in it.
                        if (connectSdkDevice.mCurrentChannelModeId != channelModeId) {
                            connectSdkDevice.mCurrentChannelModeId = channelModeId;
                            checkUpdateChannel(thingsDevice.getDeviceId());
                        }

                        ThingsFeature.Channel channelFeature =
                                (ThingsFeature.Channel) thingsDevice.getFeatures()
                                        .get("feature.channel");
                        if (channelFeature == null) {
                            CLog.w(TAG, "onChannelChanged channelFeature is null");
                            return;
                        }
                        ThingsFeature.ChannelValue channelValue =
                                ConnectSdkModelStatus.getChannelValue(thingsDevice.getDeviceId(), channelId);
                        // When the channel is not in the cached list, a placeholder that carries
                        // only the id (other fields empty, number -1) is published so the UI drops
                        // the old channel, and mIsSubscribeChannel stays false.
                        if (channelValue == null) {
                            CLog.w(TAG, "onChannelChanged channelValue is null"
                                    + " deviceId: " + thingsDevice.getDeviceId()
                                    + ", id: " + channelId);

                            ThingsFeature.ChannelValue emptyChannel =
                                    new ThingsFeature.ChannelValue(channelId, "",
                                            "", "", "", "", "", "", -1);

                            channelFeature.setValue(emptyChannel);
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), channelFeature);
                            }

                            return;
                        }

                        connectSdkDevice.mIsSubscribeChannel = true;
                        ThingsFeature.ChannelValue currChannelValue = channelFeature.getValue();
                        if (currChannelValue != null) {
                            // The same service id as the current value means nothing changed, so
                            // listeners are not notified again.
                            if (channelId.equals(currChannelValue.getServiceId())) {
                                CLog.w(TAG, "onChannelChanged same channel");
                                return;
                            }
                        }

                        channelFeature.setValue(channelValue);
                        ThingsFeature.ChannelUpDown channelUpDownFeature =
                                (ThingsFeature.ChannelUpDown) thingsDevice.getFeatures()
                                        .get("feature.updown.channel");
                        if (channelUpDownFeature != null) {
                            // The up/down feature tracks the display number so stepping up or down
                            // starts from the channel now shown.
                            channelUpDownFeature.setCurrentValue(channelValue.getDisplayNumber());
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), channelFeature);
                        }
                    }

                    @Override
                    public void onExternalInputChanged(@NonNull List<ExternalInputInfo> externalInputList) {
                        ThingsFeature.ExternalInput externalInputFeature =
                                (ThingsFeature.ExternalInput) thingsDevice.getFeatures()
                                        .get("feature.external.input");
                        if (externalInputFeature == null) {
                            return;
                        }

                        boolean needProcess = false;
                        // Inputs with an empty app id or name are skipped; the rest of the list is
                        // still processed.
                        for (ExternalInputInfo info : externalInputList) {
                            if (TextUtils.isEmpty(info.getAppId()) || TextUtils.isEmpty(info.getName())) {
                                CLog.w(TAG, "onExternalInputChanged invalid info: " + info);
                                continue;
                            }

                            String oldName = connectSdkDevice.mExternalNames.get(info.getAppId());
                            // Only renames of inputs that are already known are applied. An app id
                            // with no stored name is not added here, so new inputs never enter
                            // mExternalNames through this path.
                            if (TextUtils.isEmpty(oldName) || oldName.equals(info.getName())) {
                                // Do nothing
                            } else {
                                needProcess = true;
                                // Removing before putting keeps a single entry per app id whatever
                                // the map type.
                                connectSdkDevice.mExternalNames.remove(info.getAppId());
                                connectSdkDevice.mExternalNames.put(info.getAppId(), info.getName());
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "onExternalInputChanged " + oldName + "->" + info.getName());
                                }
                            }
                        }

                        if (needProcess) {
                            List<String> externalNames = ConnectSdkUtils.convertExternalNamesToList(connectSdkDevice.mExternalNames);
                            if (externalNames != null) {
                                // The selected input is carried over unchanged; only the list of
                                // names is replaced.
                                String externalValue = externalInputFeature.getValue().getValue();
                                externalInputFeature.setValue(new ThingsFeature.StringListValue(externalValue, externalNames));
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), externalInputFeature);
                                }
                            }
                        }
                    }

                    @Override
                    public void onMuteChanged(boolean isMute) {
                        ThingsFeature.Mute muteFeature =
                                (ThingsFeature.Mute) thingsDevice.getFeatures()
                                        .get("feature.mute");
                        if (muteFeature == null) {
                            return;
                        }

                        muteFeature.setValue(isMute ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF);
                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), muteFeature);
                        }
                    }

                    @Override
                    public void onNfcMrcuPairChanged(@NonNull boolean isPaired) {
                        // Without NFC hardware on this phone the pairing state is ignored, so no
                        // NFC tag feature is ever added.
                        if (!LmsUtil.hasNfc(mContext)) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "onNfcMrcuPairChanged not support nfc feature");
                            }
                            return;
                        }

                        // Devices with "is_support_nmrm" set are left as they are on pairing
                        // changes.
                        if (thingsDevice.getBoolean("is_support_nmrm", false)) {
                            return;
                        }

                        ThingsFeature.NfcTag nfcTagFeature =
                                (ThingsFeature.NfcTag) thingsDevice.getFeatures()
                                        .get("feature.nfctag");
                        // Pairing adds the feature only if it is absent, and unpairing removes it
                        // with its stored action and mode, so repeated events of the same state
                        // change nothing. Each real change is saved through DeviceManager before
                        // listeners hear of it.
                        if (isPaired) {
                            if (nfcTagFeature == null) {
                                nfcTagFeature = ConnectSdkUtils.makeNfcTagFeature(thingsDevice);
                                thingsDevice.addFeature(nfcTagFeature);

                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), nfcTagFeature);
                                    mListener.onDeviceUpdated(thingsDevice);
                                }
                            }
                        } else {
                            if (nfcTagFeature != null) {
                                thingsDevice.removeFeature(nfcTagFeature.getId());
                                thingsDevice.removeData("nfc_tag_action");
                                thingsDevice.removeData("nfc_tag_mode");

                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                if (mListener != null) {
                                    mListener.onDeviceUpdated(thingsDevice);
                                }
                            }
                        }
                    }

                    @Override
                    public void onPowerStateChanged(boolean isPowerOn) {
                        // Devices for which ConnectSdkUtils.isAPlusTv is true ignore power state
                        // events entirely.
                        if (ConnectSdkUtils.isAPlusTv(connectSdkDevice.mThingsDevice)) {
                            return;
                        }
                        // On power-on the device is force-removed one second later on the worker
                        // thread, so that a fresh discovery can add it again; power-off does
                        // nothing here.
                        if (isPowerOn) {
                            if (mWorkerHandler != null) {
                                mWorkerHandler.postDelayed(() -> {
                                    removeDeviceForced(thingsDevice.getDeviceId());
                                }, 1000);
                            }
                        }
                    }

                    @Override
                    public void onRunningAppChanged(@NonNull final AppInfo appInfo) {
                        String inputId = appInfo.getId();
                        if (TextUtils.isEmpty(inputId)) {
                            CLog.w(TAG, "onRunningAppChanged invalid appId: " + inputId);
                            return;
                        }

                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onRunningAppChanged"
                                    + " id: " + thingsDevice.getDeviceId()
                                    + ", inputId: " + inputId);
                        }

                        // The Miracast sink feature is refreshed only while the device has no
                        // Connection feature of type 1 and the running app is one of RUNNING_APP.
                        if (thingsDevice.getFeatures().get(ThingsFeature.Connection.getId(1)) == null) {
                            for (String app : RUNNING_APP) {
                                if (app.equals(inputId)) {
                                    updateMiracastSinkFeature(thingsDevice.getDeviceId());
                                    break;
                                }
                            }
                        }

                        // When live TV comes to the front the channel list is refreshed at once,
                        // and the channel subscription is renewed one second later with this same
                        // listener so channel events keep arriving on the new app.
                        if ("com.webos.app.livetv".equals(inputId)) {
                            checkUpdateChannel(thingsDevice.getDeviceId());
                            if (mWorkerHandler != null) {
                                final ConnectSdkSubscription.Listener listener = this;
                                mWorkerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ConnectSdkSubscription.getInstance()
                                                    .reSubscribeChannel(connectSdkDevice.mConnectableDevice, listener);
                                        } catch (Exception e) {
                                            CLog.exception(TAG, e);
                                        }
                                    }
                                }, 1000);
                            }
                        }

                        ThingsFeature.ExternalInput externalInputFeature =
                                (ThingsFeature.ExternalInput) thingsDevice.getFeatures()
                                        .get("feature.external.input");
                        if (externalInputFeature == null) {
                            return;
                        }

                        ThingsFeature.StringListValue stringListValue = externalInputFeature.getValue();

                        // This lookup deliberately hides the captured device and reads the current
                        // map entry, so it returns early once the device has been removed.
                        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(thingsDevice.getDeviceId());
                        if (connectSdkDevice == null) {
                            CLog.w(TAG, "onRunningAppChanged connectSdkDevice is null "
                                    + thingsDevice.getDeviceId());
                            return;
                        }

                        String externalNameValue = connectSdkDevice.mExternalNames.get(inputId);
                        // A running app that is not a known external input leaves the selected
                        // input unchanged.
                        if (TextUtils.isEmpty(externalNameValue)) {
                            CLog.w(TAG, "onRunningAppChanged externalName is null inputId: " + inputId);
                            return;
                        }

                        if (stringListValue != null) {
                            stringListValue.setValue(externalNameValue);
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), externalInputFeature);
                        }
                    }

                    @Override
                    public void onScreenViewChanged(int screenView) {
                        updateModeFeature(thingsDevice, screenView);
                    }

                    @Override
                    public void onTextInputChanged(@NonNull boolean show) {
                        ThingsFeature.KeyboardInput keyboardInputFeature =
                                (ThingsFeature.KeyboardInput) thingsDevice.getFeatures()
                                        .get("feature.keyboardInput");
                        if (keyboardInputFeature == null) {
                            return;
                        }

                        // Each show or hide event clears any pending text; mode 1 means the
                        // keyboard is shown and 0 means hidden.
                        keyboardInputFeature.setValue("");

                        if (show) {
                            keyboardInputFeature.setMode(1);
                        } else {
                            keyboardInputFeature.setMode(0);
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), keyboardInputFeature);
                        }
                    }

                    @Override
                    public void onVolumeChanged(int volume) {
                        // Negative volumes are ignored, so the stored volume is never set below 0
                        // here.
                        if (volume < 0) {
                            return;
                        }

                        ThingsFeature.Volume volumeFeature =
                                (ThingsFeature.Volume) thingsDevice.getFeatures()
                                        .get("feature.volume");
                        if (volumeFeature == null) {
                            return;
                        }

                        volumeFeature.getValue().setValue(volume);

                        ThingsFeature.VolumeUpDown volumeUpDownFeature =
                                (ThingsFeature.VolumeUpDown) thingsDevice.getFeatures()
                                        .get("feature.updown.volume");
                        if (volumeUpDownFeature != null) {
                            volumeUpDownFeature.setCurrentValue(volume);
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), volumeFeature);
                        }
                    }

                    @Override
                    public void onWolSettingChanged(@NonNull boolean enable) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onWolSettingChanged enable: " + enable);
                        }

                        // The Wake-on-LAN setting is only stored on the device; no listener is
                        // notified.
                        thingsDevice.putData("enable_wol", enable);
                    }
                };

        ConnectSdkSubscription.getInstance().subscribe(connectSdkDevice.mConnectableDevice, subscriptionListener);
    }


    /**
     * Only registered devices that have a discovered ConnectableDevice are subscribed. The values
     * are copied first so the map can change while each blocking subscribe runs.
     */
    private void subscribeDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "subscribeDevices");
        }

        // Copying the values lets devices be added or removed while the loop is running.
        List<ConnectSdkDevice> deviceList = new ArrayList<>(mConnectSdkDevices.values());
        for (ConnectSdkDevice connectSdkDevice : deviceList) {
            if (connectSdkDevice.mThingsDevice != null
                    && connectSdkDevice.mThingsDevice.isRegistered()
                    && connectSdkDevice.mConnectableDevice != null) {

                subscribe(connectSdkDevice);
            }
        }
    }


    /**
     * The list of ids to remove is taken on the calling thread, but removal and adding happen
     * together on the worker thread, so both steps see the map in the same order.
     */
    private void syncConnectableDevice() {
        Map<String, ConnectableDevice> discoveredDevices =
                mDiscoveryManager
                        .getCompatibleDevices();
        if (discoveredDevices == null) {
            return;
        }

        // Devices that are no longer discovered are removed on the worker thread
        List<String> removeIds = new ArrayList<>(mConnectSdkDevices.keySet());
        Collection<ConnectableDevice>  connectableDevices = discoveredDevices.values();
        for (ConnectableDevice connectableDevice : connectableDevices) {
            // Devices without services are treated as not discovered, so they are neither kept nor
            // handled.
            if (!connectableDevice.isEmptyService()) {
                removeIds.remove(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                        connectableDevice.getId()));
            }
        }

        final ArrayList<ConnectableDevice> connectableDeviceList = new ArrayList<>(discoveredDevices.values());
        // When discovery returns no devices at all, nothing is posted, so no device is removed in
        // that case.
        if (!connectableDeviceList.isEmpty() && mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (String removeId : removeIds) {
                        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(removeId);
                        // Only entries that came from discovery, having a ConnectableDevice, are
                        // removed.
                        if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null) {
                            removeDevice(removeId);
                        }
                    }

                    for (ConnectableDevice connectableDevice : connectableDeviceList) {
                        if (!connectableDevice.isEmptyService()) {
                            handleConnectableDevice(connectableDevice);
                        }
                    }
                }
            });
        }
    }


    /**
     * Updates local aliases from the names held on the TV server. This makes a blocking network
     * call, so it must not run on the main thread.
     */
    private void syncDeviceName(boolean isNotifyUpdate) {
        List<ConnectSdkDevice> deviceList = new ArrayList<>(mConnectSdkDevices.values());
        if (deviceList.isEmpty()) {
            CLog.w(TAG, "syncDeviceName deviceList is empty");
            return;
        }

        // Runs only while the SolnoLia account is logged in, since its user number and access token
        // are needed for the server request.
        ThingsAccount solnoliaAccount = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
        if (solnoliaAccount == null || solnoliaAccount.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            CLog.e(TAG, "syncDeviceName not login");
            return;
        }

        if (CLog.sIsEnabled){
            CLog.d(TAG, "syncDeviceName");
        }
        // The proxy is set up from the "ric" of one device, whichever the Hashtable gives first;
        // the result is then matched against all devices.
        ConnectSdkDevice connectSdkDevice = deviceList.get(0);
        if (connectSdkDevice == null) {
            CLog.e(TAG, "syncDeviceName connectSdkDevice is null");
            return;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.e(TAG, "syncDeviceName thingsDevice is null");
            return;
        }

        String tvCommonRic = thingsDevice.getString("ric", null);
        // Without a "ric" the proxy is used as it was last set up.
        if (tvCommonRic != null) {
            TvCommonProxy.getInstance().init(tvCommonRic);
        }

        String userId = solnoliaAccount.getUserNo();
        String userToken = AccountManager.getInstance().getAccessToken(ThingsModel.AccountType.SOLNOLIA);
        TvCommonProxy.Result<TvCommonApi.GetDevices.Response> response =
                TvCommonProxy.getInstance().getDevicesFromServer(userId, userToken);
        if (response == null || response.get() == null) {
            return;
        }

        List<TvCommonApi.GetDevices.Response.DeviceInfo> deviceInfos = response.get().deviceList;
        if (deviceInfos == null) {
            return;
        }

        for (TvCommonApi.GetDevices.Response.DeviceInfo deviceInfo : deviceInfos) {
            for (ConnectSdkDevice connectDevice : deviceList) {
                ThingsDevice td = connectDevice.mThingsDevice;
                if (td == null) {
                    continue;
                }

                // Server devices are matched on "device_id_aispeaker", not on the local device id;
                // devices without that value are never renamed.
                String deviceId = td.getString("device_id_aispeaker", null);
                if (deviceId == null || !deviceId.equals(deviceInfo.deviceId)) {
                    continue;
                }

                // A missing alias, or one equal to the local alias, is skipped, so only real
                // changes are saved.
                if (deviceInfo.alias == null || deviceInfo.alias.equals(td.getAlias())) {
                    continue;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "syncDeviceName alias: " + td.getAlias() + " -> " + deviceInfo.alias
                            + ", deviceId: " + deviceId);
                }

                td.setAlias(deviceInfo.alias);

                DeviceManager.getInstance().updateDevice(td);
                // The new alias is always saved; listeners are told only when the caller asks for
                // it.
                if (isNotifyUpdate) {
                    if (mListener != null) {
                        mListener.onDeviceUpdated(td);
                    }
                }
            }
        }
    }


    private static final long DISCONNECT_WAIT_TIME = 500;


    private void unsubscribe(ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "unsubscribe null param device: " + connectSdkDevice);
            return;
        }

        String serviceId = connectSdkDevice.mThingsDevice.getServiceId();
        if (TextUtils.isEmpty(serviceId)) {
            CLog.w(TAG, "unsubscribe serviceId is empty");
            return;
        }

        try {
            ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
            if (connectableDevice != null) {
                // The mouse connection is torn down through ConnectMouseManager only when a
                // subscription for this serviceId is still recorded; the MouseControl disconnect
                // below runs regardless.
                boolean isAlreadySubscribed = ConnectSdkSubscription.getInstance().isSubscribed(serviceId);
                if (isAlreadySubscribed) {
                    ConnectMouseManager.getInstance().disconnectMouseConnection(connectableDevice);
                }

                MouseControl mouseControl = connectableDevice.getCapability(MouseControl.class);
                if (mouseControl != null) {
                    mouseControl.disconnectMouse();
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // In finally so the subscription record for this serviceId is always dropped, even
            // when the mouse disconnect calls above throw.
            ConnectSdkSubscription.getInstance().unsubscribe(serviceId);
        }
    }


    private void unsubscribeAllWithDataChannel(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "unsubscribeAll null parameter deviceId: " + deviceId);
            return;
        }

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice == null) {
            CLog.w(TAG, "unsubscribeAll device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return;
        }

        // Iterates over a copy of the values so that unsubscribe callbacks touching mSubscriptions
        // cannot break the loop; the map is cleared once after all have run.
        List<ServiceSubscription> subscriptions = new ArrayList<ServiceSubscription>(connectSdkDevice.mSubscriptions.values());
        for (ServiceSubscription subscription : subscriptions) {
            if (subscription != null) {
                subscription.unsubscribe();
            }
        }

        connectSdkDevice.mSubscriptions.clear();
    }


    private void unsubscribeDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unsubscribeDevices");
        }

        // Copy of the device table, so unsubscribing does not iterate the live Hashtable while
        // other code may add or remove entries.
        List<ConnectSdkDevice> connectSdkDevices = new ArrayList<ConnectSdkDevice>(mConnectSdkDevices.values());
        for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
            unsubscribe(connectSdkDevice);
        }
    }


    private ThingsModel.ControlReason updateAccountSyncFeature(ControlHandler controlHandler, String id) {
        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(id);
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "updateAccountSyncFeature device not founded deviceId: " + id + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        // Returns SUCCESS without rebuilding when the feature is already present, so repeated
        // calls do not re-add it or notify the listener again.
        if (thingsDevice.getFeatures().get("feature.account.sync") != null) {
            CLog.w(TAG, "updateAccountSyncFeature already added");
            return ThingsModel.ControlReason.SUCCESS;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateAccountSyncFeature deviceId: " + id);
        }

        // A null result leaves the device unchanged but still reports SUCCESS; only a missing
        // device or missing ThingsDevice yields DEVICE_NOT_FOUND.
        ThingsFeature.AccountSync accountSyncFeature = ConnectSdkRegisterHelper.makeAccountSyncFeature(
                controlHandler, connectSdkDevice.mConnectableDevice, false);
        if (accountSyncFeature != null) {
            thingsDevice.addFeature(accountSyncFeature);

            thingsDevice.putData("is_support_account_sync", Boolean.TRUE);
            if (accountSyncFeature.getIsSupportAISpeaker()) {
                thingsDevice.putData("is_support_aispeaker", Boolean.TRUE);
            }

            DeviceManager.getInstance().updateDevice(thingsDevice);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(id, accountSyncFeature);
            }
        }

        return ThingsModel.ControlReason.SUCCESS;
    }


    /**
     * Adds the features a device supports based on its own data, replacing any entry stored under
     * the same key, and notifies the listener once per feature added. The launch feature is put
     * without a listener call. Each check is independent, so a device can get any combination.
     */
    private void updateAlwaysSupportFeature(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "updateAlwaysSupportFeature thingsDevice is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateAlwaysSupportFeature thingsDevice: " + thingsDevice.getDeviceId());
        }

        if (mDiscoveryManager != null) {
            ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
            if (connectableDeviceStore != null) {
                // The launch feature is only added when the discovery manager and its device store
                // exist and report this service as a webOS TV; it takes the current launch app
                // name and status.
                if (connectableDeviceStore.isWebOSTV(thingsDevice.getServiceId())) {
                    ThingsFeature.Launch launch = new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus);
                    thingsDevice.getFeatures().put("feature.launch", launch);
                }
            }
        }

        if (ConnectSdkUtils.isAPlusTv(thingsDevice)) {
            ThingsFeature.ModeValue modeValue = new ThingsFeature.ModeValue(ThingsModel.DeviceType.TV.getValue(), 21701, APlusTvManager.SUPPORTED_MODE_LIST);
            ThingsFeature.Mode modeFeature = new ThingsFeature.Mode(false, modeValue);

            thingsDevice.getFeatures().put("feature.mode", modeFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), modeFeature);
            }
        }

        if (ConnectSdkUtils.isSupportedMediaShare(thingsDevice)) {
            ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.getInstance(
                    thingsDevice.getInt("is_allow_media_share", 0));
            ThingsFeature.MediaShareAllow mediaShareAllow = new ThingsFeature.MediaShareAllow(true, powerValue);

            thingsDevice.getFeatures().put("feature.allow.mediashare", mediaShareAllow);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), mediaShareAllow);
            }
        }

        if (ConnectSdkUtils.isSupportEPG(thingsDevice)) {
            // this supported always.
            ThingsFeature.ChannelValue channelValue = new ThingsFeature.ChannelValue(null, "", "", "", "",
                    "", "", "", -1);

            ThingsFeature.Channel channelFeature = new ThingsFeature.Channel(false,
                    channelValue, ThingsFeature.Channel.Status.IDLE, true);
            thingsDevice.getFeatures().put("feature.channel", channelFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), channelFeature);
            }
        }

        if (ConnectSdkUtils.isSupportMagicLink(thingsDevice)) {
            // if the device is supported magiclink, we support it always.
            ThingsFeature.MagicLink magicLink = new ThingsFeature.MagicLink(false, new ThingsFeature.MagicLinkValue(null, 0, null,
                    null, null, null, null, null), false);
            thingsDevice.getFeatures().put("feature.magiclink", magicLink);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), magicLink);
            }
        }

        if (ConnectSdkUtils.isSupportedAutoConnect(thingsDevice)) {
            // Auto-connect state is looked up under the SEAMLESS service id built from this
            // device's serviceId, not under the TV device id.
            String autoConnectDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, thingsDevice.getServiceId());

            ThingsFeature.AutoConnect autoConnect = new ThingsFeature.AutoConnect(true,
                    AutoConnectManager.getInstance().isEnabled(autoConnectDeviceId)
                    ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF);

            thingsDevice.getFeatures().put("feature.auto.connect", autoConnect);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), autoConnect);
            }
        }

        if (ConnectSdkUtils.isSupportedLGAccountSync(thingsDevice)) {
            ThingsFeature.AccountSync accountSyncFeature = new ThingsFeature.AccountSync(false,
                    new ThingsFeature.AccountValue("", "", "", "", ""));
            if (ConnectSdkUtils.isSupportedAISpeaker(thingsDevice)) {
                accountSyncFeature.setIsSupportAISpeaker(true);
            }

            thingsDevice.getFloat("web_os_version", 0.0F).floatValue();

            thingsDevice.getFeatures().put("feature.account.sync", accountSyncFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), accountSyncFeature);
            }
        }

        if (ConnectSdkUtils.isSupportedVoiceSearch(thingsDevice)) {
            ThingsFeature.VoiceSearch voiceSearch = new ThingsFeature.VoiceSearch(false, ThingsFeature.PowerValue.OFF);
            thingsDevice.getFeatures().put("feature.voice.search", voiceSearch);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), voiceSearch);
            }
        }

        if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(thingsDevice)) {
            ThingsFeature.RemoteSound remoteSoundReceiverFeature = new ThingsFeature.RemoteSound(
                    ThingsFeature.SubCategoryValue.SOUND_RECEIVER, false, ThingsFeature.PowerValue.OFF);
            thingsDevice.getFeatures().put(remoteSoundReceiverFeature.getId(), remoteSoundReceiverFeature);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), remoteSoundReceiverFeature);
            }
        }

        // NFC tag feature needs both NFC on the phone and a stored nfc_tag_action of zero or more;
        // the default of -1 means no action and skips it.
        if (LmsUtil.hasNfc(mContext)) {
            int nfcAction = thingsDevice.getInt("nfc_tag_action", -1);
            if (nfcAction >= 0) {
                ThingsFeature.NfcTag nfcTag = ConnectSdkUtils.makeNfcTagFeature(thingsDevice);
                thingsDevice.getFeatures().put(nfcTag.getId(), nfcTag);

                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), nfcTag);
                }

            }
        }

        // Miracast source and sink use connection types 0 and 1; each is stored under its own
        // getId() key.
        if (ConnectSdkUtils.isSupportedMiracast(thingsDevice)) {
            ThingsFeature.Connection miracast = new ThingsFeature.Connection(0, false, new ThingsFeature.ConnectionValue(0, 0, 0));

            thingsDevice.getFeatures().put(miracast.getId(), miracast);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), miracast);
            }

        }

        if (ConnectSdkUtils.isSupportedMiracastSink(thingsDevice)) {
            ThingsFeature.Connection miracast = new ThingsFeature.Connection(1, false, new ThingsFeature.ConnectionValue(0, 0, 0));

            thingsDevice.getFeatures().put(miracast.getId(), miracast);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), miracast);
            }
        }

        if (ConnectSdkUtils.isSupportedWirelessCharge(thingsDevice)) {
            // MIRACAST is always listed; media share adds PLAY_IMG_VIDEO and PLAY_MUSIC, and the
            // remote sound receiver adds SOUND_SHARE. For example, a device with both has four tag
            // values.
            ArrayList<ThingsFeature.TagValue> tagValues = new ArrayList<ThingsFeature.TagValue>();

            // default
            tagValues.add(ThingsFeature.TagValue.MIRACAST);

            if (ConnectSdkUtils.isSupportedMediaShare(thingsDevice)) {
                tagValues.add(ThingsFeature.TagValue.PLAY_IMG_VIDEO);
                tagValues.add(ThingsFeature.TagValue.PLAY_MUSIC);
            }

            if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(thingsDevice)) {
                tagValues.add(ThingsFeature.TagValue.SOUND_SHARE);
            }

            // Without stored values the action falls back to NOT_DEFINED and the mode to 1.
            int action = thingsDevice.getInt("wireless_charge_action", ThingsFeature.TagValue.NOT_DEFINED.getValue());
            int mode = thingsDevice.getInt("wireless_charge_mode", 1);

            ThingsFeature.WirelessChargeTag wirelessChargeTag = new ThingsFeature.WirelessChargeTag(true,
                    ThingsFeature.TagValue.getInstance(action), tagValues, mode);
            thingsDevice.getFeatures().put(wirelessChargeTag.getId(), wirelessChargeTag);

            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), wirelessChargeTag);
            }
        }

    }


    /**
     * Runs on the worker handler and only copies the value into an existing auto-connect feature;
     * if the device has none, nothing changes and no listener call is made. Does nothing when the
     * handler or device is null.
     */
    private void updateAutoConnectFeature(final ThingsDevice thingsDevice, final ThingsFeature.AutoConnect updateAutoConnect) {
        if (mWorkerHandler != null && thingsDevice != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ThingsFeature.Feature origin = thingsDevice.getFeatures().get("feature.auto.connect");
                        if (origin == null) {
                            return;
                        }

                        ThingsFeature.AutoConnect autoConnect = (ThingsFeature.AutoConnect) origin;
                        autoConnect.setValue(updateAutoConnect.getValue());

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), autoConnect);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }


    /**
     * Builds a new alias inside a control request. With AI speaker support it also resolves the
     * ric code and the registered server id. On that path isForceUpdate skips name generation, so
     * the alias is kept unless a non-empty one was found.
     */
    private void updateDeviceAlias(final String id, final boolean isSupportAISpeaker, final boolean isRegisterAccount, final boolean isForceUpdate) {
        if (id == null) {
            CLog.e(TAG, "updateDeviceAlias null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDeviceAlias id: " + id
                    + ", isSupportAISpeaker: " + isSupportAISpeaker
                    + ", isRegisterAccount: " + isRegisterAccount
                    + ", isForceUpdate: " + isForceUpdate);
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(id);
        if (connectSdkDevice == null) {
            CLog.w(TAG, "updateDeviceAlias device is null");
            return;
        }

        ControlManager.getInstance().requestControl(new ControlManager.IControl() {
            @Override
            public void request(ControlHandler controlHandler) {
                ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                if (thingsDevice == null) {
                    CLog.w(TAG, "updateDeviceAlias thingsDevice is null");
                    return;
                }

                String oldAlias = thingsDevice.getAlias();
                String updateAlias = null;
                String registerId = null;

                if (isSupportAISpeaker) {
                    String ric = thingsDevice.getString("ric", null);
                    // A stored ric is reused. It is only fetched from the TV when it is absent,
                    // and the result is stored back below.
                    if (ric == null) {
                        ric = ConnectSdkUtils.getRicCode(controlHandler, connectSdkDevice.mConnectableDevice);
                    }

                    TvCommonProxy.getInstance().init(ric);

                    registerId = AccountSyncManager.getInstance().checkRegisteredCommonServer(controlHandler, connectSdkDevice.mConnectableDevice);

                    if (!isForceUpdate) {
                        if (isRegisterAccount) {
                            if (registerId != null) {
                                updateAlias = AccountSyncManager.getInstance().getDeviceNameFromServer(registerId);
                            }

                            List<String> deviceNameList = getDeviceNameList(true, registerId, id);
                            // The server name is rejected when empty or already used by another
                            // device, and a generated unique name is used instead.
                            if (TextUtils.isEmpty(updateAlias) || deviceNameList.contains(updateAlias)) {
                                updateAlias = ConnectSdkUtils.generateDeviceName(deviceNameList);
                            }

                        } else {
                            List<String> deviceNameList = getDeviceNameList(true, null, id);
                            updateAlias = ConnectSdkUtils.generateDeviceName(deviceNameList);
                        }
                    }

                    if (!TextUtils.isEmpty(updateAlias)) {
                        thingsDevice.setAlias(updateAlias);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateDeviceAlias id: " + id
                                + ", alias: " + oldAlias
                                + ", updateAlias: " + updateAlias
                                + ", registerId: " + registerId);
                    }

                    thingsDevice.putData("is_register_account", isRegisterAccount);
                    thingsDevice.putData("ric", ric);

                    if (isRegisterAccount && registerId != null) {
                        thingsDevice.putData("device_id_aispeaker", registerId);

                        // The server is renamed only when the local alias actually changed. With
                        // isForceUpdate, updateAlias stays null, so a non-null old alias causes a
                        // rename call with null.
                        if (oldAlias != null && !oldAlias.equals(updateAlias)) {
                            AccountSyncManager.getInstance().renameDeviceForServer(registerId, updateAlias);
                        }
                    }

                    DeviceManager.getInstance().updateDevice(thingsDevice);

                } else {
                    // Devices without AI speaker support always get a generated name and do not
                    // persist through DeviceManager here.
                    List<String> deviceNameList = getDeviceNameList(false, null, id);
                    updateAlias = ConnectSdkUtils.generateDeviceName(deviceNameList);

                    if (!TextUtils.isEmpty(updateAlias)) {
                        thingsDevice.setAlias(updateAlias);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "updateDeviceAlias id: " + id
                                + ", alias: " + oldAlias
                                + ", updateAlias: " + updateAlias);
                    }
                }

                if (mListener != null) {
                    mListener.onDeviceUpdated(thingsDevice);
                }
            }
            @Override
            public void onResponse(String id, ThingsModel.ControlReason reason, Object data) {
            }
        });
    }


    private void updateDeviceDetailState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState) {
        if (thingsDevice == null || connectionState == null || detailState == null) {
            CLog.w(TAG, "updateDeviceState null parameter device: " + thingsDevice
                    + ", state: " + connectionState
                    + ", detailState: " + detailState);
            return;
        }

        // Skips the update and the listener call when both connection and detail state are
        // unchanged, so repeated reports do not fire onDeviceUpdated.
        if (thingsDevice.getConnectionState() == connectionState && thingsDevice.getDetailState() == detailState) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDeviceState id: " + thingsDevice.getDeviceId()
                    + ", " + thingsDevice.getConnectionState() + " -> " + connectionState
                    + " " + thingsDevice.getDetailState() + " -> " + detailState);
        }

        thingsDevice.setConnectionState(connectionState);
        thingsDevice.setDetailState(detailState);

        if (mListener != null) {
            mListener.onDeviceUpdated(thingsDevice);
        }
    }


    private void updateDeviceDisconnectState() {
        if (mWorkerHandler != null) {
            // Clears every pending callback and message on the worker handler, not only an earlier
            // disconnect runnable, so any other queued work on it is dropped too. This also means
            // repeated calls within the wait restart the 500 ms delay instead of stacking runs.
            mWorkerHandler.removeCallbacksAndMessages(null);
            mUpdateDeviceStateRunnable = new UpdateDeviceStateRunnable(LmsModel.InOutStatus.OUT);
            // The OUT state is applied only after DISCONNECT_WAIT_TIME (500 ms); a later call to
            // this method inside that window cancels this run and schedules a new one.
            mWorkerHandler.postDelayed(mUpdateDeviceStateRunnable, DISCONNECT_WAIT_TIME);
        }
    }


    // Replaces an IP-based device id with one derived from the device's UUID
    private boolean updateDeviceId(@NonNull ConnectableDevice connectableDevice) {
        boolean isChanged = false;
        try {
            // The part of the id before the first "#" must look like an IP address. Any other id
            // is taken as already UUID-based, so nothing is changed and false is returned.
            String ipAddress = connectableDevice.getId().split("#")[0];
            if (ipAddress == null || !Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
                return false;
            }
            if (CLog.sIsEnabled) {CLog.d(TAG, "updateDeviceId id: " + ipAddress);}
            final String beforeId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, connectableDevice.getId());
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(beforeId);
            if (connectSdkDevice == null) {
                CLog.w(TAG, "updateDeviceId connectSdkDevice is null");
                return false;
            }
            ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
            if (thingsDevice == null) {
                CLog.w(TAG, "updateDeviceId thingsDevice is null");
                return false;
            }
            String uuid = null;
            if (connectableDevice.getServiceDescription() != null) {
                uuid = connectableDevice.getServiceDescription().getUUID();
            }
            // A UUID from the service description wins. The webOS service config is only consulted
            // when that description is missing or has no UUID.
            if (uuid == null && connectableDevice.getServiceByName("webOS TV") instanceof WebOSTVService) {
                DeviceService webOSService = connectableDevice.getServiceByName("webOS TV");
                if (webOSService.getServiceConfig() != null) {
                    uuid = webOSService.getServiceConfig().getServiceUUID();
                }
            }
            if (uuid == null) {
                CLog.w(TAG, "updateDeviceId uuid is null");
                return false;
            }

            final String afterId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, uuid);
            // The service id is switched to the UUID form before DeviceManager.addDevice below, so
            // the device is re-registered under afterId rather than the IP-based id.
            thingsDevice.setServiceId(ThingsDevice.getServiceId(afterId));

            // The old entry leaves DeviceManager and the device store is re-keyed from the old
            // service id, so neither keeps the IP-based identity.
            DeviceManager.getInstance().removeDevice(beforeId);
            ConnectableDeviceStore connectableDeviceStore = mDiscoveryManager.getConnectableDeviceStore();
            if (connectableDeviceStore != null) {
                connectableDeviceStore.updateDeviceId(ThingsDevice.getServiceId(beforeId), connectableDevice);
            }

            // Channel cleanup for beforeId runs later on the worker thread, not before this method
            // returns. It is skipped entirely when no worker handler is set.
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChannelManager.getInstance().deleteChannelsWithDeviceId(beforeId, null);
                    }
                });
            }

            // The same ConnectSdkDevice object is moved from beforeId to afterId. Remove comes
            // first so the map never holds both keys for one device at once.
            mConnectSdkDevices.remove(beforeId);
            DeviceManager.getInstance().addDevice(thingsDevice);
            mConnectSdkDevices.put(afterId, connectSdkDevice);
            isChanged = true;
            if (CLog.sIsEnabled) {CLog.d(TAG, "updateDeviceId deviceChanged beforeId: " + beforeId + ", afterId: " + afterId);}
            // Listeners hear of the id change before the forced removal of beforeId, so they can
            // migrate state before it is dropped.
            if (mListener != null) {
                mListener.onDeviceChanged(beforeId, afterId);
            }
            removeDeviceForced(beforeId);
            // 30000L is in milliseconds, so discovery runs for 30 seconds to pick the device up
            // again under its new id.
            startInternalDiscovery(30000L);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return isChanged;
    }


    private void updateDeviceState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState) {
        if (thingsDevice == null || connectionState == null) {
            CLog.w(TAG, "updateDeviceState null parameter device: " + thingsDevice + ", state: " + connectionState);
            return;
        }
        // An unchanged state returns early, so onDeviceUpdated fires only on a real transition.
        if (thingsDevice.getConnectionState() == connectionState) {
            return;
        }
        if (CLog.sIsEnabled) {CLog.d(TAG, "updateDeviceState id: " + thingsDevice.getDeviceId() + ", " + thingsDevice.getConnectionState() + " -> " + connectionState);}
        thingsDevice.setConnectionState(connectionState);
        if (mListener != null) {
            mListener.onDeviceUpdated(thingsDevice);
        }
    }


    /**
     * The update runs later on the worker thread. It is dropped silently when there is no worker
     * handler or no device.
     */
    private void updateEnableFeatureForPower(final ThingsDevice thingsDevice, final boolean isRegistration) {
        if (mWorkerHandler == null || thingsDevice == null) {
            return;
        }
        mWorkerHandler.post(new Runnable() {
            public void run() {
                try {
                    // A feature of the wrong type throws ClassCastException here, which the catch
                    // below logs.
                    ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.enablefeature");
                    if (feature == null) {
                        return;
                    }
                    ThingsFeature.EnableFeature enableFeature = (ThingsFeature.EnableFeature) feature;
                    if (enableFeature.getAvailableValues() == null ) {
                        return;
                    }
                    ThingsFeature.EnableValue enableValue = null;
                    for (ThingsFeature.EnableValue oldObject : enableFeature.getAvailableValues()) {
                        if ("feature.power".equals(oldObject.getFeatureId())) {
                            enableValue = oldObject;
                            break;
                        }
                    }
                    ThingsFeature.Power power = null;
                    ThingsFeature.Feature powerFeature = thingsDevice.getFeatures().get("feature.power");
                    if (powerFeature != null && powerFeature instanceof ThingsFeature.Power) {
                        power = (ThingsFeature.Power)powerFeature;
                    }
                    if (enableValue != null) {
                        // Nothing is changed or propagated unless the power enable flag actually
                        // flips. Repeated calls with the same isRegistration are therefore no-ops.
                        if (enableValue.isEnable() != isRegistration) {
                            // Update EnableFeature
                            enableValue.setEnabled(isRegistration);
                            // Update Power
                            if (power != null) {
                                power.setConfigurable(isRegistration);
                            }
                            // Propagate updates
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
                            }
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }


    private void updateFeature(ThingsDevice thingsDevice, ThingsFeature.Feature feature) {
        if (thingsDevice == null) {
            return;
        }
        try {
            thingsDevice.addFeature(feature);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }


    /**
     * The lookup is deferred to the worker thread. A device removed between posting and running is
     * handled by the null checks inside.
     */
    private void updateFeatureWithPowerValue(final String deviceId, final String featureName, final ThingsFeature.PowerValue newValue, final ThingsModel.ControlReason reason) {
        if (deviceId == null || newValue == null) {
            return;
        }

        if (CLog.sIsEnabled) {CLog.d(TAG, "updateFeatureWithPowerValue deviceId: " + deviceId + ", powerValue: " + newValue.toString() + ", reason: " + reason);}
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                public void run() {
                    try {
                        ThingsFeature.Feature feature;
                        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
                        if (connectSdkDevice == null) {
                            CLog.w(TAG, "updateFeatureWithPowerValue device is null");
                            return;
                        }
                        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                        if (thingsDevice == null) {
                            CLog.w(TAG, "updateFeatureWithPowerValue mThingsDevice is null");
                            return;
                        }
                        // A device that lacks featureName is ignored without logging.
                        if ((feature = thingsDevice.getFeatures().get(featureName)) == null) {
                            return;
                        }
                        if (CLog.sIsEnabled) {CLog.d(TAG, "updateFeatureWithPowerValue:  "+ feature);}
                        // VoiceSearch also records why the value changed. Other features only take
                        // the new value. Both notify listeners only when the value differs.
                        if (feature instanceof ThingsFeature.VoiceSearch) {
                            ThingsFeature.PowerValue currentValue = (ThingsFeature.PowerValue) feature.getValue();
                            if (newValue.getValue() != currentValue.getValue()) {
                                feature.setValue(newValue);
                                ((ThingsFeature.VoiceSearch) feature).setReason(reason);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(deviceId, feature);
                                }
                            }
                        } else {
                            ThingsFeature.PowerValue currentValue = (ThingsFeature.PowerValue) feature.getValue();
                            if (newValue.getValue() != currentValue.getValue()) {
                                feature.setValue(newValue);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(deviceId, feature);
                                }
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }


    private void updateIsOnline(ThingsDevice thingsDevice) {
        boolean isPowerOn = false;
        if (thingsDevice == null) {
            CLog.w(TAG, "updateIsOnline thingsDevice is null");
            return;
        }

        // All features are cleared and rebuilt from scratch. Each call re-announces every feature
        // to listeners rather than only the changed ones.
        thingsDevice.clearFeature();
        // Add register feature
        ThingsFeature.RegisterValue registerValue = new ThingsFeature.RegisterValue(0, 0);
        ThingsFeature.RegisterFeature registerFeature = new ThingsFeature.RegisterFeature(true, registerValue);
        thingsDevice.addFeature(registerFeature);
        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), registerFeature);
        }

        // A device flagged with a failed registration stays DISCONNECTED/REGISTRATION_FAILED. It
        // returns before any power or always-supported features are added.
        if (thingsDevice.getBoolean("registration_failed", false)) {
            if (thingsDevice.getConnectionState() != ThingsModel.ConnectionState.DISCONNECTED
                    || thingsDevice.getDetailState() != ThingsModel.DetailState.REGISTRATION_FAILED) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                thingsDevice.setDetailState(ThingsModel.DetailState.REGISTRATION_FAILED);
            }
            return;
        }

        String currentBssid = ConnectSdkUtils.getCurrentBssid();
        LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(thingsDevice.getServiceId());
        // The device is treated as offline only when there is neither a current BSSID nor an LBS
        // entry for its service id. Either one alone is enough to continue.
        boolean deviceIsOffline = (currentBssid != null || lbsDevice != null ? false : true);
        if (deviceIsOffline) {
            thingsDevice.setIsOnline(false);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);

            // Propagate power only
            ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.OFF;
            ThingsFeature.Power power = new ThingsFeature.Power(false, powerValue);
            // Power is put straight into the feature map, not through addFeature, and is reported
            // with false and OFF.
            thingsDevice.getFeatures().put("feature.power", power);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
            }

            updateAlwaysSupportFeature(thingsDevice);
            return;
        }

        String deviceBssid = thingsDevice.getString("bssid", null);
        // This branch needs a stored BSSID on the same access point as the phone. Without a stored
        // BSSID the device falls through to the BLE or offline branches.
        if (deviceBssid != null && NetworkUtil.isSameAp(currentBssid, deviceBssid)) {
            // Normal case
            thingsDevice.setIsOnline(true);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.REGISTERED_AP_CONNECTED);

            // Propagate EnableFeature first
            String registeredBtAddress = thingsDevice.getString("registered_bt_address", null);
            // A registered Bluetooth address alone makes isPowerOn true. isPowerOn becomes the
            // first Power constructor argument below.
            if(registeredBtAddress != null){
                isPowerOn = true;
            }

            // BLE wake-up support marks the device CONNECTED even though it is not reached over
            // the network.
            boolean isSupported = thingsDevice.getBoolean("supported_ble_wakeup", false);
            if (isSupported) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(isPowerOn);
                thingsDevice.addFeature(enableFeature);
                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
                }
            }

            // Wake-on-LAN likewise marks the device CONNECTED and forces isPowerOn, whether or not
            // a Bluetooth address is registered.
            boolean supportedWol = thingsDevice.getBoolean("enable_wol", false);
            if (supportedWol) {
                thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                isPowerOn = true;
            }
        } else if (lbsDevice != null &&
                thingsDevice.getData().getString("registered_bt_address") != null) {
            // BLE available case
            thingsDevice.setIsOnline(true);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
            // Propagate EnableFeature first
            ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(true);
            thingsDevice.addFeature(enableFeature);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), enableFeature);
            }
            isPowerOn = true;
        } else {
            thingsDevice.setIsOnline(false);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
        }

        // The power value is always OFF here. Only the first constructor argument varies between
        // branches.
        ThingsFeature.PowerValue powerValue = ThingsFeature.PowerValue.OFF;
        ThingsFeature.Power power = new ThingsFeature.Power(isPowerOn, powerValue);
        thingsDevice.getFeatures().put("feature.power", power);
        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), power);
        }

        updateAlwaysSupportFeature(thingsDevice);
    }


    private void updateIsOnlineBle(String btAddress) {
        if (TextUtils.isEmpty(btAddress)) {
            CLog.w(TAG, "updateIsOnlineBle btAddress is empty");
            return;
        }
        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, btAddress);
        ConnectSdkDevice sdkDevice = mConnectSdkDevices.get(deviceId);
        if (sdkDevice == null) {
            return;
        }
        // Only devices with no ConnectableDevice, meaning ones not currently found on the network,
        // are refreshed from a BLE sighting. Network-discovered devices are left alone.
        if (sdkDevice.mConnectableDevice != null) {
            return;
        }
        if (CLog.sIsEnabled) {CLog.d(TAG, "updateIsOnlineBle deviceId: " + deviceId);}
        updateIsOnline(sdkDevice.mThingsDevice);
    }


    private void updateMacAddress(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null) {
            CLog.w(TAG, "updateMacAddress null parameter");
            return;
        }
        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if (connectableDevice == null) {
            CLog.w(TAG, "updateMacAddress connectableDevice is null");
            return;
        }
        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "updateMacAddress thingsDevice is null");
            return;
        }

        // webOS TVs are asked for their MAC addresses directly. Other devices fall back to the
        // local network table, looked up by IP.
        if (ConnectSdkUtils.isWebOSTV(connectableDevice)) {
            ConnectSdkModelStatus.getMacAddress(connectableDevice, new ResponseListener<JSONObject>() {
                public void onSuccess(JSONObject object) {
                    if (object == null) {
                        CLog.w(TAG, "onSuccess object is null");
                        return;
                    }
                    try {
                        // Both "P2PInfo" and "p2pInfo" keys are accepted, and the first spelling
                        // wins.
                        JSONObject objP2PInfo = object.optJSONObject("P2PInfo");
                        if (objP2PInfo == null) {
                            objP2PInfo = object.optJSONObject("p2pInfo");
                        }
                        // optString returns an empty string, not null, when "macAddress" is
                        // absent. So an info object without that key still stores "" and passes it
                        // to updateServiceId.
                        String p2p_mac = (objP2PInfo != null) ? objP2PInfo.optString("macAddress") : null;
                        if (p2p_mac != null) {
                            thingsDevice.putData("p2p_mac_address", p2p_mac);
                        }
                        // updateServiceId is tried with the P2P, Wi-Fi and wired MAC in that
                        // order, each even when null.
                        updateServiceId(connectSdkDevice, p2p_mac);

                        JSONObject objWiFiInfo = object.optJSONObject("wifiInfo");
                        String wifi_mac = (objWiFiInfo != null) ? objWiFiInfo.optString("macAddress") : null;
                        if (wifi_mac != null) {
                            thingsDevice.putData("mac_address", wifi_mac);
                        }
                        updateServiceId(connectSdkDevice, wifi_mac);

                        JSONObject objWiredInfo = object.optJSONObject("wiredInfo");
                        String wired_mac = (objWiredInfo != null) ? objWiredInfo.optString("macAddress") : null;
                        if (wired_mac != null) {
                            thingsDevice.putData("wired_mac_address", wired_mac);
                        }
                        updateServiceId(connectSdkDevice, wired_mac);

                        // The device is persisted once, and only if at least one info object was
                        // present.
                        if (wifi_mac != null || wired_mac != null || p2p_mac != null) {
                            DeviceManager.getInstance().updateDevice(thingsDevice);
                        }

                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }

                // On error the Wi-Fi MAC is resolved from the local network table. The P2P MAC is
                // derived from it with NetworkUtil.
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "onError error: " + error);
                    String wifiMacAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, connectableDevice.getIpAddress());
                    if (wifiMacAddress != null) {
                        thingsDevice.putData("mac_address", wifiMacAddress);

                        String p2p_mac = NetworkUtil.getWiFiToP2PMacAddress(wifiMacAddress);
                        thingsDevice.putData("p2p_mac_address", p2p_mac);
                        updateServiceId(connectSdkDevice, p2p_mac);

                        DeviceManager.getInstance().updateDevice(thingsDevice);
                    }
                    // This call runs even when the lookup returned null, matching the success
                    // path's handling of missing values.
                    updateServiceId(connectSdkDevice, wifiMacAddress);
                }
            });
        } else {
            String wifiMacAddress = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.WIFI, connectableDevice.getIpAddress());
            if (wifiMacAddress != null) {
                thingsDevice.putData("mac_address", wifiMacAddress);
                String p2p_mac = NetworkUtil.getWiFiToP2PMacAddress(wifiMacAddress);
                thingsDevice.putData("p2p_mac_address", p2p_mac);
                updateServiceId(connectSdkDevice, p2p_mac);
                DeviceManager.getInstance().updateDevice(thingsDevice);
            }
            updateServiceId(connectSdkDevice, wifiMacAddress);
        }
    }


    private void updateMagicLinkFeature(final ThingsDevice thingsDevice, final ThingsFeature.MagicLink magicLink) {
        if (mWorkerHandler == null || thingsDevice == null) {
            return;
        }
        mWorkerHandler.post(new Runnable() {
            public void run() {
                try {
                    // Only an existing magic link feature is updated. A device without one is left
                    // unchanged.
                    Object feature = thingsDevice.getFeatures().get("feature.magiclink");
                    if (feature == null) {
                        return;
                    }
                    ThingsFeature.MagicLink oldFeautre = (ThingsFeature.MagicLink) feature;
                    // The value is copied into the existing feature object so holders of that
                    // object see the change. A null magicLink throws here and is logged.
                    oldFeautre.setValue(magicLink.getValue());
                    if (mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), oldFeautre);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }


    /**
     * Adds the Connection(1) miracast sink feature at most once per device. It needs the platform
     * LECCP API, a WFD sink service and a sink-capable connectable device, and then asks the TV
     * for its miracast tx state asynchronously; any failed gate returns silently.
     */
    private void updateMiracastSinkFeature(final String deviceId) {
        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "updateMiracastSinkFeature device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        ThingsFeature.Feature feature = thingsDevice.getFeatures().get(ThingsFeature.Connection.getId(1));
        if(feature != null) {
            CLog.w(TAG, "updateMiracastSinkFeature already added");
            return;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "updateMiracastSinkFeature deviceId: " + deviceId);

        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if(ExternalUtils.hasLeccpApi(mContext) == false || WfdManagerEx.getInstance().isSupportWfdSinkService() == false || ConnectSdkUtils.isSupportedMiracastSink(connectableDevice) == false) {
            return;
        }

        ConnectSdkModelStatus.getMiracasttxState(connectableDevice, new ResponseListener<Object>() {
            @Override
            public void onSuccess(Object response) {
                if(response == null) {
                    return;
                }

                try {
                    JsonObject jsonObject = JsonHelper.parse(((JSONObject)response).toString());
                    // A missing or non-"true" returnValue parses as false and aborts, so only an
                    // explicit success reply adds the feature.
                    if(Boolean.valueOf(JsonHelper.getString(jsonObject, "returnValue")) == false) {
                        return;
                    }

                    // Only the presence of a non-null "tv" key is tested, not its content;
                    // osdOnlyDisplay below is read the same way.
                    boolean tv = JsonHelper.isNull(jsonObject, "tv") == false;
                    if(tv == false) {
                        return;
                    }

                    final ThingsFeature.Connection connection = new ThingsFeature.Connection(1, true, new ThingsFeature.ConnectionValue(0, 0, 0));
                    boolean osdOnly = JsonHelper.isNull(jsonObject, "osdOnlyDisplay") == false;
                    if(osdOnly) {
                        connection.setOsdOnly(true);
                    }

                    // The device and listener are touched only from the worker thread; if
                    // mWorkerHandler is null the reply is dropped and the feature never appears,
                    // with no retry from here.
                    if(mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                thingsDevice.addFeature(connection);
                                thingsDevice.putData("is_support_miracast_sink", true);
                                DeviceManager.getInstance().updateDevice(thingsDevice);

                                if(mListener != null) {
                                    mListener.onDeviceFeatureUpdated(deviceId, connection);
                                }

                                // Once sink support is stored, an existing NFC tag feature also
                                // gains MIRACAST_SINK as a supported value. The contains check
                                // keeps a repeated reply from adding a duplicate entry.
                                ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.nfctag");
                                if(feature != null) {
                                    ThingsFeature.NfcTag nfcTag = (ThingsFeature.NfcTag)feature;
                                    if(CLog.sIsEnabled) CLog.d(TAG, "updateMiracastSinkFeature nfc added supported value.");

                                    if(ConnectSdkUtils.isSupportedMiracastSink(thingsDevice) && !nfcTag.getSupportedValues().contains(ThingsFeature.TagValue.MIRACAST_SINK)) {
                                        nfcTag.getSupportedValues().add(ThingsFeature.TagValue.MIRACAST_SINK);

                                        if(mListener != null) {
                                            mListener.onDeviceFeatureUpdated(deviceId, nfcTag);
                                        }
                                    }
                                }
                            }
                        });
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "getMiracasttxState onError error: " + error);
            }
        });
    }


    /**
     * Negative states are rejected before posting. A state equal to the current mode value is a
     * no-op, so repeated reports do not notify listeners.
     */
    private void updateModeFeature(final ThingsDevice thingsDevice, final int state) {
        if(state < 0) {
            CLog.w(TAG, "updateModeFeature invalid state: " + state);
            return;
        }

        if(mWorkerHandler == null || thingsDevice == null) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ConnectSdkUtils.isAPlusTv(thingsDevice) == false) {
                        return;
                    }

                    ThingsFeature.Mode mode = null;
                    ThingsFeature.ModeValue modeValue = null;
                    final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.mode");
                    if(feature instanceof ThingsFeature.Mode) {
                        mode = (ThingsFeature.Mode)feature;
                    }

                    if(mode != null) {
                        modeValue = mode.getValue();
                    }

                    if(modeValue != null && modeValue.getCurrentModeValue() == state) {
                        if(CLog.sIsEnabled) CLog.d(TAG, "updateModeFeature same state");
                        return;
                    }

                    if(CLog.sIsEnabled) CLog.d(TAG, "updateModeFeature id: " + thingsDevice.getDeviceId() + ", state: " + state);

                    // A fresh ModeValue is always built with the TV device type and the fixed A+
                    // mode list, so any other fields of the previous value are discarded.
                    modeValue = new ThingsFeature.ModeValue(ThingsModel.DeviceType.TV.getValue(), state, APlusTvManager.SUPPORTED_MODE_LIST);
                    if(mode == null) {
                        // A newly created Mode is passed to the listener but not added to
                        // thingsDevice's feature map here, so the next call finds no mode and
                        // builds it again.
                        mode = new ThingsFeature.Mode(true, modeValue);
                    } else {
                        mode.setValue(modeValue);
                    }

                    if(mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), mode);
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }


    /**
     * Copies only the value of updateMouseControl onto the feature already on the device; if the
     * device lacks a mouse control feature the update is ignored.
     */
    private void updateMouseControlGyroFeature(final ThingsDevice thingsDevice, final ThingsFeature.MouseControl updateMouseControl) {
        if(mWorkerHandler == null || thingsDevice == null) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.mouse.control");
                    if(feature == null) {
                        return;
                    }

                    ThingsFeature.MouseControl mouseControl = (ThingsFeature.MouseControl)feature;
                    mouseControl.setValue(updateMouseControl.getValue());

                    if(mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), mouseControl);
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }


    /**
     * Mutates the existing NfcTag feature in place, unlike the wireless charge path which swaps
     * the object. Mode and value are persisted to model data separately, so updateDevice can run
     * twice when both differ.
     */
    private void updateNfcTagFeature(final ConnectSdkDevice connectSdkDevice, final ThingsFeature.NfcTag newNfcTagFeature) {
        if(LmsUtil.hasNfc(mContext) == false) {
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if(thingsDevice == null) {
            CLog.w(TAG, "updateNfcTagFeature thingsDevice is null");
            return;
        }

        try {
            ThingsFeature.NfcTag nfcTagFeature = null;
            final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.nfctag");
            if(feature instanceof ThingsFeature.NfcTag) {
                nfcTagFeature = (ThingsFeature.NfcTag)feature;
            }

            if(nfcTagFeature == null) {
                CLog.w(TAG, "updateNfcTagFeature nfcTagFeature is null");
                return;
            }

            boolean needUpdated = false;

            // Mode
            if(nfcTagFeature.getMode() != newNfcTagFeature.getMode()) {
                if(CLog.sIsEnabled) CLog.d(TAG, "updateNfcTagFeature mode: " + nfcTagFeature.getMode() + " -> " + newNfcTagFeature.getMode());

                needUpdated = true;
                nfcTagFeature.setMode(newNfcTagFeature.getMode());

                // Update ModelData
                thingsDevice.putData("nfc_tag_mode", nfcTagFeature.getMode());
                DeviceManager.getInstance().updateDevice(thingsDevice);
            }

            // Value
            final ThingsFeature.TagValue newValue = newNfcTagFeature.getValue();
            final ThingsFeature.TagValue currentValue = nfcTagFeature.getValue();
            if(currentValue != newValue) {
                if(CLog.sIsEnabled) CLog.d(TAG, "updateNfcTagFeature value: " + currentValue + " -> " + newNfcTagFeature);

                needUpdated = true;
                // CLEAR_DATA is a request, not a stored state: it resets the tag to NOT_DEFINED,
                // and the persisted nfc_tag_action then holds NOT_DEFINED's code, never
                // CLEAR_DATA's.
                if(ThingsFeature.TagValue.CLEAR_DATA.equals(newValue)) {
                    nfcTagFeature.setValue(ThingsFeature.TagValue.NOT_DEFINED);
                } else {
                    nfcTagFeature.setValue(newValue);
                }

                // Update ModelData
                thingsDevice.putData("nfc_tag_action", nfcTagFeature.getValue().getValue());
                DeviceManager.getInstance().updateDevice(thingsDevice);
            }

            if(needUpdated == false) {
                CLog.w(TAG, "updateNfcTagFeature same state");
                return;
            }

            // Only the listener notification is posted to the worker; the feature and model data
            // were already changed on the calling thread, so a listener running later sees the
            // final state rather than a snapshot.
            final String deviceId = thingsDevice.getDeviceId();
            if(mWorkerHandler != null) {
                final ThingsFeature.NfcTag finalNfcTagFeature = nfcTagFeature;
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(mListener != null) {
                                mListener.onDeviceFeatureUpdated(deviceId, finalNfcTagFeature);
                            }
                        } catch(Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        } catch(Exception e) {
            CLog.exception(TAG, e);
        }
    }


    /**
     * Empty or null values are ignored before posting. On the worker, an identical value skips the
     * listener, so only real changes are reported.
     */
    private void updateSendDataFeature(final ThingsDevice thingsDevice, final String value) {
        if(mWorkerHandler == null || thingsDevice == null || TextUtils.isEmpty(value) == true) {
            return;
        }

        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.senddata");
                    if(feature == null) {
                        return;
                    }

                    ThingsFeature.SendData sendData = (ThingsFeature.SendData)feature;
                    ThingsFeature.SendDataValue sendDataValue = sendData.getValue();
                    if(value.equals(sendDataValue.getValue()) == true) {
                        return;
                    }

                    sendDataValue.setValue(value);
                    if(mListener != null) {
                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), sendData);
                    }
                } catch(Exception e) {
                    CLog.exception(TAG, e);
                }
            }
        });
    }


    /**
     * Removing before adding keeps serviceID from appearing twice and moves it to the end of the
     * device's service id list.
     */
    private void updateServiceId(final ConnectSdkDevice connectSdkDevice, final String serviceID) {
        if(connectSdkDevice == null || TextUtils.isEmpty(serviceID) == true) {
            CLog.w(TAG, "updateServiceId null pararmeter connectSdkDevice: " + connectSdkDevice + ", serviceId: " + serviceID);
            return;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if(thingsDevice != null) {
            thingsDevice.removeServiceIds(serviceID);
            thingsDevice.addServiceIds(serviceID);
        }
    }


    /**
     * Runs synchronously on the caller's thread, unlike the other update methods, and returns a
     * ControlReason instead of posting. Returns SUCCESS even when nothing changed, so callers
     * cannot tell a no-op from an applied update.
     */
    private ThingsModel.ControlReason updateWirelessChargeFeature(final String deviceId, final ThingsFeature.WirelessChargeTag newWirelessChargeTag) {
        if(deviceId == null || newWirelessChargeTag == null) {
            CLog.w(TAG, "updateWirelessChargeFeature null parameter deviceId: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "updateWirelessChargeFeature device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;

        ThingsFeature.WirelessChargeTag wirelessChargeTag = null;
        final ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.wirelessChargeTag");
        if(feature instanceof ThingsFeature.WirelessChargeTag) {
            wirelessChargeTag = (ThingsFeature.WirelessChargeTag)feature;
        }

        if(wirelessChargeTag == null) {
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "updateWirelessChargeFeature value: " + newWirelessChargeTag.getValue() + ", mode: " + newWirelessChargeTag.getMode());

        boolean needUpdated = false;

        // Value
        final int currentValue = wirelessChargeTag.getValue().getValue();
        final int newValue = newWirelessChargeTag.getValue().getValue();
        if(currentValue != newValue) {
            if(CLog.sIsEnabled) CLog.d(TAG, "updateWirelessChargeFeature value: " + wirelessChargeTag.getValue() + " -> " + newWirelessChargeTag.getValue());

            needUpdated = true;
            thingsDevice.putData("wireless_charge_action", newWirelessChargeTag.getValue().getValue());
        }

        // Mode
        if(wirelessChargeTag.getMode() != newWirelessChargeTag.getMode()) {
            if(CLog.sIsEnabled) CLog.d(TAG, "updateWirelessChargeFeature mode: " + wirelessChargeTag.getMode() + " -> " + newWirelessChargeTag.getMode());

            needUpdated = true;
            thingsDevice.putData("wireless_charge_mode", newWirelessChargeTag.getMode());
        }

        if(needUpdated) {
            // Update ModelData
            thingsDevice.getFeatures().put("feature.wirelessChargeTag", newWirelessChargeTag);
            DeviceManager.getInstance().updateDevice(thingsDevice);

            if(mListener != null) {
                mListener.onDeviceFeatureUpdated(deviceId, newWirelessChargeTag);
            }
        } else {
            if(CLog.sIsEnabled) CLog.w(TAG, "updateWirelessChargeFeature not changed");
        }

        return ThingsModel.ControlReason.SUCCESS;
    }


    /**
     * Sets the active flag before subscribing so subscribeDevices sees the handler as active. It
     * then starts discovery listening and notifies the listener. It always reports SUCCESS, even
     * without a discovery manager.
     */
    public ThingsModel.ControlReason active() {
        if(CLog.sIsEnabled) CLog.d(TAG, "active");

        mIsActive = true;
        subscribeDevices();

        if(mDiscoveryManager != null) {
            mDiscoveryManager.startListen();
        }

        if(mListener != null) {
            mListener.onActiveStatusChanged();
        }

        return ThingsModel.ControlReason.SUCCESS;
    }


    /**
     * Refreshes only the Channel and MagicLink features of a connected device through a
     * worker-posted GetFeaturesRunnable. Unknown or disconnected devices are skipped with a
     * warning.
     */
    public void checkUpdateChannel(final String deviceId) {
        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "checkUpdateChannel device is null");
            return;
        }

        final ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
        if(connectableDevice.isConnected() == false) {
            CLog.w(TAG, "checkUpdateChannel device not connected");
            return;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "checkUpdateChannel device: " + connectableDevice.getId());

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if(mWorkerHandler != null && thingsDevice != null) {
            ArrayList<Class> featureList = new ArrayList<>();
            featureList.add(ThingsFeature.Channel.class);
            featureList.add(ThingsFeature.MagicLink.class);
            mWorkerHandler.post(new ConnectSdkModelStatus.GetFeaturesRunnable(thingsDevice.getDeviceId(), thingsDevice, connectableDevice, mLaunchAppName, mLaunchAppStatus, new ConnectSdkModelStatus.GetFeaturesRunnable.Listener() {
                @Override
                public Context getContext() {
                    return mContext;
                }

                @Override
                public void finish(List<ThingsFeature.Feature> features, Hashtable<String, AppInfo> appInfos, Hashtable<String, String> value, Hashtable<String, ChannelInfo> channelInfos) {
                    // Re-reads mThingsDevice at completion time, because the device model may have
                    // been cleared while the fetch was running.
                    final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                    if(thingsDevice == null) {
                        CLog.w(TAG, "checkUpdateChannel mThingsDevice is null");
                        return;
                    }

                    // A null channelInfos keeps the previous cache. A non-null one, even empty,
                    // replaces it entirely.
                    if(channelInfos != null) {
                        connectSdkDevice.mChannelInfos.clear();
                        connectSdkDevice.mChannelInfos.putAll(channelInfos);
                    }

                    if(features != null) {
                        for(ThingsFeature.Feature feature : features) {
                            // MagicLink is added only the first time and never overwritten, while
                            // Channel below is re-added and re-announced on every refresh so
                            // channel changes reach listeners.
                            if(feature instanceof ThingsFeature.MagicLink) {
                                if(thingsDevice.getFeatures().containsKey(feature.getId()) == false) {
                                    thingsDevice.addFeature(feature);

                                    if(mListener != null) {
                                        mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                    }
                                }
                            }

                            if(feature instanceof ThingsFeature.Channel) {
                                thingsDevice.addFeature(feature);

                                if(mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), feature);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onChannelUpdated(final boolean hasChannel) {
                    if(CLog.sIsEnabled) CLog.d(TAG, "checkUpdateChannel onChannelUpdated: " + hasChannel);

                    if(mListener != null) {
                        // Uses the thingsDevice captured when the request was posted, not the
                        // re-read one, so the id reported is the one the request was made for.
                        mListener.onChannelUpdated(thingsDevice.getDeviceId(), hasChannel);
                    }
                }
            }, featureList));
        }
    }


    /**
     * Runs one control request synchronously and returns its result. A null deviceId or feature
     * gives UNKNOWN, a non-configurable feature gives ACCESS_DENIED, and an unknown device gives
     * DEVICE_NOT_FOUND. A featureId that matches no branch gives NOT_SUPPORTED_CONTROL, and a null
     * featureId falls through as UNKNOWN.
     */
    public ThingsModel.ControlReason control(final ControlHandler controlHandler, final String deviceId, ThingsFeature.Feature feature) {
        if(deviceId == null || feature == null) {
            CLog.w(TAG, "control invalid parameter deviceId: " + deviceId + ", feature: " + feature);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (feature.isConfigurable() == false) {
            CLog.w(TAG, "control feature is not configurable feature: " + feature);
            return ThingsModel.ControlReason.ACCESS_DENIED;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null) {
            CLog.w(TAG, "control device not founded deviceId: " + deviceId);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "control deviceId: " + deviceId + ", feature: " + feature);

        // A connection is only required for features that ConnectSdkUtils classifies as ConnectSDK
        // features. Other features, such as launching the companion app or NFC tag updates, are
        // handled without one.
        if(ConnectSdkUtils.isConnectSDKFeature(feature) && connectDeviceSync(connectSdkDevice) == false) {
            CLog.w(TAG, "control connection failed");
            return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
        }

        // This stays UNKNOWN for any branch that does not assign it, such as an unmatched power
        // path or a null enable value.
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        String featureId = feature.getId();
        // Branches are matched by prefix with startsWith, so their order matters.
        // "feature.enablefeature" must be tested before "feature.power" would ever apply.
        // "feature.updown.channel" and "feature.updown.volume" do not share the "feature.channel"
        // or "feature.volume" prefix, so they are matched separately.
        if(featureId == null) {
            // Nothing to do.

        } else if(featureId.startsWith("feature.enablefeature")) {
            ThingsFeature.EnableFeature enableFeature = (ThingsFeature.EnableFeature) feature;
            ThingsFeature.EnableValue enableValue = enableFeature.getValue();
            if(enableValue != null) {
                if("feature.power".equals(enableValue.getFeatureId())) {
                    reason = registrationBLEWakeup(controlHandler, connectSdkDevice, enableValue.isEnable());

                    // After a successful BLE wakeup registration, discovery runs for 30 seconds so
                    // the device's state can be picked up.
                    if (reason == ThingsModel.ControlReason.SUCCESS) {
                        startInternalDiscovery(30000L);
                    }
                } else {
                    CLog.w(TAG, "control feature: " + feature + " not supported");
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }
            } else {
                CLog.w(TAG, "control enable value is null");
            }

        } else if(featureId.startsWith("feature.power")) {
            ThingsFeature.Power power = (ThingsFeature.Power) feature;
            // Power ON can try WOL and then BLE wakeup. When both are enabled, the BLE result
            // overwrites the WOL result. When neither applies, reason stays UNKNOWN and findDevice
            // is skipped.
            if(ThingsFeature.PowerValue.ON.equals(power.getValue())) {
                ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                if(thingsDevice != null) {
                    boolean isEnableWol = thingsDevice.getBoolean("enable_wol", false);
                    if(isEnableWol) {
                        reason = powerOnWol(connectSdkDevice);
                    }

                    String bleAddr = thingsDevice.getString("registered_bt_address", null);
                    if(bleAddr != null) {
                        reason = powerOnBLEWakeup(controlHandler, connectSdkDevice);
                    }
                }

                // The wake signal alone does not confirm that the TV is up, so SUCCESS is replaced
                // by the result of findDevice.
                if(reason == ThingsModel.ControlReason.SUCCESS) {
                    reason = findDevice(controlHandler, connectSdkDevice);
                }

            } else {
                if(ConnectSdkUtils.isAPlusTv(connectSdkDevice.mThingsDevice)) {
                    reason = APlusTvManager.getInstance().controlMode(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, APlusTvManager.MODE_VALUE_POWER_OFF);
                }
                else {
                    reason = ConnectSdkModelControl.controlPower(connectSdkDevice.mConnectableDevice, power);

                    // After a power-off succeeds, the device entry is forcibly removed one second
                    // later. The delay lets the off command reach the TV before the connection is
                    // dropped.
                    if (reason == ThingsModel.ControlReason.SUCCESS && mWorkerHandler != null && connectSdkDevice.mConnectableDevice != null) {
                        mWorkerHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // This is checked again inside the runnable because the
                                        // connectable device may have been cleared during the 1000
                                        // ms delay.
                                        if (connectSdkDevice.mConnectableDevice != null) {
                                            removeDeviceForced(deviceId);
                                        }
                                    }
                                }, 1000);
                    }
                }
            }

        } else if(featureId.startsWith("feature.channel")) {
            String channelInfoId = null;
            ThingsFeature.Channel channel = (ThingsFeature.Channel) feature;

            // The requested channel id is mapped to a TV serviceId through the stored channel
            // list. That serviceId is then the key into mChannelInfos.
            List<ThingsFeature.ChannelValue> channelDbList = ChannelManager.getInstance().getChannels(deviceId);
            if(channelDbList != null) {
                for(ThingsFeature.ChannelValue value : channelDbList) {
                    if(value.getId().equals(channel.getValue().getId())) {
                        channelInfoId = value.getServiceId();
                        break;
                    }
                }
            } else {
                CLog.w(TAG, "control Channel channelDbList is null");
            }

            if(channelInfoId == null) {
                CLog.w(TAG, "control Channel failed serviceId is null");
                reason = ThingsModel.ControlReason.UNKNOWN;

            } else {
                if(CLog.sIsEnabled) CLog.d(TAG, "control Channel channelInfoId: " + channelInfoId);

                reason = ConnectSdkModelControl.controlChannel(connectSdkDevice.mConnectableDevice, connectSdkDevice.mChannelInfos.get(channelInfoId));
            }

            // Channel subscription is set up lazily on the first channel control, whether or not
            // the control itself succeeded.
            if(connectSdkDevice.mIsSubscribeChannel == false) {
                subscribe(connectSdkDevice);
            }

        } else if(featureId.startsWith("feature.updown.channel")) {
            ThingsFeature.ChannelUpDown channelUpDown = (ThingsFeature.ChannelUpDown) feature;
            // In this value, 1 means up and 2 means down. Any other value is not supported.
            if(1 == channelUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlChannelUp(connectSdkDevice.mConnectableDevice);
            } else if(2 == channelUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlChannelDown(connectSdkDevice.mConnectableDevice);
            } else {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.external.input")) {
            String appId = null;
            ThingsFeature.ExternalInput externalInput = (ThingsFeature.ExternalInput) feature;

            // The external input is found by a reverse lookup from display name to app id. If no
            // name matches, appId stays null and a null AppInfo is passed on.
            for(Map.Entry<String, String> entry : connectSdkDevice.mExternalNames.entrySet()) {
                if(entry.getValue().equals(externalInput.getValue().getValue())) {
                    appId = entry.getKey();
                    break;
                }
            }

            AppInfo appInfo = connectSdkDevice.mAppInfos.get(appId);

            return ConnectSdkModelControl.controlExternalInput(connectSdkDevice.mConnectableDevice, appInfo);

        } else if(featureId.startsWith("feature.mute")) {
            return ConnectSdkModelControl.controlMute(connectSdkDevice.mConnectableDevice, (ThingsFeature.Mute) feature);

        } else if(featureId.startsWith("feature.volume")) {
            // Volume requests are queued through HeavyControlManager before being sent
            HeavyControlManager.getInstance().addWork("KEY_VOLUME", 300L, ThingsModel.ControlReason.SUCCESS, controlHandler);
            if(controlHandler.isFinished()) {
                return ThingsModel.ControlReason.SUCCESS;
            } else if(controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            return ConnectSdkModelControl.controlVolume(connectSdkDevice.mConnectableDevice, (ThingsFeature.Volume) feature);

        } else if(featureId.startsWith("feature.updown.volume")) {
            ThingsFeature.VolumeUpDown volumeUpDown = (ThingsFeature.VolumeUpDown) feature;
            if(1 == volumeUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlVolumeUp(connectSdkDevice.mConnectableDevice);
            } else if(2 == volumeUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlVolumeDown(connectSdkDevice.mConnectableDevice);
            } else {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.keycontrol")) {
            boolean controlled = false;

            if(connectSdkDevice.mThingsDevice != null) {
                String locale = connectSdkDevice.mThingsDevice.getString("country", null);
                // Only on JP devices, mode keys store a channel mode instead of sending a key.
                // Number keys are then sent with that stored mode. All other keys fall through to
                // the plain key control below.
                if(COUNTRY_CODE_JP.equalsIgnoreCase(locale)) {
                    ThingsFeature.KeyControl keyControl = (ThingsFeature.KeyControl) feature;
                    if(ConnectSdkModelControl.isModeKey(keyControl)){
                            String channelMode = ConnectSdkUtils.convertJpChannelMode(keyControl.getValue());

                        // An empty conversion leaves the previously stored mode unchanged.
                        if(TextUtils.isEmpty(channelMode) == false){
                            connectSdkDevice.mControlChannelMode = channelMode;
                        }
                    } else if(ConnectSdkModelControl.isNumberKey(keyControl)) {
                        reason = ConnectSdkModelControl.controlJpNumberKey(connectSdkDevice.mConnectableDevice, keyControl, connectSdkDevice.mControlChannelMode);
                        controlled = true;
                    }
                }
            }

            if(controlled == false){
                reason = ConnectSdkModelControl.controlKey(connectSdkDevice.mConnectableDevice, (ThingsFeature.KeyControl) feature);
            }

        } else if(featureId.startsWith("feature.launch")) {
            String packageName = PACKAGE_NAME_TV_PLUS;
            String activityName = CLASS_ACTIVITY_TV_PLUS;

            Intent intent = LmsUtil.getOpenApplicationIntent(mContext, packageName, Intent.ACTION_MAIN, activityName, null);
            if(intent == null) {
                CLog.w(TAG, "control intent is null context: " + mContext);
            } else {
                String ipAddress = connectSdkDevice.mConnectableDevice != null ? connectSdkDevice.mConnectableDevice.getIpAddress() : null;
                // Falls back to the stored TV address when there is no live connection.
                if (ipAddress == null) {
                    ipAddress = connectSdkDevice.mThingsDevice.getString("tv_ipaddress", null);
                }

                if (ipAddress != null) {
                    intent.putExtra(EXTRA_IPADDRESS, ipAddress);
                }

                if (mDiscoveryManager != null) {
                    ConnectableDeviceStore deviceStore = mDiscoveryManager.getConnectableDeviceStore();
                    if (deviceStore != null) {
                        // The client key is keyed by the service id derived from deviceId. It is
                        // forwarded only when it is non-empty.
                        String clientKey = deviceStore.getClientKey(ThingsDevice.getServiceId(deviceId));

                        if (TextUtils.isEmpty(clientKey) == false) {
                            intent.putExtra(EXTRA_CLIENT_KEY, clientKey);
                        }
                    }
                }

                LmsUtil.openApplication(mContext, intent);
                reason = ThingsModel.ControlReason.SUCCESS;
            }

        } else if(featureId.startsWith("feature.magiclink")) {
            ThingsFeature.MagicLink magicLink = (ThingsFeature.MagicLink)feature;
            boolean isSupportMagicLink = connectSdkDevice.mThingsDevice.getBoolean("is_support_magic_link", false);
            boolean isSupportSearchRecommendation = connectSdkDevice.mThingsDevice.getBoolean("is_support_search_recommendation", false);
            // Legacy magic link applies only when the device lacks magic link support but supports
            // search recommendation.
            boolean isLegacyMagicLink = !isSupportMagicLink && isSupportSearchRecommendation ? true : false;

            reason = NlpManager.getInstance().getMagicLink(controlHandler, mContext, deviceId, connectSdkDevice.mConnectableDevice, magicLink, isLegacyMagicLink, new NlpManager.INlpManagerListener() {
                @Override
                public void onMagicLinkUpdated(ThingsFeature.MagicLink magicLink) {
                    updateMagicLinkFeature(connectSdkDevice.mThingsDevice, magicLink);
                }
            });

        } else if(featureId.startsWith("feature.textsearch")) {
            ThingsFeature.TextSearch textSearch = (ThingsFeature.TextSearch)feature;
            // Mode 0 sends typed text. Mode 1 runs a voice search with a locale such as "en-US",
            // built from the default language and country. Any other mode is not supported.
            if(textSearch.getMode() == 0) {
                reason = ConnectSdkModelControl.controlTextInput(connectSdkDevice.mConnectableDevice, textSearch);
            } else if (1 == textSearch.getMode()) {
                String locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
                reason = VoiceSearchManager.getInstance().searchVoice(controlHandler, mContext, connectSdkDevice.mConnectableDevice, textSearch.getValue(), locale);
            } else {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.mouse.control")) {
            boolean controlled = false;

            ThingsFeature.MouseControl mouseControl = (ThingsFeature.MouseControl)feature;
            // These are checked in priority order: click, then scroll, then starting the gyro. Any
            // other value first tries to stop the gyro. Only when no gyro was running is it
            // treated as a pointer move.
            if (mouseControl.getValue().isClick() == true) {
                reason = ConnectSdkModelControl.controlMouseClick(connectSdkDevice.mConnectableDevice);
            } else if (isMouseScroll(mouseControl) == true) {
                reason = ConnectSdkModelControl.controlMouseScroll(connectSdkDevice.mConnectableDevice, mouseControl);
            } else if (mouseControl.getValue().isUseGyro() == true) {
                controlled = GyroscopeManager.getInstance().startGyroscope(deviceId, connectSdkDevice.mConnectableDevice);
                if (controlled == true) {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
            } else {
                controlled = GyroscopeManager.getInstance().stopGyroscope(deviceId);
                if (controlled == false) {
                    reason = ConnectSdkModelControl.controlMouseMove(connectSdkDevice.mConnectableDevice, mouseControl);
                    if(reason == ThingsModel.ControlReason.SUCCESS) {
                        ThingsFeature.Feature mouseFeature = null;

                        if (connectSdkDevice.mThingsDevice != null) {
                            mouseFeature = connectSdkDevice.mThingsDevice.getFeatures().get("feature.mouse.control");
                        }

                        if (mouseFeature != null) {
                            // After a successful move, the cached mouse feature value is mirrored
                            // from the request.
                            mouseFeature.setValue(mouseControl.getValue());
                        }
                    }
                } else {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
            }

            // The gyro feature state is refreshed only when the gyro was actually started or
            // stopped.
            if (controlled) {
                updateMouseControlGyroFeature(connectSdkDevice.mThingsDevice, mouseControl);
            }

        } else if(featureId.startsWith("feature.account.sync")) {
            ThingsFeature.AccountSync accountSync = (ThingsFeature.AccountSync)feature;

            if (connectSdkDevice.mThingsDevice != null) {
                // A device still in REGISTERING is registered with the account. Otherwise the
                // account is synced.
                if (ThingsModel.DetailState.REGISTERING == connectSdkDevice.mThingsDevice.getDetailState()) {
                    reason = ConnectSdkRegisterManager.getInstance().registerLGAccount(mContext, controlHandler, connectSdkDevice, accountSync);
                } else {
                    AccountSyncManager.getInstance().syncAccount(controlHandler, mContext, connectSdkDevice.mConnectableDevice, true, accountSync.getIsSupportAISpeaker(), accountSync.getRequestType(), connectSdkDevice.mThingsDevice.getAlias(),
                            new AccountSyncManager.IAccountSyncManager() {
                                @Override
                                public void onResult(boolean success, ThingsModel.ControlReason reason) {
                                    controlHandler.setResultData(reason);
                                }
                            });

                    // This reads back the result that the sync callback stored through
                    // setResultData. It relies on syncAccount having delivered it by the time it
                    // returns; if it has not, reason stays UNKNOWN.
                    if (controlHandler.getResultData() != null) {
                        reason = (ThingsModel.ControlReason) controlHandler.getResultData();

                        if (reason == ThingsModel.ControlReason.SUCCESS && accountSync.getIsSupportAISpeaker()) {
                            if (ConnectSdkUtils.isAccountSyncOnly(connectSdkDevice.mConnectableDevice)) {
                                // For account-sync-only devices, request type 1 skips the alias
                                // update.
                                if (accountSync.getRequestType() != 1) {
                                    updateDeviceAlias(deviceId, true, true, false);
                                }
                            } else {
                                updateDeviceAlias(deviceId, true, true, true);
                            }
                        }
                    }
                }
            }

        } else if(featureId.startsWith("feature.auto.connect")) {
            reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;

        } else if(featureId.startsWith("feature.appinfo")) {
            ThingsFeature.AppValue appValue = ((ThingsFeature.AppInfo)feature).getValue();
            if(appValue != null) {
                AppInfo appInfo = null;
                // A param-style id or a non-empty param is routed to the line-view launch. Ids
                // starting with "cp" go through NlpManager. All other ids are looked up in
                // mAppInfos, which may return null.
                if("param_app_value_id".equalsIgnoreCase(appValue.getId()) || TextUtils.isEmpty(appValue.getParam()) == false) {
                    reason = APlusTvManager.getInstance().controlLaunchLineViewApp(connectSdkDevice.mConnectableDevice, appValue);
                } else {
                    if(appValue.getId().startsWith("cp")) {
                        reason = NlpManager.getInstance().controlLaunchCpApp(controlHandler, connectSdkDevice.mConnectableDevice, appValue);
                    } else {
                        appInfo = connectSdkDevice.mAppInfos.get(appValue.getId());
                        reason = ConnectSdkModelControl.controlLaunchApp(connectSdkDevice.mConnectableDevice, appInfo);
                    }
                }
                if(reason != ThingsModel.ControlReason.SUCCESS){
                    CLog.w(TAG, "control failed appValue: " + appValue);
                }
            } else {
                CLog.w(TAG, "control appValue is null");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.voice.search")) {
            final ThingsFeature.VoiceSearch searchValue = (ThingsFeature.VoiceSearch) feature;
            reason = MagicRemoteVoiceManager.getInstance().doVoiceControl(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, searchValue, new MagicRemoteVoiceManager.IMagicRemoteVoiceListener() {
                @Override
                public void onVoiceControlResult(boolean success, ThingsModel.ControlReason reason) {
                    if(CLog.sIsEnabled) {
                        CLog.d(TAG, "control onVoiceControlResult isOn: " + success + ", reason: " + reason);
                    }
                    // A successful voice control result is reported as power ON, and a failed one
                    // as OFF.
                    ThingsFeature.PowerValue value = success ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF;
                    updateFeatureWithPowerValue(deviceId, searchValue.getId(), value, reason);
                }
            });

        } else if(featureId.startsWith("feature.connection")) {
            ThingsFeature.Connection connection = (ThingsFeature.Connection) feature;
            int serviceType = connection.getServiceType();

            // Service type 0 is Miracast, 1 is WFD sink, and 2 is media share. In the value, 1
            // means connect and 2 means disconnect. WFD sink also uses 3 for a surface update and
            // 4 for an input event. A service type outside 0 to 2 leaves reason as UNKNOWN.
            if (serviceType == 0) {
                if (1 == connection.getValue().getValue()) {
                    if (MiracastConnector.getInstance().connect(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice)) {
                        reason = ThingsModel.ControlReason.SUCCESS;
                    }
                } else if (2 == connection.getValue().getValue()) {
                    if (MiracastConnector.getInstance().disconnect(connectSdkDevice.mThingsDevice)) {
                        reason = ThingsModel.ControlReason.SUCCESS;
                    }
                } else {
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }

            } else if (serviceType == 1) {
                if (1 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().connect(controlHandler, connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, connection.IsForceConnect());
                } else if (3 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().updateSurface(controlHandler, connectSdkDevice.mThingsDevice, connection.getValue());
                } else if (2 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().disconnect(controlHandler, connectSdkDevice.mThingsDevice);
                } else if (4 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().sendInputEvent(controlHandler, connectSdkDevice.mThingsDevice, connection.getValue().getInputEvent());
                } else {
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }

            } else if (serviceType == 2){
                if (1 == connection.getValue().getValue()) {
                    String action;
                    if (ConnectSdkUtils.isSupportedMediaDiscovery(connectSdkDevice.mConnectableDevice)) {
                        action = "requestMediaData";
                    } else {
                        action = "requestPhotoVideo";
                    }
                    MediaShareManager.getInstance().startMediaShare(action, connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, false);
                    reason = ThingsModel.ControlReason.SUCCESS;
                } else if (2 == connection.getValue().getValue()) {
                    MediaShareManager.getInstance().stopMediaShare(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice);
                    reason = ThingsModel.ControlReason.SUCCESS;
                } else {
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }
            }

        } else if(featureId.startsWith("feature.mode")) {
            ThingsFeature.ModeValue modeValue = ((ThingsFeature.Mode)feature).getValue();

            if(ConnectSdkUtils.isAPlusTv(connectSdkDevice.mThingsDevice)) {
                reason = APlusTvManager.getInstance().controlMode(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, modeValue);
                // After mode 21701 succeeds, discovery is run for 30 seconds, starting 10 seconds
                // later.
                if (ThingsModel.ControlReason.SUCCESS == reason && modeValue.getCurrentModeValue() == 21701) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startInternalDiscovery(30000L);
                            }
                        }, 10000);
                    }
                }
            } else {
                CLog.w(TAG, "control mode not aplus tv");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if (featureId.startsWith("feature.remote.sound")) {
            final ThingsFeature.RemoteSound soundValue = (ThingsFeature.RemoteSound)feature;

            // A RemoteSound value that is neither ON nor OFF leaves reason as UNKNOWN.
            if (soundValue.getValue() == ThingsFeature.PowerValue.ON) {
                reason = RemoteSoundManager.getInstance().startRemoteSoundControl(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, soundValue.getSubCategoryValue());
            } else if (soundValue.getValue() == ThingsFeature.PowerValue.OFF) {
                reason = RemoteSoundManager.getInstance().stopRemoteSoundControl(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, soundValue.getSubCategoryValue());
            }
        } else if (featureId.startsWith("feature.senddata")) {
            ThingsFeature.SendDataValue sendDataValue = ((ThingsFeature.SendData)feature).getValue();

            // Type 1 cancels a send in progress. Any other type sends photos, which needs a client
            // key. Without a key, reason stays UNKNOWN.
            if (1 == sendDataValue.getType()) {
                // cancel send Data request
                reason = APlusTvManager.getInstance().cancelSendPhotos(controlHandler, connectSdkDevice.mConnectableDevice);
            } else {
                // send images
                String clientKey = null;
                ConnectableDeviceStore deviceStore = mDiscoveryManager.getConnectableDeviceStore();
                if (deviceStore != null) {
                    clientKey = deviceStore.getClientKey(ThingsDevice.getServiceId(deviceId));
                }

                if (TextUtils.isEmpty(clientKey) == false) {
                    reason = APlusTvManager.getInstance().sendPhotos(controlHandler, connectSdkDevice.mConnectableDevice, sendDataValue, clientKey, sendDataValue.getType(), new APlusTvManager.ISendPhotosListener() {
                        @Override
                        public void onStateChanged(String state) {
                            updateSendDataFeature(connectSdkDevice.mThingsDevice, state);
                        }
                    });
                } else {
                    CLog.w(TAG, "control senddata clientkey is empty");
                }
            }
        } else if(featureId.startsWith("feature.allow.mediashare")) {
            reason = allowMediaShare(deviceId, (ThingsFeature.MediaShareAllow)feature);

        } else if(featureId.startsWith("feature.datachannel")) {
            reason = requestDataChannel(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, (ThingsFeature.DataChannelFeature)feature);

        } else if(featureId.startsWith("feature.registerfeature")) {
            ThingsFeature.RegisterFeature registerFeature = (ThingsFeature.RegisterFeature)feature;
            // Request type 4 refreshes the account sync feature instead of registering the device.
            if(registerFeature.getValue().getRequestType() == 4){
                reason = updateAccountSyncFeature(controlHandler, deviceId);
            } else {
                reason = ConnectSdkRegisterManager.getInstance().registerDevice(controlHandler, deviceId, registerFeature);
            }

        } else if(featureId.startsWith("feature.keyboardInput")) {
            ThingsFeature.KeyboardInput keyboardInput = (ThingsFeature.KeyboardInput) feature;
            reason = ConnectSdkModelControl.controlTextInput(connectSdkDevice.mConnectableDevice, keyboardInput.getValue());

        } else if(featureId.startsWith("feature.nfctag")) {
            // This only updates local feature state, so it always reports SUCCESS.
            updateNfcTagFeature(connectSdkDevice, (ThingsFeature.NfcTag) feature);
            reason = ThingsModel.ControlReason.SUCCESS;

        } else if(featureId.startsWith("feature.wirelessChargeTag")) {
            reason = updateWirelessChargeFeature(deviceId, (ThingsFeature.WirelessChargeTag) feature);

        } else {
            CLog.w(TAG, "control feature: " + feature + " not supported");
            reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return reason;
    }


    public ConnectableDevice getConnectableDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getConnectableDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getConnectableDevice deviceId: " + deviceId);

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice != null) {
            return connectSdkDevice.mConnectableDevice;
        }
        return null;
    }


    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevice deviceId: " + deviceId);

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice != null) {
            return connectSdkDevice.mThingsDevice;
        }
        return null;
    }


    public String getDeviceCountry(ThingsDevice thingsDevice) {
        String country = null;
        if (thingsDevice == null) {
            CLog.w(TAG, "getDeviceCountry device is null");
            return null;
        }

        // A read error is logged and treated as having no country, so callers get null instead of
        // an exception.
        try {
            country = thingsDevice.getString("country", null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDeviceCountry deviceId: " + thingsDevice.getDeviceId() + ", country: " + country);

        return country;
    }


    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices size: " + mConnectSdkDevices.size());

        ArrayList<ThingsDevice> thingsDevices = new ArrayList<>(mConnectSdkDevices.size());
        // Loops over a snapshot of the values, so devices added or removed during the loop do not
        // disturb it. Entries without a ThingsDevice are skipped.
        for (ConnectSdkDevice connectSdkDevice : new ArrayList<>(mConnectSdkDevices.values())) {
            if (connectSdkDevice.mThingsDevice != null) {
                thingsDevices.add(connectSdkDevice.mThingsDevice);
            }
        }

        // Side effect: every device-list request may also start discovery. The list returned is
        // the state before any new results come in.
        startDiscoveryByGetDevices();

        return thingsDevices;
    }


    /**
     * Always returns SUCCESS. It clears the active flag before unsubscribing, then notifies the
     * listener once.
     */
    public ThingsModel.ControlReason inactive() {
        if (CLog.sIsEnabled) CLog.d(TAG, "inactive");

        mIsActive = false;
        unsubscribeDevices();

        if (mListener != null) mListener.onActiveStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }


    public void initialize(Context context, Listener listener) {
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize listener: " + listener.hashCode());

        mContext = context;
        mListener = listener;
        // Resets all state, so initialize can run again after terminate.
        mIsActive = false;
        mIsDiscovered = false;
        mUpdatedTimeForDevices = 0;
        mBlePoweronControlHandlers.clear();
        mFindBLEDeviceControlHandler.clear();
        mLaunchAppName = LmsUtil.getAppName(mContext, PACKAGE_NAME_TV_PLUS);
        mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, PACKAGE_NAME_TV_PLUS));

        // region [Initialize Module]
        ConnectSdkRegisterManager.getInstance().initialize(mRegisterManagerListener);
        ConnectSdkSubscription.getInstance().initialize(mContext);
        ConnectMouseManager.getInstance().initialize();
        GyroscopeManager.getInstance().initialize(context);
        // endregion

        Thread t = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        t.setName(TAG + "Thread");
        t.start();

        // The DiscoveryManager is created and set up only once. A second initialize without
        // terminate reuses the existing one.
        if (mDiscoveryManager == null) {
            DiscoveryManager.init(mContext);
            mDiscoveryManager = DiscoveryManager.getInstance();
            mDiscoveryManager.registerDeviceService(WebOSTVService.class, SSDPDiscoveryProvider.class);
            mDiscoveryManager.setPairingLevel(DiscoveryManager.PairingLevel.ON);
        }

        // Saved devices are restored before activation and listener registration, so the first
        // callbacks find them in the table.
        restoreDevice();

        // Becomes active straight away only if awareness is already listening. Otherwise
        // activation is left to later events.
        if (AwarenessManager.getInstance().isListening()) {
            active();
        }

        if (AwarenessManager.getInstance().isScreenOn()) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(mStartDeviceListenRunnable);
            }
        }

        // Listeners are registered last, once the state above is ready. terminate unregisters them
        // first, before tearing anything down.
        AccountManager.getInstance().registerListener(mAccountListener);
        DeviceNameManager.getInstance().registerListener(mIDeviceNameManager);
        AwarenessManager.getInstance().registerListener(mAwarenessListener);
        LBSManager.getInstance().registerListener(mLbsListener);
        PackageChecker.getInstance().registerListener(PACKAGE_NAME_TV_PLUS, mCheckPackageChangedListener);
        NetworkManager.getInstance().registerListener(mINetworkManagerListener);
        RegistrationDetector.getInstance().registerListener(mRegistrationDetector);
        NotificationSettings.getInstance().registerListener(mINotificationSettings);
        MediaShareManager.getInstance().registerListener(mIMediaShareManager);
        ServiceInfoManager.getInstance().registerListener(mServiceInfoManager);
        WirelessChargeManager.getInstance().registerListener(mIWirelessChargeManager);
    }


    public boolean isActive() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isActive mIsActive: " + mIsActive);
        return mIsActive;
    }


    public boolean isLocalDiscovered() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovered " + mIsDiscovered);
        return mIsDiscovered;
    }


    public ThingsModel.ControlReason registerDevice(ControlHandler control, String deviceId, ComponentName componentName) {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice control: " + control.getId() + " deviceId: " + deviceId + ", componentName: " + componentName);

        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;

        try {
            result = ConnectSdkRegisterManager.getInstance().registerDevice(mContext, control, deviceId, componentName);
        } finally {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);

            if (connectSdkDevice != null) {
                if (result == ThingsModel.ControlReason.SUCCESS) {
                    storeDevice(connectSdkDevice);
                    RegistrationDetector.getInstance().notifyRegisterDevice(ThingsModel.ServiceType.SMART_TV, connectSdkDevice.mThingsDevice);

                    // The device listen task is posted only when ping polling is not already
                    // running. This avoids starting a second listen cycle when another device is
                    // registered.
                    if (!PollingManager.getInstance().isPolling(POLLING_ID_PING)) {
                        if (mWorkerHandler != null) mWorkerHandler.post(mStartDeviceListenRunnable);
                    }
                } else {
                    if (connectSdkDevice.mThingsDevice != null && !connectSdkDevice.mThingsDevice.isRegistered())
                        updateDeviceState(connectSdkDevice.mThingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
                }
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice result: " + result);

        return result;
    }


    public ThingsModel.ControlReason renameDevice(ControlHandler control, String deviceId, String alias) {
        if (deviceId == null || alias == null) {
            CLog.w(TAG, "renameDevice null parameter deviceId: " + deviceId + ", alias: " + alias);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        ThingsDevice thingsDevice = (connectSdkDevice != null) ? connectSdkDevice.mThingsDevice : null;

        if (thingsDevice != null) {
            if (!thingsDevice.isRegistered()) {
                CLog.w(TAG, "renameDevice device not registered");
                return ThingsModel.ControlReason.UNKNOWN;
            }

            boolean isSupportedAISpeaker = thingsDevice.getBoolean("is_support_aispeaker", false);
            if (CLog.sIsEnabled) CLog.d(TAG, "renameDevice alias: " + thingsDevice.getAlias() + " -> " + alias + ", isSupportedAISpeaker: " + isSupportedAISpeaker);

            String deviceIdForServer = null;
            // A server-side id is looked up only for devices that support the AI speaker and are
            // registered to an account. Otherwise the rename is local only.
            if (isSupportedAISpeaker && thingsDevice.getBoolean("is_register_account", false)) {
                deviceIdForServer = AccountSyncManager.getInstance().checkRegisteredCommonServer(control, connectSdkDevice.mConnectableDevice);
            }

            List<String> deviceNames = getDeviceNameList(isSupportedAISpeaker, deviceIdForServer, deviceId);
            // The duplicate-name check comes before any server call. A clashing alias then returns
            // DUPLICATED_DATA and leaves both the server and the local alias unchanged.
            if (deviceNames != null && deviceNames.contains(alias)) {
                return ThingsModel.ControlReason.DUPLICATED_DATA;
            }

            // The server rename must succeed before the local alias changes. A null result gives
            // UNKNOWN and a false result gives SERVER_ERROR, and in both cases the local alias
            // stays as it was.
            if (deviceIdForServer != null) {
                TvCommonProxy.Result<Boolean> result = AccountSyncManager.getInstance().renameDeviceForServer(deviceIdForServer, alias);
                if (result == null) {
                    return ThingsModel.ControlReason.UNKNOWN;
                }

                if (!result.get()) {
                    return ThingsModel.ControlReason.SERVER_ERROR;
                }
            }

            thingsDevice.setAlias(alias);
            if (mListener != null) {
                mListener.onDeviceUpdated(thingsDevice);
            }

            DeviceManager.getInstance().updateDevice(thingsDevice);
        } else {
            CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId + ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        return ThingsModel.ControlReason.SUCCESS;
    }


    public void requestUpdateFeature(String deviceId, ThingsFeature.Feature thingsFeature) {
        if (deviceId == null || thingsFeature == null) {
            CLog.w(TAG, "requestUpdateFeature null param deviceId: " + deviceId + ", thingsFeature: " + thingsFeature);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "requestUpdateFeature deviceId: " + deviceId + ", thingsFeature: " + thingsFeature);

        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if (connectSdkDevice == null) {
            CLog.w(TAG, "requestUpdateFeature connectSdkDevice is null");
            return;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "requestUpdateFeature thingsDevice is null");
            return;
        }

        updateFeature(thingsDevice, thingsFeature);
    }


    public void showToast(final String deviceId, String message, String iconData) {
        if (TextUtils.isEmpty(message)) {
            CLog.w(TAG, "showToast message is empty");
            return;
        }

        // With a null deviceId the toast goes to every connected webOS TV. With a given id it is
        // sent to that device whether or not it is connected or is a webOS TV.
        if (deviceId == null) {
            ArrayList<ConnectSdkDevice> connectSdkDevices = new ArrayList<>(mConnectSdkDevices.values());

            if (!connectSdkDevices.isEmpty()) {
                for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
                    if (connectSdkDevice.isConnected() && connectSdkDevice.mConnectableDevice != null && ConnectSdkUtils.isWebOSTV(connectSdkDevice.mConnectableDevice)) {
                        ConnectSdkModelControl.showToast(connectSdkDevice.mConnectableDevice, message, iconData, null);
                    }
                }
            } else {
                CLog.w(TAG, "showToast devices not founded");
            }
        } else {
            ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
            if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null) {
                ConnectSdkModelControl.showToast(connectSdkDevice.mConnectableDevice, message, iconData, null);
            }
        }
    }


    /**
     * Synchronized with stopLocalDiscovery so the mIsDiscovered flag, the discovery listener and
     * the stop timer change together. Fails with NETWORK_FAIL unless Wi-Fi is connected, and then
     * nothing else is touched.
     */
    public synchronized ThingsModel.ControlReason startLocalDiscovery(long time) {
        LmsModel.ConnectionState wifiConnectionState = NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI);

        if (wifiConnectionState != LmsModel.ConnectionState.CONNECTED) {
            return ThingsModel.ControlReason.NETWORK_FAIL;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery mIsDiscovered: " + mIsDiscovered);

        long stopTime = 0;

        if (mWorkerHandler != null) {
            if (mStopDiscoveryRunnable != null) {
                stopTime = mStopDiscoveryRunnable.getStopTimeMillis();
            }

            // The stop timer is only ever pushed later, never earlier. With `time` in
            // milliseconds: if a stop is due at now+30000 and time is 10000, the older timer is
            // kept; if time is 60000, it is replaced so discovery runs the full 60 seconds.
            if (stopTime < (System.currentTimeMillis() + time)) {
                if (mStopDiscoveryRunnable != null && mWorkerHandler != null) {
                    mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
                }

                if (mWorkerHandler != null) {
                    mStopDiscoveryRunnable = new StopDiscoveryRunnable(time);
                    mWorkerHandler.postDelayed(mStopDiscoveryRunnable, time);
                }
            }
        }

        // Runs after the timer update on purpose. A repeated call while discovery is already on
        // still extends the stop time, but it does not add the listener or start discovery a
        // second time.
        if (mIsDiscovered) return ThingsModel.ControlReason.SUCCESS;
        mIsDiscovered = true;

        try {
            if (mDiscoveryManager != null) {
                // Syncs known devices before the listener is attached, so later discovery
                // callbacks apply to an up-to-date device set.
                syncConnectableDevice();
                mDiscoveryManager.addListener(mDiscoveryManagerListener);
                mDiscoveryManager.start(TAG, time);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (mListener != null) mListener.onLocalDiscoveryStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }


    public synchronized ThingsModel.ControlReason stopLocalDiscovery() {
        if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery mIsDiscovered: " + mIsDiscovered);

        // Returning early when discovery is off makes repeated calls harmless. The listener is not
        // told about a change that did not happen.
        if (!mIsDiscovered) {
            return ThingsModel.ControlReason.SUCCESS;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
        }

        try {
            if (mDiscoveryManager != null) {
                mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                mDiscoveryManager.stop(TAG);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // The flag is cleared even when stopping discovery throws, so a later startLocalDiscovery
        // can start it again.
        mIsDiscovered = false;

        if (mListener != null) mListener.onLocalDiscoveryStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }


    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        WirelessChargeManager.getInstance().unregisterListener(mIWirelessChargeManager);
        ServiceInfoManager.getInstance().unregisterListener(mServiceInfoManager);
        MediaShareManager.getInstance().unregisterListener(mIMediaShareManager);
        NotificationSettings.getInstance().unregisterListener(mINotificationSettings);
        AccountManager.getInstance().unregisterListener(mAccountListener);
        RegistrationDetector.getInstance().unregisterListener(mRegistrationDetector);
        NetworkManager.getInstance().unregisterListener(mINetworkManagerListener);
        PackageChecker.getInstance().unregisterListener(PACKAGE_NAME_TV_PLUS, mCheckPackageChangedListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        LBSManager.getInstance().unregisterListener(mLbsListener);
        DeviceNameManager.getInstance().unregisterListener(mIDeviceNameManager);

        // inactive() still uses mListener here, so it must run before mListener is set to null at
        // the end of this method.
        inactive();
        clearDevices();

        // Discovery is stopped and the shared DiscoveryManager destroyed. The field is then
        // nulled, so a later initialize builds a fresh one.
        if (mDiscoveryManager != null) {
            mDiscoveryManager.removeListener(mDiscoveryManagerListener);
            mDiscoveryManager.stop();
            DiscoveryManager.destroy();
        }

        mDiscoveryManager = null;

        // Quitting the looper ends the worker thread. Tasks still queued on it are dropped, and
        // later posts are skipped because the handler is null.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        // Modules are shut down in the reverse order of their initialization.
        GyroscopeManager.getInstance().terminate();
        ConnectMouseManager.getInstance().terminate();
        ConnectSdkSubscription.getInstance().terminate();
        ConnectSdkRegisterManager.getInstance().terminate();

        mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
        mLaunchAppName = null;
        mFindBLEDeviceControlHandler.clear();
        mBlePoweronControlHandlers.clear();
        mUpdatedTimeForDevices = 0;
        mIsDiscovered = false;
        mIsActive = false;
        mListener = null;
        mContext = null;
    }


    /**
     * Tears down a registered TV in a fixed order. It resets the account on the TV, drops the AP
     * awareness entry, queues the database and store cleanup on the worker, and stops polling and
     * data channels. Finally it either resets the in-memory device or removes it. It returns
     * SUCCESS once the work is started, not when the queued worker task completes.
     */
    public ThingsModel.ControlReason unregisterDevice(ControlHandler handler, final String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "unregisterDevice deviceId is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        // A map entry without a ThingsDevice is treated the same as a missing device, because
        // every later step reads the ThingsDevice.
        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
            CLog.w(TAG, "unregisterDevice device not founded deviceId: " + deviceId +
                    ", connectSdkDevice: " + connectSdkDevice);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice deviceId: " + deviceId);
        }

        final ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;

        ControlManager.getInstance().requestControl(new ControlManager.IControl() {

            @Override
            public void request(ControlHandler handler) {
                // A missing "web_os_version" reads as 0, so the account reset runs only when the
                // version is 6.0 or higher. For example, 5.9 skips it and 6.0 runs it.
                float webOsVersion = thingsDevice.getFloat("web_os_version", 0);
                if (Float.compare(webOsVersion, 6.0f) >= 0) {
                    AccountSyncManager.getInstance().resetDevice(handler,
                            connectSdkDevice.mConnectableDevice,
                            thingsDevice.getString("device_id_aispeaker", null),
                            thingsDevice.getAlias());
                }
            }

            @Override
            public void onResponse(String deviceId, ThingsModel.ControlReason reason, Object data) {}
        });

        String bssid = thingsDevice.getString("bssid", null);
        // An empty or missing bssid means no AP was recorded for this device, so there is nothing
        // to remove.
        if (!TextUtils.isEmpty(bssid)) {
            AwarenessManager.getInstance().removeMyAp(bssid, deviceId);
        }

        // Post tasks associated with DB on the worker thread.
        if (mWorkerHandler != null) {
            // Nothing is queued when no worker handler exists. In that case channels, the
            // ConnectSDK store entry and the DeviceManager record all stay in place.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // delete channels
                        ChannelManager.getInstance().deleteChannelsWithDeviceId(deviceId,
                                null);

                        // get the connectable device store from discoveryManager
                        ConnectableDeviceStore connectableDeviceStore =
                                mDiscoveryManager.getConnectableDeviceStore();
                        ConnectableDevice connectableDevice = connectSdkDevice.mConnectableDevice;
                        if (connectableDevice != null) {
                            // close and delete connection information
                            // disconnect
                            connectableDevice.clearCertification();
                            connectSdkDevice.mConnectableDevice.disconnect();
                            connectableDeviceStore.removeDevice(connectSdkDevice.mConnectableDevice);
                        } else {
                            // With no live ConnectableDevice, the stored entry is looked up by the
                            // service id derived from the device id, so that any persisted record
                            // is still removed.
                            connectableDevice =
                                    connectableDeviceStore.getDevice(ThingsDevice.getServiceId(deviceId));
                            if (connectableDevice != null) {
                                connectableDeviceStore.removeDevice(connectableDevice);
                            }
                        }
                        DeviceManager.getInstance().removeDevice(deviceId);
                    } catch (Exception e) {
                        // Any failure in this cleanup is only logged. The in-memory state has
                        // already been changed by the caller thread, so the two can diverge.
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

        // unsubscribe polling
        unsubscribe(connectSdkDevice);

        // unsubscribe all data channel
        unsubscribeAllWithDataChannel(deviceId);

        // The live ConnectableDevice is still known, so the device is kept in the list as an
        // unregistered, disconnected TV. All data and features are wiped, and only a register
        // feature is left so that it can be registered again.
        if (connectSdkDevice.mConnectableDevice != null) {
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setIsRegistered(false);
            thingsDevice.clearData();
            thingsDevice.clearFeature();
            // add solnoliaRegister feature
            thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true, new ThingsFeature.RegisterValue(0, 0)));
            // The user alias is reset to the device name because the registration it belonged to
            // is gone.
            thingsDevice.setAlias(thingsDevice.getName());

            // delete fluoride infos from ConnectSDK
            connectSdkDevice.clearInfosFromSdk();

            if (mListener != null) {
                mListener.onDeviceUpdated(thingsDevice);
            }

        } else {
            // delete device from memory
            if (mConnectSdkDevices.remove(deviceId) != null) {
                if (mListener != null) {
                    mListener.onDeviceRemoved(deviceId);
                }
            }
        }

        return ThingsModel.ControlReason.SUCCESS;
    }


    /**
     * Stops the public discovery session. The absolute stop time is kept so that a new request can
     * compare deadlines against the pending runnable.
     */
    private class StopDiscoveryRunnable implements Runnable {
        private final long mStopTimeMillis;

        StopDiscoveryRunnable(long delayTimeMillis) {
            mStopTimeMillis = System.currentTimeMillis() + delayTimeMillis;
        }

        long getStopTimeMillis() {
            return mStopTimeMillis;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "StopDiscoveryRunnable");
            }

            try {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                    // stop discovery if there is no listener that needs to be discovered.
                    if (mDiscoveryManager.isEmptyListner()) {
                        mDiscoveryManager.stop();
                    }
                }
                mIsDiscovered = false;

                if (mListener != null) {
                    mListener.onLocalDiscoveryStatusChanged();
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            } finally {
                // The field is cleared even on failure, so a later request can schedule a fresh
                // stop.
                mStopDiscoveryRunnable = null;
            }
        }
    }


    private class StartDeviceListenRunnable implements Runnable {
        @Override
        public void run() {
            // When no devices are known, there is nothing to listen for or ping.
            if (mConnectSdkDevices.isEmpty()) {
                return;
            }

            boolean startListen = false;
            boolean startPollingPing = false;

            ConnectSdkDevice[] sdkDevices;
            ConnectSdkDevice sdkDevice;
            ThingsDevice device;

            LmsModel.ApInfo ap = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
            if (PollingManager.getInstance().isPolling(POLLING_ID_PING)) {
                startPollingPing = true;
            }

            // Iterates over a snapshot so that concurrent adds and removes cannot break the loop.
            sdkDevices = mConnectSdkDevices.values().toArray(new ConnectSdkDevice[] {});

            for (int i = 0; i < sdkDevices.length; i++) {
                if (sdkDevices[i] == null) {
                    continue;
                }

                device = sdkDevices[i].mThingsDevice;
                if (device == null || !device.isRegistered()) {
                    continue;
                }

                // check if the device is within the same ap
                if (!startListen && (ap == null || ap.getBssid() == null
                        || ap.getBssid().equalsIgnoreCase(
                        device.getString("bssid", null)))) {
                    startListen = true;
                }

                // check if there is a device that needs to be polled
                if (!startPollingPing) {
                    sdkDevice = sdkDevices[i];
                    // Pinging is needed only while some registered device holds a live connection.
                    if (sdkDevice.mConnectableDevice != null
                            && sdkDevice.mConnectableDevice.isConnected()) {
                        startPollingPing = true;
                    }
                }

                // both true, stop checking
                if (startListen && startPollingPing) {
                    break;
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "StartDeviceListenRunnable startListen: " +
                        startListen + ", startPollingPing: " + startPollingPing);
            }

            if (startListen) {
                mDiscoveryManager.addListener(mLocalScanListener);
                mDiscoveryManager.startListen();
            }

            if (startPollingPing) {
                // This is checked again before starting, so an already running ping poll is never
                // started twice.
                if (!PollingManager.getInstance().isPolling(POLLING_ID_PING)) {
                    startPingPolling();
                    PollingManager.getInstance().startPolling(POLLING_ID_PING, mPingPollingListener, null);
                }
            }
        }
    }


    private class UpdateDeviceStateRunnable implements Runnable {
        private final LmsModel.InOutStatus mStatus;

        UpdateDeviceStateRunnable(LmsModel.InOutStatus status) {
            mStatus = status;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateDeviceState status: " + mStatus);
            }

            // An UNKNOWN status changes nothing and also skips the active() re-check below.
            if (LmsModel.InOutStatus.UNKNOWN.equals(mStatus)) {
                CLog.w(TAG, "updateDeviceState unknown");
                return;
            }

            // A copy is used because removeDevice in the OUT branch modifies the map during
            // iteration.
            ArrayList<ConnectSdkDevice> connectSdkDevices = new ArrayList<>(mConnectSdkDevices.values());
            boolean isConnected = LmsModel.InOutStatus.IN.equals(mStatus);
            if (isConnected) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateDeviceState ssid: " + ConnectSdkUtils.getCurrentSsid());
                }

                if (!connectSdkDevices.isEmpty()) {
                    ThingsDevice thingsDevice;
                    for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
                        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
                            continue;
                        }

                        thingsDevice = connectSdkDevice.mThingsDevice;
                        // remove fluoride information from ConnectSDK in registered login first state.
                        connectSdkDevice.clearInfosFromSdk();

                        // update to online state
                        updateIsOnline(thingsDevice);

                        if (mListener != null) {
                            mListener.onDeviceUpdated(thingsDevice);
                        }
                    }
                }
            } else if (LmsModel.InOutStatus.OUT.equals(mStatus)) {
                // On leaving, all listeners and both discovery sessions are stopped before the
                // devices are removed, so no discovery callback can re-add them.
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.removeListener(mDiscoveryManagerListener);
                    mDiscoveryManager.removeListener(mLocalScanListener);
                    mDiscoveryManager.stopListen();
                    mDiscoveryManager.stop(TAG);
                    mDiscoveryManager.stop(TAG + "_internal");
                }

                if (!connectSdkDevices.isEmpty()) {
                    ThingsDevice thingsDevice;
                    for (ConnectSdkDevice connectSdkDevice : connectSdkDevices) {
                        if (connectSdkDevice == null || connectSdkDevice.mThingsDevice == null) {
                            continue;
                        }

                        thingsDevice = connectSdkDevice.mThingsDevice;
                        removeDevice(thingsDevice.getDeviceId());
                    }
                }
            }

            // Runs after either IN or OUT so that the active state follows the awareness listening
            // state.
            if (AwarenessManager.getInstance().isListening()) {
                active();
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateDeviceState end");
            }
        }
    }

    /**
     * Throws the throwable as it is, checked or not, for the callers' "throw sneakyThrow(e)": the
     * return type only lets them write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
