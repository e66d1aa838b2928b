package com.lge.lms.things.service.solnolia.t20;
import android.content.Context;
import android.os.Handler;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.local.SolnoliaRegistrationManager;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelStatus;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.JsonHelper;
import java.util.Hashtable;
import java.util.List;

public class T20Service implements IThingsService {
    public static final String TAG;
    
    public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

    private IThingsListener mListener = null;

    private Context mContext = null;

    private Handler mWorkerHandler = null;

    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<String, ThingsDevice>();

    /**
     * Polls the server device list every 10 seconds while any device still reports a status of 2,
     * for at most 180000 ms after creation.
     */
    private class GetDeviceRetryRunnable implements Runnable {
        private boolean mIsExit = false;
        private long mCurrentTime = -1;

        public GetDeviceRetryRunnable() {
            mCurrentTime = System.currentTimeMillis();
        }

        public void exit() {
            mIsExit = true;
        }

        @Override
        public void run() {
            try {
                if (CLog.sIsEnabled)
                    CLog.d(TAG, "GetDeviceRetryRunnable start isExit: " + mIsExit + ", gap: " + (System.currentTimeMillis() - mCurrentTime));

                // Checked before any work so that exit() takes effect even if the runnable is
                // already queued on the handler.
                if (mIsExit)
                    return;

                // give up retrying three minutes after the runnable was created
                if (System.currentTimeMillis() - mCurrentTime > 180000L) {
                    CLog.w(TAG, "GetDeviceRetryRunnable time over: " + (System.currentTimeMillis() - mCurrentTime));
                    return;
                }

                if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                    if (CLog.sIsEnabled)
                        CLog.d(TAG, "GetDeviceRetryRunnable not login");
                    return;
                }

                // Checked again after the login check because exit() may be called from another
                // thread while this one runs.
                if (mIsExit)
                    return;

                @SuppressWarnings("unchecked")
                List<SolnoliaServerInfo.GetDeviceList.Response> deviceList = (List<SolnoliaServerInfo.GetDeviceList.Response>) SolnoliaProxy.getInstance().getDeviceList().get();
                // A null list means the request failed, which differs from an empty list; the
                // known devices are disabled instead of left in their last state.
                if (deviceList == null) {
                    CLog.w(TAG, "getDevicesFromServer getDeviceList fail");
                    disableDevices();
                    return;
                }

                boolean isRegistrationRetry = false;
                // An empty list sets no retry flag, so nothing is reposted.
                if (!deviceList.isEmpty()) {
                    for (SolnoliaServerInfo.GetDeviceList.Response device : deviceList) {
                        int deviceStatus = handleDevice(device);
                        // 2 means the device registration has to be retried
                        if (deviceStatus == 2)
                            isRegistrationRetry = true;
                    }
                }

                // Checked once more after the blocking server call so an exited runnable does not
                // post itself again.
                if (mIsExit)
                    return;

                if (CLog.sIsEnabled)
                    CLog.d(TAG, "GetDeviceRetryRunnable isRegistrationRetry: " + isRegistrationRetry);
                // Reposts this same instance, keeping the original start time, so the three-minute
                // limit covers all retries together.
                if (isRegistrationRetry && mWorkerHandler != null)
                    mWorkerHandler.postDelayed(this, 10000L);
            } catch (Exception e1) {
                CLog.exception(TAG, e1);
            }
        }
    }

    /**
     * Shows a push notification for a device already present in mThingsDevices; codes that map to
     * no message are dropped.
     */
    private class NotificationRunnable implements Runnable {
        private final String mDeviceId;
        private final String mCode;
        private final Boolean mIsCommon;
        private final String mMessageId;

        NotificationRunnable(String deviceId, String code, boolean isCommon, String messageId) {
            mDeviceId = deviceId;
            mCode = code;
            mIsCommon = isCommon;
            mMessageId = messageId;
        }

        @Override
        public void run() {
            if (mDeviceId == null || mCode == null) {
                CLog.w(TAG, "NotificationRunnable null parameter" + " deviceId: " + mDeviceId + ", code: " + mCode);
                return;
            }

            ThingsDevice device = mThingsDevices.get(mDeviceId);
            if (device == null) {
                CLog.w(TAG, "NotificationRunnable device not exist: " + mDeviceId);
                return;
            }

            int resId = SolnoliaModelStatus.getPushMessageFromCode(device.getDeviceType(), mCode, mIsCommon);
            // A negative value means this device type and code have no message, so no notification
            // is shown.
            if (resId < 0) {
                CLog.w(TAG, "NotificationRunnable push message is null.");
                return;
            }

            // The device alias is passed as the format argument of the message string.
            makeNotification(NotificationManager.NOTI_ID_DEVICE, device.getDeviceId(), device, mContext.getString(resId, device.getAlias()));
        }
    }

    /**
     * Applies a reported-state update to a known device, or asks for a full refresh from the
     * server when the update shows the device came back online or the dashboard must be reloaded.
     */
    private class FeatureUpdateRunnable implements Runnable {
        private final String mDeviceId;
        private final long mTimestamp;
        private final JsonObject mData;

        FeatureUpdateRunnable(String deviceId, long timestamp, JsonObject data) {
            mDeviceId = deviceId;
            mTimestamp = timestamp;
            mData = data;
        }

        @Override
        public void run() {

            if (mDeviceId == null || mData == null) {
                CLog.w(TAG, "FeatureUpdateRunnable null parameter" + " mDeviceId: " + mDeviceId + ", mData: " + mData);
                return;
            }

            if (CLog.sIsEnabled)
                CLog.d(TAG, "FeatureUpdateRunnable start: " + mDeviceId);

            ThingsDevice device = mThingsDevices.get(mDeviceId);
            if (device == null) {
                CLog.w(TAG, "FeatureUpdateRunnable device not exist: " + mDeviceId);
                return;
            }

            JsonObject state = JsonHelper.getJsonObject(mData, "state");
            JsonObject reported = JsonHelper.getJsonObject(state, "reported");

            // With no "online" field, the reported values are always applied as features.
            if (!JsonHelper.isNull(reported, "online")) {
                if ("true".equals(JsonHelper.getString(reported, "online"))) {
                    // A DISCONNECTED device going online triggers a full fetch instead of a
                    // partial feature update, and the partial data is not applied.
                    if (device.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                        if (CLog.sIsEnabled)
                            CLog.d(TAG, "FeatureUpdateRunnable changed to online");
                        // The full fetch replaces this update, so setFeatures is skipped.
                        getDevicesFromServer(true);
                        return;
                    }
                } else {
                    JsonObject desired = JsonHelper.getJsonObject(state, "desired");
                    // When a dashboardRefresh value is present, the features are never applied,
                    // even if it is not "true".
                    if (desired != null && !JsonHelper.isNull(desired, "dashboardRefresh")) {
                        if ("true".equals(JsonHelper.getString(desired, "dashboardRefresh"))) {
                            if (CLog.sIsEnabled)
                                CLog.d(TAG, "FeatureUpdateRunnable need to refresh dashboard");
                            getDevicesFromServer(true);
                        }
                        return;
                    }
                }
            }

            SolnoliaModelStatus.setFeatures(device, reported, mTimestamp, mListener);
        }
    }

    /**
     * Receives callbacks from the registration screen and passes each stage on to the
     * ControlHandler as a named prepare event.
     */
    public class RegistrationListener implements RegistrationManager.IRegistration {
        private ControlHandler mControlHandler = null;
        private LmsModel.ApInfo mApInfo = null;
        private boolean mIsReady = false;
        private boolean mIsActivityCreated = false;

        RegistrationListener(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        public LmsModel.ApInfo getApInfo() {
            return mApInfo;
        }

        @Override
        public void onCancel() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onCancel");

            // The registration is cancelled before the control handler, so the handler's cancel
            // runs after registration has stopped.
            SolnoliaRegistrationManager.getInstance().cancelRegistration();
            mControlHandler.cancel();
        }

        @Override
        public void onCreate() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onCreate");
            mIsActivityCreated = true;
            mControlHandler.notifyPrepare("startRegister");
        }

        @Override
        public void onDestroy() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onDestroy");
            mIsActivityCreated = false;
            mControlHandler.notifyPrepare("waitOnDestroy");
        }

        @Override
        public void onLoginResult() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onLoginResult");

            mControlHandler.notifyPrepare("waitLogin");
        }

        @Override
        public void onReady(Object object) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onReady");

            // Only a RegistrationPrepareInfo carries AP details; any other object leaves the
            // previous mApInfo as it was.
            if (object != null && object instanceof LmsUiModel.RegistrationPrepareInfo)
                mApInfo = ((LmsUiModel.RegistrationPrepareInfo) object).apInfo;

            mIsReady = true;
            mControlHandler.notifyPrepare("waitOnReady");
        }

    }
}
