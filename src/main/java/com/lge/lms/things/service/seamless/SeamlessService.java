package com.lge.lms.things.service.seamless;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceListener;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsListenerEx;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.autoconnect.AutoConnectManager;
import com.lge.lms.things.service.seamless.mobileconnection.MobileConnectionManager;
import com.lge.lms.things.service.util.RegistrationDetector;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.NotificationSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Seamless TV service. Devices are found over BLE through LBSManager and over the network through
 * the Connect SDK DiscoveryManager. Each entry in mDevices pairs a ThingsDevice with its
 * ConnectableDevice and its TV session. Most state changes are posted to one worker looper, so
 * device handling stays serialized. The blocking waits run on the thread that calls them, which is
 * the worker thread, the registration thread or a caller of the register manager.
 */
public class SeamlessService implements IThingsService {
    static private final String TAG = SeamlessService.class.getSimpleName();

    /**
     * Upper bound, in milliseconds, for each wait on a Connect SDK connect or a TV session
     * connect. 15 * 1000L gives 15 seconds. A callback can wake the wait earlier.
     */
    private static final long CONNECT_TIMEOUT = 15 * 1000L;

    /**
     * Name given to a BLE device that advertises an empty name.
     */
    private static final String DEFAULT_TV_NAME = "TV";

    private IThingsListener mListener = null;
    private IThingsListenerEx mServiceListener = null;
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Handler mRegistrationHandler = null;
    private Looper mRegistrationLooper = null;
    private Handler mReceiveMessageHandler = null;
    private Looper mReceiveMessageLooper = null;
    private boolean mIsActive = false;
    private boolean mIsDiscovered = false;
    private DiscoveryManager mDiscoveryManager = null;
    /**
     * Keys are SEAMLESS device ids built by ThingsDevice.getDeviceId. Hashtable makes single get
     * and put calls atomic. Loops over values() still lock mDevices, or copy the values first, so
     * they do not fail on a concurrent change.
     */
    private final Hashtable<String, SeamlessDevice> mDevices = new Hashtable<>();

    /**
     * These four fields belong to one findConnectableDevice wait at a time. mWaitFindDeviceThread
     * is non-null only while that wait is open. mFindDeviceDiscoveryListener uses it as the signal
     * that a search is in progress.
     */
    private Thread mWaitFindDeviceThread = null;
    private String mWaitFindServiceId = null;
    private String mWaitFindDeviceP2pAddress = null;
    private ConnectableDevice mWaitConnectableDevice = null;

    /**
     * When registration notifications are turned on, a notification is raised for every
     * unregistered device that is not disabled. The check runs on the worker thread while mDevices
     * is locked.
     */
    private NotificationSettings.INotificationSettings mINotificationSettings = new NotificationSettings.INotificationSettings() {
        @Override
        public void onUpdatedFlag() {
            if (NotificationSettings.getInstance().isUseRegistration()) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (mDevices) {
                                for (SeamlessDevice seamlessDevice : mDevices.values()) {
                                    if (seamlessDevice.thingsDevice.isRegistered()) {
                                        continue;
                                    }
                                    // Notifications and the disable list are keyed by the SMART_TV
                                    // id of the same service id, not by the SEAMLESS id.
                                    String smartTvDeviceId = ThingsDevice.getDeviceId(
                                            ThingsModel.ServiceType.SMART_TV, seamlessDevice.thingsDevice.getServiceId());
                                    if (NotificationSettings.getInstance().isDisableDevice(smartTvDeviceId)) {
                                        continue;
                                    }
                                    NotificationManager.getInstance().makeRegistrationNotification(
                                            smartTvDeviceId, seamlessDevice.thingsDevice, null);
                                }
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onUpdatedDevices() {

        }

        @Override
        public void onUpdatedRegiDevices() {

        }
    };

    // AutoConnectManager.IAutoConnectManager
    private AutoConnectManager.IAutoConnectManager mIAutoConnectManager =
            new AutoConnectManager.IAutoConnectManager() {
                @Override
                public ThingsDevice onGetThingsDeivce(String serviceId) {
                    // Looks the id up directly as an mDevices key. A caller that passes a bare
                    // service id instead of a SEAMLESS device id gets null back.
                    SeamlessDevice seamlessDevice = mDevices.get(serviceId);
                    return seamlessDevice == null ? null : seamlessDevice.thingsDevice;
                }
            };

    private LBSManager.ILBSManager mILBSManager = new LBSManager.ILBSManager() {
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
                        updateDevice(lbsDevice);
                    }
                });
            }
        }

        @Override
        public void onNearDevice(LBSManager.LBSDevice lbsDevice) {
            if (lbsDevice == null) {
                CLog.w(TAG, "onNearDevice id is empty");
                return;
            }
            if (CLog.sIsEnabled) { CLog.d(TAG, "onNearDevice id: " + lbsDevice.id); }

            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, lbsDevice.id);
            SeamlessDevice seamlessDevice = mDevices.get(deviceId);
            if (seamlessDevice != null && seamlessDevice.thingsDevice != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onNearDevice id: " + lbsDevice.id
                            + ", thingsDevice: " + seamlessDevice.thingsDevice.getName());
                }
                checkNearForRegistration(lbsDevice, seamlessDevice);
            }

            SeamlessRegisterManager.getInstance().notifyNearDevice(deviceId);
        }

        @Override
        public void onRemoveDevice(final String id) {
            if (TextUtils.isEmpty(id)) {
                CLog.w(TAG, "onRemoveDevice id is empty");
                return;
            }

            if (CLog.sIsEnabled) { CLog.d(TAG, "onRemoveDevice id: " + id); }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, id);
                        removeDevice(deviceId);
                    }
                });
            }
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
                        updateDevice(lbsDevice);
                    }
                });
            }
        }
    };

    // Registration Detector Listener
    private RegistrationDetector.Listener mRegistrationDetector = new RegistrationDetector.Listener() {
        @Override
        public void onRegistered(ThingsModel.ServiceType serviceType, final ThingsDevice registeredThingsDevice) {
            if (registeredThingsDevice == null) {
                return;
            }

            if (!ThingsModel.ServiceType.SMART_TV.equals(serviceType)) {
                return;
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ThingsModel.ServiceType seamlessType = ThingsModel.ServiceType.SEAMLESS;
                            String seamlessDeviceId = ThingsDevice.getDeviceId(
                                    seamlessType, registeredThingsDevice.getServiceId());

                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "onRegistered seamlessDeviceId: " + seamlessDeviceId);
                            }
                            SeamlessDevice seamlessDevice = mDevices.get(seamlessDeviceId);
                            if (seamlessDevice == null) {
                                // A placeholder entry is made only when the service id looks like
                                // a MAC address or the TV reports data_seamless_supported. Any
                                // other unknown TV is ignored.
                                if (!SeamlessUtils.isMacAddress(registeredThingsDevice.getServiceId())
                                        && !registeredThingsDevice.getBoolean("data_seamless_supported", false)) {
                                    CLog.w(TAG, "onRegistered seamlessDevice is null");
                                    return;
                                }
                                seamlessDevice = new SeamlessDevice();

                                seamlessDevice.thingsDevice = new ThingsDevice(seamlessType, registeredThingsDevice.getServiceId(),
                                        ThingsModel.DeviceType.TV, registeredThingsDevice.getName(),
                                        "", "", registeredThingsDevice.getName());

                                seamlessDevice.thingsDevice.setIsOnline(true);
                                seamlessDevice.thingsDevice.setIsLocal(true);
                                seamlessDevice.thingsDevice.setIsRegistered(false);
                                seamlessDevice.thingsDevice.setIsRemote(false);
                                seamlessDevice.thingsDevice.setIsSupportRegister(true);
                                seamlessDevice.thingsDevice.addServiceIds(registeredThingsDevice.getServiceId());

                                mDevices.put(seamlessDevice.thingsDevice.getDeviceId(), seamlessDevice);
                                if (mListener != null) {
                                    mListener.onDeviceAdded(seamlessType, seamlessDevice.thingsDevice);
                                }
                            }

                            if (seamlessDevice.thingsDevice.isRegistered()) {
                                CLog.w(TAG, "onRegistered seamlessDevice is registered");
                                return;
                            }

                            // Each service id is removed before it is added again. This keeps the
                            // id list free of duplicates whether or not the id was already there.
                            if (!registeredThingsDevice.getServiceIds().isEmpty()) {
                                for (String serviceId : registeredThingsDevice.getServiceIds()) {
                                    seamlessDevice.thingsDevice.removeServiceIds(serviceId);
                                    seamlessDevice.thingsDevice.addServiceIds(serviceId);
                                }
                            }

                            seamlessDevice.thingsDevice.setIsRegistered(true);
                            seamlessDevice.thingsDevice.setAlias(registeredThingsDevice.getAlias());
                            storeDevice(seamlessDevice.thingsDevice);
                            if (mListener != null) {
                                mListener.onDeviceUpdated(
                                        ThingsModel.ServiceType.SEAMLESS, seamlessDevice.thingsDevice);
                            }

                            // Waits 1 second, then resyncs with the Connect SDK if no TV session
                            // is connected. The entry is looked up again because it may have been
                            // removed during the delay.
                            if (mWorkerHandler != null) {
                                mWorkerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        SeamlessDevice seamlessDevice = mDevices.get(seamlessDeviceId);
                                        if (seamlessDevice == null) {
                                            return;
                                        }

                                        SeamlessTVSession tvSession = seamlessDevice.seamlessTVSession;
                                        if (tvSession == null || !tvSession.isConnected()) {
                                            syncConnectableDevice();
                                        }
                                    }
                                }, 1000L);
                            }

                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    }
                });
            }
        }

        @Override
        public void onUnregistered(ThingsModel.ServiceType serviceType, String deviceId) {
        }
    };

    // IScannerManager
    private ScannerManager.IScannerManager mIScannerManager = new ScannerManager.IScannerManager() {
        @Override
        public void onAddedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String s, Object o) {

        }

        @Override
        public void onUpdatedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String s, Object o) {

        }

        @Override
        public void onRemovedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String s) {

        }

        @Override
        public void onScanStatusChanged(LmsModel.ScanNetworkType scanNetworkType, LmsModel.OnOffStatus onOffStatus) {
            if (LmsModel.ScanNetworkType.BLE.equals(scanNetworkType)) {
                if (LmsModel.OnOffStatus.OFF.equals(onOffStatus)) {
                    mIsDiscovered = false;
                    // mListener is checked again inside the Runnable because terminate can clear
                    // it before the post runs.
                    if (mWorkerHandler != null && mListener != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mListener != null) {
                                    mListener.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SEAMLESS);
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    // Awareness Listener
    private AwarenessListener mAwarenessListener = new AwarenessListener() {
        @Override
        public void onStartListening() {
            if (CLog.sIsEnabled) { CLog.d(TAG, "onStartListening"); }
            active();
        }

        @Override
        public void onStopListening() {
            if (CLog.sIsEnabled) { CLog.d(TAG, "onStopListening"); }
            inactive();
        }

        @Override
        public void onRequestScan() {
            if (CLog.sIsEnabled) { CLog.d(TAG, "onRequestScan"); }
            syncConnectableDevice();
            syncLbsDevice();
        }

        @Override
        public void onUnlock() {
            if (CLog.sIsEnabled) { CLog.d(TAG, "onUnlock"); }
            handleUnlockRegistration();
        }
    };

    private Thread mRegistrationThread = null;
    private SeamlessDevice mRegistrationDevice = null;

    /**
     * Sets the device that the registration wait loop should check, then wakes that loop if it is
     * running. A registration already in progress takes priority, and the call returns early.
     */
    private void checkNearForRegistration(LBSManager.LBSDevice lbsDevice, SeamlessDevice seamlessDevice) {
        if (lbsDevice == null || seamlessDevice == null) {
            return;
        }


        if (SeamlessRegisterManager.getInstance().isRegistration()) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "checkNearForRegistration now registering"); }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "checkNearForRegistration seamlessDevice: "
                    + seamlessDevice.thingsDevice.getName());
        }

        // Only the newest device is kept. A later call before the loop wakes replaces this one.
        mRegistrationDevice = seamlessDevice;

        if (mRegistrationThread != null) {
            synchronized (mRegistrationThread) {
                try {
                    mRegistrationThread.notifyAll();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }
    }

    /**
     * Connects the Connect SDK device and blocks the calling thread for up to CONNECT_TIMEOUT. The
     * calling thread is used as the monitor that the listener callbacks notify.
     */
    private boolean connectConnectSdkDevice(final SeamlessDevice seamlessDevice, String tempKey) {
        // Returns true only when the device ends up connected. If there is no temporary key, a
        // stored client key for this service id is required, along with a matching stored service
        // UUID.
        if (seamlessDevice == null || seamlessDevice.connectableDevice == null) {
            CLog.w(TAG, "connectConnectSDKDevice device is null");
            return false;
        }

        final ConnectableDevice device = seamlessDevice.connectableDevice;
        // An already connected device only needs the shared listener attached.
        if (device.isConnected()) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "connectConnectSDKDevice already connected"); }
            device.addListener(mConnectableDeviceListener);
            return true;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "connectConnectSDKDevice connect start device: " + device.getId()
                    + ", tempKey: " + tempKey);
        }

        // Pairing required, connection failed, ready and disconnected all wake the wait below. The
        // outcome is then read from isConnected() and not from which callback fired.
        final Thread thread = Thread.currentThread();
        ConnectableDeviceListener listener = new ConnectableDeviceListener() {
            @Override
            public void onPairingRequired(ConnectableDevice device, DeviceService service,
                                          DeviceService.PairingType pairingType) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onPairingRequired device: " + device.getId()
                            + ", service: " + service + ", pairingType: " + pairingType);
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
            public void onCapabilityUpdated(ConnectableDevice device, List<String> list,
                                            List<String> list1) {

            }

            @Override
            public void onConnectionFailed(ConnectableDevice device, ServiceCommandError error) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onConnectionFailed device: " + device.getId() + ", error: " + error);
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
            public void onDeviceReady(ConnectableDevice device) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceReady device: " + device.getId());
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
            public void onDeviceDisconnected(ConnectableDevice device) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceDisconnected device: " + device.getId());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
                        }
                    });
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
            public void onDeviceDisconnected(ConnectableDevice device, ServiceCommandError error) {

            }
        };

        try {
            device.addListener(listener);
            // The pairing type is cleared so that a temporary key, or the stored key, decides how
            // pairing goes.
            device.setPairingType(null);
            if (!TextUtils.isEmpty(tempKey)) {
                device.setTemporaryKey(tempKey);
            } else {
                String key = null;

                // Refuses a device whose current webOS service UUID is not among the ones stored
                // for its id. This keeps a stored key from being used with a different device that
                // has the same id.
                if (!isSameUuid(device)) {
                    return false;
                }

                // a stored client key is required to connect without a temporary key
                try {
                    if (mDiscoveryManager == null) {
                        loadDiscoveryManager();
                    }

                    if (mDiscoveryManager != null) {
                        ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
                        if (store != null) {
                            // Client keys are stored under the lower-cased service id. Locale.US
                            // keeps the lower-casing the same in every locale.
                            key = store.getClientKey(
                                    seamlessDevice.thingsDevice.getServiceId().toLowerCase(Locale.US));
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                if (TextUtils.isEmpty(key)) {
                    CLog.w(TAG, "connectConnectSdkDevice client key is empty");
                    return false;
                }
            }

            DeviceNameManager deviceNameManager = DeviceNameManager.getInstance();
            String deviceName = deviceNameManager.getDeviceName();

            device.setDeviceName(deviceName);
            // If a callback fires after connect() but before wait() begins, its notify is missed.
            // The wait then runs until the timeout, and isConnected() still gives the right
            // result.
            device.connect();

            synchronized (thread) {
                try {
                    thread.wait(CONNECT_TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
        } finally {
            // The temporary listener is removed on every path, early returns included, so it
            // cannot notify this thread later.
            device.removeListener(listener);
        }

        boolean result = device.isConnected();
        if (CLog.sIsEnabled) { CLog.d(TAG, "connectConnectSdkDevice result: " + result); }

        // A failed connect leaves the ThingsDevice marked DISCONNECTED. updateDeviceState skips
        // this if the state is already DISCONNECTED.
        if (!result) {
            updateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
        }

        return result;
    }

    /**
     * Builds an unregistered, online, local entry from a BLE advertisement. The LBS id becomes the
     * service id. The p2p address, when present, is stored as seamless_mac_address and added as a
     * second service id.
     */
    private SeamlessDevice createSeamlessDevice(LBSManager.LBSDevice lbsDevice) {
        if (lbsDevice == null) {
            CLog.w(TAG, "createSeamlessDevice lbsDevice is null");
            return null;
        }

        String name = TextUtils.isEmpty(lbsDevice.name) ? DEFAULT_TV_NAME : lbsDevice.name;

        SeamlessDevice seamlessDevice = new SeamlessDevice();
        seamlessDevice.thingsDevice = new ThingsDevice(
                ThingsModel.ServiceType.SEAMLESS, lbsDevice.id, ThingsModel.DeviceType.TV,
                name, "", "", name);

        seamlessDevice.thingsDevice.setIsOnline(true);
        seamlessDevice.thingsDevice.setIsLocal(true);
        seamlessDevice.thingsDevice.setIsRegistered(false);
        seamlessDevice.thingsDevice.setIsRemote(false);
        seamlessDevice.thingsDevice.setIsSupportRegister(true);
        seamlessDevice.thingsDevice.setTag(lbsDevice);
        seamlessDevice.thingsDevice.addServiceIds(lbsDevice.id);

        if (lbsDevice.p2pAddress != null) {
            seamlessDevice.thingsDevice.putData("seamless_mac_address", lbsDevice.p2pAddress);
            seamlessDevice.thingsDevice.addServiceIds(lbsDevice.p2pAddress);
        }

        return seamlessDevice;
    }

    /**
     * Returns a matching Connect SDK device right away when one is already known. Otherwise it
     * runs a discovery named seamless_finddevice and blocks the calling thread for up to 60
     * seconds, until mFindDeviceDiscoveryListener reports a match. Returns null when neither
     * address is given or nothing matches.
     */
    private ConnectableDevice findConnectableDevice(String btMacAddress, String p2pAddress) {
        if (btMacAddress == null && p2pAddress == null) {
            CLog.w(TAG, "findConnectableDevice lbsDevice leak info btMacAddress, p2pAddress is null");
            return null;
        }

        String thingsDeviceId = (btMacAddress == null) ? null :
                ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, btMacAddress);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "findConnectableDevice thingsDeviceId " + thingsDeviceId +
                    ", btMacAddress: " + btMacAddress + ", p2pAddress: " + p2pAddress);
        }

        try {
            ConnectableDevice connectableDevice = getMatchedConnectableDevice(btMacAddress, p2pAddress);
            if (connectableDevice != null) {
                return connectableDevice;
            }

            // The wait state is set before discovery starts, so a device found straight away can
            // be matched.
            mWaitFindServiceId = btMacAddress;
            mWaitFindDeviceP2pAddress = p2pAddress;

            mWaitConnectableDevice = null;
            if (mDiscoveryManager == null) {
                loadDiscoveryManager();
            }

            if (mDiscoveryManager != null) {
                if (CLog.sIsEnabled) { CLog.d(TAG, "findConnectableDevice start"); }
                mDiscoveryManager.addListener(mFindDeviceDiscoveryListener);
                mDiscoveryManager.start("seamless_finddevice", 60000L);
            }

            // The discovery listener can only notify once this field is set. A match found before
            // this line is not lost, because the matched lookup is retried after the wait.
            mWaitFindDeviceThread = Thread.currentThread();
            synchronized (mWaitFindDeviceThread) {
                try {
                    mWaitFindDeviceThread.wait(60000L);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }

            // One last lookup after the timeout catches a device that appeared without a matching
            // callback.
            mWaitFindDeviceThread = null;
            if (mWaitConnectableDevice == null) {
                mWaitConnectableDevice = getMatchedConnectableDevice(btMacAddress, p2pAddress);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Discovery and the listener are stopped on every exit. Without this, the 60 second
            // search and the listener would stay active.
            try {
                if (mDiscoveryManager != null) {
                    mDiscoveryManager.removeListener(mFindDeviceDiscoveryListener);
                    mDiscoveryManager.stop("seamless_finddevice");
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "findConnectableDevice mWaitConnectableDevice: "
                    + mWaitConnectableDevice);
        }

        return mWaitConnectableDevice;
    }

    /**
     * Linear search for the entry whose stored seamless_mac_address equals macAddress, ignoring
     * case. The first match wins.
     */
    private SeamlessDevice getDeviceToMacAddress(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            CLog.w(TAG, "getMatchedDevice macAddress is empty");
            return null;
        }

        SeamlessDevice foundMatchedDevice = null;
        for (SeamlessDevice seamlessDevice : mDevices.values()) {
            if (seamlessDevice.thingsDevice == null) {
                continue;
            }

            String macAddressTemp = seamlessDevice.thingsDevice.getString(
                    "seamless_mac_address", null);
            if (!macAddress.equalsIgnoreCase(macAddressTemp)) {
                continue;
            }

            foundMatchedDevice = seamlessDevice;
            break;
        }

        return foundMatchedDevice;
    }

    /**
     * Searches the compatible devices that have at least one service. The BT address is compared
     * with the device id and with its Bluetooth MAC. The p2p address is compared with the Wi-Fi
     * address that NetworkManager gives for the device's IP. The first device that matches is
     * returned.
     */
    private ConnectableDevice getMatchedConnectableDevice(String btMacAddress, String p2pAddress) {
        if (btMacAddress == null && p2pAddress == null) {
            CLog.w(TAG, "getMatchedConnectableDevice lbsDevice leak info btMacAddress, p2pAddress is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getMatchedConnectableDevice btMacAddress: " + btMacAddress +
                    ", p2pAddress: " + p2pAddress);
        }

        if (mDiscoveryManager == null) {
            loadDiscoveryManager();
        }

        if (mDiscoveryManager == null) {
            return null;
        }

        Map<String, ConnectableDevice> deviceMap = mDiscoveryManager.getCompatibleDevices();
        if (deviceMap == null || deviceMap.isEmpty()) {
            CLog.w(TAG, "getMatchedConnectableDevice deviceMap is empty");
            return null;
        }

        // Iterates over a copy because the map's values can change while discovery runs.
        List<ConnectableDevice> connectableDeviceList = new ArrayList<>(deviceMap.values());
        for (ConnectableDevice connectableDevice : connectableDeviceList) {
            if (connectableDevice.isEmptyService()) {
                continue;
            }

            if (btMacAddress != null) {
                if (btMacAddress.equalsIgnoreCase(connectableDevice.getId())) {
                    return connectableDevice;
                }

                if (btMacAddress.equalsIgnoreCase(connectableDevice.getBluetoothMac())) {
                    return connectableDevice;
                }
            }

            if (p2pAddress != null) {
                String ipAddress = connectableDevice.getIpAddress();
                String p2pAddressTemp = NetworkManager.getInstance().getAddress(
                        LmsModel.NetworkType.WIFI, ipAddress);
                if (p2pAddress.equalsIgnoreCase(p2pAddressTemp)) {
                    return connectableDevice;
                }
            }
        }

        return null;
    }

    /**
     * On unlock, opens a window of 10 seconds on the registration thread. Near-device reports
     * during that window trigger the first-use check. Returns early if a registration is running,
     * if a window is already open, or if registration notifications are off.
     */
    private void handleUnlockRegistration() {
        if (SeamlessRegisterManager.getInstance().isRegistration()) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "handleUnlockRegistration now registering"); }
            return;
        }

        if (mRegistrationThread != null) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "handleUnlockRegistration now working"); }
            return;
        }

        if (!NotificationSettings.getInstance().isUseRegistration()) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "handleUnlockRegistration notification disabled"); }
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "handleUnlockRegistration"); }

        if (mRegistrationHandler != null) {
            mRegistrationHandler.post(new Runnable() {
                @Override
                public void run() {
                    // mRegistrationThread is set inside the Runnable, so a second unlock arriving
                    // before the Runnable runs can still post a second window.
                    mRegistrationThread = Thread.currentThread();
                    long callTime = System.currentTimeMillis();
                    while (true) {
                        long waitTime = System.currentTimeMillis() - callTime;
                        // The total window is 10000 ms from callTime. Each wait gets only the time
                        // that remains. For example, after 3 s the wait is about 7000 ms.
                        if (waitTime > 10000L) {
                            break;
                        }

                        synchronized (mRegistrationThread) {
                            try {
                                mRegistrationThread.wait(10000L + callTime - System.currentTimeMillis());
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }

                        SeamlessDevice seamlessDevice = mRegistrationDevice;
                        if (seamlessDevice == null) {
                            continue;
                        }

                        makeFirstUseNotification(seamlessDevice);
                        // The device is cleared after it is handled, so waking again without a new
                        // near report does nothing.
                        mRegistrationDevice = null;
                    }

                    mRegistrationThread = null;
                }
            });
        }
    }

    /**
     * Returns true when the UUID in the current webOS service description matches one of the
     * service UUID keys stored for this device's id. Comparison ignores case. Any missing piece,
     * or an exception, gives false.
     */
    @SuppressWarnings("ConstantConditions")
    private boolean isSameUuid(@NonNull ConnectableDevice connectableDevice) {
        if (mDiscoveryManager == null) {
            loadDiscoveryManager();
        }

        if (mDiscoveryManager == null) {
            return false;
        }

        WebOSTVService webOSTVService = null;
        DeviceService deviceService = connectableDevice.getServiceByName(WebOSTVService.ID);
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null || webOSTVService.getServiceDescription() == null) {
            CLog.w(TAG, "isSameUuid invalid webOSTvservice info " + webOSTVService);
            return false;
        }

        String foundServiceUuid = webOSTVService.getServiceDescription().getUUID();
        if (TextUtils.isEmpty(foundServiceUuid)) {
            CLog.w(TAG, "isSameUuid foundServiceUuid is empty");
            return false;
        }

        try {
            ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
            if (store == null) {
                return false;
            }

            JSONObject services = store.getDeviceServices(connectableDevice.getId());
            if (services == null) {
                CLog.w(TAG, "isSameUuid services is null" + connectableDevice.getId());
                return false;
            }

            Iterator<String> keys = services.keys();
            if (keys == null) {
                CLog.w(TAG, "isSameUuid uuids is null" + services);
                return false;
            }

            while (keys.hasNext()) {
                String storedServiceUuid = keys.next();
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "isSameUuid foundServiceUuid: " + foundServiceUuid
                            + ", storedUuid: " + storedServiceUuid);
                }

                if (foundServiceUuid.equalsIgnoreCase(storedServiceUuid)) {
                    return true;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * Creates the DiscoveryManager once and attaches the main discovery listener. An Error from
     * getInstance is caught and logged, which leaves the field null, so later calls try again.
     */
    private void loadDiscoveryManager() {
        if (mDiscoveryManager != null) {
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "loadDiscoveryManager"); }
        try {
            mDiscoveryManager = DiscoveryManager.getInstance();
            if (mDiscoveryManager != null) {
                mDiscoveryManager.addListener(mSeamlessDiscoveryListener);
            }
            syncConnectableDevice();
        } catch (Error error) {
            CLog.e(TAG, error.getMessage());
        }
    }

    /**
     * Reads the LECCP mode over BLE. If the TV reports FIRSTUSE and the device is not registered,
     * a registration notification is raised and the device is removed from the disabled list.
     * Blocks the calling thread for up to 10 seconds waiting for the read.
     */
    private void makeFirstUseNotification(final SeamlessDevice seamlessDevice) {
        if (seamlessDevice == null) {
            return;
        }

        // Once a device has been read as not being in first use, it is not read again. A device
        // read as first use is checked each time until it registers.
        if (!seamlessDevice.isNeedToCheckFirstUse && !seamlessDevice.isFirstUse) {
            CLog.d(TAG, "makeFirstUseNotification already check first use");
            return;
        }

        if (!NotificationSettings.getInstance().isUseRegistration()) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "makeFirstUseNotification disabled"); }
            return;
        }

        String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                seamlessDevice.thingsDevice.getServiceId());
        if (NotificationManager.getInstance().hasRegistrationNotification(deviceId)) {
            CLog.d(TAG, "makeFirstUseNotification already has notification: "
                    + seamlessDevice.thingsDevice.getName());
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeFirstUseNotification " + seamlessDevice.thingsDevice.getName());
        }

        // mRegistrationThread is reused as the monitor here. The BLE read result wakes this wait,
        // and that same notify also wakes the unlock loop when it is the caller.
        mRegistrationThread = Thread.currentThread();
        long timeout = 10000L;
        LBSManager.getInstance().readData(seamlessDevice.thingsDevice.getServiceId(),
                BleModel.BleCharacteristic.UUID_LECCP_MODE,
                new LBSManager.IReadData() {
                    @Override
                    public void onResult(UUID uuid, boolean result, int erorCode, Object resultData) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "makeFirstUseNotification onResult uuid: "
                                    + uuid + ", result: " + result + ", errorCode: " + erorCode
                                    + ", resultData: " + resultData);
                        }

                        boolean isFirstUse = BleModel.BleCharacteristic.UUID_LECCP_MODE.equals(uuid) &&
                                resultData instanceof String && "FIRSTUSE".equals(resultData);
                        // If no result arrives before the timeout, both flags keep their old
                        // values, and the read is tried again on the next call.
                        seamlessDevice.isNeedToCheckFirstUse = false;
                        seamlessDevice.isFirstUse = isFirstUse;

                        if (mRegistrationThread != null) {
                            synchronized (mRegistrationThread) {
                                try {
                                    mRegistrationThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }

                    @Override
                    public void onFinish(boolean result) {

                    }
                });

        synchronized (mRegistrationThread) {
            try {
                mRegistrationThread.wait(timeout);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeFirstUseNotification " + seamlessDevice.thingsDevice.getName() + ", isFirstUse: "
                    + seamlessDevice.isFirstUse);
        }

        if (seamlessDevice.isFirstUse && !seamlessDevice.thingsDevice.isRegistered()) {
            NotificationSettings.getInstance().removeDisableRegister(deviceId);
            NotificationManager.getInstance().makeRegistrationNotification(
                    deviceId, seamlessDevice.thingsDevice, null);
        }
    }

    /**
     * Opens a TV session, or reuses the existing one, and blocks for up to CONNECT_TIMEOUT until
     * it reports CONNECTED or DISCONNECTED. Returns whether the session ended up connected. Needs
     * connectableDevice when no session exists yet.
     */
    private boolean makeTVSession(final SeamlessDevice seamlessDevice) {
        if (seamlessDevice == null) {
            CLog.w(TAG, "makeTVSession seamlessDevice is null");
            return false;
        }

        SeamlessTVSession tvSession = seamlessDevice.seamlessTVSession;
        if (tvSession == null && seamlessDevice.connectableDevice != null) {
            tvSession = new SeamlessTVSession(seamlessDevice.connectableDevice);
        }

        seamlessDevice.seamlessTVSession = tvSession;
        if (tvSession == null) {
            CLog.w(TAG, "makeTVSession fail create tvSession");
            return false;
        }

        if (tvSession.isConnected()) {
            CLog.d(TAG, "makeTVSession already connected");
            return true;
        }

        final Thread thread = Thread.currentThread();
        tvSession.setListener(new SeamlessTVSession.Listener() {
            @Override
            public void onReceiveMessage(final JSONObject jsonObject) {
                // Incoming messages are handled on their own looper, so slow message handling does
                // not hold up the worker.
                if (mReceiveMessageHandler != null) {
                    mReceiveMessageHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (jsonObject == null) {
                                CLog.e(TAG, "makeTVSession onReceiveMessage jsonObject is null");
                                return;
                            }
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "makeTVSession onReceiveMessage : " + jsonObject.toString());
                            }
                            MobileConnectionManager.getInstance().handleMessage(seamlessDevice.thingsDevice,
                                    seamlessDevice.connectableDevice, jsonObject);
                        }
                    });
                }
            }

            @Override
            public void onStateChanged(SeamlessTVSession.State state) {
                if (CLog.sIsEnabled) { CLog.d(TAG, "makeTVSession onStateChanged state: " + state); }
                if (SeamlessTVSession.State.CONNECTED.equals(state) ||
                        SeamlessTVSession.State.DISCONNECTED.equals(state)) {
                    if (SeamlessTVSession.State.CONNECTED.equals(state)) {
                        if (mWorkerHandler != null) {
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    seamlessDevice.thingsDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                                    if (mListener != null) {
                                        mListener.onDeviceUpdated(ThingsModel.ServiceType.SEAMLESS,
                                                seamlessDevice.thingsDevice);
                                    }
                                    checkMedisShareConnection();
                                }
                            });
                        }
                    } else {
                        // On a session disconnect, the detail state is reset only when the Connect
                        // SDK link is still up. A full disconnect is handled by
                        // mConnectableDeviceListener.
                        if (mWorkerHandler != null && seamlessDevice.connectableDevice != null
                                && seamlessDevice.connectableDevice.isConnected()) {
                            mWorkerHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    seamlessDevice.thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
                                    if (mListener != null) {
                                        mListener.onDeviceUpdated(ThingsModel.ServiceType.SEAMLESS,
                                                seamlessDevice.thingsDevice);
                                    }
                                    checkMedisShareConnection();
                                }
                            });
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
            }
        });

        String key = null;
        if (mDiscoveryManager == null) {
            loadDiscoveryManager();
        }

        if (mDiscoveryManager != null) {
            try {
                ConnectableDeviceStore store = mDiscoveryManager.getConnectableDeviceStore();
                if (store != null) {
                    // The key is looked up first by the lower-cased service id, then by the
                    // Connect SDK device id. Passing null lets the session connect without a
                    // stored key.
                    String hashCode = seamlessDevice.thingsDevice.getServiceId().toLowerCase(Locale.US);
                    key = store.getClientKey(hashCode);
                    if (key == null) {
                        key = store.getClientKey(seamlessDevice.connectableDevice.getId());
                    }
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        tvSession.connect(key);

        synchronized (thread) {
            try {
                thread.wait(CONNECT_TIMEOUT);
            } catch (InterruptedException e) {
                CLog.exception(TAG, e);
            }
        }

        return tvSession.isConnected();
    }

    /**
     * Main discovery listener. Every event is posted to the worker. A removal is acted on only
     * while the device has no services left. This is checked both when the event arrives and again
     * when it runs, so a device that gets services back in between is kept.
     */
    private final DiscoveryManagerListener mSeamlessDiscoveryListener = new DiscoveryManagerListener() {
        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, final ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "onDeviceAdded device is null");
                return;
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (CLog.sIsEnabled) { CLog.d(TAG, "onDeviceAdded device: " + device); }
                            updateConnectSdkDevice(device);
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

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (CLog.sIsEnabled) { CLog.d(TAG, "onDeviceUpdated device: " + device); }
                            updateConnectSdkDevice(device);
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

            if (mWorkerHandler != null && device.isEmptyService()) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!device.isEmptyService()) {
                            return;
                        }

                        // The entry is looked up by device id, then by lower-cased Bluetooth MAC,
                        // then by the MAC stored on the entry.
                        SeamlessDevice seamlessDevice = mDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, device.getId()));
                        if (seamlessDevice == null) {
                            if (device.getBluetoothMac() != null) {
                                seamlessDevice = mDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, device.getBluetoothMac().toLowerCase(Locale.US)));
                            }
                        }

                        if (seamlessDevice == null) {
                            String macAddress = SeamlessUtils.getMacAddress(device);
                            if (macAddress == null) {
                                CLog.w(TAG, "onDeviceRemoved macAddress is null " + device.getId());
                                return;
                            }

                            seamlessDevice = getDeviceToMacAddress(macAddress);
                        }

                        if (seamlessDevice == null) {
                            return;
                        }

                        if (seamlessDevice.seamlessTVSession != null) {
                            seamlessDevice.seamlessTVSession.disconnect();
                            seamlessDevice.seamlessTVSession = null;
                        }
                        checkMedisShareConnection();

                        if (seamlessDevice.connectableDevice != null) {
                            seamlessDevice.connectableDevice.removeListener(mConnectableDeviceListener);
                            seamlessDevice.connectableDevice = null;
                        }

                        // This only tells the listener. The entry stays in mDevices, but its
                        // session and its ConnectableDevice are dropped.
                        if (mListener != null) {
                            mListener.onDeviceRemoved(ThingsModel.ServiceType.SEAMLESS,
                                    seamlessDevice.thingsDevice.getDeviceId());
                        }
                    }
                });
            }
        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError error) {
            if (CLog.sIsEnabled) { CLog.d(TAG, "onDiscoveryFailed error: " + error); }
        }
    };

    /**
     * Listens only while findConnectableDevice is waiting. It matches on id or Bluetooth MAC
     * against mWaitFindServiceId, or on the MAC from SeamlessUtils against
     * mWaitFindDeviceP2pAddress, then stores the device and wakes the waiting thread.
     */
    private final DiscoveryManagerListener mFindDeviceDiscoveryListener = new DiscoveryManagerListener() {
        private void notifyDeviceFound(ConnectableDevice device) {
            if (device == null) {
                CLog.w(TAG, "notifyDeviceFound parameter is null device: " + device);
                return;
            }
            if(device.getId()==null) {
                CLog.w(TAG, "notifyDeviceFound parameter is null device: " + device);
                return;
            }
            if (mWaitFindDeviceThread == null) {
                CLog.w(TAG, "notifyDeviceFound mWaitFindDeviceThread is null");
                return;
            }
            if (CLog.sIsEnabled) { CLog.d(TAG, "notifyDeviceFound device: " + device.getId()+", btmacAddress:"+device.getBluetoothMac()+", name:"+device.getFriendlyName()); }
            if( (device.getId()!=null && device.getId().equalsIgnoreCase(mWaitFindServiceId)) || (device.getBluetoothMac()!=null && device.getBluetoothMac().equalsIgnoreCase(mWaitFindServiceId))) {
                mWaitConnectableDevice = device;
                if (mWaitFindDeviceThread != null) {
                    synchronized (mWaitFindDeviceThread) {
                        try {
                            mWaitFindDeviceThread.notifyAll();
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }
                    }
                }
                if (CLog.sIsEnabled) { CLog.d(TAG, "notifyDeviceFound found name: " + device.getFriendlyName()+", macAddress: "+device.getBluetoothMac()); }
                return;
            }
            String macAddress = SeamlessUtils.getMacAddress(device);
            if (CLog.sIsEnabled) { CLog.d(TAG, "notifyDeviceFound device: " + device.getId()+", macAddress:"+macAddress+", name:"+device.getFriendlyName()); }
            if (macAddress == null) {
                CLog.w(TAG, "notifyDeviceFound macAddress is null");
                return;
            }

            if (mWaitFindDeviceThread != null && macAddress.equalsIgnoreCase(mWaitFindDeviceP2pAddress)) {
                mWaitConnectableDevice = device;
                synchronized (mWaitFindDeviceThread) {
                    try {
                        mWaitFindDeviceThread.notifyAll();
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                }

                if (CLog.sIsEnabled) { CLog.d(TAG, "notifyDeviceFound found name: " + device.getFriendlyName()+", macAddress: "+macAddress); }
            }
        }

        @Override
        public void onDeviceAdded(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
            notifyDeviceFound(connectableDevice);
        }

        @Override
        public void onDeviceUpdated(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {
            notifyDeviceFound(connectableDevice);
        }

        @Override
        public void onDeviceRemoved(DiscoveryManager discoveryManager, ConnectableDevice connectableDevice) {

        }

        @Override
        public void onDiscoveryFailed(DiscoveryManager discoveryManager, ServiceCommandError serviceCommandError) {

        }
    };

    /**
     * Sends the current set of devices to MobileConnectionManager. A copy of the values is passed,
     * so the receiver does not see later map changes.
     */
    private void checkMedisShareConnection() {
        MobileConnectionManager.getInstance().syncConnectedList(new ArrayList<>(mDevices.values()));
    }

    /**
     * Shared listener attached to every registered device's ConnectableDevice. If the device has
     * no entry in mDevices, the listener removes itself.
     */
    private ConnectableDeviceListener mConnectableDeviceListener = new ConnectableDeviceListener() {
        @Override
        public void onDeviceReady(ConnectableDevice connectableDevice) {
            if (connectableDevice == null) {
                return;
            }

            final SeamlessDevice seamlessDevice = mDevices.get(
                    ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, connectableDevice.getId()));
            if (seamlessDevice == null) {
                CLog.w(TAG, "onDeviceReady seamlessDevice is null " + connectableDevice.getId());
                connectableDevice.removeListener(this);
                return;
            }

            if (CLog.sIsEnabled) { CLog.d(TAG, "onDeviceReady id: " + connectableDevice.getId()); }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SeamlessUtils.updateMacAddress(seamlessDevice);
                        if (!makeTVSession(seamlessDevice)) {
                            CLog.w(TAG, "updateConnectSdkDevice makeTVSession failed");
                        }
                    }
                });
            }
        }

        @Override
        public void onPairingRequired(ConnectableDevice connectableDevice, DeviceService deviceService, DeviceService.PairingType pairingType) {

        }

        @Override
        public void onCapabilityUpdated(ConnectableDevice connectableDevice, List<String> list, List<String> list1) {

        }

        @Override
        public void onConnectionFailed(ConnectableDevice connectableDevice, ServiceCommandError serviceCommandError) {

        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice connectableDevice, ServiceCommandError serviceCommandError) {

        }

        @Override
        public void onDeviceDisconnected(ConnectableDevice connectableDevice) {
            if (connectableDevice == null) {
                return;
            }

            if (CLog.sIsEnabled) { CLog.d(TAG, "onDeviceDisconnected device: " + connectableDevice.getId()); }

            final SeamlessDevice seamlessDevice = mDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, connectableDevice.getId()));
            if (seamlessDevice == null) {
                CLog.w(TAG, "onDeviceDisconnected seamlessDevice is null " + connectableDevice.getId());
                connectableDevice.removeListener(this);
                return;
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);

                        if (seamlessDevice.seamlessTVSession != null) {
                            seamlessDevice.seamlessTVSession.disconnect();
                            seamlessDevice.seamlessTVSession = null;
                        }
                        checkMedisShareConnection();
                    }
                });
            }
        }
    };

    private final NetworkManager.INetworkManager mINetworkManagerListener = new NetworkManager.INetworkManager() {
        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType networkType, LmsModel.OnOffStatus onOffStatus) {

        }

        // Wi-Fi events only. On connect, every unregistered device gets a WifiSync feature with
        // the new SSID and a masked PSK. On disconnect, every device that is not CONNECTED or
        // CONNECTING goes through removeDevice.
        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType networkType, LmsModel.ConnectionState connectionState) {
            if (LmsModel.NetworkType.WIFI.equals(networkType)) {
                if (CLog.sIsEnabled) { CLog.d(TAG, "onNetworkConnectionStatusChanged"); }
                if (LmsModel.ConnectionState.CONNECTED.equals(connectionState)) {
                    if (mDevices.isEmpty()) {
                        return;
                    }

                    final LmsModel.ApInfo apInfo = NetworkManager.getInstance().getApInfo(networkType);
                    if (apInfo == null || TextUtils.isEmpty(apInfo.getSsid())) {
                        return;
                    }

                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDevices.isEmpty()) {
                                    return;
                                }

                                String psk = "";
                                if (!TextUtils.isEmpty(apInfo.getPsk())) {
                                    // The PSK is replaced by the same number of asterisks, so its
                                    // length is visible but its value is not. For example, a PSK
                                    // of 8 characters becomes "********".
                                    psk = String.format("%" + apInfo.getPsk().length() + "s", " ").replace(" ", "*");
                                }
                                int security = SeamlessUtils.convertSecurityFromApInfo(apInfo.getSecurity());

                                List<SeamlessDevice> seamlessDeviceList = new ArrayList<>(mDevices.values());
                                for (SeamlessDevice seamlessDevice : seamlessDeviceList) {
                                    if (seamlessDevice.thingsDevice == null || seamlessDevice.thingsDevice.isRegistered()) {
                                        continue;
                                    }

                                    ThingsFeature.WifiSync wifiSync = new ThingsFeature.WifiSync(true,
                                            new ThingsFeature.ApValue(apInfo.getSsid(), psk, security, false, 0), null);
                                    seamlessDevice.thingsDevice.addFeature(wifiSync);
                                    if (mListener != null) {
                                        mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SEAMLESS,
                                                seamlessDevice.thingsDevice.getDeviceId(), wifiSync);
                                    }
                                }
                            }
                        });
                    }
                } else if (LmsModel.ConnectionState.DISCONNECTED.equals(connectionState)) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mDevices.isEmpty()) {
                                    return;
                                }

                                try {
                                    List<SeamlessDevice> seamlessDeviceList = new ArrayList<>(mDevices.values());
                                    for (SeamlessDevice seamlessDevice : seamlessDeviceList) {
                                        // removeDevice keeps registered devices in mDevices and
                                        // only marks them DISCONNECTED. Only unregistered ones are
                                        // removed.
                                        if (!ThingsModel.ConnectionState.CONNECTED.equals(seamlessDevice.thingsDevice.getConnectionState()) &&
                                                !ThingsModel.ConnectionState.CONNECTING.equals(seamlessDevice.thingsDevice.getConnectionState())) {
                                            removeDevice(seamlessDevice.thingsDevice.getDeviceId());
                                        }
                                    }
                                } catch (Exception e) {
                                    CLog.e(TAG, e.getMessage());
                                }
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Callbacks from SeamlessRegisterManager. Several of them block, for example connect and find,
     * so they must not be called on the worker looper.
     */
    private SeamlessRegisterManager.Listener mRegisterManagerListener =
            new SeamlessRegisterManager.Listener() {
                @Override
                public void onUpdateFeature(String deviceId, ThingsFeature.Feature feature) {
                    updateFeature(deviceId, feature);
                }

                @Override
                public void onRegisterControlCompleted(String deviceId, ControlHandler controlHandler) {
                    registerCompleted(deviceId, controlHandler);
                }

                @Override
                public boolean onConnectConnectSdkDevice(SeamlessDevice seamlessDevice, String tempKey) {
                    return connectConnectSdkDevice(seamlessDevice, tempKey);
                }

                @Override
                public SeamlessDevice onGetDevice(String deviceId) {
                    return mDevices.get(deviceId);
                }

                @Override
                public ConnectableDevice onGetConnectableDevice(String btMacAddress, String p2pAddress) {
                    return findConnectableDevice(btMacAddress, p2pAddress);
                }

                @Override
                public void onUpdateDeviceState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState) {
                    updateDeviceState(thingsDevice, connectionState);
                }

                @Override
                public void onUpdateDeviceDeatilState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState) {
                    updateDeviceDetailState(thingsDevice, connectionState, detailState);
                }

                @Override
                public void onUpdateRegisterFeatureNotify(String deviceId, ThingsModel.ControlReason reason) {
                    updateRegisterFeatureNotify(deviceId, reason);
                }

                @Override
                public void onUpdateConnectSdkFeature(String deviceId, ThingsFeature.Feature feature) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mServiceListener != null) {
                                    // The feature is forwarded to the SMART_TV device with the
                                    // same service id.
                                    String smartTvDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                                            ThingsDevice.getServiceId(deviceId));
                                    mServiceListener.onRequestUpdateFeature(smartTvDeviceId, feature);
                                }
                            }
                        });
                    }
                }
            };

    /**
     * Attaches a discovered Connect SDK device to its entry. The entry is found by lower-cased id,
     * or by Bluetooth MAC when the id is null, and then by the stored MAC. Entries that are not
     * registered get the device reference, but no listener and no session.
     */
    private void updateConnectSdkDevice(final ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "updateConnectSdkDevice connectableDevice device is null");
            return;
        }

        // With no entries in mDevices, there is nothing to match against.
        if (mDevices.isEmpty()) {
            CLog.w(TAG, "updateConnectSdkDevice mDevice is empty");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateConnectSdkDevice btMac: " + connectableDevice.getBluetoothMac() +
                    " id: " + connectableDevice.getId() + ", name: " + connectableDevice.getFriendlyName());
        }

        SeamlessDevice seamlessDevice = null;
        if (connectableDevice.getId() != null) {
            seamlessDevice = mDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS,
                    connectableDevice.getId().toLowerCase(Locale.US)));
        } else if (connectableDevice.getBluetoothMac() != null) {
            seamlessDevice = mDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS,
                    connectableDevice.getBluetoothMac().toLowerCase(Locale.US)));
        }

        if (seamlessDevice != null) {
            seamlessDevice.connectableDevice = connectableDevice;
        } else {
            String macAddress = SeamlessUtils.getMacAddress(connectableDevice);
            if (macAddress == null) {
                CLog.w(TAG, "updateConnectSdkDevice macAddress is null " + connectableDevice.getId());
                return;
            }

            seamlessDevice = getDeviceToMacAddress(macAddress);
            if (seamlessDevice != null) {
                seamlessDevice.connectableDevice = connectableDevice;
            }
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "updateConnectSdkDevice matchedDevice: " + seamlessDevice); }
        if (seamlessDevice != null) {
            if (!seamlessDevice.thingsDevice.isRegistered()) {
                CLog.w(TAG, "updateConnectSdkDevice not registered");
                return;
            }

            connectableDevice.addListener(mConnectableDeviceListener);
            SeamlessUtils.updateMacAddress(seamlessDevice);
            if (connectableDevice.isConnected()) {
                makeTVSession(seamlessDevice);
            }
            return;
        }
    }

    /**
     * Reconciles mDevices with the compatible Connect SDK devices. Entries whose id is not among
     * the devices that have services are removed, but only if they hold a ConnectableDevice. Then
     * every device that has services is re-matched. Nothing is posted when the compatible list is
     * empty.
     */
    private void syncConnectableDevice() {
        Map<String, ConnectableDevice> connectableDeviceMap = null;
        if (mDiscoveryManager != null) {
            connectableDeviceMap = mDiscoveryManager.getCompatibleDevices();
        }

        if (connectableDeviceMap == null) {
            return;
        }

        final List<String> removeIds = new ArrayList<>(mDevices.keySet());
        for (ConnectableDevice connectableDevice : connectableDeviceMap.values()) {
            if (connectableDevice.isEmptyService()) {
                continue;
            }

            removeIds.remove(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, connectableDevice.getId()));
        }

        final ArrayList<ConnectableDevice> connectableDeviceList = new ArrayList<>(connectableDeviceMap.values());

        if (!connectableDeviceList.isEmpty() && mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (String deviceId : removeIds) {
                        SeamlessDevice seamlessDevice = mDevices.get(deviceId);
                        if (seamlessDevice == null || seamlessDevice.connectableDevice == null) {
                            continue;
                        }

                        removeDevice(deviceId);
                    }

                    for (ConnectableDevice connectableDevice : connectableDeviceList) {
                        if (connectableDevice.isEmptyService()) {
                            continue;
                        }

                        updateConnectSdkDevice(connectableDevice);
                    }
                }
            });
        }
    }

    /**
     * Reconciles mDevices with the current LBS devices. Entries that are no longer seen go through
     * removeDevice, and every LBS device is applied with updateDevice. An empty LBS list does
     * nothing, so entries are never cleared that way.
     */
    private void syncLbsDevice() {
        List<LBSManager.LBSDevice> deviceList = LBSManager.getInstance().getDevices();
        if (deviceList.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "syncLbsDevice deviceList: " + deviceList.size()); }
        final List<String> removeIds = new ArrayList<>(mDevices.keySet());
        for (LBSManager.LBSDevice lbsDevice : deviceList) {
            removeIds.remove(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, lbsDevice.id));
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (String deviceId : removeIds) {
                        removeDevice(deviceId);
                    }

                    for (LBSManager.LBSDevice lbsDevice : deviceList) {
                        updateDevice(lbsDevice);
                    }
                }
            });
        }
    }

    /**
     * Handles one BLE advertisement. Only deviceType 3 is handled. Wake-up-off advertisements
     * remove the device. Otherwise the device is tracked only while module 11 is present with
     * state 1. Known entries are refreshed, and new entries are created as registered or
     * unregistered.
     */
    private void updateDevice(LBSManager.LBSDevice lbsDevice) {
        if (lbsDevice == null || lbsDevice.id == null) {
            return;
        }

        BleModel.LeccpRegistInfo.LeccpAdvertisingInfo devicAdvInfo = lbsDevice.advertisingInfo;
        if (devicAdvInfo == null || devicAdvInfo.serviceModuleInfos == null) {
            return;
        }

        if (devicAdvInfo.deviceType != 3) {
            return;
        }

        boolean hasPairing = false;
        boolean hasWifisync = false;
        for (BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo moduleInfo :
                devicAdvInfo.serviceModuleInfos) {
            // If module 11 appears more than once, the last entry decides hasPairing.
            if (moduleInfo.serviceModuleId == 11) {
                if (moduleInfo.serviceModuleState == 1) {
                    hasPairing = true;
                } else {
                    hasPairing = false;
                }
            } else if (moduleInfo.serviceModuleId == 10) {
                hasWifisync = true;
            }
        }

        ThingsModel.ServiceType serviceType = ThingsModel.ServiceType.SEAMLESS;
        String deviceId = ThingsDevice.getDeviceId(serviceType, lbsDevice.id);
        if (LmsModelUtil.isWakeupOffService(lbsDevice.advertisingInfo)) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateDevice tv off deviceId: " + deviceId);
            }

            removeDevice(deviceId);
            return;
        }

        if (!hasPairing) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDevice deviceId: " + deviceId + ", lbsDevice: "
                    + lbsDevice.name + ", hasPairing: " + hasPairing + ", hasWiFiSync: " + hasWifisync);
        }

        boolean isLogin = AccountManager.getInstance().isLogin(ThingsModel.AccountType.SOLNOLIA);

        // Known entries are refreshed only while logged in to the SOLNOLIA account.
        SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        if (seamlessDevice != null && seamlessDevice.thingsDevice != null) {
            if (isLogin) {
                seamlessDevice.thingsDevice.setIsOnline(true);
                seamlessDevice.thingsDevice.setTag(lbsDevice);
                seamlessDevice.thingsDevice.addFeature(new ThingsFeature.WifiSync(true,
                        SeamlessUtils.createApValue(), null));

                if (seamlessDevice.thingsDevice.isRegistered()) {
                    // The p2p address is filled in once, for registered entries that do not have
                    // it yet. It is also added as a service id and persisted.
                    if (TextUtils.isEmpty(seamlessDevice.thingsDevice.getString("seamless_mac_address", null))) {
                        if (!TextUtils.isEmpty(lbsDevice.p2pAddress)) {
                            seamlessDevice.thingsDevice.removeServiceIds(lbsDevice.p2pAddress);
                            seamlessDevice.thingsDevice.addServiceIds(lbsDevice.p2pAddress);
                            seamlessDevice.thingsDevice.putData("seamless_mac_address", lbsDevice.p2pAddress);
                            DeviceManager.getInstance().updateDevice(seamlessDevice.thingsDevice);
                        }
                    }

                    ConnectableDevice connectableDevice = seamlessDevice.connectableDevice;
                    if (connectableDevice == null) {
                        connectableDevice = getMatchedConnectableDevice(lbsDevice.id, lbsDevice.p2pAddress);
                    }

                    if (connectableDevice == null) {
                        CLog.w(TAG, "updateDevice device: " + seamlessDevice.thingsDevice.getDeviceId() + " not Found");
                        // If no matching device is found, a background seamless_finddevice
                        // discovery runs for 60 seconds. Its results reach
                        // mSeamlessDiscoveryListener.
                        if (mDiscoveryManager != null) {
                            mDiscoveryManager.start("seamless_finddevice", 60000L);
                        }
                    } else {
                        seamlessDevice.connectableDevice = connectableDevice;
                        connectableDevice.addListener(mConnectableDeviceListener);
                        if (connectableDevice.isConnected()) {
                            makeTVSession(seamlessDevice);
                        }
                    }
                } else {
                    seamlessDevice.thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true,
                            new ThingsFeature.RegisterValue(0, 0)));

                    // Only unregistered entries follow the advertised name. For them, alias and
                    // name are kept the same.
                    if (!TextUtils.isEmpty(lbsDevice.name)) {
                        if (seamlessDevice.thingsDevice.getName() != null &&
                                !seamlessDevice.thingsDevice.getName().equals(lbsDevice.name)) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "updateDevice name changed "
                                        + seamlessDevice.thingsDevice.getName() + " > " + lbsDevice.name);
                            }

                            seamlessDevice.thingsDevice.setName(lbsDevice.name);
                            seamlessDevice.thingsDevice.setAlias(lbsDevice.name);
                            if (mListener != null) {
                                mListener.onDeviceUpdated(serviceType, seamlessDevice.thingsDevice);
                            }
                        }
                    }
                }
            }

            return;
        }

        SeamlessDevice newSeamlessDevice = createSeamlessDevice(lbsDevice);
        if (newSeamlessDevice == null) {
            CLog.w(TAG, "updateDevice newSeamlessDevice not created lbsDevice: " + lbsDevice);
            return;
        }

        newSeamlessDevice.thingsDevice.addFeature(new ThingsFeature.WifiSync(true,
                SeamlessUtils.createApValue(), null));
        newSeamlessDevice.thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true,
                new ThingsFeature.RegisterValue(0, 0)));

        boolean registeredOnSmartTv = false;
        // SMART_TV 서비스에서 등록되었는지 확인
        String checkSmartTvDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                lbsDevice.id).toLowerCase(Locale.US);
        ThingsDevice smartTvThingsDevice = DeviceManager.getInstance().getDevice(checkSmartTvDeviceId);
        if (smartTvThingsDevice != null && smartTvThingsDevice.isRegistered()) {
            registeredOnSmartTv = true;
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateDevice smartTvId: " + checkSmartTvDeviceId + ", name: "
                        + smartTvThingsDevice.getAlias() + ", already registered on SmartTvService");
            }

            newSeamlessDevice.thingsDevice.setIsRegistered(true);
            newSeamlessDevice.thingsDevice.setAlias(smartTvThingsDevice.getAlias());
            storeDevice(newSeamlessDevice.thingsDevice);
        }

        if (registeredOnSmartTv) {
            // A new entry that is already registered through SMART_TV is added right away. An
            // unregistered one is added on a later worker pass, after the notification has been
            // raised.
            mDevices.put(newSeamlessDevice.thingsDevice.getDeviceId(), newSeamlessDevice);
            if (mListener != null) {
                mListener.onDeviceAdded(serviceType, newSeamlessDevice.thingsDevice);
            }

            if (isLogin) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ConnectableDevice connectableDevice = newSeamlessDevice.connectableDevice;
                            if (connectableDevice == null) {
                                connectableDevice = getMatchedConnectableDevice(lbsDevice.id, lbsDevice.p2pAddress);
                            }

                            if (connectableDevice == null) {
                                CLog.w(TAG, "updateDevice device: " + newSeamlessDevice.thingsDevice.getDeviceId() + " not Found");
                                if (mDiscoveryManager != null) {
                                    mDiscoveryManager.start("seamless_finddevice", 60000L);
                                }
                            } else {
                                newSeamlessDevice.connectableDevice = connectableDevice;
                                connectableDevice.addListener(mConnectableDeviceListener);
                                if (connectableDevice.isConnected()) {
                                    makeTVSession(newSeamlessDevice);
                                }
                            }
                        }
                    });
                }
            }
        } else {
            if (NotificationSettings.getInstance().isUseRegistration() &&
                    !NotificationSettings.getInstance().isDisableDevice(checkSmartTvDeviceId)) {
                NotificationManager.getInstance().makeRegistrationNotification(
                        checkSmartTvDeviceId, newSeamlessDevice.thingsDevice, null);
            }

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mDevices.put(newSeamlessDevice.thingsDevice.getDeviceId(), newSeamlessDevice);
                        if (mListener != null) {
                            mListener.onDeviceAdded(ThingsModel.ServiceType.SEAMLESS ,
                                    newSeamlessDevice.thingsDevice);
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets the connection state and notifies only on an actual change. Null arguments are ignored.
     */
    private void updateDeviceState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState) {
        if (thingsDevice == null || connectionState == null) {
            CLog.w(TAG, "updateDeviceState null parameter device: " + thingsDevice + ", state: " + connectionState);
            return;
        }

        if (thingsDevice.getConnectionState() == connectionState) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDeviceState id: " + thingsDevice.getDeviceId() + ", " +
                    thingsDevice.getConnectionState() + " -> " + connectionState);
        }

        thingsDevice.setConnectionState(connectionState);

        if (mListener != null) {
            mListener.onDeviceUpdated(ThingsModel.ServiceType.SEAMLESS, thingsDevice);
        }
    }

    /**
     * Notifies when either the connection state or the detail state changes.
     */
    private void updateDeviceDetailState(ThingsDevice thingsDevice, ThingsModel.ConnectionState connectionState, ThingsModel.DetailState detailState) {
        if (thingsDevice == null || connectionState == null || detailState == null) {
            CLog.w(TAG, "updateDeviceState null parameter device: " + thingsDevice + ", state: " + connectionState + ", detailState: " + detailState);
            return;
        }

        if (thingsDevice.getConnectionState() == connectionState && thingsDevice.getDetailState() == detailState) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDeviceState id: " + thingsDevice.getDeviceId() + ", " + thingsDevice.getConnectionState() + " -> " + connectionState
                    + " " + thingsDevice.getDetailState() + " -> " + detailState);
        }

        thingsDevice.setConnectionState(connectionState);
        thingsDevice.setDetailState(detailState);

        if (mListener != null) {
            mListener.onDeviceUpdated(ThingsModel.ServiceType.SEAMLESS, thingsDevice);
        }
    }

    /**
     * Adds the feature on the worker and reports it. An unknown device id is dropped.
     */
    private void updateFeature(final String deviceId, final ThingsFeature.Feature feature) {
        final SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        if (seamlessDevice == null || seamlessDevice.thingsDevice == null) {
            CLog.w(TAG, "updateRegisterFeatureNotify device is null");
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    seamlessDevice.thingsDevice.addFeature(feature);

                    if (mListener != null) {
                        mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SEAMLESS,
                                deviceId, feature);
                    }
                }
            });
        }
    }

    /**
     * Reports a RegisterFeature with value (0, 1) and the given reason. This happens only if the
     * device still has a registerfeature. The stored feature itself is not changed.
     */
    private void updateRegisterFeatureNotify(final String deviceId,
                                             final ThingsModel.ControlReason controlReason) {
        final SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        if (seamlessDevice == null || seamlessDevice.thingsDevice == null) {
            CLog.w(TAG, "updateRegisterFeatureNotify device is null");
            return;
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ThingsFeature.Feature feature = seamlessDevice.thingsDevice.getFeatures()
                            .get("feature.registerfeature");
                    if (feature == null) {
                        CLog.w(TAG, "updateRegisterFeatureNotify feature is null");
                        return;
                    }

                    ThingsFeature.RegisterValue registerValue = new ThingsFeature.RegisterValue(0, 1);
                    registerValue.setReason(controlReason);
                    ThingsFeature.RegisterFeature registerFeature = new ThingsFeature.RegisterFeature(true,
                            registerValue);

                    if (mListener != null) {
                        mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.SEAMLESS,
                                deviceId, registerFeature);
                    }
                }
            });
        }
    }

    /**
     * Marks the device registered and persists it. It tells RegistrationDetector, clears the
     * registration notification, and connects if a ConnectableDevice is known. After that it waits
     * for up to 5 seconds for the matching SMART_TV device to appear.
     */
    private void registerCompleted(@NonNull String deviceId, @NonNull ControlHandler controlHandler) {
        final SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        if (seamlessDevice != null) {
            seamlessDevice.thingsDevice.setIsRegistered(true);

            storeDevice(seamlessDevice.thingsDevice);

            RegistrationDetector.getInstance().notifyRegisterDevice(
                    ThingsModel.ServiceType.SEAMLESS,
                    seamlessDevice.thingsDevice);

            // 등록이 완료되었으므로 등록 관련 Notification 을 삭제한다
            String smartTvDeviceId = ThingsDevice.getDeviceId(
                    ThingsModel.ServiceType.SMART_TV, seamlessDevice.thingsDevice.getServiceId());
            NotificationManager.getInstance().clearRegistrationNotification(smartTvDeviceId);

            if (seamlessDevice.connectableDevice != null) {
                seamlessDevice.connectableDevice.addListener(mConnectableDeviceListener);

                SeamlessUtils.updateMacAddress(seamlessDevice);
                // makeTVSession blocks the calling thread for up to CONNECT_TIMEOUT.
                makeTVSession(seamlessDevice);
            }

            updateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.CONNECTED);
            seamlessDevice.thingsDevice.removeFeature("feature.registerfeature");
        }

        waitRegisterConnectSdk(deviceId, controlHandler);
    }

    /**
     * Registered devices stay in mDevices. They are marked DISCONNECTED and lose their Connect SDK
     * link, unless their TV session is still connected, in which case nothing changes.
     * Unregistered devices are taken out of mDevices and reported as removed.
     */
    private void removeDevice(String deviceId) {
        SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        if (seamlessDevice == null || seamlessDevice.thingsDevice == null) {
            CLog.w(TAG, "removeDevice device not exist seamlessDevice: " + seamlessDevice);
            return;
        }

        if (seamlessDevice.thingsDevice.isRegistered()) {
            if (seamlessDevice.seamlessTVSession != null && seamlessDevice.seamlessTVSession.isConnected()) {
                if (CLog.sIsEnabled) { CLog.d(TAG, "removeDevice device connected deviceId: " + deviceId); }
                return;
            }

            seamlessDevice.thingsDevice.addFeature(new ThingsFeature.WifiSync(true,
                    SeamlessUtils.createApValue(), null));
            if (seamlessDevice.connectableDevice == null || !seamlessDevice.connectableDevice.isConnected()) {
                updateDeviceState(seamlessDevice.thingsDevice, ThingsModel.ConnectionState.DISCONNECTED);
            }
            if (seamlessDevice.connectableDevice != null) {
                seamlessDevice.connectableDevice.removeListener(mConnectableDeviceListener);
                seamlessDevice.connectableDevice = null;
            }
        } else {
            if (seamlessDevice.connectableDevice != null) {
                seamlessDevice.connectableDevice.removeListener(mConnectableDeviceListener);
                seamlessDevice.connectableDevice = null;
            }

            synchronized (mDevices) {
                mDevices.remove(deviceId);
            }

            if (CLog.sIsEnabled) { CLog.d(TAG, "removeDevice deviceId: " + deviceId); }
            if (mListener != null) {
                mListener.onDeviceRemoved(ThingsModel.ServiceType.SEAMLESS, deviceId);
            }
        }

        checkMedisShareConnection();
    }

    /**
     * Loads the SEAMLESS devices that were persisted. Those with a SMART_TV counterpart come back
     * as offline, registered and DISCONNECTED. Those without one are deleted from DeviceManager.
     */
    private void restoreDevice() {
        List<ThingsDevice> thingsDevices = DeviceManager.getInstance()
                .getDevices(ThingsModel.ServiceType.SEAMLESS);
        if (thingsDevices == null || thingsDevices.isEmpty()) {
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "restoreDevice : " + thingsDevices.size()); }

        ArrayList<String> matchedDeviceIds = new ArrayList<>();
        for (ThingsDevice thingsDevice : thingsDevices) {
            String smartTvDeviceId = ThingsDevice.getDeviceId(
                    ThingsModel.ServiceType.SMART_TV, thingsDevice.getServiceId());
            if (DeviceManager.getInstance().getDevice(smartTvDeviceId) == null) {
                matchedDeviceIds.add(thingsDevice.getDeviceId());
                continue;
            }

            thingsDevice.setIsOnline(false);
            thingsDevice.setIsRegistered(true);
            thingsDevice.setIsRemote(false);
            thingsDevice.setIsSupportRegister(true);

            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);

            SeamlessDevice seamlessDevice = new SeamlessDevice();
            seamlessDevice.thingsDevice = thingsDevice;

            mDevices.put(thingsDevice.getDeviceId(), seamlessDevice);

            if (mListener != null) {
                mListener.onDeviceAdded(ThingsModel.ServiceType.SEAMLESS, thingsDevice);
            }
        }

        // Deletion happens after the loop, so the list returned by getDevices is not changed while
        // it is being iterated.
        for (String deviceId : matchedDeviceIds) {
            DeviceManager.getInstance().removeDevice(deviceId);
        }
    }

    private void storeDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "storeDevice: " + thingsDevice.getDeviceId()); }

        DeviceManager.getInstance().addDevice(thingsDevice);
    }

    /**
     * Polls every 500 ms, for at most 11 checks (0 to 5000 ms), until the SMART_TV device exists
     * or the handler is canceled or finished. It returns true on every path.
     */
    private boolean waitRegisterConnectSdk(String deviceId, ControlHandler controlHandler) {
        if (deviceId == null || controlHandler == null) {
            CLog.w(TAG, "waitRegisterConnectSdk null parameter deviceId: " + deviceId +
                    ", controlHandler: " + controlHandler);
            return false;
        }

        try {
            String smartTvDeviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                    ThingsDevice.getServiceId(deviceId));
            for (long wait = 0; wait <= 5000; wait += 500L) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "waitRegisterConnectSdk find connectSdkDevice wait  " + wait);
                }

                ThingsDevice smartTvThingsDevice = DeviceManager.getInstance().getDevice(smartTvDeviceId);
                if (smartTvThingsDevice != null) {
                    return true;
                }

                controlHandler.waitPrepare(500L, "wait_register_connectSdk");
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return true;
                }
            }

        } catch (Exception e) {
            CLog.e(TAG, e.getMessage());
        }

        return true;
    }

    @Override
    public void active(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "active controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "active"); }
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            active();
            controlReason = ThingsModel.ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, ThingsFeature.Feature feature) {
        if (controlHandler == null || deviceId == null || feature == null) {
            CLog.e(TAG, "control invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "control deviceId: " + deviceId + ", feature: " + feature);
        }

        SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        if (seamlessDevice == null) {
            CLog.w(TAG, "control device not founded deviceId: " + deviceId);
            controlHandler.finish(ThingsModel.ControlReason.DEVICE_NOT_FOUND);
            return;
        }

        // The controlReason set before an exception is still passed to finish() in the finally
        // block. Reaching the catch means finish gets the value set so far, usually UNKNOWN.
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            switch (feature.getId()) {
                case "feature.registerfeature":
                    controlReason = SeamlessRegisterManager.getInstance().registerDevice(controlHandler,
                            seamlessDevice, (ThingsFeature.RegisterFeature) feature);
                    break;

                case "feature.wifisync":
                    // While a registration is in progress, Wi-Fi and account sync go through the
                    // register manager. Otherwise they go through the normal control paths.
                    if (ThingsModel.DetailState.REGISTERING.equals(seamlessDevice.thingsDevice.getDetailState())) {
                        controlReason = SeamlessRegisterManager.getInstance().
                                registerWifiSync(mContext, controlHandler, seamlessDevice,
                                (ThingsFeature.WifiSync) feature);
                    } else {
                        controlReason = SeamlessControl.wifiSync(mContext, controlHandler,
                                seamlessDevice.thingsDevice, (ThingsFeature.WifiSync) feature, null);
                    }
                    break;

                case "feature.account.sync":
                    if (ThingsModel.DetailState.REGISTERING.equals(
                            seamlessDevice.thingsDevice.getDetailState())) {
                        controlReason = SeamlessRegisterManager.getInstance().registerLGAccount(
                                mContext, controlHandler, seamlessDevice, (ThingsFeature.AccountSync) feature);
                    } else {
                        ThingsFeature.AccountSync accountSync = (ThingsFeature.AccountSync) feature;
                        AccountSyncManager.getInstance().syncAccount(controlHandler, mContext,
                                seamlessDevice.connectableDevice, true,
                                accountSync.getIsSupportAISpeaker(),
                                accountSync.getRequestType(), "TV", new AccountSyncManager.IAccountSyncManager() {
                                    @Override
                                    public void onResult(boolean result, ThingsModel.ControlReason controlReason) {
                                    }
                                });
                        // SUCCESS is reported once the sync has started. The result callback is
                        // ignored.
                        controlReason = ThingsModel.ControlReason.SUCCESS;
                    }
                    break;

                default:
                    CLog.w(TAG, "control feature: " + feature + " not supported");
                    controlReason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                    break;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return;
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) { CLog.d(TAG, "getAccount not supported"); }
        return null;
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "getDevice deviceId: " + deviceId); }

        SeamlessDevice seamlessDevice = mDevices.get(deviceId);
        return (seamlessDevice == null) ? null : seamlessDevice.thingsDevice;
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) { CLog.d(TAG, "getDevices size: " + mDevices.size()); }

        List<ThingsDevice> thingsDevices = new ArrayList<>();
        synchronized (mDevices) {
            for (SeamlessDevice seamlessDevice : mDevices.values()) {
                if (seamlessDevice.thingsDevice != null) {
                    thingsDevices.add(seamlessDevice.thingsDevice);
                }
            }
        }

        // getDevices also starts the DiscoveryManager on its first call.
        loadDiscoveryManager();

        return thingsDevices;
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "inactive controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "inactive"); }
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            inactive();
            controlReason = ThingsModel.ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    /**
     * Runs only once until terminate, because it returns early while mContext is set. Three looper
     * threads are started here. Their handler fields are set asynchronously, so events that arrive
     * before those fields are set are dropped by the null checks.
     */
    @Override
    public void initialize(Context context, IThingsListener listener) {
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "initialize listener: " + listener.hashCode()); }

        mContext = context;
        mListener = listener;
        mIsActive = false;
        mIsDiscovered = false;

        MobileConnectionManager.getInstance().initialize(context, listener);

        SeamlessRegisterManager.getInstance().initialize(mRegisterManagerListener);

        Thread workerThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();

                // The first DiscoveryManager load is delayed by 1.5 seconds on the worker.
                mWorkerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadDiscoveryManager();
                    }
                }, 1500L);

                Looper.loop();
            }
        };
        workerThread.setName(TAG + "Thread");
        workerThread.start();

        Thread registrationThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mRegistrationHandler = new Handler();
                mRegistrationLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        registrationThread.setName(TAG + "RegistrationThread");
        registrationThread.start();

        Thread receiveMessageThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mReceiveMessageHandler = new Handler();
                mReceiveMessageLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        receiveMessageThread.setName(TAG + "ReceiveMessageThread");
        receiveMessageThread.start();

        AutoConnectManager.getInstance().initialize(context, mIAutoConnectManager);
        // Register lg ble device listener
        LBSManager.getInstance().registerListener(mILBSManager);
        AwarenessManager.getInstance().registerListener(mAwarenessListener);

        RegistrationDetector.getInstance().registerListener(mRegistrationDetector);
        ScannerManager.getInstance().registerListener(mIScannerManager);
        NetworkManager.getInstance().registerListener(mINetworkManagerListener);

        // If awareness is already listening, this sets active twice and sends two status changes.
        if (AwarenessManager.getInstance().isListening()) {
            mAwarenessListener.onStartListening();
            active();
        }

        // restoreDevice runs on the calling thread, outside the worker, during initialization.
        restoreDevice();

        NotificationSettings.getInstance().registerListener(mINotificationSettings);
    }

    @Override
    public boolean isActive() {
        if (CLog.sIsEnabled) { CLog.d(TAG, "isActive mIsActive: " + mIsActive); }
        return mIsActive;
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) { CLog.d(TAG, "isLocalDiscovery mIsDiscovered: " + mIsDiscovered); }
        return mIsDiscovered;
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) { CLog.d(TAG, "isLogin not supported"); }
        return false;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "login controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "login not supported"); }
        controlHandler.finish(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL);
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "logout controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.w(TAG, "logout not supported"); }
        controlHandler.finish(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL);
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId,
                               ComponentName callerComponent) {
        if (controlHandler == null || deviceId == null) {
            CLog.w(TAG, "registerDevice parameter is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice control: " + controlHandler.getId() +
                    " deviceId: " + deviceId + ", componentName: " + callerComponent);
        }

        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            controlReason = SeamlessRegisterManager.getInstance().registerDevice(mContext,
                    controlHandler, deviceId, callerComponent);
        } finally {
            // registerCompleted runs before finish(). This can block for the TV session connect
            // and the SMART_TV wait, which delays the result the caller sees.
            if (controlReason == ThingsModel.ControlReason.SUCCESS) {
                registerCompleted(deviceId, controlHandler);
            }
            controlHandler.finish(controlReason);

            if (CLog.sIsEnabled) { CLog.d(TAG, "registerDevice result: " + controlReason); }
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String deviceName) {
        if (controlHandler == null) {
            CLog.w(TAG, "renameDevice controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.w(TAG, "renameDevice not supported"); }
        controlHandler.finish(ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL);
    }

    public void setListenerEx(IThingsListenerEx thingsListenerEx) {
        mServiceListener = thingsListenerEx;
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "startLocalDiscovery controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "startLocalDiscovery"); }

        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            syncConnectableDevice();
            syncLbsDevice();
            // Scans BLE for 30 seconds. The scanner reports the end through onScanStatusChanged,
            // which clears mIsDiscovered.
            ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE,
                    TAG, 30000L, 1);
            mIsDiscovered = true;
            if (mListener != null) {
                mListener.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SEAMLESS);
            }

            controlReason = ThingsModel.ControlReason.SUCCESS;
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "stopLocalDiscovery controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "stopLocalDiscovery"); }

        // The reason is never set to SUCCESS, so finish always reports UNKNOWN.
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
            mIsDiscovered = false;
            if (mListener != null) {
                mListener.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SEAMLESS);
            }
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    /**
     * Unregisters listeners, stops discovery, quits the three loopers and clears every entry.
     * After this, initialize can be called again.
     */
    @Override
    public void terminate() {
        if (CLog.sIsEnabled) { CLog.d(TAG, "terminate"); }

        NotificationSettings.getInstance().unregisterListener(mINotificationSettings);

        inactive();

        NetworkManager.getInstance().unregisterListener(mINetworkManagerListener);

        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
        ScannerManager.getInstance().unregisterListener(mIScannerManager);

        RegistrationDetector.getInstance().unregisterListener(mRegistrationDetector);

        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        LBSManager.getInstance().unregisterListener(mILBSManager);

        AutoConnectManager.getInstance().terminate();

        if (mDiscoveryManager != null) {
            mDiscoveryManager.removeListener(mSeamlessDiscoveryListener);
            mDiscoveryManager.stop(TAG);
        }
        // Quitting the loopers drops any Runnables that have not run yet.
        mDiscoveryManager = null;

        if (mReceiveMessageHandler != null) {
            if (mReceiveMessageLooper != null) {
                mReceiveMessageLooper.quit();
                mReceiveMessageLooper = null;
            }
            mReceiveMessageHandler = null;
        }

        if (mRegistrationHandler != null) {
            if (mRegistrationLooper != null) {
                mRegistrationLooper.quit();
                mRegistrationLooper = null;
            }
            mRegistrationHandler = null;
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        synchronized (mDevices) {
            mDevices.clear();
        }

        SeamlessRegisterManager.getInstance().terminate();

        MobileConnectionManager.getInstance().terminate();

        mServiceListener = null;
        mIsDiscovered = false;
        mIsActive = false;
        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        if (controlHandler == null || deviceId == null) {
            CLog.w(TAG, "unregisterDevice null parameter");
            return;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "unregisterDevice deviceId: " + deviceId); }
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            controlReason = unregisterDevice(deviceId);
        } finally {
            controlHandler.finish(controlReason);
        }
    }

    /**
     * If the BLE device is gone, the entry is dropped. If it is still present, the entry is reset
     * to an unregistered device with fresh WifiSync and Register features, so it can be registered
     * again. The persisted copy is deleted in both cases.
     */
    private ThingsModel.ControlReason unregisterDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "unregisterDevice deviceId is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "unregisterDevice deviceId: " + deviceId); }
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            LBSManager.LBSDevice lbsDevice = LBSManager.getInstance().getDevice(
                    ThingsDevice.getServiceId(deviceId));
            if (lbsDevice == null) {
                mDevices.remove(deviceId);
                if (mListener != null) {
                    mListener.onDeviceRemoved(ThingsModel.ServiceType.SEAMLESS, deviceId);
                }
            } else {
                SeamlessDevice seamlessDevice = mDevices.get(deviceId);
                // The reset is skipped when no listener is set, and the entry then stays as it
                // was.
                if (seamlessDevice != null && mListener != null) {
                    if (seamlessDevice.connectableDevice != null) {
                        seamlessDevice.connectableDevice.removeListener(mConnectableDeviceListener);
                    }

                    if (seamlessDevice.seamlessTVSession != null) {
                        seamlessDevice.seamlessTVSession.disconnect();
                        seamlessDevice.seamlessTVSession = null;
                    }

                    seamlessDevice.thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
                    seamlessDevice.thingsDevice.setIsRegistered(false);
                    seamlessDevice.thingsDevice.clearFeature();

                    seamlessDevice.thingsDevice.addFeature(new ThingsFeature.WifiSync(true,
                            SeamlessUtils.createApValue(), null));

                    seamlessDevice.thingsDevice.addFeature(new ThingsFeature.RegisterFeature(true,
                            new ThingsFeature.RegisterValue(0, 0)));

                    seamlessDevice.thingsDevice.setAlias(seamlessDevice.thingsDevice.getName());

                    mListener.onDeviceUpdated(ThingsModel.ServiceType.SEAMLESS, seamlessDevice.thingsDevice);
                }
            }

            DeviceManager.getInstance().removeDevice(deviceId);
            controlReason = ThingsModel.ControlReason.SUCCESS;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) { CLog.d(TAG, "unregisterDevice result: " + controlReason); }
        return controlReason;
    }

    private void active() {
        mIsActive = true;
        if (mListener != null) {
            mListener.onActiveStatusChanged(ThingsModel.ServiceType.SEAMLESS);
        }
    }

    private void inactive() {
        mIsActive = false;
        if (mListener != null) {
            mListener.onActiveStatusChanged(ThingsModel.ServiceType.SEAMLESS);
        }
    }

}
