package com.lge.lms.things;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.LmsService.LmsServiceListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.external.connectivity.network.WifiNetwork;
import com.lge.lms.external.util.ActivityManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.util.PanelManager;
import com.lge.lms.external.wfd.WfdManagerEx;
import com.lge.lms.model.LmsModel.IResult;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.control.ControlManager.IControl;
import com.lge.lms.things.database.ThingsProvider;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.device.GroupManager;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsGroup;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsStatus;
import com.lge.lms.things.service.ServiceManager;
import com.lge.lms.things.ui.UiManager;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.things.ui.dialog.DialogManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.AudioRecordManager;
import com.lge.lms.util.LmsSettings;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

public class ThingsManager {

    public static final String TAG = "ThingsManager";

    /**
     * This list is static and shared by every caller. It is only modified inside setPackageTrigger
     * under its own lock.
     */
    private static final List<String> PACKAGE_TRIGGER = new ArrayList<String>();

    private static ThingsManager sInstance = new ThingsManager();

    public static final String ACTION_DEVICE_ADDED = "com.lge.lms.things.DEVICE_ADDED";
    public static final String ACTION_DEVICE_UPDATED = "com.lge.lms.things.DEVICE_UPDATED";
    public static final String ACTION_DEVICE_REMOVED = "com.lge.lms.things.DEVICE_REMOVED";

    public static final String EXTRA_DEVICE_ID = "com.lge.lms.things.extra.DEVICE_ID";
    public static final String EXTRA_SERVICE_TYPE = "com.lge.lms.things.extra.SERVICE_TYPE";
    public static final String EXTRA_DEVICE_TYPE = "com.lge.lms.things.extra.DEVICE_TYPE";

    private Context mContext = null;
    private Handler mMainHandler = null;
    private Looper mLooper = null;

    /**
     * Listeners are keyed by hashCode. Every read and write during dispatch is synchronized on
     * this table, so callbacks run while the lock is held.
     */
    private Hashtable<Integer, ThingsListener> mListenerTable = new Hashtable<Integer, ThingsListener>();

    /**
     * Each event first reaches the registered listeners, then any device broadcast, then the UI
     * manager. Local discovery changes are not forwarded to the UI or broadcast.
     */
    private ServiceManager.IServiceManager mIServiceManager = new ServiceManager.IServiceManager() {

        @Override
        public void onAccountStatusChanged(ServiceType serviceType, AccountStatus status) {
            // Callbacks run while the table lock is held. A listener that registers or unregisters
            // from another thread inside its callback will block until dispatch ends.
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onAccountStatusChanged(serviceType, status);
                }
            }
            UiManager.getInstance().accountStatusChanged(serviceType, status);
        }

        @Override
        public void onActiveStatusChanged(ServiceType serviceType) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onActiveStatusChanged(serviceType);
                }
            }
            UiManager.getInstance().activeStatusChanged(serviceType);
        }

        @Override
        public void onDeviceAdded(ServiceType serviceType, ThingsDevice device) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onDeviceAdded(serviceType, device);
                }
            }
            // The broadcast goes out after the in-process listeners and before the UI update. A
            // null device is skipped by the helper.
            sendBroadcastDeviceAdded(device);
            UiManager.getInstance().deviceAdded(serviceType, device);
        }

        @Override
        public void onDeviceChanged(ServiceType serviceType, String deviceId, String extra) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onDeviceChanged(serviceType, deviceId, extra);
                }
            }
            UiManager.getInstance().deviceChanged(serviceType, deviceId, extra);
        }

        @Override
        public void onDeviceFeatureUpdated(ServiceType serviceType, String deviceId, Feature feature) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onDeviceFeatureUpdated(serviceType, deviceId, feature);
                }
            }
            UiManager.getInstance().deviceFeatureUpdated(serviceType, deviceId, feature);
        }

        @Override
        public void onDeviceRemoved(ServiceType serviceType, String deviceId) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onDeviceRemoved(serviceType, deviceId);
                }
            }
            // The removed broadcast carries no device type, because only the id is known at this
            // point.
            sendBroadcastDeviceRemoved(serviceType, deviceId);
            UiManager.getInstance().deviceRemoved(serviceType, deviceId);
        }

        @Override
        public void onDeviceUpdated(ServiceType serviceType, ThingsDevice device) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onDeviceUpdated(serviceType, device);
                }
            }
            sendBroadcastDeviceUpdated(device);
            UiManager.getInstance().deviceUpdated(serviceType, device);
        }

        @Override
        public void onLocalDiscoveryStatusChanged(ServiceType serviceType) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> iterator = mListenerTable.values().iterator();
                while (iterator.hasNext()) {
                    ThingsListener listener = iterator.next();
                    listener.onLocalDiscoveryStatusChanged(serviceType);
                }
            }
        }
    };

    /**
     * The UI calls straight back into the public methods of this class, so UI actions follow the
     * same queued control path as external callers.
     */
    private UiManager.IUiManager mIUiManager = new UiManager.IUiManager() {

        @Override
        public void onActive(ServiceType serviceType, IResult result) {
            active(serviceType, result);
        }

        @Override
        public void onCancelRegisterDevice(ServiceType serviceType, String deviceId) {
            cancelRegisterDevice(serviceType, deviceId);

        }

        @Override
        public void onControl(ServiceType serviceType, String deviceId, Feature feature, IResult result) {
            control(serviceType, deviceId, feature, result);
        }

        @Override
        public ThingsAccount onGetAccount(ServiceType serviceType) {
            return getAccount(serviceType);
        }

        @Override
        public ThingsDevice onGetDevice(String deviceId) {
            return getDevice(deviceId);
        }

        @Override
        public List<ThingsDevice> onGetDevices(List<ServiceType> serviceTypes) {
            return getDevices(serviceTypes);
        }

        @Override
        public boolean onIsLogin(ServiceType serviceType) {
            return isLogin(serviceType);
        }

        @Override
        public void onLogin(ServiceType serviceType, IResult result) {
            login(serviceType, result);
        }

        @Override
        public void onLogout(ServiceType serviceType, IResult result) {
            logout(serviceType, result);
        }

        @Override
        public void onRegisterDevice(ServiceType serviceType, String deviceId, ComponentName cn, IResult result) {
            registerDevice(serviceType, deviceId, cn, result);
        }

        @Override
        public boolean onIsLocalDiscovery(ServiceType serviceType) {
            return isLocalDiscovery(serviceType);
        }

        @Override
        public void onStartLocalDiscovery(ServiceType serviceType, IResult result) {
            startLocalDiscovery(serviceType, result);
        }

        @Override
        public void onStopLocalDiscovery(ServiceType serviceType, IResult result) {
            stopLocalDiscovery(serviceType, result);
        }
    };

    /**
     * Status bar expand and collapse events only update the panel flag in AwarenessManager.
     */
    private PanelManager.IPanelManager mIPanelManager = new PanelManager.IPanelManager() {

        @Override
        public void onStatusBarCollapsed() {
            AwarenessManager.getInstance().setIsPanelExpended(false);
        }

        @Override
        public void onStatusBarExpanded() {
            AwarenessManager.getInstance().setIsPanelExpended(true);
        }
    };

    private Hashtable<String, ControlHandler> mRegisterHandlers = new Hashtable<String, ControlHandler>();

    private ThingsManager() {
    }

    public static ThingsManager getInstance() {
        return sInstance;
    }

    /**
     * A null device sends nothing. The service and device types are sent as their integer values,
     * not as enum names.
     */
    private void sendBroadcastDeviceAdded(ThingsDevice device) {
        if (device == null) {
            return;
        }

        Intent intent = new Intent(ACTION_DEVICE_ADDED);
        intent.putExtra(EXTRA_DEVICE_ID, device.getDeviceId());
        intent.putExtra(EXTRA_SERVICE_TYPE, device.getServiceType().getValue());
        intent.putExtra(EXTRA_DEVICE_TYPE, device.getDeviceType().getValue());
        ExternalUtils.sendBroadcastAll(mContext, intent);
    }

    /**
     * Only a null id is filtered out. A null serviceType would fail when it is dereferenced.
     */
    private void sendBroadcastDeviceRemoved(ServiceType serviceType, String deviceId) {
        if (deviceId == null) {
            return;
        }

        Intent intent = new Intent(ACTION_DEVICE_REMOVED);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_SERVICE_TYPE, serviceType.getValue());
        ExternalUtils.sendBroadcastAll(mContext, intent);
    }

    private void sendBroadcastDeviceUpdated(ThingsDevice device) {
        if (device == null) {
            return;
        }

        Intent intent = new Intent(ACTION_DEVICE_UPDATED);
        intent.putExtra(EXTRA_DEVICE_ID, device.getDeviceId());
        intent.putExtra(EXTRA_SERVICE_TYPE, device.getServiceType().getValue());
        intent.putExtra(EXTRA_DEVICE_TYPE, device.getDeviceType().getValue());
        ExternalUtils.sendBroadcastAll(mContext, intent);
    }

    /**
     * Unlike the other requests, active does not attach the caller package to the handler. The
     * caller package is only logged here.
     */
    public void active(final ServiceType serviceType, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "active serviceType: " + serviceType + ", caller: " + callerPackage);

        // Each public operation wraps its work in an IControl. The ServiceManager call runs only
        // when ControlManager dispatches the request, and the result is reported from onResponse
        // with success meaning exactly ControlReason.SUCCESS.
        IControl request = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                ServiceManager.getInstance().active(handler, serviceType);
            }
        };
        ControlManager.getInstance().requestControl(request);
    }

    public void cancelRegisterDevice(ServiceType serviceType, String deviceId) {
        // Group ids are rejected because registration handles are stored per device id.
        if (ThingsGroup.isGroupId(deviceId)) {
            CLog.w(TAG, "cancelRegisterDevice isGroupId: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "cancelRegisterDevice serviceType: " + serviceType + ", deviceId: " + deviceId);

        // Removing the entry before finishing means only the handler still stored is cancelled. A
        // device with no pending registration is a no-op.
        ControlHandler handler = mRegisterHandlers.remove(deviceId);
        if (handler != null) {
            handler.finish(ControlReason.CANCELED);
        }
    }

    public void control(final ServiceType serviceType, String deviceId, final Feature feature, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "control serviceType: " + serviceType + ", caller: " + callerPackage);

        // This list holds the ids still awaiting a response, so the result callback can fire once
        // for a whole group. It is filled before any request is queued, so it cannot look empty
        // before the last device is queued.
        final ArrayList<String> requestDeviceIds = new ArrayList<String>();

        // A group id is expanded into one control request per member device. A plain id becomes a
        // single request, and is not checked against the device list here.
        if (ThingsGroup.isGroupId(deviceId)) {
            ThingsGroup group = GroupManager.getInstance().getGroup(deviceId);
            if (group == null || group.getDeviceIds() == null) {
                if (result != null) {
                    result.onResult(false, ControlReason.DEVICE_NOT_FOUND.getValue(), null);
                }
                return;
            }
            Iterator<String> deviceIdList = group.getDeviceIds().iterator();
            while (deviceIdList.hasNext()) {
                requestDeviceIds.add(deviceIdList.next());
            }
        } else {
            requestDeviceIds.add(deviceId);
        }

        // A group whose id list exists but is empty also ends here, and reports the same
        // DEVICE_NOT_FOUND as a missing group.
        if (requestDeviceIds.isEmpty()) {
            if (result != null) {
                result.onResult(false, ControlReason.DEVICE_NOT_FOUND.getValue(), null);
            }
            return;
        }

        // a copy: a quick response removes its id from the list while the rest are still queued
        Iterator<String> iterator = new ArrayList<String>(requestDeviceIds).iterator();
        while (iterator.hasNext()) {
            final String id = iterator.next();

            IControl request = new IControl() {

                @Override
                public void onResponse(String data, ControlReason reason, Object extra) {
                    // Each device's response removes its own id, and the caller hears only once
                    // the list is empty. The result therefore carries the reason and extra of
                    // whichever device answered last; earlier successes or failures are not
                    // combined into it.
                    requestDeviceIds.remove(id);
                    if (requestDeviceIds.isEmpty()) {
                        if (result != null) {
                            result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                        }
                    }
                }

                @Override
                public void request(ControlHandler handler) {
                    // A null caller package leaves the handler without a package entry instead of
                    // storing null.
                    if (callerPackage != null) {
                        handler.setData("package", callerPackage);
                    }
                    ServiceManager.getInstance().control(handler, serviceType, id, feature);
                }
            };
            ControlManager.getInstance().requestControl(request);
        }
    }

    public ThingsAccount getAccount(ServiceType serviceType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getAccount serviceType: " + serviceType);

        return ServiceManager.getInstance().getAccount(serviceType);
    }

    /**
     * A group id is never resolved to a device here and yields null.
     */
    public ThingsDevice getDevice(String deviceId) {
        if (ThingsGroup.isGroupId(deviceId)) {
            CLog.w(TAG, "getDevice isGroupId: " + deviceId);
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevice deviceId: " + deviceId);

        return ServiceManager.getInstance().getDevice(deviceId);
    }

    /**
     * Results are concatenated in the order the service types are given, and types with no device
     * list are skipped. A null list of types fails at the iterator.
     */
    public List<ThingsDevice> getDevices(List<ServiceType> serviceTypes) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices serviceTypes: " + serviceTypes);

        List<ThingsDevice> list = new ArrayList<ThingsDevice>();

        Iterator<ServiceType> iterator = serviceTypes.iterator();
        while (iterator.hasNext()) {
            ServiceType serviceType = iterator.next();
            List<ThingsDevice> devices = ServiceManager.getInstance().getDevices(serviceType);
            if (devices != null) {
                list.addAll(devices);
            }
        }

        return list;
    }

    /**
     * Notification flags and the per-device enabled map are read from the settings, and stale
     * disabled entries are pruned as a side effect.
     */
    public ThingsStatus getStatus() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getStatus");

        int flag = NotificationSettings.getInstance().getNotificationFlag();

        Hashtable<String, Boolean> hashtable = new Hashtable<String, Boolean>();
        List<String> disabledList = NotificationSettings.getInstance().getDisabledDevices();
        List<String> enabledList = new ArrayList<String>();
        // This walks every known device across all service types. Stored disabled ids that match
        // no current device are dropped below.
        List<ThingsDevice> devices = getDevices();
        Iterator<ThingsDevice> deviceIterator = devices.iterator();
        while (deviceIterator.hasNext()) {
            ThingsDevice device = deviceIterator.next();
            // The list named enabledList actually collects the stored disabled ids that still
            // match a device, so it becomes the pruned disabled list. Example: stored [A, B, C]
            // where only A and C still exist gives [A, C]. That is size 2 against 3, so the
            // setting is rewritten.
            if (disabledList.contains(device.getDeviceId())) {
                // The value FALSE means notifications are off for this device. Devices absent from
                // the disabled list default to TRUE.
                hashtable.put(device.getDeviceId(), Boolean.FALSE);
                enabledList.add(device.getDeviceId());
            } else {
                hashtable.put(device.getDeviceId(), Boolean.TRUE);
            }
        }

        // The stored list is rewritten only when some disabled id no longer matches a device.
        // Equal sizes mean nothing was pruned, as long as the stored list has no duplicates.
        if (enabledList.size() != disabledList.size()) {
            NotificationSettings.getInstance().setDisableDevices(enabledList);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getStatus disabledList: " + disabledList);

        ThingsStatus status = new ThingsStatus();
        status.setNotificationFlag(flag);
        status.setNotificationDeviceInfo(hashtable);
        status.setIsUseVoiceUnlockByTv(LmsSettings.getInstance().isUseVoiceUnlockByTv());
        // The home access point info is embedded in encoded form, as produced by the Wi-Fi helper.
        status.setHomeApInfo(WifiNetwork.getEncryptedHomeAPInfoBase64withPKCS5(mContext));
        return status;
    }

    public void inactive(final ServiceType serviceType, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "inactive serviceType: " + serviceType + ", caller: " + callerPackage);

        IControl request = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                ServiceManager.getInstance().inactive(handler, serviceType);
            }
        };
        ControlManager.getInstance().requestControl(request);
    }

    public void initialize(Context context, Application application, List<ServiceType> serviceTypes, Handler mainHandler,
            LmsServiceListener serviceListener) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context + ", serviceTypes: " + serviceTypes);

        // The context is stored first. The broadcast helpers and isInitialized read it, and
        // isInitialized reports true from here on.
        mContext = context;
        mMainHandler = mainHandler;

        ThingsProvider.initUri(context);
        RegistrationManager.getInstance().initialize();
        AccountManager.getInstance().initialize(context);
        ControlManager.getInstance().initialize(context);
        DeviceManager.getInstance().initialize(context);
        SupportedDeviceManager.getInstance().initialize(context);
        ActivityManager.getInstance().initialize(context, application);
        PanelManager.getInstance().initialize(context, mIPanelManager);
        UiManager.getInstance().initialize(context, mIUiManager, serviceListener);
        AudioRecordManager.getInstance().initialize(context);
        DialogManager.getInstance().initialize(context);
        WfdManagerEx.getInstance().initialize(context);

        // The service layer is initialized last, so every manager it may call back into, including
        // UiManager through mIServiceManager, is already set up.
        ServiceManager.getInstance().initialize(context, mIServiceManager, serviceTypes, mMainHandler);
    }

    public boolean isActive(ServiceType serviceType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "isActive serviceType: " + serviceType);

        return ServiceManager.getInstance().isActive(serviceType);
    }

    public boolean isInitialized() {
        return mContext != null;
    }

    public boolean isLocalDiscovery(ServiceType serviceType) {
        boolean result = ServiceManager.getInstance().isLocalDiscovery(serviceType);

        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovery serviceType: " + serviceType + ", result: " + result);

        return result;
    }

    /**
     * This returns only the given service types whose local discovery is currently running, in the
     * input order.
     */
    public List<ServiceType> isLocalDiscovery(List<ServiceType> serviceTypes) {
        ArrayList<ServiceType> list = new ArrayList<ServiceType>();

        Iterator<ServiceType> iterator = serviceTypes.iterator();
        while (iterator.hasNext()) {
            ServiceType serviceType = iterator.next();
            if (ServiceManager.getInstance().isLocalDiscovery(serviceType)) {
                list.add(serviceType);
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovery serviceTypes: " + serviceTypes + ", result: " + list);

        return list;
    }

    public boolean isLogin(ServiceType serviceType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLogin serviceType: " + serviceType);

        return ServiceManager.getInstance().isLogin(serviceType);
    }

    public boolean isSupported(ServiceType serviceType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "isSupported serviceType: " + serviceType);

        return ServiceManager.getInstance().isSupported(serviceType);
    }

    public void login(final ServiceType serviceType, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "login serviceType: " + serviceType + ", caller: " + callerPackage);

        IControl request = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                ServiceManager.getInstance().login(handler, serviceType);
            }
        };
        ControlManager.getInstance().requestControl(request);
    }

    public void logout(final ServiceType serviceType, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "logout serviceType: " + serviceType + ", caller: " + callerPackage);

        IControl request = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                ServiceManager.getInstance().logout(handler, serviceType);
            }
        };
        ControlManager.getInstance().requestControl(request);
    }

    public void reInitialize(List<ServiceType> serviceTypes) {
        if (CLog.sIsEnabled) CLog.d(TAG, "reInitialize serviceTypes: " + serviceTypes);

        ServiceManager.getInstance().reInitialize(serviceTypes);
    }

    public void registerDevice(final ServiceType serviceType, final String deviceId, final ComponentName cn, final IResult iResult) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);

        // Group ids return without calling iResult, so the caller gets no callback for them.
        if (ThingsGroup.isGroupId(deviceId)) {
            CLog.w(TAG, "registerDevice isGroupId: " + deviceId + ", caller: " + callerPackage);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice serviceType: " + serviceType + ", deviceId: " + deviceId +
                ", componentName: " + cn + ", caller: " + callerPackage);

        final IControl iControl = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (iResult != null) {
                    iResult.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
                // The stored handle is released after the caller has been told the result. A
                // cancel that arrives after this finds nothing and does nothing.
                mRegisterHandlers.remove(deviceId);
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                // The notification side is told about the registration before the service request
                // starts, at the moment the control is actually dispatched, not when it is queued.
                NotificationManager.getInstance().registerDeviceByControl(serviceType, deviceId);
                ServiceManager.getInstance().registerDevice(handler, serviceType, deviceId, cn);
            }
        };

        // The handler is kept by device id so that cancelRegisterDevice can finish it with
        // CANCELED. A second registration for the same id replaces the earlier handle.
        ControlHandler handler = ControlManager.getInstance().requestControl(iControl);
        if (handler != null) {
            mRegisterHandlers.put(deviceId, handler);
        }
    }

    public void registerListener(ThingsListener listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        // Hashtable.contains checks values, not keys, so a listener instance that is already
        // registered is ignored. Entries are keyed by hashCode, so two distinct listeners with
        // equal hash codes replace each other.
        if (mListenerTable.contains(listener)) {
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerListener: " + listener.hashCode());

        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void renameDevice(final ServiceType serviceType, final String deviceId, final String deviceName, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);

        // As with registration, a group id returns without reporting any result.
        if (ThingsGroup.isGroupId(deviceId)) {
            CLog.w(TAG, "renameDevice isGroupId: " + deviceId + ", caller: " + callerPackage);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "renameDevice serviceType: " + serviceType + ", deviceId: " + deviceId +
                ", alias: " + deviceName + ", caller: " + callerPackage);

        IControl iControl = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                ServiceManager.getInstance().renameDevice(handler, serviceType, deviceId, deviceName);
            }
        };

        ControlManager.getInstance().requestControl(iControl);
    }

    public void setPackageTrigger(List<String> packages) {
        if (CLog.sIsEnabled) CLog.d(TAG, "setPackageTrigger packages: " + packages);

        // The list is rebuilt on every call. The four fixed package names always come first,
        // followed by the given packages, and duplicates are kept. A null list fails at addAll,
        // after the fixed entries have already been added.
        synchronized (PACKAGE_TRIGGER) {
            PACKAGE_TRIGGER.clear();
            PACKAGE_TRIGGER.add("com.lge.lms");
            PACKAGE_TRIGGER.add("com.lge.lms2");
            PACKAGE_TRIGGER.add("com.lge.lms.testapp");
            PACKAGE_TRIGGER.add("com.lge.lms.demoapp");
            PACKAGE_TRIGGER.addAll(packages);

            // The shared static list itself is passed on while the lock is held, not a copy of it.
            AwarenessManager.getInstance().setPackageTrigger(PACKAGE_TRIGGER);
        }
    }

    /**
     * Listeners hear onStatusUpdated only if at least one setting actually changed. Every entry
     * with a FALSE value becomes a disabled device, and a null Boolean value would fail at
     * booleanValue.
     */
    public void setStatus(ThingsStatus status) {
        if (CLog.sIsEnabled) CLog.d(TAG, "setStatus thingsStatus: " + status);

        boolean needNotification = false;

        // This seeds the change flag from the notification flag, before the device and voice
        // settings are applied.
        needNotification = NotificationSettings.getInstance().setNotificationFlag(status.getNotificationFlag());

        List<String> disabledList = new ArrayList<String>();
        Iterator<Entry<String, Boolean>> iterator = status.getNotificationDeviceInfo().entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, Boolean> entry = iterator.next();
            Boolean isEnabled = entry.getValue();
            if (isEnabled.booleanValue() == false) {
                disabledList.add(entry.getKey());
            }
        }
        // every setting is applied, even when an earlier one already changed
        needNotification = needNotification | NotificationSettings.getInstance().setDisableDevices(disabledList);
        needNotification = needNotification | LmsSettings.getInstance().setUseVoiceUnlockByTv(status.isUseVoiceUnlockByTv());

        if (needNotification) {
            synchronized (mListenerTable) {
                Iterator<ThingsListener> listeners = mListenerTable.values().iterator();
                while (listeners.hasNext()) {
                    ThingsListener listener = listeners.next();
                    listener.onStatusUpdated(status);
                }
            }
        }
    }

    public void startLocalDiscovery(final ServiceType serviceType, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery serviceType: " + serviceType + ", caller: " + callerPackage);

        IControl request = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                ServiceManager.getInstance().startLocalDiscovery(handler, serviceType);
            }
        };
        ControlManager.getInstance().requestControl(request);

    }

    public void stopLocalDiscovery(final ServiceType serviceType, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);
        if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery serviceType: " + serviceType + ", caller: " + callerPackage);

        IControl request = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                ServiceManager.getInstance().stopLocalDiscovery(handler, serviceType);
            }
        };
        ControlManager.getInstance().requestControl(request);
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        // Teardown runs in roughly the reverse order of initialize, with ServiceManager stopped
        // before the UI and control managers it reports to.
        WfdManagerEx.getInstance().terminate();
        DialogManager.getInstance().terminate();
        AudioRecordManager.getInstance().terminate();
        ServiceManager.getInstance().terminate();
        UiManager.getInstance().terminate();
        ActivityManager.getInstance().terminate();
        PanelManager.getInstance().terminate();
        SupportedDeviceManager.getInstance().terminate();
        DeviceManager.getInstance().terminate();
        ControlManager.getInstance().terminate();
        AccountManager.getInstance().terminate();
        RegistrationManager.getInstance().terminate();

        // Pending registration handles are dropped without being finished. ControlManager has
        // already been terminated above.
        mRegisterHandlers.clear();
        // Clearing the context makes isInitialized return false. Calls after this pass a null
        // context to the caller lookup and the broadcast helpers.
        mContext = null;

    }

    public void unregisterDevice(final ServiceType serviceType, final String deviceId, final IResult result) {
        final String callerPackage = LmsUtil.getCallerPackage(mContext);

        // Group ids are skipped without a result callback.
        if (ThingsGroup.isGroupId(deviceId)) {
            CLog.w(TAG, "unregisterDevice isGroupId: " + deviceId + ", caller: " + callerPackage);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterDevice serviceType: " + serviceType + ", caller: " + callerPackage);

        IControl iControl = new IControl() {

            @Override
            public void onResponse(String data, ControlReason reason, Object extra) {
                if (result != null) {
                    result.onResult(reason == ControlReason.SUCCESS, reason.getValue(), extra);
                }
            }

            @Override
            public void request(ControlHandler handler) {
                if (callerPackage != null) {
                    handler.setData("package", callerPackage);
                }
                // The notification side is told before the service unregisters the device,
                // matching the order used in registerDevice.
                NotificationManager.getInstance().unregisterDeviceByControl(serviceType, deviceId);
                ServiceManager.getInstance().unregisterDevice(handler, serviceType, deviceId);
            }
        };

        ControlManager.getInstance().requestControl(iControl);
    }

    public void unregisterListener(ThingsListener listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterListener: " + listener.hashCode());

        synchronized (mListenerTable) {
            // Removal goes by hashCode, so it removes whichever listener is stored under that
            // hash, even if that is a different instance.
            ThingsListener removedListener = mListenerTable.remove(listener.hashCode());
            if (removedListener == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

	/**
	 * This covers every ServiceType value, including types that were never initialized, for which
	 * ServiceManager may return null. Those are skipped.
	 */
	public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices serviceTypes");

        List<ThingsDevice> list = new ArrayList<ThingsDevice>();

        ServiceType serviceTypes[] = ServiceType.values();
        for (ServiceType serviceType : serviceTypes) {
            List<ThingsDevice> devices = ServiceManager.getInstance().getDevices(serviceType);
            if (devices != null) {
                list.addAll(devices);
            }
        }

        return list;
    }

	/**
	 * The list is returned as ServiceManager gives it and may be null, unlike the other getDevices
	 * overloads, which always return a list.
	 */
	public List<ThingsDevice> getDevices(ServiceType serviceType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices serviceType: " + serviceType);

        return ServiceManager.getInstance().getDevices(serviceType);
    }
}
