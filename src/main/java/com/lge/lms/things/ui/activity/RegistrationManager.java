package com.lge.lms.things.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lge.common.CLog;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.serviceapi.ThingsInfo;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.model.ThingsModelUtil;
import com.lge.lms.util.BroadcastMessanger;

import java.util.Hashtable;

/**
 * Process-wide singleton that mediates between the service side and the registration UI. It keeps
 * one RegistrationData per service type, and UI messages are routed by the service type value they
 * carry.
 */
public class RegistrationManager {
    public static final String TAG = RegistrationManager.class.getSimpleName();
    public static final String KEY = RegistrationManager.TAG;
    /**
     * RECV codes are sent by the UI to this class, and SEND codes go from this class to the UI.
     * Both directions share KEY, so each side also receives its own messages and ignores codes it
     * does not handle.
     */
    public static final int WHAT_RECV_CREATE = 0;
    public static final int WHAT_RECV_READY = 1;
    public static final int WHAT_RECV_LOGIN_RESULT = 2;
    public static final int WHAT_RECV_CANCEL = 3;
    public static final int WHAT_RECV_DESTROY = 4;

    public static final int WHAT_SEND_INIT = 10;
    public static final int WHAT_SEND_UPDATE = 11;
    public static final int WHAT_SEND_FINISH = 12;

    public interface IRegistration {
        void onCreate();
        void onReady(Object registrationPrepareInfo);
        void onLoginResult();
        void onCancel();
        void onDestroy();
    }

    private BroadcastMessanger.IBroadcastMessage mIBroadcastMessage = new BroadcastMessanger.IBroadcastMessage() {
        @Override
        public void onReceiveMessage(String key, int what, int serviceType, int arg2, Bundle bundle) {
            RegistrationManager.this.onReceiveMessage(key, what, serviceType, arg2, bundle);
        }
    };

    public static class RegistrationData {
        public ThingsDevice thingsDevice;
        public LmsUiModel.RegistrationInfo registrationInfo;
        public IRegistration listener;
    }

    private static RegistrationManager sInstance = new RegistrationManager();
    private RegistrationManager() {}
    public static RegistrationManager getInstance() {
        return sInstance;
    }

    /**
     * Starting a second registration for the same service type replaces the earlier entry.
     */
    private Hashtable<ServiceType, RegistrationData> mRegistrationTable = new Hashtable<>();
    private boolean mIsActivityRunning = false;
    /**
     * Records a WHAT_RECV_CREATE that arrived before startRegistration stored data. Only one
     * service type is remembered at a time.
     */
    private ServiceType mWaitInitServiceType = ServiceType.UNKNOWN;

    public void initialize() {
        BroadcastMessanger.getInstance().registerListener(mIBroadcastMessage);
    }

    public void startRegistration(Context context, ThingsDevice device, LmsUiModel.RegistrationInfo registrationInfo, ComponentName componentName, IRegistration listener) {
        if (context == null || device == null || listener == null) {
            CLog.e(TAG, "startRegistration invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRegistration thingsDevice: " + device + ", componentName: " + componentName + ", listener: " + listener);
        }

        mIsActivityRunning = true;

        RegistrationData registrationData = new RegistrationData();
        registrationData.thingsDevice = device;
        registrationData.registrationInfo = registrationInfo;
        registrationData.listener = listener;
        // Stored before the activity is launched, so its WHAT_RECV_CREATE can find the entry.
        mRegistrationTable.put(device.getServiceType(), registrationData);
        // When a component is given, the caller starts the UI itself, and only the data is stored
        // here.
        if (componentName == null) {
            try {
                Intent intent = new Intent(context, RegistrationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("deviceId", device.getDeviceId());
                context.startActivity(intent);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        // The activity already announced itself before registration data was available
        if (mWaitInitServiceType == device.getServiceType()) {
            mWaitInitServiceType = ServiceType.UNKNOWN;
            registrationData.listener.onCreate();
            initRegistration(device.getServiceType(), registrationData);
        }
    }

    public void updateRegistration(ServiceType serviceType, LmsUiModel.RegistrationStep status) {
        updateRegistration(serviceType, status, null);
    }

    public void updateRegistration(ServiceType serviceType, LmsUiModel.RegistrationStep status, LmsUiModel.RegistrationInfo registrationInfo) {
        if (status == null) {
            CLog.e(TAG, "updateRegistration invalid parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateRegistration serviceType: " + serviceType + ", step: " + status.step);
        }

        Bundle bundle = new Bundle();
        bundle.putParcelable(LmsUiModel.RegistrationStep.class.getSimpleName(), status);
        if (registrationInfo != null) {
            bundle.putParcelable(LmsUiModel.RegistrationInfo.class.getSimpleName(), registrationInfo);
        }
        BroadcastMessanger.getInstance().sendMessage(
                KEY, WHAT_SEND_UPDATE, serviceType.getValue(), -1, bundle);
    }

    public void finishRegistration(ServiceType serviceType, boolean result) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "finishRegistration serviceType: " + serviceType + ", result: " + result);
        }

        // Briefly wait for the registration activity to be running
        for (int i=0; i<3; i++) {
            if (mIsActivityRunning == true) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        BroadcastMessanger.getInstance().sendMessage(
                KEY, WHAT_SEND_FINISH, serviceType.getValue(), -1, bundle);
    }

    public void terminate() {
        BroadcastMessanger.getInstance().unregisterListener(mIBroadcastMessage);
    }

    private void onReceiveMessage(String key, int what, int serviceType, int arg2, Bundle bundle) {
        if (!KEY.equals(key)) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onReceiveMessage what: " + what);
        }

        ServiceType service = ServiceType.getInstance(serviceType);
        RegistrationData registrationData = mRegistrationTable.get(service);

        // A CREATE with no stored data is parked in mWaitInitServiceType, and startRegistration
        // completes it later. Other codes are dropped.
        if (registrationData == null || registrationData.listener == null) {
            if (what == WHAT_RECV_CREATE) {
                mWaitInitServiceType = service;
            }
            return;
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onReceiveMessage data: " + registrationData.thingsDevice);
            }
        }

        if (what == WHAT_RECV_CREATE) {
            mIsActivityRunning = true;
            registrationData.listener.onCreate();
            initRegistration(service, registrationData);
        } else if (what == WHAT_RECV_READY) {
            // A READY without a bundle never reaches the listener.
            if (bundle != null) {
                Object registrationPrepareInfo = bundle.get(KEY);
                registrationData.listener.onReady(registrationPrepareInfo);
            }
        } else if (what == WHAT_RECV_LOGIN_RESULT) {
            registrationData.listener.onLoginResult();
        } else if (what == WHAT_RECV_CANCEL) {
            registrationData.listener.onCancel();
        } else if (what == WHAT_RECV_DESTROY) {
            // After DESTROY the entry is gone, so later messages for this service type are ignored
            // until startRegistration runs again.
            mIsActivityRunning = false;
            mRegistrationTable.remove(service);
            registrationData.listener.onDestroy();
        }
    }

    private void initRegistration(ServiceType serviceType, RegistrationData registrationData) {
        if (serviceType == null || registrationData == null) {
            CLog.w(TAG, "initRegistration null parameter serviceType: " + serviceType + ", registrationData: " + registrationData);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initRegistration serviceType: " + serviceType);
        }

        Bundle bundle = new Bundle();
        // The model device is converted to the serviceapi ThingsDevice type before being put in
        // the bundle. Registration info may be null here.
        bundle.putParcelable(ThingsInfo.ThingsDevice.class.getSimpleName(),
                ThingsModelUtil.convertDevice(registrationData.thingsDevice));
        bundle.putParcelable(LmsUiModel.RegistrationInfo.class.getSimpleName(), registrationData.registrationInfo);
        BroadcastMessanger.getInstance().sendMessage(
                KEY, WHAT_SEND_INIT, serviceType.getValue(), -1, bundle);
    }
}
