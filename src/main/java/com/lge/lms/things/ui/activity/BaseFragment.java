package com.lge.lms.things.ui.activity;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.lge.common.CLog;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.util.BroadcastMessanger;

/**
 * Fragment side of a registration. It only talks to RegistrationManager through BroadcastMessanger
 * messages keyed by RegistrationManager.KEY. Subclasses render each step through the abstract
 * callbacks below.
 */
public abstract class BaseFragment extends Fragment {
    private static final String TAG = BaseFragment.class.getSimpleName();
    private boolean mIsFinish = false;
    private BroadcastMessanger.IBroadcastMessage mIBroadcastMessage = new BroadcastMessanger.IBroadcastMessage() {
        @Override
        public void onReceiveMessage(String key, int what, int serviceType, int arg2, Bundle bundle) {
            BaseFragment.this.onReceiveMessage(key, what, serviceType, arg2, bundle);
        }
    };
    private ThingsDevice mThingsDevice = null;

    public abstract void finishRegistration(boolean result);
    public abstract void init(ThingsDevice device, String name);
    public abstract void initRegistrationInfo(LmsUiModel.RegistrationInfo info);
    public abstract void onRequestCanceled();
    public abstract void update(LmsUiModel.RegistrationStep step, LmsUiModel.RegistrationInfo info);

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Every fragment registered through setInit gets every message. Only the key is checked, not
     * serviceType.
     */
    private void onReceiveMessage(String key, int what, int serviceType, int arg2, Bundle bundle) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onReceiveMessage key: " + key + ", what: " + what);
        }

        if (!RegistrationManager.KEY.equals(key)) {
            return;
        }

        // A message with no bundle is dropped entirely, including WHAT_SEND_FINISH. In that case
        // mIsFinish stays false.
        if (bundle == null) {
            return;
        }

        // When a bundle entry is missing, the subclass callback still runs, with null info.
        if (what == RegistrationManager.WHAT_SEND_INIT) {
            LmsUiModel.RegistrationInfo registrationInfo =
                    bundle.getParcelable(LmsUiModel.RegistrationInfo.class.getSimpleName());

            if (registrationInfo != null) {
                initRegistrationInfo(registrationInfo);
            } else {
                initRegistrationInfo(null);
            }
        } else if (what == RegistrationManager.WHAT_SEND_UPDATE) {
            LmsUiModel.RegistrationStep status =
                    bundle.getParcelable(LmsUiModel.RegistrationStep.class.getSimpleName());
            Parcelable parcelable = bundle.getParcelable(LmsUiModel.RegistrationInfo.class.getSimpleName());

            if (parcelable != null) {
                update(status, (LmsUiModel.RegistrationInfo) parcelable);
            } else {
                update(status, null);
            }
        } else if (what == RegistrationManager.WHAT_SEND_FINISH) {
            boolean result = bundle.getBoolean("result", false);
            // Set before the callback so that onDestroy does not send a cancel for a registration
            // that already ended.
            mIsFinish = true;
            finishRegistration(result);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Nothing is sent until setInit has stored a device. The device's service type is what lets
     * the manager find its table entry.
     */
    private void sendBroadcastMessage(int what, Bundle bundle) {
        if (mThingsDevice == null) {
            CLog.w(TAG, "sendMessage mTingsDevice is null");
            return;
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "sendMessage what: " + what);
            }
        }

        BroadcastMessanger.getInstance().sendMessage(RegistrationManager.KEY, what, mThingsDevice.getServiceType().getValue(), -1, bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Destroying the fragment before WHAT_SEND_FINISH arrives counts as a cancel. This happens
        // only if setInit ran.
        if (mIsFinish == false && mThingsDevice != null) {
            cancelRegistration();
        }

        BroadcastMessanger.getInstance().unregisterListener(mIBroadcastMessage);
        super.onDestroy();
    }

    public void readyRegistration(Object registrationPrepareInfo) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "readyRegistration RegistrationPrepareInfo: " + registrationPrepareInfo);
        }

        Bundle bundle = new Bundle();
        // Any other argument type leaves the bundle empty. The manager's onReady then receives
        // null.
        if (registrationPrepareInfo instanceof LmsUiModel.RegistrationPrepareInfo) {
            bundle.putParcelable(RegistrationManager.KEY,
                    (LmsUiModel.RegistrationPrepareInfo) registrationPrepareInfo);
        } else if (registrationPrepareInfo instanceof LmsUiModel.RegistrationDeviceInfo) {
            bundle.putParcelable(RegistrationManager.KEY,
                    (LmsUiModel.RegistrationDeviceInfo) registrationPrepareInfo);
        }
        sendBroadcastMessage(RegistrationManager.WHAT_RECV_READY, bundle);
    }

    /**
     * The listener is registered before init(), but mThingsDevice is assigned after it. Any send
     * made from inside init() is therefore dropped.
     */
    public void setInit(ThingsDevice device, String name) {
        BroadcastMessanger.getInstance().registerListener(mIBroadcastMessage);
        init(device, name);
        mThingsDevice = device;
    }

    public void cancelRegistration() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "cancelRegistration");
        }

        sendBroadcastMessage(RegistrationManager.WHAT_RECV_CANCEL, null);
    }

    public void loginResult() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "loginResult");
        }

        sendBroadcastMessage(RegistrationManager.WHAT_RECV_LOGIN_RESULT, null);
    }
}
