package com.lge.lms.things.service.smarttv.remoteSound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;
import com.lge.lms.things.ui.notification.ForegroundServiceManager;
import com.lge.lms.things.ui.notification.NotificationManager;

import org.json.JSONObject;

/**
 * Process-wide singleton that tracks one sound-receiver session, identified by mCurrentDeviceId,
 * plus its foreground notification and broadcast receiver.
 */
public class RemoteSoundManager {
    public static final String ACTION_STOP_REMOTESOUND = "com.lge.lms.things.notification.ACTION_STOP_REMOTESOUND";
    public static final String ACTION_ERROR_REMOTESOUND = "com.lge.lms.things.notification.ACTION_ERROR_REMOTESOUND";
    public static final String EXTRA_DEVICE_ID = "remote.sound.extra.DEVICE_ID";
    public static final String EXTRA_SUB_CATEGORY = "remote.sound.extra.SUB_CATEGORY";

    public interface IRemoteSoundManagerListener {
        void onUpdateFeature(String deviceId, ThingsFeature.SubCategoryValue subCategory, ThingsFeature.PowerValue power);
    }

    public static final String TAG = RemoteSoundManager.class.getSimpleName();

    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private static RemoteSoundManager sInstance = new RemoteSoundManager();
    private Context mContext = null;
    private Handler mMainHandler = null;
    private IRemoteSoundManagerListener mListener = null;
    private ConnectSdkHandler mConnectSdkHandler = null;
    private String mCurrentDeviceId = null;
    private boolean mIsAlreadyMakeErrorNoti = false;

    private RemoteSoundManager() {}

    /**
     * Looks the key up first by the service id derived from deviceId, then by the ConnectSDK
     * device id; returns null if both miss or the discovery store is unavailable.
     */
    private String getClientKey(String deviceId, ConnectableDevice device) {
        if (deviceId == null || device == null) {
            CLog.e(TAG, "getClientKey invalid parameter deviceId: " + deviceId + ", device: " + device);
            return null;
        }

        DiscoveryManager discoveryManager = DiscoveryManager.getInstance();
        if (discoveryManager == null) {
            return null;
        }

        ConnectableDeviceStore store = discoveryManager.getConnectableDeviceStore();
        if (store == null) {
            return null;
        }

        String clientKey = store.getClientKey(ThingsDevice.getServiceId(deviceId));
        if (clientKey == null) {
            clientKey = store.getClientKey(device.getId());
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getClientKey: " + clientKey);
        }

        return clientKey;
    }

    public static RemoteSoundManager getInstance() {
        return sInstance;
    }

    /**
     * Shows at most one error notification per session; the flag is cleared only when the receiver
     * reports onStarted again.
     */
    private void makeErrorNotification() {
        if (mContext == null) {
            CLog.e(TAG, "makeErrorNotification context is null");
            return;
        }

        if (mIsAlreadyMakeErrorNoti == true) {
            return;
        } else {
            mIsAlreadyMakeErrorNoti = true;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeErrorNotification");
        }

        ThingsDevice device = mConnectSdkHandler.getDevice(mCurrentDeviceId);
        if (device != null) {
            String text = mContext.getString(R.string.sp_tv_remote_sound_receiver_checking_network_NORMAL, device.getAlias());
            NotificationManager.getInstance().makeRemoteSoundNotification(device, text, null);
        }
    }

    /**
     * Registers the stop/error receiver before starting the foreground service, so the stop intent
     * in the notification has a listener. SOUND_RECEIVER and SOUND_SENDER get text; other
     * sub-categories pass an empty string.
     */
    private void makeRunningNotification(int subCategory, String deviceId, String deviceAlias) {
        if (mContext == null) {
            CLog.e(TAG, "makeRunningNotification context is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeRunningNotification subCategory: " + subCategory);
        }

        // Limited to this package, so only this app's receiver gets the stop intent.
        Intent intent = new Intent(ACTION_STOP_REMOTESOUND);
        intent.putExtra(EXTRA_SUB_CATEGORY, subCategory);
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        intent.setPackage(mContext.getPackageName());

        registerReceiver();
        String text = "";
        if (subCategory == ThingsFeature.SubCategoryValue.SOUND_RECEIVER.getValue()
                || subCategory == ThingsFeature.SubCategoryValue.SOUND_SENDER.getValue()) {
            text = mContext.getString(R.string.sp_tv_remote_sound_receiver_on_going_notification_NORMAL, deviceAlias);
        }
        ForegroundServiceManager.getInstance().startForgroundService(TAG, intent, text);
    }

    private void registerReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerReceiver");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STOP_REMOTESOUND);
        filter.addAction(ACTION_ERROR_REMOTESOUND);

        // Registering twice or unregistering an unregistered receiver can throw; failures are
        // logged and ignored so notification handling carries on.
        try {
            mContext.registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Clears the notification, stops the service, then drops the receiver; later stop/error
     * broadcasts are ignored until makeRunningNotification registers it again.
     */
    private void stopNotification() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopNotification");
        }

        NotificationManager.getInstance().clearRemoteSoundNotification();
        ForegroundServiceManager.getInstance().stopForgroundService(TAG);
        unregisterReceiver();
    }

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterReceiver");
        }
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "onReceive action: " + action);
                }
                if (ACTION_STOP_REMOTESOUND.equals(action)) {
                    // A missing extra gives -1; what getInstance returns for that is decided by
                    // SubCategoryValue, and anything other than SOUND_RECEIVER or SOUND_SENDER
                    // makes the cancel a no-op.
                    int subCategory = intent.getIntExtra(EXTRA_SUB_CATEGORY, -1);
                    String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);
                    ConnectableDevice device = mConnectSdkHandler.getConnectableDevice(deviceId);
                    cancelRemoteSoundControl(deviceId, device,  ThingsFeature.SubCategoryValue.getInstance(subCategory));
                } else if (ACTION_ERROR_REMOTESOUND.equals(action)) {
                    String deviceId = intent.getStringExtra(EXTRA_DEVICE_ID);

                    // Error broadcasts for any device other than the current session are ignored.
                    if (mCurrentDeviceId != null && mCurrentDeviceId.equals(deviceId)) {
                        NotificationManager.getInstance().clearRemoteSoundNotification();
                    }

                }
            }
        }
    };

    /**
     * SOUND_RECEIVER cancels the receiver and SOUND_SENDER stops the sender's stream for deviceId;
     * any other sub-category, including null, does nothing. A null client key is passed on
     * unchanged.
     */
    public void cancelRemoteSoundControl(String deviceId, ConnectableDevice device, ThingsFeature.SubCategoryValue subCategoryValue) {
        if (deviceId == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "cancelRemoteSoundControl subCategoryValue: " + subCategoryValue);
        }

        String clientKey = getClientKey(deviceId, device);
        if (subCategoryValue == ThingsFeature.SubCategoryValue.SOUND_RECEIVER) {
            SoundReceiver.getInstance().cancelRemoteSound(device, clientKey);
        } else if (subCategoryValue == ThingsFeature.SubCategoryValue.SOUND_SENDER) {
            SoundSender.getInstance().cancelRemoteSound(SoundSender.TAG + "_" + deviceId);
        }
    }

    /**
     * Dispatches TV replies on the worker thread. If initialize has not run, or terminate has,
     * mWorkerHandler is null and the message is dropped silently.
     */
    public void handleMessageFromMobileConnection(ThingsDevice thingsDevice, ConnectableDevice device, JSONObject typeParams) {
        if (thingsDevice == null || device == null || typeParams == null) {
            CLog.e(TAG, "handleMessageFromMobileConnection null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "handleMessageFromMobileConnection typeParams: " + typeParams);
        }

        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String deviceId = thingsDevice.getDeviceId();
                        // getString/getInt throw on missing keys; the catch below logs and drops
                        // the whole message.
                        String command = typeParams.getString("command");

                        if ("streamOutStatus".equals(command)) {
                            String state = typeParams.getString("state");
                            int count = typeParams.getInt("count");
                            SoundReceiver.getInstance().onResultStreamOutStatus(state, count);
                        } else if ("startStreamOut".equals(command)) {
                            // startStreamOut and stopStreamOut replies missing required fields are
                            // skipped rather than forwarded.
                            if (typeParams.has("result") && typeParams.has("addr") && typeParams.has("port")) {
                                String result = typeParams.getString("result");
                                String addr = typeParams.getString("addr");
                                int port = typeParams.getInt("port");
                                SoundReceiver.getInstance().onResultStartStreamOut(result, addr, port);
                            }
                        } else if ("stopStreamOut".equals(command)) {
                            if (typeParams.has("result")) {
                                String result = typeParams.getString("result");
                                SoundReceiver.getInstance().onResultStopStreamOut(result);
                            }
                        } else if ("startStreamOutTrigger".equals(command)) {
                            String clientKey = getClientKey(deviceId, device);
                            SoundReceiver.getInstance().onStartStreamOutTrigger(device, clientKey);
                        } else if ("streamInStatus".equals(command)) {
                            String state = typeParams.getString("state");
                            SoundSender.getInstance().onResultStreamInStatus(state);
                        } else if ("startStreamIn".equals(command)) {
                            String result = typeParams.getString("result");
                            String addr = null;
                            int port = -1;

                            // Without addr and port, the result is still forwarded, with addr null
                            // and port -1.
                            if (typeParams.has("addr") && typeParams.has("port")) {
                                addr = typeParams.getString("addr");
                                port = typeParams.getInt("port");
                                SoundSender.getInstance().onResultStartStreamIn(deviceId, result, addr, port);
                            } else {
                                SoundSender.getInstance().onResultStartStreamIn(deviceId, result, addr, port);
                            }
                        } else if ("stopStreamIn".equals(command)) {
                            SoundSender.getInstance().onResultStopStreamIn(deviceId);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }

    }

    /**
     * Must run before handleMessageFromMobileConnection; the worker handler is set asynchronously,
     * so messages arriving before the thread starts its loop are dropped.
     */
    public void initialize(final Context context, ConnectSdkHandler connectSdkHandler, IRemoteSoundManagerListener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        this.mContext = context;
        this.mConnectSdkHandler = connectSdkHandler;
        mListener = listener;

        Thread workerThread = new Thread() {
            public void run() {
                Looper.prepare(); // must be run before creating the Handler

                mWorkerHandler = new Handler();
                mWorkerLooper  = Looper.myLooper();

                Looper.loop();
            }
        };
        // The name is the literal text, not the TAG constant.
        workerThread.setName("TAG,WorkerThread");
        workerThread.start();


        SoundReceiver.getInstance().initialize(new SoundReceiver.ITvtoMobileManagerListener() {
            @Override
            public void onError() {
                // Listener callbacks act only while a receiver session is current; startReceiver
                // sets it and onStopped clears it.
                if (mCurrentDeviceId == null) {
                    CLog.w(TAG, "ITvtoMobileManagerListener onError current device not exist.");
                } else {
                    makeErrorNotification();
                }
            }

            @Override
            public void onStarted() {
                if (mCurrentDeviceId == null) {
                    CLog.w(TAG, "ITvtoMobileManagerListener onStarted current device not exist.");
                    return;
                }

                if (mListener != null) {
                    mListener.onUpdateFeature(mCurrentDeviceId, ThingsFeature.SubCategoryValue.SOUND_RECEIVER, ThingsFeature.PowerValue.ON);
                }
                ThingsDevice device = mConnectSdkHandler.getDevice(mCurrentDeviceId);
                if (device != null) {
                    makeRunningNotification(ThingsFeature.SubCategoryValue.SOUND_RECEIVER.getValue(), device.getDeviceId(), device.getAlias());
                }
                // Lets the next failure in this session raise an error notification again.
                mIsAlreadyMakeErrorNoti = false;
            }

            @Override
            public void onStopped(ThingsModel.ControlReason controlReason) {
                if (mCurrentDeviceId == null) {
                    CLog.w(TAG, "ITvtoMobileManagerListener onStopped current device not exist.");
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "ITvtoMobileManagerListener onStopped: " + controlReason);
                }
                // An UNKNOWN stop also sends an explicit cancel to the TV, before listeners and
                // notification are updated.
                if (controlReason == ThingsModel.ControlReason.UNKNOWN) {
                    ConnectableDevice device = mConnectSdkHandler.getConnectableDevice(mCurrentDeviceId);
                    cancelRemoteSoundControl(mCurrentDeviceId, device,  ThingsFeature.SubCategoryValue.SOUND_RECEIVER);
                }

                if (mListener != null) {
                    mListener.onUpdateFeature(mCurrentDeviceId, ThingsFeature.SubCategoryValue.SOUND_RECEIVER, ThingsFeature.PowerValue.OFF);
                }

                stopNotification();

                if (controlReason == ThingsModel.ControlReason.MINIMAL_APP || controlReason == ThingsModel.ControlReason.ALREADY_PLAYING) {
                    // setMainHandler must have been called before a stop with one of these
                    // reasons, or this throws on a null handler.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "ITvtoMobileManagerListener onStopped show toast");
                            }
                            Toast.makeText(mContext, mContext.getString(R.string.sp_tv_remote_sound_receiver_stopped_NORMAL), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // Cleared last, so the cancel, listener and notification steps above still see the
                // device id.
                mCurrentDeviceId = null;
            }
        });
    }

    public void setMainHandler(Handler handler) {
        mMainHandler = handler;
    }

    /**
     * Only one receiver session at a time: a request for the same device returns SUCCESS without
     * restarting; a different device's session is cancelled first.
     */
    public ThingsModel.ControlReason startReceiver(ControlHandler controlHandler, String deviceId, ConnectableDevice device, String clientKey) {
        if (mCurrentDeviceId != null) {
            if (mCurrentDeviceId.equals(deviceId)) {
                CLog.w(TAG, "startReceiver already started.");
                return ThingsModel.ControlReason.SUCCESS;
            }

            ConnectableDevice connectableDevice = mConnectSdkHandler.getConnectableDevice(mCurrentDeviceId);
            String tempClientKey = getClientKey(mCurrentDeviceId, connectableDevice);
            SoundReceiver.getInstance().cancelRemoteSound(connectableDevice, tempClientKey);
        }

        // Set before starting so callbacks raised during start see the device; rolled back if
        // start does not return SUCCESS.
        mCurrentDeviceId = deviceId;
        ThingsModel.ControlReason result = SoundReceiver.getInstance().startRemoteSoundControl(controlHandler, deviceId, device, clientKey);

        if (result != ThingsModel.ControlReason.SUCCESS) {
            mCurrentDeviceId = null;
        }

        return result;
    }

    public ThingsModel.ControlReason startRemoteSoundControl(ControlHandler csHandler, String deviceId, ConnectableDevice device, ThingsFeature.SubCategoryValue subCategoryValue) {
        if (csHandler == null || deviceId == null || device == null || subCategoryValue == null) {
            CLog.e(TAG, "startRemoteSoundControl null parameter device: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRemoteSoundControl device: " + deviceId + ", subCategory: " + subCategoryValue);
        }

        // A null or empty key maps to DEVICE_NOT_FOUND before any start is attempted.
        String clientKey = getClientKey(deviceId, device);
        if (TextUtils.isEmpty(clientKey)) {
            CLog.w(TAG, "startRemoteSoundControl clientKey is null");
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (subCategoryValue == ThingsFeature.SubCategoryValue.SOUND_RECEIVER) {
            return startReceiver(csHandler, deviceId, device, clientKey);
        } else {
            return startSender(csHandler, deviceId, device, clientKey);
        }
    }

    /**
     * The sender path does not touch mCurrentDeviceId, and its callbacks still report
     * SOUND_RECEIVER as the feature; its notification carries SOUND_SENDER, so its stop action
     * cancels the sender.
     */
    public ThingsModel.ControlReason startSender(ControlHandler csHandler, String deviceId, ConnectableDevice device, String clientKey) {
        return SoundSender.getInstance().startRemoteSound(csHandler, deviceId, device, clientKey, new SoundSender.ISoundToTvManagerListener() {
            @Override
            public void onStarted() {
                if (mListener != null) {
                    mListener.onUpdateFeature(deviceId, ThingsFeature.SubCategoryValue.SOUND_RECEIVER, ThingsFeature.PowerValue.ON);
                }
                ThingsDevice device = mConnectSdkHandler.getDevice(deviceId);
                if (device != null) {
                    makeRunningNotification(ThingsFeature.SubCategoryValue.SOUND_SENDER.getValue(), device.getDeviceId(), device.getAlias());
                }
            }

            @Override
            public void onStopped() {
                if (mListener != null) {
                    mListener.onUpdateFeature(deviceId, ThingsFeature.SubCategoryValue.SOUND_RECEIVER, ThingsFeature.PowerValue.OFF);
                }
                stopNotification();
            }
        });
    }

    public ThingsModel.ControlReason stopRemoteSoundControl(ControlHandler csHandler, String deviceId, ConnectableDevice device, ThingsFeature.SubCategoryValue subCategoryValue) {
        if (csHandler == null || deviceId == null || device == null || subCategoryValue == null) {
            CLog.e(TAG, "stopRemoteSoundControl null parameter device: " + deviceId);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopRemoteSoundControl device: " + deviceId + ", subCategory: " + subCategoryValue);
        }

        String clientKey = getClientKey(deviceId, device);
        if (TextUtils.isEmpty(clientKey)) {
            CLog.w(TAG, "stopRemoteSoundControl clientKey is null");
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (subCategoryValue == ThingsFeature.SubCategoryValue.SOUND_RECEIVER) {
            return SoundReceiver.getInstance().stopRemoteSoundControl(csHandler, device, clientKey);
        } else {
            return SoundSender.getInstance().stopRemoteSound(csHandler, deviceId, device, clientKey);
        }
    }

    /**
     * Stops the worker loop and drops references; handleMessageFromMobileConnection then does
     * nothing until initialize runs again. The receiver, notification and mCurrentDeviceId are
     * left as they are.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        SoundReceiver.getInstance().terminate();

        mListener = null;
        mConnectSdkHandler = null;
        mContext = null;
    }
}
