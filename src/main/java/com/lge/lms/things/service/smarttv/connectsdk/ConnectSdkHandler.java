package com.lge.lms.things.service.smarttv.connectsdk;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.things.service.seamless.mobileconnection.MiracastConnector;
import com.lge.lms.things.service.smarttv.homeconnect.HomeConnectManager;
import com.lge.lms.things.service.smarttv.wirelessCharge.WirelessChargeManager;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.BatteryTrigger;
import com.lge.lms.util.NotificationSettings;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

public class ConnectSdkHandler {
    private static final String TAG;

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

    private static final String[] RUNNING_APP;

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
    /**
     * Tracked Smart TV devices keyed by string id; loops over it synchronize on this table.
     */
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
}
