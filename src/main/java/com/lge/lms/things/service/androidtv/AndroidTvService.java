package com.lge.lms.things.service.androidtv;

import android.content.ComponentName;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.Feature;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.androidtv.remoteapi.RemoteApiHandler;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;

import java.util.List;

/**
 * Adapts RemoteApiHandler to IThingsService. Every event it forwards is tagged
 * ServiceType.ANDROID_TV. Login, rename, unregister and active state are not provided here.
 */
public class AndroidTvService implements IThingsService {
    public static final String TAG = AndroidTvService.class.getSimpleName();

    private Context mContext = null;

    private IThingsListener mListener = null;

    private RemoteApiHandler mRemoteApiHandler = null;

    /**
     * Relays handler events to the service listener. Each relay checks mListener for null, because
     * terminate() clears it while the handler may still call back.
     */
    private RemoteApiHandler.Listener mRemoteApiListener = new RemoteApiHandler.Listener() {
        @Override
        public void onActiveStatusChanged() {
            if (mListener != null) {
                mListener.onActiveStatusChanged(ServiceType.ANDROID_TV);
            }
        }

        @Override
        public void onDeviceAdded(ThingsDevice deviceInfo) {
            if (mListener != null) {
                mListener.onDeviceAdded(ServiceType.ANDROID_TV, deviceInfo);
            }
        }

        @Override
        public void onDeviceFeatureUpdated(String deviceId, Feature newValue) {
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(ServiceType.ANDROID_TV, deviceId, newValue);
            }
        }

        @Override
        public void onDeviceRemoved(String deviceId) {
            if (mListener != null) {
                mListener.onDeviceRemoved(ServiceType.ANDROID_TV, deviceId);
            }
        }

        @Override
        public void onDeviceUpdated(ThingsDevice deviceInfo) {
            if (mListener != null) {
                mListener.onDeviceUpdated(ServiceType.ANDROID_TV, deviceInfo);
            }
        }

        @Override
        public void onLocalDiscoveryStatusChanged() {
            if (mListener != null) {
                mListener.onLocalDiscoveryStatusChanged(ServiceType.ANDROID_TV);
            }
        }
    };

    /**
     * Always ends the request with UNKNOWN. A null handler is only logged, since there is nothing
     * to report the result to.
     */
    @Override
    public void active(ControlHandler handler) {
        if (handler == null) {
            CLog.w(TAG, "active controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "active");
        }

        // active/inactive are not supported
        handler.finish(ControlReason.UNKNOWN);
    }

    /**
     * The result starts as UNKNOWN and handler.finish runs in finally. This way the caller is
     * finished exactly once, even when no remote handler exists or control() throws.
     */
    @Override
    public void control(ControlHandler handler, String id, Feature value) {
        if (handler == null) {
            CLog.w(TAG, "control controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "control");
        }

        ControlReason result = ControlReason.UNKNOWN;
        try {
            if (mRemoteApiHandler != null) {
                result = mRemoteApiHandler.control(handler, id, value);
            } else {
                // This message carries the "registerDevice" prefix even though it comes from
                // control.
                CLog.w(TAG, "registerDevice mRemoteApiHandler is null");
            }
        } finally {
            handler.finish(result);
        }
    }

    @Override
    public ThingsDevice getDevice(String id) {
        if (id == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + id);
        }

        ThingsDevice device = null;
        if (mRemoteApiHandler != null) {
            device = mRemoteApiHandler.getDevice(id);
        } else {
            CLog.w(TAG, "getDevice mRemoteApiHandler is null");
        }

        return device;
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }

        List<ThingsDevice> devices = null;
        if (mRemoteApiHandler != null) {
            devices = mRemoteApiHandler.getDevices();
        } else {
            CLog.w(TAG, "getDevices mRemoteApiHandler is null");
        }

        return devices;
    }

    @Override
    public void inactive(ControlHandler handler) {
        if (handler == null) {
            CLog.w(TAG, "inactive controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "inactive");
        }

        // active/inactive are not supported
        handler.finish(ControlReason.UNKNOWN);
    }

    @Override
    public void initialize(Context context, IThingsListener listener) {
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        // A null context or listener leaves the service uninitialized, so initialize may be tried
        // again.
        if ((context == null) || (listener == null)) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: "
                       + listener);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }

        mContext = context;
        mListener = listener;

        mRemoteApiHandler = new RemoteApiHandler();
        mRemoteApiHandler.initialize(mContext, mRemoteApiListener);
    }

    @Override
    public boolean isActive() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isActive");
        }

        // active/inactive are not supported
        return false;
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery");
        }

        boolean isLocalDiscovery = false;
        if (mRemoteApiHandler != null) {
            isLocalDiscovery = mRemoteApiHandler.isLocalDiscovered();
        } else {
            CLog.w(TAG, "isLocalDiscovery mRemoteApiHandler is null");
        }

        return isLocalDiscovery;
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLogin not supported");
        }
        return false;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * Login and logout report NOT_SUPPORTED_CONTROL, unlike rename and unregister, which report
     * UNKNOWN.
     */
    @Override
    public void login(ControlHandler handler) {
        if (handler == null) {
            CLog.w(TAG, "login controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "login not supported");
        }

        handler.finish(ControlReason.NOT_SUPPORTED_CONTROL);
    }

    @Override
    public void logout(ControlHandler handler) {
        if (handler == null) {
            CLog.w(TAG, "logout controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.w(TAG, "logout not supported");
        }

        handler.finish(ControlReason.NOT_SUPPORTED_CONTROL);
    }

    /**
     * Uses the same finish-in-finally pattern as control, so the handler is finished even if
     * registration throws.
     */
    @Override
    public void registerDevice(ControlHandler handler, String id, ComponentName componentName) {
        if (handler == null) {
            CLog.w(TAG, "registerDevice controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice deviceId: " + id + ", componentName: " + componentName);
        }

        ControlReason result = ControlReason.UNKNOWN;
        try {
            if (mRemoteApiHandler != null) {
                result = mRemoteApiHandler.registerDevice(handler, id, componentName);
            } else {
                CLog.w(TAG, "registerDevice mRemoteApiHandler is null");
            }
        } finally {
            handler.finish(result);
        }
    }

    @Override
    public void renameDevice(ControlHandler handler, String id, String newName) {
        if (handler == null) {
            CLog.w(TAG, "renameDevice controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "renameDevice");
        }

        // not supported
        handler.finish(ControlReason.UNKNOWN);
    }

    /**
     * Discovery runs for a fixed 30000 ms, which is 30 seconds. Stopping it early goes through
     * stopLocalDiscovery.
     */
    @Override
    public void startLocalDiscovery(ControlHandler handler) {
        if (handler == null) {
            CLog.w(TAG, "startLocalDiscovery controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery");
        }

        ControlReason result = ControlReason.UNKNOWN;
        try {
            if (mRemoteApiHandler != null) {
                // discovery duration in milliseconds
                result = mRemoteApiHandler
                            .startLocalDiscovery(30000L);
            } else {
                CLog.w(TAG, "startLocalDiscovery mRemoteApiHandler is null");
            }
        } finally {
            handler.finish(result);
        }
    }

    @Override
    public void stopLocalDiscovery(ControlHandler handler) {
        if (handler == null) {
            CLog.w(TAG, "stopLocalDiscovery controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery");
        }

        ControlReason result = ControlReason.UNKNOWN;
        try {
            if (mRemoteApiHandler != null) {
                result = mRemoteApiHandler.stopLocalDiscovery();
            } else {
                CLog.w(TAG, "stopLocalDiscovery mRemoteApiHandler is null");
            }
        } finally {
            handler.finish(result);
        }
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        if (mRemoteApiHandler != null) {
            mRemoteApiHandler.terminate();
        }

        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler handler, String id) {
        if (handler == null) {
            CLog.w(TAG, "unregisterDevice controlHandler is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice");
        }

        // not supported
        handler.finish(ControlReason.UNKNOWN);
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount not supported");
        }
        return null;
    }
}
