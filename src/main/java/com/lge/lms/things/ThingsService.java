package com.lge.lms.things;

import android.content.ComponentName;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lge.common.CLog;
import com.lge.lms.model.LmsModel.IResult;
import com.lge.lms.serviceapi.ILmsResultListener;
import com.lge.lms.serviceapi.IThingsServiceListener;
import com.lge.lms.serviceapi.IThingsSupportedDeviceResultListener;
import com.lge.lms.serviceapi.ThingsInfo.ThingsAccount;
import com.lge.lms.serviceapi.ThingsInfo.ThingsDevice;
import com.lge.lms.serviceapi.ThingsInfo.ThingsFeature;
import com.lge.lms.serviceapi.ThingsInfo.ThingsGroup;
import com.lge.lms.serviceapi.ThingsInfo.ThingsStatus;
import com.lge.lms.serviceapi.ThingsInfo.ThingsSupportedDevice;
import com.lge.lms.things.device.GroupManager;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsModelUtil;
import com.lge.lms.util.LanguageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class ThingsService extends com.lge.lms.serviceapi.IThingsService.Stub {

    public static final String TAG = "ThingsService";

    private static final int ON_STATUS_UPDATED = 0;
    private static final int ON_LOCAL_DISCOVERY_STATUS_CHANGED = 1;
    private static final int ON_DEVICE_ADDED = 2;
    private static final int ON_DEVICE_UPDATED = 3;
    private static final int ON_DEVICE_FEATURE_UPDATED = 4;
    private static final int ON_DEVICE_REMOVED = 5;
    private static final int ON_DEVICE_CHANGED = 6;
    private static final int ON_ACCOUNT_STATUS_CHANGED = 7;
    private static final int ON_ACTIVE_STATUS_CHANGED = 8;
    private static final int ON_GROUP_ADDED = 9;
    private static final int ON_GROUP_UPDATED = 10;
    private static final int ON_GROUP_REMOVED = 11;

    public interface IThingsService {
        Handler onGetWorkerHandler();
        Handler onGetMainHandler();
    }

    private IThingsService mListener = null;
    private List<ServiceType> mServiceTypes = null;

    private Hashtable<Integer, ThingsService.ListenerInfo> mConnectInfoTable = new Hashtable<>();
    private ThingsListener mThingsListener = new ThingsListener() {
        @Override
        public void onAccountStatusChanged(ServiceType serviceType, AccountStatus status) {
            // Enums are turned into their int values and model objects are converted to the
            // parcelable serviceapi types here, on the caller's thread, before the event is
            // queued.
            sendListener(new ListenerRunnable(ON_ACCOUNT_STATUS_CHANGED, serviceType.getValue(),
                    status.getValue()));
        }

        @Override
        public void onActiveStatusChanged(ServiceType serviceType) {
            sendListener(new ListenerRunnable(ON_ACTIVE_STATUS_CHANGED, serviceType.getValue()));
        }

        @Override
        public void onDeviceAdded(ServiceType serviceType, com.lge.lms.things.model.ThingsDevice device) {
            sendListener(new ListenerRunnable(ON_DEVICE_ADDED, serviceType.getValue(),
                    ThingsModelUtil.convertDevice(device)));
        }

        @Override
        public void onDeviceChanged(ServiceType serviceType, String deviceId, String deviceAlias) {
            sendListener(new ListenerRunnable(ON_DEVICE_CHANGED, serviceType.getValue(), deviceId,
                    deviceAlias));
        }

        @Override
        public void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature feature) {
            sendListener(new ListenerRunnable(ON_DEVICE_FEATURE_UPDATED, serviceType.getValue(),
                    deviceId, ThingsModelUtil.convertFeature(feature)));
        }

        @Override
        public void onDeviceRemoved(ServiceType serviceType, String deviceId) {
            sendListener(new ListenerRunnable(ON_DEVICE_REMOVED, serviceType.getValue(), deviceId));
        }

        @Override
        public void onDeviceUpdated(ServiceType serviceType, com.lge.lms.things.model.ThingsDevice device) {
            sendListener(new ListenerRunnable(ON_DEVICE_UPDATED, serviceType.getValue(),
                    ThingsModelUtil.convertDevice(device)));
        }

        @Override
        public void onLocalDiscoveryStatusChanged(ServiceType serviceType) {
            sendListener(new ListenerRunnable(ON_LOCAL_DISCOVERY_STATUS_CHANGED, serviceType.getValue()));
        }

        @Override
        public void onStatusUpdated(com.lge.lms.things.model.ThingsStatus thingsStatus) {
            sendListener(new ListenerRunnable(ON_STATUS_UPDATED, ThingsModelUtil.convertThingsStatus(thingsStatus)));
        }
    };

    private final RemoteCallbackList<IThingsServiceListener> mIListenerList = new RemoteCallbackList<>();

    public ThingsService(IThingsService service, List<ServiceType> serviceTypes) {
        mListener = service;
        mServiceTypes = serviceTypes;

        if (CLog.sIsEnabled) CLog.d(TAG, "ThingsService create listener: " + service +
                ", serviceTypes: " + serviceTypes);

        // The default locale is stored under this instance's hash code. It stays in place until
        // clear removes it.
        LanguageManager.getInstance().addLanguage("" + this.hashCode(), Locale.getDefault());

    }

    /**
     * Events are posted to the worker handler and sent to clients there, so ThingsManager
     * callbacks never make binder calls on their own thread. If there is no listener or no
     * handler, the event is dropped without a log.
     */
    private void sendListener(Runnable runnable) {
        if (mListener != null) {
            Handler handler = mListener.onGetWorkerHandler();
            if (handler != null) {
                try { handler.post(runnable); } catch (Exception e) { CLog.exception(TAG, e); }
            }
        }
    }

    /**
     * This holds one event type and its arguments until the worker thread runs it. The order of
     * mObjList must match the casts in sendMessage for that type. For example,
     * ON_DEVICE_FEATURE_UPDATED expects the service type int, then the device id, then the
     * feature.
     */
    private class ListenerRunnable implements Runnable {
        private int mType;
        private Object[] mObjList;

        ListenerRunnable(int type, Object... objList) {
            mType = type;
            mObjList = objList;
        }

        @Override
        public void run() {
            sendMessage(mType, mObjList);
        }
    }

    /**
     * beginBroadcast and finishBroadcast must be paired. Each client call has its own catch, so
     * one failing client does not stop the others and the loop always reaches finishBroadcast. The
     * outer catch only covers beginBroadcast and the casts.
     */
    private void sendMessage(int type, Object[] objList) {
        try {

            // beginBroadcast takes a snapshot of the registered listeners. A client that registers
            // during the loop is not called until the next event.
            int N = mIListenerList.beginBroadcast();

            for (int i = 0; i < N; i++) {
                switch (type) {
                    case ON_STATUS_UPDATED:
                        try { mIListenerList.getBroadcastItem(i).onStatusUpdated(((ThingsStatus)objList[0])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_LOCAL_DISCOVERY_STATUS_CHANGED:
                        try { mIListenerList.getBroadcastItem(i).onLocalDiscoveryStatusChanged(((int)objList[0])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_DEVICE_ADDED:
                        try { mIListenerList.getBroadcastItem(i).onDeviceAdded(((int)objList[0]), ((ThingsDevice)objList[1])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_DEVICE_UPDATED:
                        try { mIListenerList.getBroadcastItem(i).onDeviceUpdated(((int)objList[0]), ((ThingsDevice)objList[1])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_DEVICE_FEATURE_UPDATED:
                        try { mIListenerList.getBroadcastItem(i).onDeviceFeatureUpdated(((int)objList[0]), ((String)objList[1]), (ThingsFeature)objList[2]); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_DEVICE_REMOVED:
                        try { mIListenerList.getBroadcastItem(i).onDeviceRemoved(((int)objList[0]), ((String)objList[1])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_DEVICE_CHANGED:
                        try { mIListenerList.getBroadcastItem(i).onDeviceChanged(((int)objList[0]), ((String)objList[1]), ((String)objList[2])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_ACCOUNT_STATUS_CHANGED:
                        try { mIListenerList.getBroadcastItem(i).onAccountStatusChanged(((int)objList[0]), ((int)objList[1])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_ACTIVE_STATUS_CHANGED:
                        try { mIListenerList.getBroadcastItem(i).onActiveStatusChanged(((int)objList[0])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_GROUP_ADDED:
                        try { mIListenerList.getBroadcastItem(i).onGroupAdded(((ThingsGroup)objList[0])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_GROUP_UPDATED:
                        try { mIListenerList.getBroadcastItem(i).onGroupUpdated(((ThingsGroup)objList[0])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                    case ON_GROUP_REMOVED:
                        try { mIListenerList.getBroadcastItem(i).onGroupRemoved(((String)objList[0])); }
                        catch (Exception e) { CLog.exception(TAG, e); }
                        break;
                }
            }

            mIListenerList.finishBroadcast();

        } catch (Exception e) { CLog.exception(TAG, e); }
    }

    public void active(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        // Every request by service type is limited to the types given at construction. If
        // mServiceTypes is null, all of them are refused.
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "active logout: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "active serviceType: " + _serviceType);
        ThingsManager.getInstance().active(_serviceType, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                if (CLog.sIsEnabled) CLog.d(TAG, "active onResult result: " + isResult);
            }
        });
    }

    /**
     * The keys are copied first because unregister removes entries from mConnectInfoTable while
     * this loop runs. The language entry keyed by this object's hash is released here. It was
     * added in the constructor and may have been replaced by setUserLanguage.
     */
    public void clear() {
        if (CLog.sIsEnabled) CLog.d(TAG, "clear");
        List<Integer> keyList = new ArrayList<>();
        keyList.addAll(mConnectInfoTable.keySet());
        for (int key : keyList) { try { unregister(key); } catch (Exception e) { CLog.exception(TAG, e); } }
        LanguageManager.getInstance().removeLanguage("" + this.hashCode());
    }

    public void control(String deviceId, ThingsFeature controlFeature, ILmsResultListener listener)
            throws RemoteException {
        if (deviceId == null || controlFeature == null) {
            CLog.e(TAG, "control invalid parameter");
            return;
        }
        // The service type is taken from the device id itself, and the same lookup is repeated in
        // the manager call below.
        ServiceType _serviceType = com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "control serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "control deviceId: " + deviceId +
                ", feature: " + controlFeature + ", listener: " + listener);
        ThingsManager.getInstance().control(com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId), deviceId,
                ThingsModelUtil.convertFeature(controlFeature), new IResult() {
                    @Override
                    public void onResult(boolean isResult, int reason, Object obj) {
                        // The reason is passed through as is, without convertReason, unlike
                        // registerDevice and unregisterDevice.
                        if (listener != null) {
                            try { listener.onResult(isResult, reason, null); } catch (Exception e) { CLog.exception(TAG, e); }
                        }
                    }
                });
    }

    public ThingsAccount getAccount(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "getAccount logout: " + _serviceType + " invalid " + mServiceTypes);
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getAccount serviceType: " + _serviceType);
        return ThingsModelUtil.convertAccount(ThingsManager.getInstance().getAccount(_serviceType));
    }

    public ThingsDevice getDevice(String deviceId) throws RemoteException {
        if (deviceId == null) {
            CLog.e(TAG, "getDevice invalid parameter");
            return null;
        }
        ServiceType _serviceType = com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "getDevice serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevice deviceId: " + deviceId);
        com.lge.lms.things.model.ThingsDevice device = ThingsManager.getInstance().getDevice(deviceId);
        if (device != null) { return ThingsModelUtil.convertDevice(device); }
        else { return null; }
    }

    public List<ThingsDevice> getDevices() throws RemoteException {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices");
        List<ThingsDevice> deviceList = new ArrayList<>();
        // This passes the whole allowed list in one call. Devices that convert to null are
        // skipped.
        List<com.lge.lms.things.model.ThingsDevice> thingsDeviceList = ThingsManager.getInstance().getDevices(mServiceTypes);
        if (thingsDeviceList != null) {
            for (com.lge.lms.things.model.ThingsDevice thingsDevice : thingsDeviceList) {
                ThingsDevice device = ThingsModelUtil.convertDevice(thingsDevice);
                if (device != null) { deviceList.add(device); }
            }
        }
        return deviceList;
    }

    /**
     * Service types that are not allowed are skipped, not treated as errors. If all are refused,
     * the result is an empty list. A null array returns null.
     */
    public List<ThingsDevice> getDevicesWithServices(int[] serviceTypes) throws RemoteException {
        if (serviceTypes == null) {
            CLog.e(TAG, "getDevicesWithServices invalid parameter");
            return null;
        }
        // Concatenating an int[] logs the array's identity, not its contents.
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesWithServices serviceTypes: " + serviceTypes);
        List<ThingsDevice> deviceList = new ArrayList<>();
        for (int serviceType : serviceTypes) {
            ServiceType _serviceType = ServiceType.getInstance(serviceType);
            if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
                CLog.w(TAG, "getDevicesWithServices serviceType: " + _serviceType + " invalid " + mServiceTypes);
                continue;
            }
            List<com.lge.lms.things.model.ThingsDevice> thingsDeviceList =
                    ThingsManager.getInstance().getDevices(_serviceType);
            if (thingsDeviceList != null) {
                for (com.lge.lms.things.model.ThingsDevice thingsDevice : thingsDeviceList) {
                    ThingsDevice device = ThingsModelUtil.convertDevice(thingsDevice);
                    if (device != null) { deviceList.add(device); }
                }
            }
        }
        return deviceList;
    }

    public ThingsGroup getGroup(String id) throws RemoteException {
        if (id == null) {
            CLog.e(TAG, "getGroup invalid parameter");
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getGroup groupId: " + id);
        com.lge.lms.things.model.ThingsGroup group = GroupManager.getInstance().getGroup(id);
        if (group != null) { return ThingsModelUtil.convertThingsGroup(group); }
        else { return null; }
    }

    public List<ThingsGroup> getGroups() throws RemoteException {
        if (CLog.sIsEnabled) CLog.d(TAG, "getGroups");
        List<ThingsGroup> groups = new ArrayList<>();
        List<com.lge.lms.things.model.ThingsGroup> thingsGroups =
                GroupManager.getInstance().getGroups();
        if (thingsGroups != null) {
            for (com.lge.lms.things.model.ThingsGroup thingsGroup : thingsGroups) {
                // Unlike the device lists, a group that converts to null is still added.
                groups.add(ThingsModelUtil.convertThingsGroup(thingsGroup));
            }
        }
        return groups;
    }

    public ThingsStatus getStatus() throws RemoteException {
        if (CLog.sIsEnabled) CLog.d(TAG, "getStatus");
        return ThingsModelUtil.convertThingsStatus(ThingsManager.getInstance().getStatus());
    }

    public void getSupportedDevices(IThingsSupportedDeviceResultListener listener)
            throws RemoteException {
        if (CLog.sIsEnabled) CLog.d(TAG, "getSupportedDevices");

        List<ThingsSupportedDevice> deviceList = new ArrayList<>();
        List<com.lge.lms.things.model.ThingsSupportedDevice> thingsDeviceList =
                SupportedDeviceManager.getInstance().getDevices();

        if (thingsDeviceList != null) {
            for (com.lge.lms.things.model.ThingsSupportedDevice thingsDevice : thingsDeviceList) {
                ThingsSupportedDevice device = ThingsModelUtil.convertSupportedDevice(thingsDevice);
                if (device != null) { deviceList.add(device); }
            }
        }

        // The result goes through the listener instead of a return value. A null listener throws
        // here.
        listener.onResult(deviceList);
    }

    public void getSupportedDevicesWithDeviceTypes(int[] deviceTypes,
            IThingsSupportedDeviceResultListener listener) throws RemoteException {
        if (deviceTypes == null) {
            CLog.e(TAG, "getSupportedDevicesWithDeviceTypes invalid parameter");
            // A null type array gives a null result through the listener, not an empty list.
            listener.onResult(null);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getSupportedDevicesWithDeviceTypes serviceTypes: " +
                deviceTypes);

        List<DeviceType> _deviceTypes = new ArrayList<>();
        // Unknown ints are mapped by DeviceType.getInstance and are not filtered here. Group
        // methods and the supported-device lookups do not check mServiceTypes.
        for (int deviceType : deviceTypes) { _deviceTypes.add(DeviceType.getInstance(deviceType)); }

        List<ThingsSupportedDevice> deviceList = new ArrayList<>();
        List<com.lge.lms.things.model.ThingsSupportedDevice> thingsDeviceList =
                SupportedDeviceManager.getInstance().getDeviceWithDeviceTypes(_deviceTypes);

        if (thingsDeviceList != null) {
            for (com.lge.lms.things.model.ThingsSupportedDevice thingsDevice : thingsDeviceList) {
                ThingsSupportedDevice device = ThingsModelUtil.convertSupportedDevice(thingsDevice);
                if (device != null) { deviceList.add(device); }
            }
        }

        listener.onResult(deviceList);
    }

    public void getSupportedDevicesWithServices(int[] serviceTypes,
            IThingsSupportedDeviceResultListener listener) throws RemoteException {
        if (serviceTypes == null) {
            CLog.e(TAG, "getSupportedDevicesWithServices invalid parameter");
            listener.onResult(null);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "getSupportedDevicesWithServices serviceTypes: " +
                serviceTypes);

        List<ServiceType> _serviceTypes = new ArrayList<>();
        for (int serviceType : serviceTypes) {
            _serviceTypes.add(ServiceType.getInstance(serviceType));
        }

        List<ThingsSupportedDevice> deviceList = new ArrayList<>();
        List<com.lge.lms.things.model.ThingsSupportedDevice> thingsDeviceList =
                SupportedDeviceManager.getInstance().getDevicesWithServiceTypes(_serviceTypes);

        if (thingsDeviceList != null) {
            for (com.lge.lms.things.model.ThingsSupportedDevice thingsDevice : thingsDeviceList) {
                ThingsSupportedDevice device = ThingsModelUtil.convertSupportedDevice(thingsDevice);
                if (device != null) { deviceList.add(device); }
            }
        }

        listener.onResult(deviceList);
    }

    public void inactive(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "inactive logout: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "inactive serviceType: " + _serviceType);
        ThingsManager.getInstance().inactive(_serviceType, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                if (CLog.sIsEnabled) CLog.d(TAG, "inactive onResult result: " + isResult);
            }
        });
    }

    public boolean isActive(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "isActive logout: " + _serviceType + " invalid " + mServiceTypes);
            return false;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "isActive serviceType: " + _serviceType);
        return ThingsManager.getInstance().isActive(_serviceType);
    }

    public int[] isLocalDiscovery() throws RemoteException {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovery");
        List<ServiceType> res = ThingsManager.getInstance().isLocalDiscovery(mServiceTypes);
        // This assumes isLocalDiscovery returns a list that is not null. If it is null, the call
        // throws here.
        int[] localDiscovery = new int[res.size()];
        for (int i = 0; i < res.size(); i++) { localDiscovery[i] = res.get(i).getValue(); }
        return localDiscovery;
    }

    public boolean isLocalDiscoveryWithService(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "isLocalDiscoveryWithService serviceType: " + _serviceType +
                    " invalid " + mServiceTypes);
            return false;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscoveryWithService serviceType: " + _serviceType);
        return ThingsManager.getInstance().isLocalDiscovery(_serviceType);

    }

    public boolean isLogin(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "isLogin logout: " + _serviceType + " invalid " + mServiceTypes);
            return false;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "isLogin serviceType: " + _serviceType);
        return ThingsManager.getInstance().isLogin(_serviceType);
    }

    public void login(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "login serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "login serviceType: " + _serviceType);
        ThingsManager.getInstance().login(_serviceType, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                if (CLog.sIsEnabled) CLog.d(TAG, "login onResult result: " + isResult);
            }
        });
    }

    public void logout(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "login logout: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "logout serviceType: " + _serviceType);
        ThingsManager.getInstance().logout(_serviceType, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                if (CLog.sIsEnabled) CLog.d(TAG, "logout onResult result: " + isResult);
            }
        });
    }

    public ThingsGroup makeGroup(String name, String[] deviceIds) throws RemoteException {
        if (name == null || deviceIds == null) {
            CLog.e(TAG, "makeGroup invalid parameter");
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "makeGroup name: " + name + ", deviceIds: " + deviceIds);
        com.lge.lms.things.model.ThingsGroup group =
                new com.lge.lms.things.model.ThingsGroup(name, new ArrayList<>(Arrays.asList(deviceIds)));
        GroupManager.getInstance().addGroup(group);
        ThingsGroup thingsGroup = ThingsModelUtil.convertThingsGroup(group);
        sendListener(new ListenerRunnable(ON_GROUP_ADDED, thingsGroup));
        return thingsGroup;
    }

    public void register(int key, IThingsServiceListener listener) throws RemoteException {
        if (listener == null) {
            CLog.e(TAG, "register invalid parameter");
            return;
        }

        synchronized (mConnectInfoTable) {
            if (mConnectInfoTable.containsKey(key)) {
                CLog.w(TAG, "register duplicate connection info key: " + key);
                // A second register with a key already in use replaces the old connection.
                // unregister takes the same lock again, which a Java monitor allows for the thread
                // that already holds it. If this was the only key, the manager listener is dropped
                // and then added back a few lines below.
                unregister(key);
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "register key: " + key + ", listener: " + listener);

            IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
                public void binderDied() {
                    if (CLog.sIsEnabled) CLog.d(TAG, "register binderDied: " + key);
                    // This runs on a binder thread when the client process dies, and it removes
                    // the entry while holding the table lock. Like unregister, it unsubscribes
                    // mThingsListener when the table becomes empty. Nothing needs to
                    // be unlinked, because the binder is already dead.
                    synchronized (mConnectInfoTable) {
                        ListenerInfo info = mConnectInfoTable.remove(key);
                        if (info == null) { return; }
                        try { mIListenerList.unregister(info.mListener); }
                        catch (Exception e) { CLog.h(TAG, e); }
                        if (mConnectInfoTable.isEmpty()) {
                            ThingsManager.getInstance().unregisterListener(mThingsListener);
                        }
                    }
                }
            };

            // A failed link is only logged and registration still goes ahead. In that case a dead
            // client is cleaned up only by an explicit unregister.
            try { listener.asBinder().linkToDeath(deathRecipient, 0); }
            catch (Exception e) { CLog.h(TAG, e); }

            // mIListenerList is keyed by the listener's binder, so a listener already held under
            // another key is not added a second time and receives each event once.
            try { mIListenerList.register(listener); }
            catch (Exception e) { CLog.h(TAG, e); }

            // The table is checked before the new entry is put in, so an empty table here means
            // this is the first connection. Only that first connection subscribes mThingsListener
            // to ThingsManager, and unregister removes the subscription when the last connection
            // leaves.
            if (mConnectInfoTable.isEmpty()) {
                ThingsManager.getInstance().registerListener(mThingsListener);
            }

            ListenerInfo info = new ListenerInfo(key, listener, deathRecipient);
            mConnectInfoTable.put(key, info);

        }
    }

    public void registerDevice(String deviceId, ComponentName serviceComponent, final ILmsResultListener listener)
            throws RemoteException {
        if (deviceId == null || listener == null) {
            CLog.e(TAG, "registerDevice invalid parameter");
            return;
        }

        // Ids of supported, not yet registered devices get their service type from the
        // supported-model table through their model name. Other ids use the service type embedded
        // in the id. If neither lookup gives a type, the method returns without calling the
        // listener.
        ServiceType _serviceType = ServiceType.UNKNOWN;
        if (SupportedDeviceManager.isSupportedDeviceId(deviceId)) {
            String modelName = SupportedDeviceManager.getModelName(deviceId);
            com.lge.lms.things.model.ThingsSupportedDevice device =
                    SupportedDeviceManager.getInstance().getSolnoLiaDevice(modelName);
            if (device != null) { _serviceType = device.getServiceType(); }
        } else { _serviceType = com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId); }

        if (_serviceType == ServiceType.UNKNOWN) {
            CLog.e(TAG, "registerDevice thingsServiceType not found");
            return;
        }

        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "registerDevice serviceType: " + _serviceType + " invalid " + mServiceTypes);
            // A refused service type is reported as a false result together with the reason
            // converted from ControlReason.SUCCESS.
            try { listener.onResult(false, ThingsModelUtil.convertReason(ControlReason.SUCCESS.getValue()), null); }
            catch (Exception e) { CLog.exception(TAG, e); }
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice deviceId: " + deviceId +
                ", componentName: " + serviceComponent + ", listener: " + listener);

        ThingsManager.getInstance().registerDevice(_serviceType, deviceId, serviceComponent,
                new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                try { listener.onResult(isResult, ThingsModelUtil.convertReason(reason), null); }
                catch (Exception e) { CLog.exception(TAG, e); }
            }
        });
    }

    public ThingsGroup removeGroup(String id) throws RemoteException {
        if (id == null) {
            CLog.e(TAG, "removeGroup invalid parameter");
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "removeGroup groupId: " + id);
        com.lge.lms.things.model.ThingsGroup group = GroupManager.getInstance().removeGroup(id);
        ThingsGroup thingsGroup = null;
        if (group != null) {
            thingsGroup = ThingsModelUtil.convertThingsGroup(group);
            // Clients are notified only if a group was actually removed, and they receive the id,
            // not the group.
            sendListener(new ListenerRunnable(ON_GROUP_REMOVED, id));
        }
        return thingsGroup;
    }

    public void renameDevice(String deviceId, String alias, ILmsResultListener resultListener)
            throws RemoteException {
        if (deviceId == null || alias == null) {
            CLog.e(TAG, "renameDevice invalid parameter");
            return;
        }
        ServiceType _serviceType = com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "renameDevice serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "renameDevice deviceId: " + deviceId + ", alias: " + alias);
        ThingsManager.getInstance().renameDevice(com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId),
                deviceId, alias, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                if (resultListener != null) {
                    try { resultListener.onResult(isResult, reason, null); }
                    catch (Exception e) { CLog.exception(TAG, e); }
                }
            }
        });
    }

    public void setStatus(ThingsStatus thingsStatus) throws RemoteException {
        if (thingsStatus == null) {
            CLog.e(TAG, "setStatus invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "setStatus thingsStatus: " + thingsStatus);
        ThingsManager.getInstance().setStatus(ThingsModelUtil.convertThingsStatus(thingsStatus));
    }

    public boolean setUserLanguage(String language, String script, String region) throws RemoteException {
        if (language == null) {
            CLog.e(TAG, "setUserLanguage invalid parameter");
            return false;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "setUserLanguage language: " + language +
                    ", country: " + script + ", ext: " + region);
        try {
            // The second argument is used as the Locale country. The region argument is only
            // logged. Creating the Locale fails on a null script, and that case is caught and
            // returns false.
            Locale locale = new Locale(language, script);
            // Adding under the same hash key as the constructor replaces this instance's language.
            LanguageManager.getInstance().addLanguage("" + this.hashCode(), locale);
            return true;
        } catch (Exception e) { CLog.exception(TAG, e); }
        return false;
    }

    public void startLocalDiscovery(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "startLocalDiscovery serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery serviceType: " + _serviceType);
        ThingsManager.getInstance().startLocalDiscovery(_serviceType, new IResult() {
                    @Override
                    public void onResult(boolean isResult, int reason, Object obj) {
                        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery onResult result: " + isResult);
                    }
                });
    }

    public void stopLocalDiscovery(int serviceType) throws RemoteException {
        ServiceType _serviceType = ServiceType.getInstance(serviceType);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "stopLocalDiscovery serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery serviceType: " + _serviceType);
        ThingsManager.getInstance().stopLocalDiscovery(_serviceType, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery onResult result: " + isResult);
            }
        });
    }

    public ThingsGroup updateGroup(ThingsGroup group) throws RemoteException {
        if (group == null) {
            CLog.e(TAG, "updateGroup invalid parameter");
            return null;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "updateGroup name: " + group.getName() +
                ", deviceIds: " + group.getDeviceIds());
        // The existing model group is looked up by id and changed in place before being stored. If
        // no group has that id, nothing is created and null is returned.
        com.lge.lms.things.model.ThingsGroup thingsGroup = GroupManager.getInstance().getGroup(group.getId());
        ThingsGroup updatedGroup = null;
        if (thingsGroup != null) {
            thingsGroup.setName(group.getName());
            thingsGroup.setDeviceIds(group.getDeviceIds());
            thingsGroup.setData(group.getData());
            GroupManager.getInstance().updateGroup(thingsGroup);
            updatedGroup = ThingsModelUtil.convertThingsGroup(thingsGroup);
            sendListener(new ListenerRunnable(ON_GROUP_UPDATED, updatedGroup));
        }
        return updatedGroup;
    }

    public void unregister(int key) throws RemoteException {
        synchronized (mConnectInfoTable) {

            // Removing the entry first makes a second unregister for the same key a logged no-op.
            ListenerInfo info = mConnectInfoTable.remove(key);
            if (info == null) {
                CLog.w(TAG, "unregister invalid key: " + key);
                return;
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "unregister key: " + key);

            try { mIListenerList.unregister(info.mListener); }
            catch (Exception e) { CLog.h(TAG, e); }

            try { info.mListener.asBinder().unlinkToDeath(info.mDeathRecipient, 0); }
            catch (Exception e) { CLog.h(TAG, e); }

            // Once the last connection is gone, the manager listener is dropped so events are no
            // longer converted for clients that do not exist.
            if (mConnectInfoTable.isEmpty()) {
                ThingsManager.getInstance().unregisterListener(mThingsListener);
            }
        }
    }

    public void unregisterDevice(String deviceId, final ILmsResultListener listener)
            throws RemoteException {
        if (deviceId == null || listener == null) {
            CLog.e(TAG, "unregisterDevice invalid parameter");
            return;
        }
        ServiceType _serviceType = com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId);
        if ( (mServiceTypes == null) || !mServiceTypes.contains(_serviceType) ) {
            CLog.w(TAG, "unregisterDevice serviceType: " + _serviceType + " invalid " + mServiceTypes);
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterDevice deviceId: " + deviceId +
                ", listener: " + listener);
        ThingsManager.getInstance().unregisterDevice(com.lge.lms.things.model.ThingsDevice.getServiceType(deviceId),
                deviceId, new IResult() {
            @Override
            public void onResult(boolean isResult, int reason, Object obj) {
                try { listener.onResult(isResult, ThingsModelUtil.convertReason(reason), null); }
                catch (Exception e) { CLog.exception(TAG, e); }
            }
        });
    }

    /**
     * This keeps the death recipient so that unregister can unlink the exact object that was
     * linked.
     */
    private class ListenerInfo {
        int mKey;
        IThingsServiceListener mListener;
        IBinder.DeathRecipient mDeathRecipient;
        ListenerInfo(int key, IThingsServiceListener listener, IBinder.DeathRecipient deathRecipient) {
            mKey = key;
            mListener = listener;
            mDeathRecipient = deathRecipient;
        }
    }
}
