package com.lge.lms.things;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import com.lge.common.CLog;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.serviceapi.ILmsResultListener;
import com.lge.lms.serviceapi.IThingsService;
import com.lge.lms.serviceapi.IThingsServiceListener;
import com.lge.lms.serviceapi.ThingsInfo;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsGroup;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsModelUtil;
import com.lge.lms.things.model.ThingsStatus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The client API of the things service: a connected ApiClient (built with addApi(Things.API,
 * options)) reaches the devices of the options' service types through ThingsApi. The results and
 * the Listener's events come in the model types; both are delivered on an event thread, off the
 * main thread.
 */
public class Things {
    public static final String TAG = "Things";
    public static final String API = "com.lge.lms.things.API";
    /** The int[] of service types that a client binds the lms service with. */
    public static final String EXTRA_SERVICE_TYPES = "com.lge.lms.things.extra.SERVICE_TYPES";

    private static Handler sEventHandler = null;

    private static synchronized Handler eventHandler() {
        // A dead event thread is replaced, so events and callbacks posted later still run. The
        // method is synchronized so that racing callers share one thread; because every event and
        // callback goes through this one looper, they run one at a time in the order they were
        // posted.
        if (sEventHandler == null || !sEventHandler.getLooper().getThread().isAlive()) {
            HandlerThread thread = new HandlerThread(TAG + "-events");
            thread.start();
            sEventHandler = new Handler(thread.getLooper());
        }
        return sEventHandler;
    }

    /** The service types (ThingsModel.ServiceType values) that a client works with. */
    public static class ApiOptions {
        private final List<Integer> mServices = new ArrayList<>();

        public ApiOptions addService(int serviceType) {
            // Duplicates are dropped and the first-add order is kept. For example, adding 3, 1, 3
            // gives getServices() = {3, 1}.
            if (!mServices.contains(serviceType)) mServices.add(serviceType);
            return this;
        }

        public int[] getServices() {
            int[] services = new int[mServices.size()];
            // Returns a new array on each call, so a caller that changes it does not change the
            // options.
            for (int i = 0; i < services.length; i++) services[i] = mServices.get(i);
            return services;
        }
    }

    public interface Listener {
        void onStatusUpdated(ThingsStatus thingsStatus);

        void onLocalDiscoveryStatusChanged(int serviceType);

        void onDeviceAdded(int serviceType, ThingsDevice device);

        void onDeviceUpdated(int serviceType, ThingsDevice device);

        void onDeviceFeatureUpdated(int serviceType, String deviceId, ThingsFeature.Feature feature);

        void onDeviceRemoved(int serviceType, String deviceId);

        void onDeviceChanged(int serviceType, String beforeDeviceId, String afterDeviceId);

        void onAccountStatusChanged(int serviceType, int accountStatus);

        void onActiveStatusChanged(int serviceType);

        void onGroupAdded(ThingsGroup thingsGroup);

        void onGroupUpdated(ThingsGroup thingsGroup);

        void onGroupRemoved(String groupId);
    }

    public static class ThingsApi {
        public interface IResultCallback {
            void onResult(boolean success, int reason);
        }

        /**
         * Maps each Listener to its binder stub. An entry means registerListener passed the null
         * checks, and unregisterListener relies on that entry. Registering the same listener again
         * replaces its stub.
         */
        private static final Map<Listener, IThingsServiceListener> sListeners = new Hashtable<>();

        private static IThingsService service(ApiClient apiClient) {
            IThingsService service = apiClient == null ? null : apiClient.getThingsService();
            if (service == null) CLog.w(TAG, "the api client is not connected: " + apiClient);
            return service;
        }

        private static int[] services(ApiClient apiClient) {
            // Options with no services give an empty array. The discovery loops then do nothing,
            // and getDevicesWithServices is passed an empty array. apiClient is non-null here,
            // because this is only called after service() returned a service.
            return apiClient.getThingsOptions() == null ? new int[0] : apiClient.getThingsOptions().getServices();
        }

        /** A request that could not be sent fails with ControlReason.UNKNOWN. */
        private static ILmsResultListener result(final IResultCallback callback) {
            return new ILmsResultListener.Stub() {
                @Override
                public void onResult(final boolean isResult, final int reason, Bundle data) {
                    // The result Bundle is dropped. With a null callback the result is ignored,
                    // and it is still delivered on the event thread, never on the binder thread.
                    if (callback != null) eventHandler().post(() -> callback.onResult(isResult, reason));
                }
            };
        }

        /**
         * Failures are posted rather than called inline, so the callback runs on the event thread
         * after the request method has returned, just as a service result would.
         */
        private static void notSent(IResultCallback callback, Exception e) {
            if (e != null) CLog.exception(TAG, e);
            if (callback != null) {
                eventHandler().post(() -> callback.onResult(false, ThingsModel.ControlReason.UNKNOWN.getValue()));
            }
        }

        public static List<ThingsDevice> getDevices(ApiClient apiClient) {
            IThingsService service = service(apiClient);
            // Never returns null. A disconnected client or a failed call gives an empty list, and
            // a null reply from the service is also empty.
            List<ThingsDevice> devices = new ArrayList<>();
            if (service == null) return devices;
            try {
                List<ThingsInfo.ThingsDevice> infos = service.getDevicesWithServices(services(apiClient));
                if (infos != null) {
                    for (ThingsInfo.ThingsDevice info : infos) devices.add(ThingsModelUtil.convertDevice(info));
                }
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
            }
            return devices;
        }

        public static ThingsDevice getDevice(ApiClient apiClient, String deviceId) {
            IThingsService service = service(apiClient);
            if (service == null) return null;
            try {
                // Returns null when the client is disconnected or the call fails. Otherwise the
                // result is whatever convertDevice makes of the service's reply.
                return ThingsModelUtil.convertDevice(service.getDevice(deviceId));
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
                return null;
            }
        }

        public static void registerDevice(Activity activity, ApiClient apiClient, String deviceId, IResultCallback callback) {
            IThingsService service = service(apiClient);
            if (service == null) {
                notSent(callback, null);
                return;
            }
            try {
                // A null activity sends a null component name.
                service.registerDevice(deviceId, activity != null ? activity.getComponentName() : null, result(callback));
            } catch (RemoteException e) {
                notSent(callback, e);
            }
        }

        public static void unregisterDevice(ApiClient apiClient, String deviceId, IResultCallback callback) {
            IThingsService service = service(apiClient);
            if (service == null) {
                notSent(callback, null);
                return;
            }
            try {
                service.unregisterDevice(deviceId, result(callback));
            } catch (RemoteException e) {
                notSent(callback, e);
            }
        }

        public static void renameDevice(ApiClient apiClient, String deviceId, String alias, IResultCallback callback) {
            IThingsService service = service(apiClient);
            if (service == null) {
                notSent(callback, null);
                return;
            }
            try {
                service.renameDevice(deviceId, alias, result(callback));
            } catch (RemoteException e) {
                notSent(callback, e);
            }
        }

        public static void control(ApiClient apiClient, String deviceId, ThingsFeature.Feature feature, IResultCallback callback) {
            IThingsService service = service(apiClient);
            ThingsInfo.ThingsFeature info = ThingsModelUtil.convertFeature(feature);
            // A feature that does not convert to ThingsInfo fails the same way as a disconnected
            // client and is never sent.
            if (service == null || info == null) {
                notSent(callback, null);
                return;
            }
            try {
                service.control(deviceId, info, result(callback));
            } catch (RemoteException e) {
                notSent(callback, e);
            }
        }

        public static ThingsStatus getStatus(ApiClient apiClient) {
            IThingsService service = service(apiClient);
            if (service == null) return null;
            try {
                return ThingsModelUtil.convertThingsStatus(service.getStatus());
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
                return null;
            }
        }

        public static void startLocalDiscovery(ApiClient apiClient) {
            IThingsService service = service(apiClient);
            if (service == null) return;
            try {
                // A RemoteException stops the loop, so service types after the failing one are not
                // started.
                for (int serviceType : services(apiClient)) service.startLocalDiscovery(serviceType);
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
            }
        }

        public static void stopLocalDiscovery(ApiClient apiClient) {
            IThingsService service = service(apiClient);
            if (service == null) return;
            try {
                // As in startLocalDiscovery, the types after a failing call are not stopped.
                for (int serviceType : services(apiClient)) service.stopLocalDiscovery(serviceType);
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
            }
        }

        /** The service types whose local discovery runs. */
        public static int[] isLocalDiscovery(ApiClient apiClient) {
            IThingsService service = service(apiClient);
            // A disconnected client or a failed call reads as "no discovery running".
            if (service == null) return new int[0];
            try {
                return service.isLocalDiscovery();
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
                return new int[0];
            }
        }

        public static void registerListener(ApiClient apiClient, Listener listener) {
            IThingsService service = service(apiClient);
            if (service == null || listener == null) return;
            IThingsServiceListener serviceListener = new ListenerStub(listener);
            // The entry is stored before the remote call, so unregisterListener still finds it if
            // register throws.
            sListeners.put(listener, serviceListener);
            try {
                // The service knows the listener only by its identity hash. unregisterListener
                // sends the same value, so it must get the same listener instance.
                service.register(System.identityHashCode(listener), serviceListener);
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
            }
        }

        public static void unregisterListener(ApiClient apiClient, Listener listener) {
            // A listener that was never registered, or was already removed, returns here without
            // calling the service.
            if (listener == null || sListeners.remove(listener) == null) return;
            IThingsService service = service(apiClient);
            if (service == null) return;
            try {
                service.unregister(System.identityHashCode(listener));
            } catch (RemoteException e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * Turns the service's events into the model types, off the main thread as binder events come
     * (a listener may write to its database there), in order on one event thread.
     */
    private static class ListenerStub extends IThingsServiceListener.Stub {
        private final Listener mListener;

        ListenerStub(Listener listener) {
            mListener = listener;
        }

        /**
         * Conversion runs on the binder thread before posting, so the listener only receives the
         * model types.
         */
        @Override
        public void onStatusUpdated(ThingsInfo.ThingsStatus thingsStatus) {
            ThingsStatus status = ThingsModelUtil.convertThingsStatus(thingsStatus);
            eventHandler().post(() -> mListener.onStatusUpdated(status));
        }

        @Override
        public void onLocalDiscoveryStatusChanged(int serviceType) {
            eventHandler().post(() -> mListener.onLocalDiscoveryStatusChanged(serviceType));
        }

        @Override
        public void onDeviceAdded(int serviceType, ThingsInfo.ThingsDevice device) {
            ThingsDevice thingsDevice = ThingsModelUtil.convertDevice(device);
            eventHandler().post(() -> mListener.onDeviceAdded(serviceType, thingsDevice));
        }

        @Override
        public void onDeviceUpdated(int serviceType, ThingsInfo.ThingsDevice device) {
            ThingsDevice thingsDevice = ThingsModelUtil.convertDevice(device);
            eventHandler().post(() -> mListener.onDeviceUpdated(serviceType, thingsDevice));
        }

        @Override
        public void onDeviceFeatureUpdated(int serviceType, String deviceId, ThingsInfo.ThingsFeature feature) {
            ThingsFeature.Feature thingsFeature = ThingsModelUtil.convertFeature(feature);
            eventHandler().post(() -> mListener.onDeviceFeatureUpdated(serviceType, deviceId, thingsFeature));
        }

        @Override
        public void onDeviceRemoved(int serviceType, String deviceId) {
            eventHandler().post(() -> mListener.onDeviceRemoved(serviceType, deviceId));
        }

        /**
         * deviceId is the device's id before the change and value is its id after, matching
         * Listener.onDeviceChanged(beforeDeviceId, afterDeviceId).
         */
        @Override
        public void onDeviceChanged(int serviceType, String deviceId, String value) {
            eventHandler().post(() -> mListener.onDeviceChanged(serviceType, deviceId, value));
        }

        @Override
        public void onAccountStatusChanged(int serviceType, int status) {
            eventHandler().post(() -> mListener.onAccountStatusChanged(serviceType, status));
        }

        @Override
        public void onActiveStatusChanged(int serviceType) {
            eventHandler().post(() -> mListener.onActiveStatusChanged(serviceType));
        }

        @Override
        public void onGroupAdded(ThingsInfo.ThingsGroup group) {
            ThingsGroup thingsGroup = ThingsModelUtil.convertThingsGroup(group);
            eventHandler().post(() -> mListener.onGroupAdded(thingsGroup));
        }

        @Override
        public void onGroupUpdated(ThingsInfo.ThingsGroup group) {
            ThingsGroup thingsGroup = ThingsModelUtil.convertThingsGroup(group);
            eventHandler().post(() -> mListener.onGroupUpdated(thingsGroup));
        }

        @Override
        public void onGroupRemoved(String groupId) {
            eventHandler().post(() -> mListener.onGroupRemoved(groupId));
        }
    }
}
