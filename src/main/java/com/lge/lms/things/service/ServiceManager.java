package com.lge.lms.things.service;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.androidtv.AndroidTvService;
import com.lge.lms.things.service.dummy.DummyManager;
import com.lge.lms.things.service.hue.HueService;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsListenerEx;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.seamless.SeamlessService;
import com.lge.lms.things.service.smarttv.SmartTvService;
import com.lge.lms.things.service.solnolia.SolnoliaService;
import com.lge.lms.things.service.uplusstb.UPlusStbService;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.FileCacheManager;
import com.lge.lms.things.service.util.HeavyControlManager;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.service.util.RegistrationDetector;
import com.lge.lms.util.ConfigManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ServiceManager {

    public static final String TAG = "ServiceManager";

    /**
     * This is an eager singleton. The constructor builds the service table and both listeners
     * before any Context exists, so initialize must run before the services can do anything.
     */
    private static ServiceManager sInstance = new ServiceManager();

    private Context mContext = null;
    private Handler mMainHandler = null;
    private Looper mLooper = null;
    private IServiceManager mListener = null;
    private Hashtable<ServiceType, IThingsService> mServiceTable = new Hashtable<>();
    private List<ServiceType> mServiceTypes = new ArrayList<>();

    private DummyManager mDummyManager = null;

    private ServiceManager() {
        initServiceTable();

        // This relays each service callback to mListener after logging it. If mListener is null,
        // the event is dropped, which happens before initialize and again after terminate.
        mIThingsListener = new IThingsListener() {
            @Override
            public void onAccountStatusChanged(ServiceType serviceType, AccountStatus accountStatus) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onAccountStatusChanged serviceType: " + serviceType + ", accountStatus: " + accountStatus);
                }

                if (mListener != null) {
                    mListener.onAccountStatusChanged(serviceType, accountStatus);
                }
            }

            @Override
            public void onActiveStatusChanged(ServiceType serviceType) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onActiveStatusChanged serviceType: " + serviceType);
                }

                if (mListener != null) {
                    mListener.onActiveStatusChanged(serviceType);
                }
            }

            @Override
            public void onDeviceAdded(ServiceType serviceType, ThingsDevice thingsDevice) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceAdded serviceType: " + serviceType + ", thingsDevice: " + thingsDevice);
                }

                if (mListener != null) {
                    mListener.onDeviceAdded(serviceType, thingsDevice);
                }
            }

            @Override
            public void onDeviceChanged(ServiceType serviceType, String beforeDeviceId, String afterDeviceId) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceChanged beforeDeviceId: " + beforeDeviceId + ", afterDeviceId: " + afterDeviceId);
                }

                if (mListener != null) {
                    mListener.onDeviceChanged(serviceType, beforeDeviceId, afterDeviceId);
                }
            }

            @Override
            public void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature thingsFeature) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceFeatureUpdated serviceType: " + serviceType + ", thingsFeature: " + thingsFeature);
                }

                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(serviceType, deviceId, thingsFeature);
                }
            }

            @Override
            public void onDeviceRemoved(ServiceType serviceType, String deviceId) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceRemoved serviceType: " + serviceType + ", deviceId: " + deviceId);
                }

                if (mListener != null) {
                    mListener.onDeviceRemoved(serviceType, deviceId);
                }
            }

            @Override
            public void onDeviceUpdated(ServiceType serviceType, ThingsDevice thingsDevice) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onDeviceUpdated serviceType: " + serviceType + ", thingsDevice: " + thingsDevice);
                }

                if (mListener != null) {
                    mListener.onDeviceUpdated(serviceType, thingsDevice);
                }
            }

            @Override
            public void onLocalDiscoveryStatusChanged(ServiceType serviceType) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onLocalDiscoveryStatusChanged serviceType: " + serviceType);
                }

                if (mListener != null) {
                    mListener.onLocalDiscoveryStatusChanged(serviceType);
                }
            }
        };

        // This is the extra callback handed to the SmartTv and Seamless services. It lets them
        // look up devices owned by any service, dummy devices included, through getDevice.
        mIThingsListenerEx = new IThingsListenerEx() {

            @Override
            public ThingsDevice onGetDevice(String deviceId) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onGetDevice deviceId: " + deviceId);
                }

                return getDevice(deviceId);
            }

            @Override
            public void onRequestUpdateFeature(String deviceId, Feature feature) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onRequestUpdateFeature deviceId: " + deviceId);
                }

                // Only SMART_TV device ids are acted on. A feature update request for a device of
                // any other service type is logged and ignored.
                ServiceType serviceType = ThingsDevice.getServiceType(deviceId);
                if (ServiceType.SMART_TV.equals(serviceType)) {
                    IThingsService iThingsService = getService(ServiceType.SMART_TV);
                    if (iThingsService instanceof SmartTvService) {
                        SmartTvService smartTvService = (SmartTvService) iThingsService;
                        smartTvService.requestUpdateFeature(deviceId, feature);
                    }
                }
            }
        };
    }

    private IThingsListener mIThingsListener;
    private IThingsListenerEx mIThingsListenerEx;

    public static ServiceManager getInstance() {
        return sInstance;
    }

    /**
     * These are callbacks to the owner, relayed one-for-one from the service listener with the
     * same arguments.
     */
    public interface IServiceManager {
        void onAccountStatusChanged(ServiceType serviceType, AccountStatus accountStatus);

        void onActiveStatusChanged(ServiceType serviceType);

        void onDeviceAdded(ServiceType serviceType, ThingsDevice thingsDevice);

        void onDeviceChanged(ServiceType serviceType, String beforeDeviceId, String afterDeviceId);

        void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature thingsFeature);

        void onDeviceRemoved(ServiceType serviceType, String deviceId);

        void onDeviceUpdated(ServiceType serviceType, ThingsDevice thingsDevice);

        void onLocalDiscoveryStatusChanged(ServiceType serviceType);
    }

    private void initServiceTable() {
        mServiceTable.put(ServiceType.SOLNOLIA, new SolnoliaService());
        mServiceTable.put(ServiceType.SMART_TV, new SmartTvService());
        mServiceTable.put(ServiceType.SEAMLESS, new SeamlessService());
        mServiceTable.put(ServiceType.U_PLUS_STB, new UPlusStbService());
        mServiceTable.put(ServiceType.HUE, new HueService());
        mServiceTable.put(ServiceType.ANDROID_TV, new AndroidTvService());
    }

    /**
     * For a type that is not enabled, this and the other pass-through methods silently do nothing
     * or return null or false, and the handler is never invoked.
     */
    public void active(ControlHandler controlHandler, ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "active serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.active(controlHandler);
        }
    }

    public void control(ControlHandler controlHandler, ServiceType serviceType, String deviceId, Feature thingsFeature) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "control serviceType: " + serviceType + ", deviceId: " + deviceId + ", feature: " + thingsFeature);
        }

        // The dummy check comes first, so a dummy device id never reaches a real service, whatever
        // serviceType the caller passed.
        if (mDummyManager != null && mDummyManager.isDummy(deviceId)) {
            mDummyManager.control(controlHandler, serviceType, deviceId, thingsFeature);
            return;
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.control(controlHandler, deviceId, thingsFeature);
        }
    }

    public ThingsAccount getAccount(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            return iThingsService.getAccount();
        }

        return null;
    }

    public ThingsDevice getDevice(String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        if (mDummyManager != null && mDummyManager.isDummy(deviceId)) {
            return mDummyManager.getDevice(deviceId);
        }

        // The owning service is derived from the device id itself rather than taken from the
        // caller. An id whose type is not enabled yields null.
        ServiceType serviceType = ThingsDevice.getServiceType(deviceId);

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            return iThingsService.getDevice(deviceId);
        }

        return null;
    }

    public List<ThingsDevice> getDevices(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices serviceType: " + serviceType);
        }

        // This always returns a non-null list, which is empty when the type is disabled and no
        // dummies exist. Real devices come first, and dummy devices are appended after them.
        List<ThingsDevice> thingsDevices = new ArrayList<>();

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            List<ThingsDevice> tempThingsDevices = iThingsService.getDevices();
            if (tempThingsDevices != null && !tempThingsDevices.isEmpty()) {
                thingsDevices.addAll(tempThingsDevices);
            }
        }

        if (mDummyManager != null) {
            List<ThingsDevice> dummyDevices = mDummyManager.getDevices(serviceType);
            if (dummyDevices != null && !dummyDevices.isEmpty()) {
                thingsDevices.addAll(dummyDevices);
            }
        }

        return thingsDevices;
    }

    public IThingsService getService(ServiceType serviceType) {
        // Every lookup goes through this gate. The table always holds every service, but a
        // type is reachable only after initialize or reInitialize has listed it. Before that, or
        // after terminate clears the list, every type returns null.
        if (!mServiceTypes.contains(serviceType)) {
            return null;
        }

        return mServiceTable.get(serviceType);
    }

    public void inactive(ControlHandler controlHandler, ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "inactive serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.inactive(controlHandler);
        }
    }

    public void initialize(Context context, IServiceManager listener, List<ServiceType> serviceTypes, Handler handler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + context + ", serviceTypes: " + serviceTypes);
        }

        mContext = context;
        mListener = listener;
        mMainHandler = handler;

        // These utility singletons are set up before any service is initialized below, so services
        // can use them during their own initialize.
        FileCacheManager.getInstance().initialize(mContext);
        ChannelManager.getInstance().initialize(context);
        PollingManager.getInstance().initialize();
        HeavyControlManager.getInstance().initialize();
        RegistrationDetector.getInstance().initialize();

        // This replaces the enabled list with the caller's list as given. Duplicates are kept, and
        // contains-based checks are unaffected by them.
        mServiceTypes.clear();
        mServiceTypes.addAll(serviceTypes);

        // The config value is set before the service loop so that services initializing below see
        // it.
        if(mServiceTypes.contains(ServiceType.SEAMLESS)) {
            ConfigManager.getInstance().updateConfig("enalbed.andon", true);
        } else {
            ConfigManager.getInstance().updateConfig("enalbed.andon", false);
        }

        // Only enabled services are initialized. Each concrete type then receives the extra wiring
        // it needs: the main handler, the ListenerEx, or both.
        for (Map.Entry<ServiceType, IThingsService> entry : mServiceTable.entrySet()) {
            if (mServiceTypes.contains(entry.getKey())) {
                entry.getValue().initialize(context, mIThingsListener);

                if (entry.getValue() instanceof UPlusStbService) {
                    UPlusStbService uPlusStbService = (UPlusStbService) entry.getValue();
                    uPlusStbService.setMainHandler(mMainHandler);

                } else if (entry.getValue() instanceof SmartTvService) {
                    SmartTvService smartTvService = (SmartTvService) entry.getValue();
                    smartTvService.setMainHandler(mMainHandler);
                    smartTvService.setListenerEx(mIThingsListenerEx);

                } else if (entry.getValue() instanceof SeamlessService) {
                    SeamlessService seamlessService = (SeamlessService) entry.getValue();
                    seamlessService.setListenerEx(mIThingsListenerEx);
                }
            }
        }

        // The dummy manager is created only when the config asks for it. Once created it is never
        // cleared here, so reInitialize and terminate keep using the same instance.
        if (ConfigManager.getInstance().getConfig().useDummy) {
            mDummyManager = new DummyManager();
        }

        if (mDummyManager != null) {
            mDummyManager.initialize(context, mIThingsListener, serviceTypes);
        }
    }

    public boolean isActive(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isActive serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            return iThingsService.isActive();
        }

        return false;
    }

    public boolean isLocalDiscovery(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            return iThingsService.isLocalDiscovery();
        }

        // The dummy manager is consulted only when the type has no enabled service. An enabled
        // service's answer always wins.
        if (mDummyManager != null) {
            return mDummyManager.isLocalDiscovery(serviceType);
        }

        return false;
    }

    public boolean isLogin(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLogin serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            return iThingsService.isLogin();
        }

        return false;
    }

    public boolean isSupported(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupported serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            return iThingsService.isSupported();
        }

        return false;
    }

    public void login(ControlHandler controlHandler, ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "login serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.login(controlHandler);
        }
    }

    public void logout(ControlHandler controlHandler, ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "logout serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.logout(controlHandler);
        }
    }

    public void reInitialize(List<ServiceType> serviceTypes) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "reInitialize serviceTypes: " + serviceTypes);
        }

        List<ServiceType> oldServiceTypes = new ArrayList<>();

        // The snapshot and the swap happen under one lock, and the diff is then applied outside
        // it. Types present only in the old list are terminated, and types present only in the new
        // list are initialized. Types in both lists are left running untouched. For example, with
        // old [SOLNOLIA, SMART_TV] and new [SMART_TV, SEAMLESS], SOLNOLIA is terminated, SEAMLESS is
        // initialized, and SMART_TV is not touched.
        synchronized (mServiceTypes) {
            oldServiceTypes.addAll(mServiceTypes);

            mServiceTypes.clear();
            mServiceTypes.addAll(serviceTypes);
        }

        for (ServiceType serviceType : oldServiceTypes) {
            if (!serviceTypes.contains(serviceType)) {
                // This reads mServiceTable directly rather than calling getService. The list has
                // already been replaced, so getService would return null for a type being removed.
                IThingsService iThingsService = mServiceTable.get(serviceType);
                if (iThingsService != null) {
                    iThingsService.terminate();
                }
            }
        }

        // The config value is updated before newly enabled services initialize, so they see the
        // value for the new set of types.
        if(serviceTypes.contains(ServiceType.SEAMLESS)) {
            ConfigManager.getInstance().updateConfig("enalbed.andon", true);
        } else {
            ConfigManager.getInstance().updateConfig("enalbed.andon", false);
        }

        for (ServiceType serviceType : serviceTypes) {
            if (!oldServiceTypes.contains(serviceType)) {
                IThingsService iThingsService = mServiceTable.get(serviceType);
                if (iThingsService != null) {
                    iThingsService.initialize(mContext, mIThingsListener);

                    if (iThingsService instanceof UPlusStbService) {
                        ((UPlusStbService) iThingsService).setMainHandler(mMainHandler);
                    } else if (iThingsService instanceof SmartTvService) {
                        ((SmartTvService) iThingsService).setMainHandler(mMainHandler);
                        ((SmartTvService) iThingsService).setListenerEx(mIThingsListenerEx);
                    } else if (iThingsService instanceof SeamlessService) {
                        ((SeamlessService) iThingsService).setListenerEx(mIThingsListenerEx);
                    }
                }
            }
        }

        if (mDummyManager != null) {
            mDummyManager.reInitialize(serviceTypes);
        }
    }

    public void registerDevice(ControlHandler controlHandler, ServiceType serviceType, String deviceId, ComponentName componentName) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice serviceType: " + serviceType + ", deviceId: " + deviceId + ", componentName: " + componentName);
        }

        if (mDummyManager != null && mDummyManager.isDummy(deviceId)) {
            mDummyManager.registerDevice(controlHandler, serviceType, deviceId, componentName);
            return;
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            // A Seamless registration is redirected to the SmartTv device that shares the same
            // service id, but only when SmartTv is enabled and already knows that device.
            // Otherwise the Seamless service registers the id itself.
            if (ServiceType.SEAMLESS == serviceType) {
                IThingsService smartTvService = getService(ServiceType.SMART_TV);
                if (smartTvService != null) {
                    String serviceId = ThingsDevice.getServiceId(deviceId);
                    String smartTvDeviceId = ThingsDevice.getDeviceId(ServiceType.SMART_TV, serviceId);
                    if (!(smartTvService.getDevice(smartTvDeviceId) == null)) {
                        smartTvService.registerDevice(controlHandler, smartTvDeviceId, componentName);
                    } else {
                        service.registerDevice(controlHandler, deviceId, componentName);
                    }
                } else {
                    service.registerDevice(controlHandler, deviceId, componentName);
                }
            } else {
                service.registerDevice(controlHandler, deviceId, componentName);
            }
        }
    }

    public void renameDevice(ControlHandler controlHandler, ServiceType serviceType, String deviceId, String alias) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDevice serviceType: " + serviceType + ", deviceId: " + deviceId + ", alias: " + alias);
        }

        if (mDummyManager != null && mDummyManager.isDummy(deviceId)) {
            mDummyManager.renameDevice(controlHandler, serviceType, deviceId, alias);
            return;
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.renameDevice(controlHandler, deviceId, alias);
        }
    }

    public void startLocalDiscovery(ControlHandler controlHandler, ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.startLocalDiscovery(controlHandler);
        }

        if (mDummyManager != null) {
            mDummyManager.startLocalDiscovery(controlHandler, serviceType);
        }
    }

    public void stopLocalDiscovery(ControlHandler controlHandler, ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery serviceType: " + serviceType);
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.stopLocalDiscovery(controlHandler);
        }

        if (mDummyManager != null) {
            mDummyManager.stopLocalDiscovery(controlHandler, serviceType);
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Every service in the table is terminated, not only the enabled ones.
        for (IThingsService iThingsService : mServiceTable.values()) {
            iThingsService.terminate();
        }

        // After this is cleared, getService returns null for every type until initialize runs
        // again.
        mServiceTypes.clear();

        // The utility singletons are torn down only after the services that use them have
        // terminated.
        RegistrationDetector.getInstance().terminate();
        PollingManager.getInstance().terminate();
        HeavyControlManager.getInstance().terminate();
        ChannelManager.getInstance().terminate();
        FileCacheManager.getInstance().terminate();

        if (mDummyManager != null) {
            mDummyManager.terminate();
        }

        // Clearing mListener makes any late service callbacks be dropped instead of delivered.
        mListener = null;
        mContext = null;
    }

    public void unregisterDevice(ControlHandler controlHandler, ServiceType serviceType, String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice serviceType: " + serviceType + ", deviceId: " + deviceId);
        }

        if (mDummyManager != null && mDummyManager.isDummy(deviceId)) {
            mDummyManager.unregisterDevice(controlHandler, serviceType, deviceId);
            return;
        }

        IThingsService iThingsService = getService(serviceType);
        if (iThingsService != null) {
            iThingsService.unregisterDevice(controlHandler, deviceId);

            // After the requested service unregisters the device, the matching device on the
            // counterpart service is also unregistered. SmartTv mirrors to Seamless and Seamless
            // mirrors to SmartTv, keyed by the shared service id. This step is skipped if the
            // service id is empty or the counterpart type is not enabled. The mirrored call goes
            // through ControlManager with its own handler, and its response is ignored.
            if (ServiceType.SMART_TV == serviceType || ServiceType.SEAMLESS == serviceType) {
                String serviceId = ThingsDevice.getServiceId(deviceId);
                if (TextUtils.isEmpty(serviceId)) {
                    return;
                }

                if (ServiceType.SMART_TV == serviceType) {
                    IThingsService service = getService(ServiceType.SEAMLESS);
                    if (service == null) {
                        return;
                    }

                    String unregisterDeviceId = ThingsDevice.getDeviceId(ServiceType.SEAMLESS, serviceId);
                    if (TextUtils.isEmpty(unregisterDeviceId)) {
                        return;
                    }

                    ControlManager.getInstance().requestControl(new ControlManager.IControl() {

                        @Override
                        public void onResponse(String deviceId, ControlReason controlReason, Object response) {
                        }

                        @Override
                        public void request(ControlHandler controlHandler) {
                            service.unregisterDevice(controlHandler, unregisterDeviceId);
                        }
                    });

                } else if (ServiceType.SEAMLESS == serviceType) {
                    IThingsService service = getService(ServiceType.SMART_TV);
                    if (service == null) {
                        return;
                    }

                    String unregisterDeviceId = ThingsDevice.getDeviceId(ServiceType.SMART_TV, serviceId);
                    if (TextUtils.isEmpty(unregisterDeviceId)) {
                        return;
                    }

                    ControlManager.getInstance().requestControl(new ControlManager.IControl() {

                        @Override
                        public void onResponse(String deviceId, ControlReason controlReason, Object response) {
                        }

                        @Override
                        public void request(ControlHandler controlHandler) {
                            service.unregisterDevice(controlHandler, unregisterDeviceId);
                        }
                    });
                }
            }
        }
    }
}
