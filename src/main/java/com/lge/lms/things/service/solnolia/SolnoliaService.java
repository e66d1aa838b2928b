package com.lge.lms.things.service.solnolia;

import static com.lge.lms.things.model.ThingsDevice.ThingsSubDevice.getThingsDeviceId;
import static com.lge.lms.things.model.ThingsDevice.ThingsSubDevice.isSubDeviceId;

import android.content.ComponentName;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.account.AccountManager.IAccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.lss.LssService;
import com.lge.lms.things.service.solnolia.t20.T20Service;
import com.lge.lms.util.ConfigManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Facade over the LSS and T20 sub-services, which are looked up by type in mServiceTable. Lookups
 * try LSS before T20, and mThingsDevices holds the merged device map that gates events forwarded
 * to mListener.
 */
public class SolnoliaService implements IThingsService {
    public static final String TAG = "SolnoliaService";
    private static final int SERVICE_TYPE_LSS = 2;
    private static final int SERVICE_TYPE_T20 = 1;

    private IThingsListener mListener = null;
    private Context mContext = null;
    private Hashtable<Integer, IThingsService> mServiceTable = new Hashtable<>();
    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

    public AccountType mSolnoliaAccountType = AccountType.SOLNOLIA;

    /**
     * Returns null for any type not put in the table. initServiceTable only registers LSS, so
     * every T20 branch in this class is skipped unless the table gains a T20 entry.
     */
    private IThingsService getService(int serviceType) {
        return mServiceTable.get(serviceType);
    }

    /**
     * Only LSS is registered here. If a T20 entry is ever added, initialize casts it to
     * T20Service, so the stored object must be of that class.
     */
    private void initServiceTable() {
        // Use LSS Things service
        mServiceTable.put(SERVICE_TYPE_LSS, new LssService());
    }

    @Override
    public void active(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "active controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "active");
        }

        // T20 is activated directly on the caller's handler. LSS instead gets its own handler from
        // ControlManager, whose response finishes the caller's handler.
        IThingsService serviceT20 = getService(SERVICE_TYPE_T20);
        if (serviceT20 != null) {
            serviceT20.active(controlHandler);
        }

        IThingsService serviceLSS = getService(SERVICE_TYPE_LSS);
        if (serviceLSS != null) {
            final IThingsService finalServiceLSS = serviceLSS;
            final ControlHandler finalControlHandler = controlHandler;
            // onResponse passes the LSS activation result to the caller's controlHandler.
            ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                @Override
                public void request(ControlHandler lssControlHandler) {
                    finalServiceLSS.active(lssControlHandler);
                }

                @Override
                public void onResponse(String params, ControlReason controlReason, Object resultObject) {
                    finalControlHandler.finish(controlReason);
                }
            });
        }
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, Feature featureObject) {
        if (controlHandler == null) {
            CLog.w(TAG, "control controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "control deviceId: " + deviceId);
        }

        IThingsService service = null;
        String thingsDeviceId = null;

        // The owning service is looked up by the parent device id, but the original deviceId,
        // which may be a sub-device id, is what gets passed to control.
        if (isSubDeviceId(deviceId)) {
            thingsDeviceId = getThingsDeviceId(deviceId);
        } else {
            thingsDeviceId = deviceId;
        }

        // LSS is tried first, so a device known to both services is controlled through LSS.
        service = getService(SERVICE_TYPE_LSS);
        if (service != null) {
            ThingsDevice thingsDevice = service.getDevice(thingsDeviceId);
            if (thingsDevice != null) {
                service.control(controlHandler, deviceId, featureObject);
                return;
            }
        }

        service = getService(SERVICE_TYPE_T20);
        if (service != null) {
            ThingsDevice thingsDevice = service.getDevice(thingsDeviceId);
            if (thingsDevice != null) {
                service.control(controlHandler, deviceId, featureObject);
                return;
            }
        }

        // Reached when neither service knows the parent id. The handler is always finished here,
        // so callers get a DEVICE_NOT_FOUND result instead of no reply.
        CLog.w(TAG, "control not supported deviceId: " + thingsDeviceId);
        controlHandler.finish(ControlReason.DEVICE_NOT_FOUND);
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount");
        }
        return AccountManager.getInstance().getAccount(mSolnoliaAccountType);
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
        ThingsDevice device = null;

        IThingsService service = getService(SERVICE_TYPE_LSS);
        if (service != null) {
            device = service.getDevice(deviceId);
        }

        // T20 is consulted only when LSS returned nothing, so LSS wins for ids present in both.
        service = getService(SERVICE_TYPE_T20);
        if (service != null && device == null) {
            device = service.getDevice(deviceId);
        }

        return device;
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }
        // Merges the device lists with LSS entries first. Duplicates are skipped using
        // ThingsDevice.equals through contains, so a device reported by both services appears
        // once, as the LSS copy.
        List<ThingsDevice> thingsDevices = new ArrayList<>();

        IThingsService service = getService(SERVICE_TYPE_LSS);
        if (service != null) {
            List<ThingsDevice> devices = service.getDevices();
            if (devices != null) {
                for (ThingsDevice device : devices) {
                    if (!thingsDevices.contains(device)) {
                        thingsDevices.add(device);
                    }
                }
            }
        }

        service = getService(SERVICE_TYPE_T20);
        if (service != null) {
            List<ThingsDevice> devices = service.getDevices();
            if (devices != null) {
                for (ThingsDevice device : devices) {
                    if (!thingsDevices.contains(device)) {
                        thingsDevices.add(device);
                    }
                }
            }
        }

        return thingsDevices;
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "inactive controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "inactive");
        }

        // Mirrors active: T20 uses the caller's handler, while LSS runs under a handler obtained
        // from ControlManager whose response finishes the caller's handler.
        IThingsService serviceT20 = getService(SERVICE_TYPE_T20);
        if (serviceT20 != null) {
            serviceT20.inactive(controlHandler);
        }

        IThingsService serviceLSS = getService(SERVICE_TYPE_LSS);
        if (serviceLSS != null) {
            final IThingsService finalServiceLSS = serviceLSS;
            final ControlHandler finalControlHandler = controlHandler;
            ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                @Override
                public void request(ControlHandler lssControlHandler) {
                    finalServiceLSS.inactive(lssControlHandler);
                }

                @Override
                public void onResponse(String params, ControlReason controlReason, Object resultObject) {
                    finalControlHandler.finish(controlReason);
                }
            });
        }
    }

    @Override
    public void initialize(Context context, IThingsListener listener) {
        // mContext doubles as the initialized flag. A second call is ignored until terminate
        // clears it.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }

        mContext = context;
        mListener = listener;

        // The table must be filled before the sub-services are fetched below. The account type
        // must also be set before each service's initialize, because it is handed to the service
        // first.
        initServiceTable();

        if(ConfigManager.getInstance().getConfig().accountUseEmp)
            mSolnoliaAccountType = AccountType.LGACCOUNT_EMP;
        else
            mSolnoliaAccountType = AccountType.SOLNOLIA;

        List<ThingsDevice> initDevices = new ArrayList<>();

        // T20 devices are collected before LSS ones. Because put replaces by id, a device id seen
        // in both services ends up mapped to the LSS copy, which is put later.
        IThingsService service = getService(SERVICE_TYPE_T20);
        if (service != null) {
            ((T20Service)service).setAccountType(mSolnoliaAccountType);
            // Each sub-service reports to its own private listener, which filters events against
            // mThingsDevices before passing them to mListener.
            service.initialize(context, mT20Listener);

            List<ThingsDevice> devices = service.getDevices();
            if(devices != null) {
                for(ThingsDevice device : devices) {
                    if(!initDevices.contains(device)) {
                        initDevices.add(device);
                    }
                }
            }
        }

        service = getService(SERVICE_TYPE_LSS);
        if (service != null) {
            ((LssService)service).setAccountType(mSolnoliaAccountType);
            service.initialize(context, mLssListener);

            List<ThingsDevice> devices = service.getDevices();
            if(devices != null) {
                for(ThingsDevice device : devices) {
                    if(!initDevices.contains(device)) {
                        initDevices.add(device);
                    }
                }
            }
        }

        // Locked while seeding the map. The listeners below modify it without this lock and rely
        // only on Hashtable's per-call synchronization.
        synchronized(mThingsDevices) {
            for(ThingsDevice device : initDevices) {
                mThingsDevices.put(device.getDeviceId(), device);
            }
        }

        // Registers an account listener
        AccountManager.getInstance().registerListener(mIAccountManager);
    }

    @Override
    public boolean isActive() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isActive");
        }
        boolean isActive = false;

        IThingsService service = getService(SERVICE_TYPE_T20);
        if (service != null) {
            isActive = service.isActive();
        }

        service = getService(SERVICE_TYPE_LSS);
        // Active if either service reports active. LSS is asked only when T20 is absent or
        // inactive.
        if (service != null && isActive == false) {
            isActive = service.isActive();
        }

        return isActive;
    }

    @Override
    public boolean isLocalDiscovery() {
        // Returns the first registered service's answer, T20 before LSS, without combining the
        // two.
        IThingsService service = getService(SERVICE_TYPE_T20);
        if(service != null) {
            return service.isLocalDiscovery();
        }

        service = getService(SERVICE_TYPE_LSS);
        if(service != null) {
            return service.isLocalDiscovery();
        }

        return false;
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLogin");
        }
        return AccountManager.getInstance().isLogin(mSolnoliaAccountType);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "login");
        }
        ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
        // Starts a login only when an account exists and is not already logged in. Otherwise the
        // handler, if given, is finished with UNKNOWN so the caller still gets a result.
        if (account != null && account.getAccountStatus() != AccountStatus.LOGIN) {
            AccountManager.getInstance().login(controlHandler, mSolnoliaAccountType);
        } else if (controlHandler != null) {
            controlHandler.finish(ControlReason.UNKNOWN);
        }
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "logout");
        }
        // Logs out only when currently logged in. Otherwise the handler is finished with UNKNOWN.
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            AccountManager.getInstance().logout(controlHandler, mSolnoliaAccountType);
        } else if (controlHandler != null) {
            controlHandler.finish(ControlReason.UNKNOWN);
        }
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId, ComponentName componentName) {
        // Goes only to the first registered service, T20 before LSS. The device id is not checked
        // against either service.
        IThingsService service = getService(SERVICE_TYPE_T20);
        if(service != null) {
            service.registerDevice(controlHandler, deviceId, componentName);
            return;
        }

        service = getService(SERVICE_TYPE_LSS);
        if(service != null) {
            service.registerDevice(controlHandler, deviceId, componentName);
            return;
        }

        CLog.w(TAG, "registerDevice not supported deviceId: " + deviceId);
        if (controlHandler != null) {
            controlHandler.finish(ControlReason.NOT_SUPPORTED_CONTROL);
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, String alias) {
        // Unlike registerDevice, this needs a non-null handler because the not-found path finishes
        // it.
        if (controlHandler == null) {
            CLog.w(TAG, "renameDevice controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDevice deviceId: " + deviceId + ", alias: " + alias);
        }

        IThingsService service = getService(SERVICE_TYPE_LSS);
        if (service != null) {
            ThingsDevice device = service.getDevice(deviceId);
            if (device != null) {
                service.renameDevice(controlHandler, deviceId, alias);
                return;
            }
        }

        service = getService(SERVICE_TYPE_T20);
        if (service != null) {
            ThingsDevice device = service.getDevice(deviceId);
            if (device != null) {
                service.renameDevice(controlHandler, deviceId, alias);
                return;
            }
        }

        CLog.w(TAG, "renameDevice not supported deviceId: " + deviceId);
        controlHandler.finish(ControlReason.DEVICE_NOT_FOUND);
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        IThingsService service = getService(SERVICE_TYPE_T20);
        if(service != null) {
            service.startLocalDiscovery(controlHandler);
        }

        service = getService(SERVICE_TYPE_LSS);
        if(service != null) {
            service.startLocalDiscovery(controlHandler);
        }
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        IThingsService service = getService(SERVICE_TYPE_T20);
        if(service != null) {
            service.stopLocalDiscovery(controlHandler);
        }

        service = getService(SERVICE_TYPE_LSS);
        if(service != null) {
            service.stopLocalDiscovery(controlHandler);
        }
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        // Unregisters first so that account events arriving while the sub-services shut down are
        // not forwarded. mThingsDevices is not cleared here.
        AccountManager.getInstance().unregisterListener(mIAccountManager);

        IThingsService service = getService(SERVICE_TYPE_T20);
        if(service != null) {
            service.terminate();
        }

        service = getService(SERVICE_TYPE_LSS);
        if(service != null) {
            service.terminate();
        }

        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        // T20 does not return, so with both services present the same handler is passed to both.
        // LSS returning means the not-supported path runs only when no LSS service is registered.
        IThingsService service = getService(SERVICE_TYPE_T20);
        if(service != null) {
            service.unregisterDevice(controlHandler, deviceId);
        }

        service = getService(SERVICE_TYPE_LSS);
        if(service != null) {
            service.unregisterDevice(controlHandler, deviceId);
            return;
        }

        CLog.w(TAG, "unregisterDevice not supported deviceId: " + deviceId);
        if (controlHandler != null) {
            controlHandler.finish(ControlReason.NOT_SUPPORTED_CONTROL);
        }
    }

    private IThingsListener mT20Listener = new IThingsListener() {
        @Override
        public void onAccountStatusChanged(ServiceType serviceType, AccountStatus accountStatus) {
            // Nothing TODO here...
        }

        @Override
        public void onActiveStatusChanged(ServiceType serviceType) {
            if(mListener != null) {
                mListener.onActiveStatusChanged(serviceType);
            }
        }

        @Override
        public void onDeviceAdded(ServiceType serviceType, ThingsDevice thingsDevice) {
            // Only the first add for an id is stored and reported. Later adds of the same id from
            // T20 are ignored.
            if(!mThingsDevices.containsKey(thingsDevice.getDeviceId())) {
                mThingsDevices.put(thingsDevice.getDeviceId(), thingsDevice);

                if(mListener != null) {
                    mListener.onDeviceAdded(serviceType, thingsDevice);
                }
            }
        }

        @Override
        public void onDeviceChanged(ServiceType serviceType, String oldDeviceId, String newDeviceId) {
            // The device is re-keyed under newDeviceId from T20's current view. That value may be
            // null, and Hashtable.put throws NullPointerException on a null value.
            if(mThingsDevices.containsKey(oldDeviceId)) {
                mThingsDevices.remove(oldDeviceId);

                IThingsService service = getService(SERVICE_TYPE_T20);
                if(service != null) {
                    ThingsDevice device = service.getDevice(newDeviceId);
                    mThingsDevices.put(newDeviceId, device);
                }

                if(mListener != null) {
                    mListener.onDeviceChanged(serviceType, oldDeviceId, newDeviceId);
                }
            }
        }

        @Override
        public void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature feature) {
            if(mThingsDevices.containsKey(deviceId)) {
                if(mListener != null) {
                    mListener.onDeviceFeatureUpdated(serviceType, deviceId, feature);
                }
            }
        }

        @Override
        public void onDeviceRemoved(ServiceType serviceType, String deviceId) {
            // The removal is propagated only when LSS no longer knows the id, so an LSS-backed
            // device survives a T20 removal. If no LSS service is registered, a T20 removal is
            // never applied.
            IThingsService service = getService(SERVICE_TYPE_LSS);
            if(service != null) {
                ThingsDevice device = service.getDevice(deviceId);
                if(device == null) {
                    mThingsDevices.remove(deviceId);

                    if(mListener != null) {
                        mListener.onDeviceRemoved(serviceType, deviceId);
                    }
                }
            }
        }

        @Override
        public void onDeviceUpdated(ServiceType serviceType, ThingsDevice thingsDevice) {
            if(mThingsDevices.containsKey(thingsDevice.getDeviceId())) {
                if(mListener != null) {
                    mListener.onDeviceUpdated(serviceType, thingsDevice);
                }
            }
        }

        @Override
        public void onLocalDiscoveryStatusChanged(ServiceType serviceType) {
            if(mListener != null) {
                mListener.onLocalDiscoveryStatusChanged(serviceType);
            }
        }
    };

    private IThingsListener mLssListener = new IThingsListener() {
        @Override
        public void onAccountStatusChanged(ServiceType serviceType, AccountStatus accountStatus) {
            // Nothing TODO here...
        }

        @Override
        public void onActiveStatusChanged(ServiceType serviceType) {
            if(mListener != null) {
                mListener.onActiveStatusChanged(serviceType);
            }
        }

        @Override
        public void onDeviceAdded(ServiceType serviceType, ThingsDevice thingsDevice) {
            // LSS always overwrites the stored entry, making the LSS copy authoritative, but only
            // a first-time add is reported to mListener.
            if(!mThingsDevices.containsKey(thingsDevice.getDeviceId())) {
                mThingsDevices.put(thingsDevice.getDeviceId(), thingsDevice);

                if(mListener != null) {
                    mListener.onDeviceAdded(serviceType, thingsDevice);
                }
            } else {
                mThingsDevices.put(thingsDevice.getDeviceId(), thingsDevice);
            }
        }

        @Override
        public void onDeviceChanged(ServiceType serviceType, String oldDeviceId, String newDeviceId) {
            // Nothing TODO here...
        }

        @Override
        public void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature feature) {
            if(mThingsDevices.containsKey(deviceId)) {
                if(mListener != null) {
                    mListener.onDeviceFeatureUpdated(serviceType, deviceId, feature);
                }
            }
        }

        @Override
        public void onDeviceRemoved(ServiceType serviceType, String deviceId) {
            // True when some service still holds the device. Removal is applied and reported only
            // when neither service knows the id.
            boolean isDeviceHeld = false;

            IThingsService service = getService(SERVICE_TYPE_T20);
            if(service != null) {
                ThingsDevice device = service.getDevice(deviceId);
                if(device != null) {
                    isDeviceHeld = true;
                }
            }

            service = getService(SERVICE_TYPE_LSS);
            if(service != null) {
                ThingsDevice device = service.getDevice(deviceId);
                if(device != null) {
                    isDeviceHeld = true;
                }
            }

            if(!isDeviceHeld) {
                mThingsDevices.remove(deviceId);

                if(mListener != null) {
                    mListener.onDeviceRemoved(serviceType, deviceId);
                }
            }
        }

        @Override
        public void onDeviceUpdated(ServiceType serviceType, ThingsDevice thingsDevice) {
            if(mThingsDevices.containsKey(thingsDevice.getDeviceId())) {
                if(mListener != null) {
                    mListener.onDeviceUpdated(serviceType, thingsDevice);
                }
            }
        }

        @Override
        public void onLocalDiscoveryStatusChanged(ServiceType serviceType) {
            // Nothing TODO here...
        }
    };

    private IAccountManager mIAccountManager = new IAccountManager() {
        @Override
        public void onLoginStatusChanged(AccountType type, AccountStatus status) {
            if (type != null) {
                // Only changes for the account type chosen at initialize are reported, and they
                // are always tagged ServiceType.SOLNOLIA.
                if(type == mSolnoliaAccountType) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "onLoginStatusChanged accountType: " + type + ", accoutStatus: " + status);
                    }
                    if (mListener != null) {
                        mListener.onAccountStatusChanged(ServiceType.SOLNOLIA, status);
                    }
                }
            }
        }

        @Override
        public void onTokenExpired(AccountType type) {
            // Nothing TODO here...
        }

        @Override
        public void onTokenUpdated(AccountType type) {
            // Nothing TODO here...
        }

        @Override
        public void onAccountInfoChanged(AccountType type) {
            // Nothing TODO here...
        }
    };
}
