package com.lge.lms.things.service.hue;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.hue.common.HueDeviceInfo.Bridges.GetBridges;
import com.lge.lms.things.service.hue.iface.IHueListener;
import com.lge.lms.things.service.hue.iface.IHueService;
import com.lge.lms.things.service.hue.local.HueLocalHandler;
import com.lge.lms.things.service.hue.remote.HueRemoteHandler;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.util.PollingManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class HueService implements IThingsService {
    public static final String TAG = "HueService";

    private static final String HUE_POLLING_ID = "hue.polling.id";

    // The same device as seen through the local bridge and through the remote service
    class HueDevice {
        public ThingsDevice localThingsDevice = null;
        public ThingsDevice remoteThingsDevice = null;
    }

    private IThingsListener mListener = null;
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    /**
     * Keyed by device id. Every compound read-modify-write locks on this table. getDevice reads it
     * without the lock and relies on Hashtable's own synchronization for a single get.
     */
    private Hashtable<String, HueDevice> mHueDevices = new Hashtable<String, HueDevice>();

    private HueLocalHandler mHueLocalhandler = new HueLocalHandler();
    private HueRemoteHandler mHueRemotehandler = new HueRemoteHandler();
    private boolean mIsDiscovered = false;

    private PollingManager.IPollingManager mPollingListener = new PollingManager.IPollingManager() {

        @Override
        public void onDoPolling(String pollingId, Object data) {
            // Each poll only triggers a device fetch on the preferred handler and discards the
            // result. The refreshed data reaches the service through the handler's listener
            // callbacks.
            IHueService hue = getService();
            if (hue != null) {
                hue.getDevices();
            }
        }
    };

    private boolean mIsActive = false;

    private AccountManager.IAccountManager mAccountListener = new AccountManager.IAccountManager() {
        @Override
        public void onAccountInfoChanged(AccountType accountType) {
        }

        @Override
        public void onLoginStatusChanged(AccountType accountType, AccountStatus accoutStatus) {
            // Only HUE account events are handled; all other account types are ignored.
            if (accountType == null || accountType != AccountType.HUE) {
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType + ", accoutStatus: " + accoutStatus);
            }

            if (accoutStatus == AccountStatus.LOGIN) {
                if (mWorkerHandler != null) {
                    // The status is captured into the runnable at post time, so the listener
                    // receives the value from this event, not a later one. The callback runs on
                    // the worker thread.
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onAccountStatusChanged(ServiceType.HUE, mAccountStatus);
                            }
                        }

                        private AccountStatus mAccountStatus;

                        public Runnable setAccountStatus(AccountStatus accountStatus) {
                            mAccountStatus = accountStatus;
                            return this;
                        }
                    }.setAccountStatus(accoutStatus));
                }
            } else if (accoutStatus == AccountStatus.LOGOUT) {
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mListener != null) {
                                mListener.onAccountStatusChanged(ServiceType.HUE, mAccountStatus);
                            }
                        }

                        private AccountStatus mAccountStatus;

                        public Runnable setAccountStatus(AccountStatus accountStatus) {
                            mAccountStatus = accountStatus;
                            return this;
                        }
                    }.setAccountStatus(accoutStatus));
                }
            }
        }

        @Override
        public void onTokenExpired(AccountType accountType) {
        }

        @Override
        public void onTokenUpdated(AccountType accountType) {
        }

    };

    private void addDevice(boolean isLocal, ThingsDevice thingsDevice) {
        synchronized (mHueDevices) {
            // An existing entry is reused so the other source's copy is kept. Adding the same id
            // twice from one source replaces the earlier device.
            HueDevice hueDevice = mHueDevices.get(thingsDevice.getDeviceId());
            if (hueDevice == null) {
                hueDevice = new HueDevice();
            }

            if (isLocal == true) {
                hueDevice.localThingsDevice = thingsDevice;
            } else {
                hueDevice.remoteThingsDevice = thingsDevice;
            }
            mHueDevices.put(thingsDevice.getDeviceId(), hueDevice);
        }
    }

    private List<ThingsDevice> getCurrentDevices() {
        List<ThingsDevice> thingsDevices = new ArrayList<ThingsDevice>();
        synchronized (mHueDevices) {
            for (HueDevice hueDevice : mHueDevices.values()) {
                // A local copy takes precedence over a remote one. Each id yields one device, so a
                // device seen by both sources is not listed twice.
                if (hueDevice.localThingsDevice != null) {
                    thingsDevices.add(hueDevice.localThingsDevice);
                } else if (hueDevice.remoteThingsDevice != null) {
                    thingsDevices.add(hueDevice.remoteThingsDevice);
                }
            }
        }
        return thingsDevices;
    }

    private IHueService getService() {
        // The local handler is preferred whenever it is available. The remote handler is used only
        // when the local one is not, and null means neither can serve.
        if (mHueLocalhandler.isAvailable()) {
            return mHueLocalhandler;
        } else if (mHueRemotehandler.isAvailable()) {
            return mHueRemotehandler;
        }
        return null;
    }

    private List<IHueService> getServices() {
        List<IHueService> hueServices = new ArrayList<IHueService>();
        if (mHueLocalhandler.isAvailable()) {
            hueServices.add(mHueLocalhandler);
        }
        if (mHueRemotehandler.isAvailable()) {
            hueServices.add(mHueRemotehandler);
        }

        return hueServices;
    }

    private boolean removeDevice(boolean isLocal, String deviceId) {
        boolean result = false;
        synchronized (mHueDevices) {
            HueDevice deletedDevice = mHueDevices.get(deviceId);
            if (deletedDevice != null) {
                if (isLocal == true) {
                    deletedDevice.localThingsDevice = null;
                } else {
                    deletedDevice.remoteThingsDevice = null;
                }

                // The entry is removed only when neither source still reports the device. The
                // result is true only then, so the listener hears of a removal once, not once per
                // source.
                if (deletedDevice.localThingsDevice == null && deletedDevice.remoteThingsDevice == null) {
                    mHueDevices.remove(deviceId);
                    result = true;
                }
            }
        }
        return result;
    }

    private void syncHueDevices(List<ThingsDevice> localDevices, List<ThingsDevice> remoteDevices) {
        synchronized (mHueDevices) {
            // The map is rebuilt from scratch, so devices missing from both lists are dropped.
            // Local entries go in first and remote ones are merged by device id into the same
            // entry, so a device seen by both sources ends up with both fields set.
            mHueDevices.clear();
            if (localDevices != null) {
                for (ThingsDevice thingsDevice : localDevices) {
                    HueDevice hueDevice = mHueDevices.get(thingsDevice.getDeviceId());
                    if (hueDevice == null) {
                        hueDevice = new HueDevice();
                    }
                    hueDevice.localThingsDevice = thingsDevice;
                    mHueDevices.put(thingsDevice.getDeviceId(), hueDevice);
                }
            }

            if (remoteDevices != null) {
                for (ThingsDevice thingsDevice : remoteDevices) {
                    HueDevice hueDevice = mHueDevices.get(thingsDevice.getDeviceId());
                    if (hueDevice == null) {
                        hueDevice = new HueDevice();
                    }
                    hueDevice.remoteThingsDevice = thingsDevice;
                    mHueDevices.put(thingsDevice.getDeviceId(), hueDevice);
                }
            }
        }
    }

    private void updateDevice(boolean isLocal, ThingsDevice thingsDevice) {
        synchronized (mHueDevices) {
            // Updates for an id not in the map are ignored, and no entry is created here. The
            // listener in onDeviceUpdated is still told.
            HueDevice hueDevice = mHueDevices.get(thingsDevice.getDeviceId());
            if (hueDevice != null) {
                if (isLocal == true) {
                    hueDevice.localThingsDevice = thingsDevice;
                } else {
                    hueDevice.remoteThingsDevice = thingsDevice;
                }
            }
        }
    }

    private void updateFeature(boolean isLocal, String deviceId, ThingsFeature.Feature feature) {
        synchronized (mHueDevices) {
            HueDevice hueDevice = mHueDevices.get(deviceId);
            if (hueDevice != null) {
                ThingsDevice thingsDevice = null;
                if (isLocal == true) {
                    thingsDevice = hueDevice.localThingsDevice;
                } else {
                    thingsDevice = hueDevice.remoteThingsDevice;
                }

                // The other source's copy is left unchanged. A feature change reported locally
                // does not touch the remote copy of the same device.
                if (thingsDevice != null) {
                    Hashtable<String, Feature> features = thingsDevice.getFeatures();
                    if (features != null) {
                        // Only features already present on the stored device take the new value.
                        // Unknown feature ids are dropped without notice.
                        Feature updateFeature = features.get(feature.getId());
                        if (updateFeature != null) {
                            updateFeature.setValue(feature.getValue());
                        }
                    }
                }
            }
        }
    }

    @Override
    public void active(ControlHandler controlHandler) {
        // A repeated call returns without finishing controlHandler, so a caller waiting on it gets
        // no result.
        if (mIsActive == true) {
            CLog.w(TAG, "active already enabled");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "active controlHandler: " + controlHandler);
        }

        // Activation succeeds only while some handler is available. Otherwise polling is stopped
        // and the caller gets NETWORK_FAIL, with no active-status callback.
        IHueService hue = getService();
        if (hue != null) {
            PollingManager.getInstance().startPolling(HUE_POLLING_ID, mPollingListener, null);
            mIsActive = true;
            controlHandler.finish(ControlReason.SUCCESS);
            if (mListener != null) {
                mListener.onActiveStatusChanged(ServiceType.HUE);
            }
        } else {
            PollingManager.getInstance().stopPolling(HUE_POLLING_ID);
            mIsActive = false;
            controlHandler.finish(ControlReason.NETWORK_FAIL);
        }
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, Feature feature) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "control controlHandler: " + controlHandler + ", deviceId: " + deviceId + ", feature: " + feature);
        }

        IHueService hue = getService();
        if (hue != null) {
            // The handler takes over controlHandler and finishes it. NETWORK_FAIL is reported only
            // when no handler is available.
            hue.control(controlHandler, deviceId, feature);
        } else {
            controlHandler.finish(ControlReason.NETWORK_FAIL);
        }
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount");
        }

        return AccountManager.getInstance().getAccount(AccountType.HUE);
    }

    /**
     * Bridges are always taken from the remote handler, whether or not it is available.
     */
    public List<GetBridges> getBridges() {
        return mHueRemotehandler.getBridges();
    }

    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        // A null entry or null fields yield null. The local copy is returned when present.
        HueDevice hueDevice = mHueDevices.get(deviceId);
        if (hueDevice != null) {
            if (hueDevice.localThingsDevice != null) {
                return hueDevice.localThingsDevice;
            } else {
                return hueDevice.remoteThingsDevice;
            }
        }
        return null;
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }

        // Device lists are fetched only when the polling manager reports no recent update.
        // Otherwise the cached map is returned as it stands. didPoll is called before fetching, so
        // a second call during the fetch takes the cached path.
        if (!PollingManager.getInstance().isUpdated(HUE_POLLING_ID)) {
            List<ThingsDevice> localDevices = null;
            List<ThingsDevice> remoteDevices = null;
            PollingManager.getInstance().didPoll(HUE_POLLING_ID);
            for (IHueService service : getServices()) {
                if (service.isAvailable()) {
                    // Any available service that is not the local handler is treated as the remote
                    // source. Only one list per source is kept.
                    if (service instanceof HueLocalHandler) {
                        localDevices = service.getDevices();
                    } else {
                        remoteDevices = service.getDevices();
                    }
                }
            }

            syncHueDevices(localDevices, remoteDevices);
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getDevices skipped");
            }
        }

        return getCurrentDevices();
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        // A repeated call returns without finishing controlHandler.
        if (mIsActive == false) {
            CLog.w(TAG, "active already disabled");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "inactive controlHandler: " + controlHandler);
        }

        PollingManager.getInstance().stopPolling(HUE_POLLING_ID);
        mIsActive = false;
        controlHandler.finish(ControlReason.SUCCESS);
        if (mListener != null) {
            mListener.onActiveStatusChanged(ServiceType.HUE);
        }
    }

    @Override
    public void initialize(Context context, IThingsListener thingsListener) {
        // mContext doubles as the initialized flag. terminate clears it so initialize can run
        // again.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        // On null arguments nothing is set up, so a later call with valid arguments can still
        // initialize.
        if (context == null || thingsListener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + thingsListener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + thingsListener.hashCode());
        }

        mContext = context;
        mListener = thingsListener;
        mHueDevices.clear();

        // The worker thread creates its own Looper and Handler. mWorkerHandler stays null until
        // that thread runs, so account events arriving before then are dropped by the null checks
        // in the account listener.
        Thread workerThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();

                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        workerThread.setName(TAG + "Thread");
        workerThread.start();

        AccountManager.getInstance().registerListener(mAccountListener);

        mHueLocalhandler.initialize(context, new IHueListener() {
            @Override
            public void onDeviceAdded(ThingsDevice thingsDevice) {
                HueService.this.onDeviceAdded(true, thingsDevice);
            }

            @Override
            public void onDeviceFeatureUpdated(String deviceId, Feature feature) {
                HueService.this.onDeviceFeatureUpdated(true, deviceId, feature);
            }

            @Override
            public void onDeviceRemoved(String deviceId) {
                HueService.this.onDeviceRemoved(true, deviceId);
            }

            @Override
            public void onDeviceUpdated(ThingsDevice thingsDevice) {
                HueService.this.onDeviceUpdated(true, thingsDevice);
            }

            @Override
            public String onGetToken() {
                // Both handlers read the current HUE access token on each request, so refreshed
                // tokens are used without re-initializing.
                return AccountManager.getInstance().getAccessToken(AccountType.HUE);
            }
        });

        mHueRemotehandler.initialize(context, new IHueListener() {
            @Override
            public void onDeviceAdded(ThingsDevice thingsDevice) {
                HueService.this.onDeviceAdded(false, thingsDevice);
            }

            @Override
            public void onDeviceFeatureUpdated(String deviceId, Feature feature) {
                HueService.this.onDeviceFeatureUpdated(false, deviceId, feature);
            }

            @Override
            public void onDeviceRemoved(String deviceId) {
                HueService.this.onDeviceRemoved(false, deviceId);
            }

            @Override
            public void onDeviceUpdated(ThingsDevice thingsDevice) {
                HueService.this.onDeviceUpdated(false, thingsDevice);
            }

            @Override
            public String onGetToken() {
                return AccountManager.getInstance().getAccessToken(AccountType.HUE);
            }
        });
    }

    @Override
    public boolean isActive() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isActive: " + mIsActive);
        }
        return mIsActive;
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery " + mIsDiscovered);
        }
        return mIsDiscovered;
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLogin");
        }
        return AccountManager.getInstance().isLogin(AccountType.HUE);
    }

    @Override
    public boolean isSupported() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupported");
        }

        return false;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "login");
        }

        // Logging in while already logged in, or logging out while logged out, finishes with
        // UNKNOWN instead of calling the account manager.
        if (AccountManager.getInstance().isLogin(AccountType.HUE) == false) {
            AccountManager.getInstance().login(controlHandler, AccountType.HUE);
        } else {
            if (controlHandler != null) {
                controlHandler.finish(ControlReason.UNKNOWN);
            }
        }
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "logout");
        }

        if (AccountManager.getInstance().isLogin(AccountType.HUE) == true) {
            AccountManager.getInstance().logout(controlHandler, AccountType.HUE);
        } else {
            if (controlHandler != null) {
                controlHandler.finish(ControlReason.UNKNOWN);
            }
        }
    }

    public void onDeviceAdded(boolean isLocal, ThingsDevice thingsDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onDeviceAdded isLocal: " + isLocal + ", thingsDevice: " + thingsDevice);
        }
        addDevice(isLocal, thingsDevice);
        if (mListener != null) {
            mListener.onDeviceAdded(ServiceType.HUE, thingsDevice);
        }
        // A device event counts as fresh data, so the next polled getDevices can skip a full
        // refresh.
        PollingManager.getInstance().didPoll(HUE_POLLING_ID);
    }

    public void onDeviceFeatureUpdated(boolean isLocal, String deviceId, Feature feature) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onDeviceFeatureUpdated isLocal: " + isLocal + ", deviceId: " + deviceId + ", thingsFeature: " + feature);
        }
        updateFeature(isLocal, deviceId, feature);
        if (mListener != null) {
            mListener.onDeviceFeatureUpdated(ServiceType.HUE, deviceId, feature);
        }
        PollingManager.getInstance().didPoll(HUE_POLLING_ID);
    }

    public void onDeviceRemoved(boolean isLocal, String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onDeviceRemoved isLocal: " + isLocal + ", deviceId: " + deviceId);
        }

        // The listener is notified only when the device is gone from both sources. Losing just one
        // source keeps it visible.
        if (removeDevice(isLocal, deviceId) == true) {
            if (mListener != null) {
                mListener.onDeviceRemoved(ServiceType.HUE, deviceId);
            }
        }
        PollingManager.getInstance().didPoll(HUE_POLLING_ID);
    }

    public void onDeviceUpdated(boolean isLocal, ThingsDevice thingsDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onDeviceUpdated isLocal: " + isLocal + ", thingsDevice: " + thingsDevice);
        }
        updateDevice(isLocal, thingsDevice);
        if (mListener != null) {
            mListener.onDeviceUpdated(ServiceType.HUE, thingsDevice);
        }
        PollingManager.getInstance().didPoll(HUE_POLLING_ID);
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId, ComponentName deviceHandler) {
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String alias) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDeivce controlHandler: " + controlHandler + ", deviceId: " + deviceId + ", alias: " + alias);
        }

        IHueService hue = getService();
        if (hue != null) {
            hue.renameDevice(controlHandler, deviceId, alias);
        } else {
            controlHandler.finish(ControlReason.NETWORK_FAIL);
        }
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery isDiscovered: " + mIsDiscovered);
        }

        // Only the flag changes here; no discovery is started on either handler.
        mIsDiscovered = true;
        controlHandler.finish(ControlReason.SUCCESS);
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery isDiscovered: " + mIsDiscovered);
        }

        mIsDiscovered = false;
        controlHandler.finish(ControlReason.SUCCESS);
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        PollingManager.getInstance().stopPolling(HUE_POLLING_ID);
        mIsActive = false;

        // The handlers are terminated before the listener is cleared, so late handler callbacks
        // can still find mListener.
        mHueLocalhandler.terminate();
        mHueRemotehandler.terminate();

        AccountManager.getInstance().unregisterListener(mAccountListener);

        // Quitting the looper ends the worker thread. Both references are cleared so a later
        // initialize can create a new thread.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        mHueDevices.clear();
        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
    }
}
