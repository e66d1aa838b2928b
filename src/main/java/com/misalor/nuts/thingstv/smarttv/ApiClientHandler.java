package com.misalor.nuts.thingstv.smarttv;

import android.content.Context;
import android.util.Log;

import com.lge.lms.common.ConnectionResult;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.Things;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsGroup;
import com.lge.lms.things.model.ThingsStatus;
import com.misalor.nuts.STQApplication;
import com.misalor.nuts.thingstv.utils.Utility;

import java.util.ArrayList;

/**
 * Wraps one ApiClient and fans its connection and device events out to registered
 * ServiceListenerCallback objects.
 */
public class ApiClientHandler {
    private static final String logTag = ApiClientHandler.class.getSimpleName();

    private Context context;
    private STQApplication application;

    /**
     * Default status values; getClientStatus returns CLIENT_DISCONNECTED when no client is set,
     * otherwise the client's own value.
     */
    public static final int CLIENT_DISCONNECTED = 0x0000;
    public static final int CLIENT_SUSPENDED = 0x0001;
    public static final int CLIENT_CONNECTING = 0x0002;
    public static final int CLIENT_CONNECTED = 0x0003;
    public static final int CLIENT_FAILED = 0x0004;

    public ApiClient mApiClient;
    /**
     * Callbacks are matched by identity, not equals. Each notify loop skips null entries.
     */
    public ArrayList<ServiceListenerCallback> mListenerCallbacks = new ArrayList<ServiceListenerCallback>();

    public ApiClientHandler(Context context) {
        this.context = context;
        this.application = (STQApplication)this.context.getApplicationContext();
    }

    protected void setApiClient(ApiClient apiClient) {
        mApiClient = apiClient;
    }

    protected ApiClient getApiClient() {
        return mApiClient;
    }

    public String getId() {
        String result = null;

        if (mApiClient != null) {
            result = mApiClient.getId();
        }

        return result;
    }

    public void removeServiceListenerCallback(ServiceListenerCallback callback) {
        // Iterates backwards so removing an entry does not shift the indexes still to be checked,
        // which removes every copy of the callback.
        for (int i = mListenerCallbacks.size() - 1; i >= 0; i--) {
            if (mListenerCallbacks.get(i) == callback) {
                mListenerCallbacks.remove(i);
            }
        }

        Log.d(logTag, "[remove] callback size : " + mListenerCallbacks.size());
    }

    public void registerServiceListenerCallback(ServiceListenerCallback callback) {
        // The same instance registered twice is logged with a stack trace and ignored, so each
        // callback is notified at most once per event.
        for (int i = 0; i < mListenerCallbacks.size(); i++) {
            if (mListenerCallbacks.get(i) == callback) {
                Log.e(logTag, "Object tried to add another callback",
                        new Exception("Called by"));
                return;
            }
        }

        mListenerCallbacks.add(callback);
        // Clears any null entry, including a null just added, so registering null leaves the list
        // unchanged.
        removeServiceListenerCallback(null);
        Log.d(logTag, "[register] callback size : " + mListenerCallbacks.size());
    }

    public void connect() {
        if (mApiClient != null) {
            mApiClient.connect();
        }
    }

    public void disconnect() {
        if (mApiClient != null) {
            mApiClient.disconnect();
        }
    }

    public boolean isConnected() {
        boolean result = false;

        if (mApiClient != null) {
            result = mApiClient.isConnected();
        }

        return result;
    }

    public int getClientStatus() {
        int result = CLIENT_DISCONNECTED;

        if (mApiClient != null) {
            result = mApiClient.getClientStatus();
        }

        return result;
    }

    public void notifyControllerSettingChanged() {
        for (int i = 0; i < mListenerCallbacks.size(); i++) {
            ServiceListenerCallback callback = mListenerCallbacks.get(i);

            if (callback != null) {
                callback.onControllerSettingChanged();
            }
        }
    }

    public void notifyLoginStatusChanged(boolean isLoggedIn) {
        for (int i = 0; i < mListenerCallbacks.size(); i++) {
            ServiceListenerCallback callback = mListenerCallbacks.get(i);

            if (callback != null) {
                callback.onLoginStatusChanged(isLoggedIn);
            }
        }
    }

    public void notifyLanguageChanged() {
        for (int i = 0; i < mListenerCallbacks.size(); i++) {
            ServiceListenerCallback callback = mListenerCallbacks.get(i);

            if (callback != null) {
                callback.onLanguageChanged();
            }
        }
    }

    /**
     * Each handler first checks that the event comes from the current client by id; events from a
     * replaced client, or arriving before one is set, are dropped.
     */
    ApiClient.ConnectionCallbacks connectionCallbacks = new ApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(ApiClient apiClient) {
            String id = apiClient.getId();
            Log.d(logTag, "onConnected: " + id);

            // Assumes the current client's id is not null, or equals would throw.
            if (mApiClient == null || mApiClient.getId().equals(id) == false) {
                return;
            }

            // The things listener is registered only on connect and removed on suspend, disconnect
            // or failure, so device events follow the connection state.
            Things.ThingsApi.registerListener(apiClient, mThingsListener);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onConnected(apiClient);
                }
            }
        }

        @Override
        public void onConnectionSuspended(ApiClient apiClient, int cause) {
            String id = apiClient.getId();
            Log.d(logTag, "onConnectionSuspended: " + id + " | cause :  " + cause);

            if (mApiClient == null || mApiClient.getId().equals(id) == false) {
                return;
            }

            Things.ThingsApi.unregisterListener(apiClient, mThingsListener);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onConnectionSuspended(apiClient, cause);
                }
            }
        }

        @Override
        public void onDisconnected(ApiClient apiClient) {
            String id = apiClient.getId();
            Log.d(logTag, "onDisconnected: " + id);

            if (mApiClient == null || mApiClient.getId().equals(id) == false) {
                return;
            }

            Things.ThingsApi.unregisterListener(apiClient, mThingsListener);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onDisconnected(apiClient);
                }
            }
        }
    };

    ApiClient.OnConnectionFailListener connectionFailListener = new ApiClient.OnConnectionFailListener() {

        @Override
        public void onConnectionFailed(ApiClient apiClient, ConnectionResult result) {
            String id = apiClient.getId();
            Log.d(logTag, "onConnectionFailed: " + id + " | result :  " + result);

            if (mApiClient == null || mApiClient.getId().equals(id) == false) {
                return;
            }

            Things.ThingsApi.unregisterListener(apiClient, mThingsListener);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onConnectionFailed(apiClient, result);
                }
            }
        }
    };

    /**
     * Device and discovery events have their service id converted to the device-info id before
     * being forwarded; the three group events are only logged.
     */
    public Things.Listener mThingsListener = new Things.Listener() {

        @Override
        public void onStatusUpdated(ThingsStatus thingsStatus) {
            Log.d(logTag, "onStatusUpdated thingsStatus: " + thingsStatus.toString());

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onStatusUpdated(thingsStatus);
                }
            }
        }

        @Override
        public void onLocalDiscoveryStatusChanged(int serviceId) {
            Log.d(logTag, "onLocalDiscoveryStatusChanged serviceType: " + serviceId);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onLocalDiscoveryStatusChanged(deviceServiceId);
                }
            }
        }

        @Override
        public void onDeviceAdded(int serviceId, ThingsDevice thingsDevice) {
            Log.d(logTag, "onDeviceAdded serviceType: " + serviceId + ", thingsDevice: "
                    + thingsDevice.getDeviceId());

            // Converts once and hands the same converted device to every callback.
            Device deviceInfo = Utility.convertThingsDeviceToDevice(thingsDevice);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onDeviceAdded(deviceServiceId, deviceInfo);
                }
            }
        }

        @Override
        public void onDeviceUpdated(int serviceId, ThingsDevice thingsDevice) {
            Log.d(logTag, "onDeviceUpdated serviceType: " + serviceId + ", thingsDevice: "
                    + thingsDevice.getDeviceId());

            Device deviceInfo = Utility.convertThingsDeviceToDevice(thingsDevice);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onDeviceUpdated(deviceServiceId, deviceInfo);
                }
            }
        }

        @Override
        public void onDeviceFeatureUpdated(int serviceId, String deviceId,
                ThingsFeature.Feature feature) {
            Log.d(logTag, "onDeviceFeatureUpdated serviceType:" + serviceId + ", thingsDevice: "
                    + deviceId);

            DeviceFeature.Feature deviceFeature = Utility
                    .convertThingsFeatureToDeviceFeature(feature);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onDeviceFeatureUpdated(deviceServiceId, deviceId, deviceFeature);
                }
            }
        }

        @Override
        public void onDeviceRemoved(int serviceId, String deviceId) {
            Log.d(logTag, "onDeviceRemoved serviceType: " + serviceId + ", thingsDevice: "
                    + deviceId);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onDeviceRemoved(deviceServiceId, deviceId);
                }
            }
        }

        @Override
        public void onDeviceChanged(int serviceId, String beforeDeviceId, String afterDeviceId) {
            Log.d(logTag, "onDeviceChanged serviceType: " + serviceId + ", beforeDeviceId: "
                    + beforeDeviceId + ", afterDeviceId: " + afterDeviceId);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onDeviceChanged(deviceServiceId, beforeDeviceId, afterDeviceId);
                }
            }
        }

        @Override
        public void onAccountStatusChanged(int serviceId, int accountStatus) {
            Log.d(logTag, "onAccountStatusChanged serviceType: " + serviceId
                    + ", accountStatus: " + accountStatus);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onAccountStatusChanged(deviceServiceId, accountStatus);
                }
            }
        }

        @Override
        public void onActiveStatusChanged(int serviceId) {
            Log.d(logTag, "onActiveStatusChanged serviceType: " + serviceId);

            int deviceServiceId = Utility.convertServiceIdToDeviceInfoServiceId(serviceId);

            for (int i = 0; i < mListenerCallbacks.size(); i++) {
                ServiceListenerCallback callback = mListenerCallbacks.get(i);

                if (callback != null) {
                    callback.onActiveStatusChanged(deviceServiceId);
                }
            }
        }

        @Override
        public void onGroupAdded(ThingsGroup thingsGroup) {
            Log.d(logTag, "onGroupAdded thingsGroup: " + thingsGroup);
        }

        @Override
        public void onGroupUpdated(ThingsGroup thingsGroup) {
            Log.d(logTag, "onGroupUpdated thingsGroup: " + thingsGroup);
        }

        @Override
        public void onGroupRemoved(String groupId) {
            Log.d(logTag, "onGroupRemoved groupId: " + groupId);
        }
    };

}
