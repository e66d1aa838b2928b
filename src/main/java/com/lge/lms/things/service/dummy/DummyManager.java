package com.lge.lms.things.service.dummy;

import android.content.ComponentName;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsDevice.ThingsSubDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Routes each call to a per-ServiceType dummy service, but only for types listed in mServiceTypes;
 * the table may hold services for types that are currently disabled.
 */
public class DummyManager {

    public static final String TAG = "DummyManager";

    private Context mContext = null;
    private IThingsListener mListener = null;

    private Hashtable<ServiceType, IThingsService> mServiceTable = new Hashtable<ServiceType, IThingsService>();
    private List<ServiceType> mServiceTypes = new ArrayList<ThingsModel.ServiceType>();

    public void control(ControlHandler handler, ServiceType serviceType,
            String deviceId, ThingsFeature.Feature feature) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "control serviceType: " + serviceType + ", deviceId: "
                    + deviceId + ", feature: " + feature);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            service.control(handler, deviceId, feature);
        }
    }

    public ThingsDevice getDevice(String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }

        ServiceType serviceType = ThingsDevice.getServiceType(deviceId);
        IThingsService service = getService(serviceType);
        if (service != null) {
            return service.getDevice(deviceId);
        }

        return null;
    }

    public List<ThingsDevice> getDevices(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices serviceType: " + serviceType);
        }

        List<ThingsDevice> devices = new ArrayList<ThingsDevice>();
        IThingsService service = getService(serviceType);

        if (service != null) {
            List<ThingsDevice> temp = service.getDevices();
            if (temp != null && !temp.isEmpty()) {
                devices.addAll(temp);
            }
        }

        return devices;
    }

    /**
     * Returns null for any type not enabled by the last initialize or reInitialize, even when
     * mServiceTable has an entry for it.
     */
    public IThingsService getService(ServiceType serviceType) {
        if (!mServiceTypes.contains(serviceType)) {
            return null;
        }

        return mServiceTable.get(serviceType);
    }

    public void initialize(Context context, IThingsListener listener,
            List<ThingsModel.ServiceType> serviceTypes) {
        // mContext doubles as the initialized flag: it is set only after every enabled service is
        // initialized, and terminate() clears it so initialize can run again.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        // Returns before anything is stored, so a failed call leaves the manager uninitialized and
        // a later call can still succeed.
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context
                    + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }

        // Services are created once and reused across terminate/initialize cycles; the containsKey
        // checks keep existing instances.
        if (!mServiceTable.containsKey(ServiceType.SOLNOLIA)) {
            mServiceTable.put(ServiceType.SOLNOLIA, new SolnoliaDummy());
        }

        if (!mServiceTable.containsKey(ServiceType.SMART_TV)) {
            mServiceTable.put(ServiceType.SMART_TV, new SmartTvDummy());
        }
        
        if (!mServiceTable.containsKey(ServiceType.U_PLUS_STB)) {
            mServiceTable.put(ServiceType.U_PLUS_STB, new UPlusSetTopDummy());
        }

        // serviceTypes must not be null; a duplicate entry only repeats in the list and does not
        // initialize a service twice.
        mServiceTypes.clear();
        mServiceTypes.addAll(serviceTypes);

        // Only enabled types are initialized; the other services stay in the table uninitialized
        // until reInitialize enables them.
        for (Map.Entry<ServiceType, IThingsService> entry : mServiceTable
                .entrySet()) {
            if (!mServiceTypes.contains(entry.getKey())) {
                continue;
            }

            IThingsService service = entry.getValue();
            service.initialize(context, listener);
        }

        // Set last so that a repeated initialize is rejected only after setup has finished.
        mContext = context;
        mListener = listener;
    }

    /**
     * Supported real device ids are never treated as dummy. For SOLNOLIA the id is reduced to its
     * parent device id first, so sub-device ids resolve against the parent.
     */
    public boolean isDummy(String deviceId) {
        if (SupportedDeviceManager.isSupportedDeviceId(deviceId)) {
            return false;
        }

        ServiceType serviceType = ThingsDevice.getServiceType(deviceId);
        IThingsService service = getService(serviceType);
        if (service != null) {
            if (service instanceof SolnoliaDummy) {
                return ((SolnoliaDummy) service).isDummy(ThingsSubDevice
                        .getThingsDeviceId(deviceId));
            } else if (service instanceof SmartTvDummy) {
                return ((SmartTvDummy) service).isDummy(deviceId);
            } else if (service instanceof UPlusSetTopDummy) {
                return ((UPlusSetTopDummy) service).isDummy(deviceId);
            }
        }

        return false;
    }

    public boolean isLocalDiscovery(ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery serviceType: " + serviceType);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            return service.isLocalDiscovery();
        }

        return false;
    }

    public void active(ControlHandler handler, ServiceType serviceType) {
    }

    public boolean isActive(ServiceType serviceType) {
        return false;
    }

    public boolean isSupported(ServiceType serviceType) {
        return false;
    }
    
    /**
     * Applies the difference between the old and new enabled lists: types dropped are terminated,
     * types added are initialized, and unchanged types are left running. For example, going from
     * [SOLNOLIA, SMART_TV] to [SMART_TV, U_PLUS_STB] terminates SOLNOLIA and initializes U_PLUS_STB.
     */
    public void reInitialize(List<ServiceType> serviceTypes) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "reInitialize serviceTypes: " + serviceTypes);
        }
        
        // Only this method locks mServiceTypes; the other readers of the list do not take this
        // lock.
        synchronized (mServiceTypes) {
            for (ServiceType serviceType : mServiceTypes) {
                if (!serviceTypes.contains(serviceType)) {
                    IThingsService service = mServiceTable.get(serviceType);
                    if (service != null) {
                        service.terminate();
                    }
                }
            }
    
            // Uses the stored context and listener, so before initialize or after terminate these
            // are null when passed to the services.
            for (ServiceType serviceType : serviceTypes) {
                if (!mServiceTypes.contains(serviceType)) {
                    IThingsService service = mServiceTable.get(serviceType);
                    if (service != null) {
                        service.initialize(mContext, mListener);
                    }
                }
            }
    
            // The list is replaced only after both loops, because both loops compare against the
            // old contents.
            mServiceTypes.clear();
            mServiceTypes.addAll(serviceTypes);
        }
    }

    public void inactive(ControlHandler handler, ServiceType serviceType) {
    }

    public boolean isLogin(ServiceType serviceType) {
        return false;
    }

    public void login(ControlHandler handler, ServiceType serviceType) {
    }

    public void logout(ControlHandler handler, ServiceType serviceType) {
    }

    public void registerDevice(ControlHandler handler, ServiceType serviceType,
            String deviceId, ComponentName componentName) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice serviceType: " + serviceType
                    + ", deviceId: " + deviceId + ",componentName: "
                    + componentName);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            service.registerDevice(handler, deviceId, componentName);
        }
    }

    public void renameDevice(ControlHandler handler, ServiceType serviceType,
            String deviceId, String alias) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDevice serviceType: " + serviceType
                    + ", deviceId: " + deviceId + ", alias: " + alias);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            service.renameDevice(handler, deviceId, alias);
        }
    }

    public void startLocalDiscovery(ControlHandler handler,
            ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery serviceType: " + serviceType);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            service.startLocalDiscovery(handler);
        }
    }

    public void stopLocalDiscovery(ControlHandler handler,
            ServiceType serviceType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery serviceType: " + serviceType);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            service.stopLocalDiscovery(handler);
        }
    }

    /**
     * Terminates every service in the table, including types that are currently disabled, but
     * leaves mServiceTypes unchanged.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // The values view reflects the live Hashtable; no entries are removed here.
        Collection<IThingsService> services = mServiceTable.values();
        for (IThingsService service : services) {
            service.terminate();
        }

        mContext = null;
        mListener = null;
    }

    public void unregisterDevice(ControlHandler handler,
            ServiceType serviceType, String deviceId) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice serviceType: " + serviceType
                    + ", deviceId: " + deviceId);
        }

        IThingsService service = getService(serviceType);
        if (service != null) {
            service.unregisterDevice(handler, deviceId);
        }
    }

    public ThingsAccount getAccount(ServiceType serviceType) {
        return null;
    }

}
