package com.lge.lms.things.service.uplusstb;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.common.CString;
import com.lge.lms.R;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkUtil;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsSupportedDevice;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.uplusstb.discover.AnymoteHandler;
import com.lge.lms.things.service.uplusstb.discover.IDiscover;
import com.lge.lms.things.service.uplusstb.discover.IDiscoverListener;
import com.lge.lms.things.service.uplusstb.discover.MediaRouterHandler;
import com.lge.lms.things.service.uplusstb.discover.StbDevice;
import com.lge.lms.things.service.uplusstb.otap.OneTouchAppProxy;
import com.lge.lms.things.service.uplusstb.otap.OneTouchServiceApi;
import com.lge.lms.things.service.uplusstb.remodio.RemodioPlayer;
import com.lge.lms.things.service.util.PollingManager;
import com.lge.lms.things.ui.activity.RegistrationManager;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.PackageChecker;
import com.lge.lms.util.SttManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class UPlusStbService implements IThingsService {
    public static final String TAG = UPlusStbService.class.getSimpleName();

    // id
    private static final String TAG_ON_READY = "wait_ready";
    private static final String TAG_ON_DESTROY = "wait_destroy";
    private static final String TAG_REMODIO_PLAY = "remodio_play";
    private static final String TAG_VOICE_SEARCH = "voice_search";

    // launch app
    private static final String PACKAGE_NAME_UPLUS = "com.lguplus.alonelisten";

    // result
    private static final int RESULT_ERROR = 1;
    private static final int RESULT_OK = 0;
    private static final int RESULT_UNKNOWN = -1;

    // onetouch
    private static final int ONETOUCH_PORT = 20202;
    private static final String LGTHINGS_VERSION = "1.7";
    private static final String DEVICE_NAME = android.os.Build.MODEL;

    // polling id
    private static final String POLLING_ID_STB_ALIVE = "polling_id_stb_alive";

    // remodio
    private static final int REMODIO_PORT = 50004;

    // timeout
    public static final long TIMEOUT_PERIOD_DISCOVERY = 1000 * 30;
    public static final long TIMEOUT_START_REMODIO = 1000 * 10;

    // key name
    private static final String KEY_DEVICE_AP_BSSID = "key.device.ap.bssid";

    // discover
    private ArrayList<IDiscover> mDiscoverList = new ArrayList<>();
    public static final long TIMEOUT_PERIOD_REGISTER_DISCOVERY = 1000 * 60; // 60sec
    public static final long TIMEOUT_PERIOD_SHORT_DISCOVERY = 1000 * 5; // 5sec
    private DiscoveryRunnable mDiscoveryRunnable = null;

    // thread
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Handler mMainHandler = null;

    // things
    private IThingsListener mListener = null;
    private Context mContext = null;
    private String mRequestId = null;
    private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();
    private Hashtable<String, StbDevice> mStbDevices = new Hashtable<>();
    private String mControlHandlerId = null;
    private String mCurrentIdUsingRemodio = null;

    //launch app
    private String mLaunchAppName = null;
    private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

    @Override
    public void initialize(Context context, IThingsListener listener) {
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize listener: " + listener.hashCode());
        }
        mDiscoverList.clear();
        mDiscoverList.add(new MediaRouterHandler());
        mDiscoverList.add(new AnymoteHandler());

        mContext = context;
        mListener = listener;
        mLaunchAppName = LmsUtil.getAppName(context, PACKAGE_NAME_UPLUS);
        mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, PACKAGE_NAME_UPLUS));

        // The worker looper is created on its own thread, so mWorkerHandler may still be null
        // briefly after initialize returns; callers check for null before posting.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        AwarenessManager.getInstance().registerListener(mAwarenessListener);

        for (IDiscover discover : mDiscoverList) {
            discover.initialize(context, mIDiscoverListener);
        }

        PackageChecker.getInstance().registerListener(PACKAGE_NAME_UPLUS, mCheckPackageChangedListener);
        // Saved devices are restored offline, with only the launch feature, until discovery finds
        // them again.
        restoreDevice();
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Playback is stopped and devices cleared before the discover handlers end, so listeners
        // see each device removed while the service still has its listener.
        stopRemodio();
        clearDevices();

        for (IDiscover discover : mDiscoverList) {
            discover.terminate();
        }

        PackageChecker.getInstance().unregisterListener(PACKAGE_NAME_UPLUS, mCheckPackageChangedListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        // Quitting the looper drops any posted runnables that have not run yet.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
        mContext = null;
        mListener = null;
        mRequestId = null;
    }

    @Override
    public void active(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "active controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.w(TAG, "active not supported");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        controlHandler.finish(reason);
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "inactive controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.w(TAG, "inactive not supported");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        controlHandler.finish(reason);
    }

    @Override
    public boolean isActive() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isActive not supported");
        }
        return false;
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLogin not supported");
        }
        return false;
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "login controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "login not supported");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        controlHandler.finish(reason);
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "logout controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.w(TAG, "logout not supported");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        controlHandler.finish(reason);
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "startLocalDiscovery controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startLocalDiscovery");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        // Discovery results arrive through mIDiscoverListener; the handler is finished right away
        // with UNKNOWN in every case.
        try {
            for (IDiscover discover : mDiscoverList) {
                discover.startLocalDiscovery(TIMEOUT_PERIOD_DISCOVERY);
            }
        } finally {
            controlHandler.finish(reason);
        }
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (controlHandler == null) {
            CLog.w(TAG, "stopLocalDiscovery controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopLocalDiscovery");
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        try {
            for (IDiscover discover : mDiscoverList) {
                discover.stopLocalDiscovery();
            }
        } finally {
            controlHandler.finish(reason);
        }
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery");
        }

        // Only the last non-MediaRouter handler's state is kept; with the two handlers added in
        // initialize this is the Anymote one.
        boolean isMediaRouteDiscovery = false;
        boolean isAnyMoteDiscovery = false;
        for (IDiscover discover : mDiscoverList) {
            if (discover instanceof MediaRouterHandler) {
                isMediaRouteDiscovery = discover.isLocalDiscovery();
            } else {
                isAnyMoteDiscovery = discover.isLocalDiscovery();
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isLocalDiscovery isMediaRouteDiscovery: " + isMediaRouteDiscovery
                    + ", isAnyMoteDiscovery: " + isAnyMoteDiscovery);
        }

        return isMediaRouteDiscovery || isAnyMoteDiscovery;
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
        return mThingsDevices.get(id);
    }

    @Override
    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices");
        }
        // Returns a snapshot at once; registered online devices get a throttled power refresh
        // later on the worker thread.
        final ArrayList<ThingsDevice> result = new ArrayList<>(mThingsDevices.values());
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (ThingsDevice device : result) {
                        if (device.isRegistered() && device.isOnline()) {
                            updateFeatures(device);
                        }
                    }
                }
            });
        }
        return result;
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String id, ComponentName componentName) {
        if (controlHandler == null) {
            CLog.w(TAG, "registerDevice controlHandler is null");
            return;
        }
        // Only one registration runs at a time; a new request while the previous handler is
        // neither cancelled nor finished is cancelled at once and not started.
        ControlHandler lastControlHandler = ControlManager.getInstance().getControlHandler(mControlHandlerId);
        if (lastControlHandler != null  && (!lastControlHandler.isCanceled() && !lastControlHandler.isFinished())) {
            CLog.w(TAG, "registerDevice current request canceled");
            controlHandler.cancel();
            return;
        }
        mControlHandlerId = controlHandler.getId();

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerDevice deviceId: " + id + ", componentName: " + componentName);
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        ThingsDevice thingsDevice = null;
        try {
            thingsDevice = mThingsDevices.get(id);
            // A supported-device id is a model template, not a discovered box; the real device is
            // found by model name later in findDevice.
            boolean matchedToSupportedDevice = SupportedDeviceManager.getInstance().isSupportedDeviceId(id);
            if (thingsDevice == null && !matchedToSupportedDevice) {
                CLog.w(TAG, "registerDevice device not founded deviceId: " + id);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (matchedToSupportedDevice) {
                ThingsSupportedDevice supportedDevice = SupportedDeviceManager.getInstance()
                        .getDevice(SupportedDeviceManager.getModelName(id));
                if (supportedDevice != null && supportedDevice.getServiceType() != null) {
                    thingsDevice = supportedDevice.getThingsDevice();
                }
            }

            if (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
                RegistrationListener registrationUIListener = new RegistrationListener(controlHandler);
                RegistrationManager.getInstance().startRegistration(mContext,
                        thingsDevice, null, componentName, registrationUIListener);

                // Waits up to 5 seconds for the registration activity's onCreate unless it already
                // arrived during startRegistration.
                if (!registrationUIListener.mIsActivityCreated) {
                    controlHandler.waitPrepare(5000L, "onCreate");
                }

                if (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
                    if (!registrationUIListener.mIsActivityCreated) {
                        CLog.e(TAG, "registerDevice registration activity not created");
                    } else if (matchedToSupportedDevice) {
                        ThingsDevice foundDevice = findDevice(controlHandler, thingsDevice, registrationUIListener);
                        if (foundDevice == null) {
                            CLog.e(TAG, "registerDevice findDevice is failed: " + id);
                            reason = ThingsModel.ControlReason.TIME_OUT;
                        } else {
                            // When the selected box's id differs from the requested template id,
                            // the listener is told that the id changed.
                            if (!id.equals(foundDevice.getDeviceId())) {
                                if (mListener != null) {
                                    mListener.onDeviceChanged(ThingsModel.ServiceType.U_PLUS_STB,
                                            id, foundDevice.getDeviceId());
                                }
                            }
                            thingsDevice = foundDevice;

                            LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
                            // Step 3 follows step 2, which findDevice posts while it lists
                            // candidates.
                            registrationStep.step = 3;
                            RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.U_PLUS_STB,
                                    registrationStep, null);
                            NotificationManager.getInstance().clearRegistrationNotification(thingsDevice.getDeviceId());

                            if (checkRegisteredDevice(thingsDevice)) {
                                reason = ThingsModel.ControlReason.SUCCESS;
                            } else {
                                reason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
                            }
                        }
                    } else {
                        if (checkRegisteredDevice(thingsDevice)) {
                            reason = ThingsModel.ControlReason.SUCCESS;
                        } else {
                            reason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
                        }
                    }

                    if (reason == ThingsModel.ControlReason.SUCCESS) {
                        notiDeviceUpdated(thingsDevice);
                    }
                }
            }
        } catch (Exception e) {
            reason = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        } finally {
            // Cancelling wins over any earlier result: the device is unregistered and the result
            // becomes CANCELED, even after a successful check.
            if (controlHandler.isCanceled()) {
                makeUnregisteredDevice(thingsDevice);
                reason = ThingsModel.ControlReason.CANCELED;
            }

            RegistrationManager.getInstance().finishRegistration(ThingsModel.ServiceType.U_PLUS_STB,
                    (reason==ThingsModel.ControlReason.SUCCESS));

            // Gives the registration activity up to 1 second to report onDestroy before the
            // handler finishes.
            controlHandler.waitPrepare(1000L, TAG_ON_DESTROY);

            // Any result other than SUCCESS leaves the device unregistered, even when
            // checkRegisteredDevice had set it.
            if (reason != ThingsModel.ControlReason.SUCCESS && thingsDevice != null) {
                thingsDevice.setIsRegistered(false);
            }
            controlHandler.finish(reason);
        }
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String id) {
        if (controlHandler == null) {
            CLog.w(TAG, "unregisterDevice controlHandler is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterDevice");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        try {
            // Playback is stopped first if the device being unregistered is the one currently
            // using remote sound.
            if (mCurrentIdUsingRemodio != null && mCurrentIdUsingRemodio.equals(id)) {
                // stop remodio
                stopRemodio();
            }

            ThingsDevice thingsDevice = mThingsDevices.get(id);
            if (thingsDevice != null) {
                makeUnregisteredDevice(thingsDevice);
                StbDevice stbDevice = mStbDevices.get(thingsDevice.getServiceId());
                // A box still found on the network stays in the list as unregistered under its
                // discovered name; one no longer found is removed.
                if (stbDevice == null) {
                    notiDeviceRemoved(id);
                } else {
                    thingsDevice.setAlias(stbDevice.name);//alias
                    notiDeviceUpdated(thingsDevice);
                }
                reason = ThingsModel.ControlReason.SUCCESS;
            } else {
                // An id not in memory is still removed from the stored devices so that a stale
                // saved entry does not come back.
                DeviceManager.getInstance().removeDevice(id);
                CLog.w(TAG, "unregisterDevice device not founded deviceId: " + id);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
            }
        } finally {
            controlHandler.finish(reason);
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String id, String alias) {
        if (controlHandler == null) {
            CLog.w(TAG, "renameDevice controlHandler is null");
            return;
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        try {
            ThingsDevice thingsDevice = mThingsDevices.get(id);
            if (thingsDevice == null) {
                CLog.w(TAG, "renameDevice not found device: " + id);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "renameDevice " + thingsDevice.getName() + " -> " + alias);
            }
            thingsDevice.setAlias(alias);//alias
            notiDeviceUpdated(thingsDevice);
            DeviceManager.getInstance().updateDevice(thingsDevice);
            reason = ThingsModel.ControlReason.SUCCESS;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            controlHandler.finish(reason);
        }
    }

    @Override
    public void control(ControlHandler controlHandler, String id, ThingsFeature.Feature feature) {
        if (controlHandler == null) {
            CLog.w(TAG, "control controlHandler is null");
            return;
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;
        try {
            ThingsDevice thingsDevice = mThingsDevices.get(id);
            if (thingsDevice == null) {
                CLog.w(TAG, "control device not found deviceId: " + id);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            // Launch opens the app on this phone and needs no box address, so it is handled before
            // the IP lookup.
            if (feature.getId().equals("feature.launch")) {
                reason = doLaunchControl();
                return;
            }

            StbDevice stbDevice = mStbDevices.get(thingsDevice.getServiceId());
            String ipAddress = (stbDevice!=null)?stbDevice.ipAddress:null;
            if (ipAddress == null) {
                CLog.w(TAG, "control device ipAddress is null: " + id);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "control " + feature.getId() + " deviceId: " + id);
            }
            if (feature.getId().equals("feature.remote.sound")) {
                reason = playRemodio(controlHandler, ipAddress, thingsDevice, ((ThingsFeature.RemoteSound)feature).getValue());
                return;
            }

            switch (feature.getId()) {
            case "feature.power":
                reason = doPowerControl(ipAddress, thingsDevice, ((ThingsFeature.Power)feature).getValue());
                break;
            case "feature.voice.search":
                if (((ThingsFeature.VoiceSearch)feature).getValue() == ThingsFeature.PowerValue.ON) {
                    reason = doVoiceSearch(controlHandler, ipAddress, thingsDevice);
                } else {
                    CLog.w(TAG, "control voice search off");
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
                break;
            case "feature.updown.volume":
                // Up is value 1; any other value sends the down key.
                int volumeKeyCode = (((ThingsFeature.VolumeUpDown)feature).getValue().getValue()==1)
                        ?24:25;
                if (OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT, volumeKeyCode, null)) {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
                break;
            case "feature.updown.channel":
                int channelKeyCode = (((ThingsFeature.ChannelUpDown)feature).getValue().getValue()==1)
                        ?166:167;
                if (OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT, channelKeyCode, null)) {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
                break;
            case "feature.keycontrol": {
                int keyCode = ((ThingsFeature.KeyControl)feature).getValue();
                if (OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT, keyCode, null)) {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
            }
            break;
            default:
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                break;
            }
        } finally {
            // Cancellation overrides whatever result the branches set.
            controlHandler.finish(controlHandler.isCanceled()?ThingsModel.ControlReason.CANCELED:reason);
        }
    }

    private ThingsModel.ControlReason playRemodio(ControlHandler controlHandler, String ipAddress,
            ThingsDevice thingsDevice, ThingsFeature.PowerValue powerValue) {

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        try {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "playRemodio request: " + powerValue);
            }
            // Any value other than ON is treated as a stop request and always succeeds.
            if (powerValue != ThingsFeature.PowerValue.ON) {
                stopRemodio();
                reason = ThingsModel.ControlReason.SUCCESS;
                return reason;
            }

            // remodio wired/wireless earphone check
            if (checkHardwareEarphoneConnected(thingsDevice.getServiceId())) {
                CLog.w(TAG, "playRemodio remodio hardware earphone connected");
                reason = ThingsModel.ControlReason.ACCESS_DENIED;
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
                return reason;
            }

            // Only one device plays remote sound at a time: the current player is stopped, given
            // 300 ms, and its feature is set OFF without a toast before the new one starts.
            ThingsDevice thingsDeviceUsingRemodio = null;
            if (mCurrentIdUsingRemodio != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "playRemodio stop player: " + mCurrentIdUsingRemodio);
                }
                thingsDeviceUsingRemodio = mThingsDevices.get(mCurrentIdUsingRemodio);
                stopRemodio();
                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
                if (thingsDeviceUsingRemodio != null) {
                    updateRemoteSoundFeatureOff(thingsDeviceUsingRemodio.getDeviceId(), false);
                }
            }

            // Preset so that a timeout of TIMEOUT_START_REMODIO (10 s) with no listener callback
            // leaves reason UNKNOWN.
            controlHandler.setData("PLAY_RESULT", RESULT_UNKNOWN);
            RemodioPlayerListener playerListener = new RemodioPlayerListener(thingsDevice.getServiceId(), controlHandler);
            RemodioPlayer.getsInstance().startRemodioPlayer(thingsDevice.getServiceId(),
                    REMODIO_PORT, ipAddress, playerListener);

            controlHandler.waitPrepare(TIMEOUT_START_REMODIO, TAG_REMODIO_PLAY);

            if (!controlHandler.isCanceled()) {
                // A stop callback also writes RESULT_UNKNOWN, which likewise leaves reason
                // UNKNOWN.
                int playResult = (int) controlHandler.getData("PLAY_RESULT");
                if (playResult == RESULT_OK) {
                    reason = ThingsModel.ControlReason.SUCCESS;
                    mCurrentIdUsingRemodio = thingsDevice.getDeviceId();
                } else if (playResult == RESULT_ERROR) {
                    OneTouchServiceApi.RemodioPlayCount.Response response = OneTouchAppProxy.getsInstance()
                            .getPlayCount(ipAddress, ONETOUCH_PORT);
                    if (response != null) {
                        // On a play failure the box's play count tells them apart: 3 or more gives
                        // CAPACITY_FULL, otherwise UNKNOWN, and no reply gives
                        // DEVICE_NOT_RESPONSE.
                        if (response.playCount >= 3) {
                            // capacity full
                            reason = ThingsModel.ControlReason.CAPACITY_FULL;
                        } else {
                            reason = ThingsModel.ControlReason.UNKNOWN;
                        }
                    } else {
                        CLog.w(TAG, "playRemodio get play count failed");
                        reason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
                    }
                }
            } else {
                reason = ThingsModel.ControlReason.CANCELED;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Only success sets the feature to powerValue and notifies; on failure the feature
            // keeps its old value.
            if (reason == ThingsModel.ControlReason.SUCCESS) {
                ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.remote.sound");
                if (feature != null) {
                    ThingsFeature.RemoteSound remoteSound = (ThingsFeature.RemoteSound) feature;
                    remoteSound.setValue(powerValue);
                    if (mListener != null) {
                        mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.U_PLUS_STB, thingsDevice.getDeviceId(), remoteSound);
                    }
                }
            }
        }
        return reason;
    }

    private ThingsModel.ControlReason doPowerControl(String ipAddress, ThingsDevice thingsDevice, ThingsFeature.PowerValue updateValue) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doPowerControl device: " + thingsDevice.getDeviceId() + ", updateValue: " + updateValue);
        }

        // SUCCESS is kept even when the read-back fails or throws; only a failed key send gives
        // DEVICE_NOT_RESPONSE.
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.SUCCESS;
        try {
            boolean isOk = OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT,
                    26, null);
            // The power key toggles the box, so updateValue is not sent; the resulting state is
            // read back, with one retry after 1 second if the first read saw no change.
            if (isOk) {
                // check the result
                if (!updatePowerFeature(ipAddress, thingsDevice, true)) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                    updatePowerFeature(ipAddress, thingsDevice, true);
                }
            } else {
                reason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return reason;
    }

    private ThingsModel.ControlReason doVoiceSearch(final ControlHandler controlHandler, String ipAddress, ThingsDevice thingsDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doVoiceSearch");
        }
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Voice search needs the microphone from API 23 on; without the runtime grant it stops
            // here before any key is sent to the box.
            if (mContext.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                CLog.e(TAG, "doVoiceSearch permission fail");
                return ThingsModel.ControlReason.ACCESS_DENIED;
            }
        }

        ThingsFeature.Feature feature = thingsDevice.getFeatures().get("feature.voice.search");
        if (feature != null) {
            ThingsFeature.VoiceSearch voiceSearch = (ThingsFeature.VoiceSearch) feature;
            voiceSearch.setValue(ThingsFeature.PowerValue.ON);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.U_PLUS_STB, thingsDevice.getDeviceId(), voiceSearch);
            }
        }
        try {
            boolean isOk = OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT,
                    OneTouchServiceApi.SendKeyCode.KEYCODE_UPLUS_SEARCH, null);
            if (isOk) {
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
                // start stt
                controlHandler.setData("STT_RESULT", "");
                SttManager.getInstance().start(new SttManager.ISttManager() {
                    @Override
                    public void onResult(boolean isOk, ArrayList<String> data) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "doVoiceSearch result: " + isOk + ", data: " + data);
                        }
                        if (isOk && data != null && !data.isEmpty()) {
                            String result = data.get(0);
                            if (result != null) {
                                controlHandler.setData("STT_RESULT", result);
                            } else {
                                controlHandler.setData("STT_RESULT", "");
                            }
                        }
                        controlHandler.notifyPrepare(TAG_VOICE_SEARCH);
                    }
                });

                // Waits up to 24 hours (86400000 ms) for the speech result; it ends early on
                // notifyPrepare from the STT callback or when the handler is cancelled.
                controlHandler.waitPrepare(86400000L, TAG_VOICE_SEARCH);
                if (controlHandler.isCanceled()) {
                    reason = ThingsModel.ControlReason.CANCELED;
                } else {
                    String sttResult = (String) controlHandler.getData("STT_RESULT");
                    if (TextUtils.isEmpty(sttResult)) {
                        reason = ThingsModel.ControlReason.CANCELED;
                    } else {
                        // The same key code is sent twice: first with no text to open voice search
                        // on the box, then with the recognized text. Key 23 afterwards is only
                        // sent after a 1 second pause.
                        isOk = OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT, OneTouchServiceApi.SendKeyCode.KEYCODE_UPLUS_SEARCH, sttResult);
                        if (isOk) {
                            try {
                                Thread.sleep(1000);
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                            OneTouchAppProxy.getsInstance().sendKeyCode(ipAddress, ONETOUCH_PORT,
                                    23, null);
                            reason = ThingsModel.ControlReason.SUCCESS;
                        } else {
                            reason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
                        }
                    }
                }
            } else {
                reason = ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Voice search is always reported as OFF again when this method ends, on success,
            // failure or exception, matching the ON reported before the key send.
            if (feature != null) {
                ThingsFeature.VoiceSearch voiceSearch = (ThingsFeature.VoiceSearch) feature;
                voiceSearch.setValue(ThingsFeature.PowerValue.OFF);
                if (mListener != null) {
                    mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.U_PLUS_STB, thingsDevice.getDeviceId(), voiceSearch);
                }
            }
        }

        return reason;
    }

    private ThingsModel.ControlReason doLaunchControl() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "doLaunchControl");
        }
        try {
            Intent intent = LmsUtil.getOpenApplicationIntent(mContext, PACKAGE_NAME_UPLUS, null, null, null);
            LmsUtil.openApplication(mContext, intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return ThingsModel.ControlReason.SUCCESS;
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount not supported");
        }
        return null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    public void setMainHandler(Handler handler) {
        mMainHandler = handler;
        for (IDiscover discover : mDiscoverList) {
            discover.setMainHandler(handler);
        }
    }

    private IDiscoverListener mIDiscoverListener = new IDiscoverListener() {
        @Override
        public void onDeviceAdded(StbDevice stbDevice) {
            if (stbDevice == null) {
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceAdded stbDevice: " + stbDevice.id
                        + ", ipAddress: " + stbDevice.ipAddress + ", port: " + stbDevice.port);
            }
            addStbDevice(stbDevice);
        }

        @Override
        public void onDeviceRemoved(String id) {
            if (id == null) {
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceRemoved deviceId: " + id);
            }
            removeStbDevice(id);
        }

        @Override
        public void onDeviceUpdated(StbDevice stbDevice) {
            if (stbDevice == null) {
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onDeviceUpdated stbDevice: " + stbDevice.id);
            }
            updateStbDevice(stbDevice);
        }
    };

    private void addStbDevice(StbDevice stbDevice) {
        // Hashtable.contains checks values, not keys, so this only catches the very same StbDevice
        // instance already stored; a new object with an id already present falls through and
        // replaces the stored entry under that id.
        if (mStbDevices.contains(stbDevice)) {
            CLog.w(TAG, "addStbDevice StbDevice already added: " + stbDevice.id);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "addStbDevice device: " + stbDevice.id);
        }
        synchronized (mStbDevices) {
            mStbDevices.put(stbDevice.id, stbDevice);
        }

        ThingsDevice thingsDevice = mThingsDevices.get(
                ThingsDevice.getDeviceId(ThingsModel.ServiceType.U_PLUS_STB, stbDevice.id));
        if (thingsDevice == null) {
            ThingsDevice newThingsDevice = convertThingsDevice(stbDevice);
            notiDeviceAdded(newThingsDevice);
        } else {
            thingsDevice.setIsOnline(true);
            thingsDevice.setIsLocal(true);
            if (thingsDevice.isRegistered()
                    && thingsDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTED) {
                if (checkRegisteredDevice(thingsDevice)) {
                    notiDeviceUpdated(thingsDevice);
                }
            }
        }
    }

    private void removeStbDevice(String id) {
        if (id == null) {
            CLog.e(TAG, "removeStbDevice null parameter");
            return;
        }

        StbDevice stbDevice;
        ThingsDevice thingsDevice = null;

        synchronized (mStbDevices) {
            stbDevice = mStbDevices.remove(id);
        }

        if (stbDevice != null) {
            thingsDevice = mThingsDevices.get(
                    ThingsDevice.getDeviceId(ThingsModel.ServiceType.U_PLUS_STB, stbDevice.id));
        }

        if (thingsDevice == null) {
            CLog.w(TAG, "removeStbDevice device is null");
            return;
        }

        // A box that leaves the network also stops its remote sound playback.
        if (mCurrentIdUsingRemodio != null && mCurrentIdUsingRemodio.equals(thingsDevice.getDeviceId())) {
            // stop remodio
            stopRemodio();
        }

        // A registered device stays listed but offline, with only the launch feature; an
        // unregistered one is dropped.
        if (thingsDevice.isRegistered()) {
            initDevice(thingsDevice);
            notiDeviceUpdated(thingsDevice);
        } else {
            notiDeviceRemoved(thingsDevice.getDeviceId());
        }
    }

    private void removeStbDevices() {
        List<StbDevice> stbDevices;
        synchronized (mStbDevices) {
            stbDevices = new ArrayList<>(mStbDevices.values());
        }

        for (StbDevice stbDevice : stbDevices) {
            removeStbDevice(stbDevice.id);
        }
    }

    private boolean checkHardwareEarphoneConnected(String id) {
        StbDevice stbDevice = mStbDevices.get(id);
        if (stbDevice == null) {
            CLog.w(TAG, "checkHardwareEarphoneConnected device not exist");
            return false;
        }

        OneTouchServiceApi.RemodioReadyStatus.Response response;
        response = OneTouchAppProxy.getsInstance().getReadyStatus(stbDevice.ipAddress, ONETOUCH_PORT);
        // A null reply counts as connected, so callers treat an unreachable box as unable to play
        // remote sound.
        if (response == null || response.mIsConnectedEarPhone) {// remodio hardware connected
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkHardwareEarphoneConnected remodio hardware earphone connected");
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Registration needs the box's IP from discovery, then a successful pairing, a 1 s pause, a
     * remote-sound start and another 1 s pause; any failure returns false and leaves the device
     * unchanged.
     */
    private boolean checkRegisteredDevice(ThingsDevice device) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "checkRegisteredDevice device: " + device.getDeviceId());
        }
        boolean result = false;

        StbDevice stbDevice = mStbDevices.get(device.getServiceId());
        String ipAddress = (stbDevice!=null)?stbDevice.ipAddress:null;
        if (ipAddress == null) {
            CLog.w(TAG, "checkRegisteredDevice ipAddress is null");
            return result;
        }

        boolean isOk = OneTouchAppProxy.getsInstance().pairingSTB(ipAddress, ONETOUCH_PORT, DEVICE_NAME, LGTHINGS_VERSION);
        if (!isOk) {
            CLog.w(TAG, "checkRegisteredDevice pairing failed");
            return result;
        }
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
        isOk = OneTouchAppProxy.getsInstance().startRemodio(ipAddress, ONETOUCH_PORT);
        if (!isOk) {
            CLog.w(TAG, "checkRegisteredDevice start remodio fail");
            return result;
        }
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        // The shared alive poll is started only once for all connected boxes; clearDevices and
        // onStopListening stop it.
        if (!PollingManager.getInstance().isPolling(POLLING_ID_STB_ALIVE)) {
            PollingManager.getInstance().startPolling(POLLING_ID_STB_ALIVE, mPollingManagerListener, null);
        }

        // State is set to registered and connected before the features are built, and the power
        // value is read without notifying; callers notify afterwards.
        device.setIsRegistered(true);
        device.setConnectionState(ThingsModel.ConnectionState.CONNECTED);
        device.setDetailState(ThingsModel.DetailState.UNKNOWN);
        setFeatures(device);
        updatePowerFeature(ipAddress, device, false);

        // The alias is worked out before the device is stored, so the stored copy keeps the
        // numbered alias.
        device.setAlias(getCheckAlias(device));
        storeDevice(device);
        result = true;
        return result;
    }

    /**
     * Reads the number inside the last "(" ... ")" of an alias, e.g. "Box(2)" gives 2; any parse
     * failure, such as a missing ")" or non-digits, is logged and gives 0.
     */
    private int getNumbering(String alias) {
        try {
            if (alias.contains("(")) {
                int index1 = alias.lastIndexOf("(");
                int index2 = alias.lastIndexOf(")");
                return Integer.parseInt(alias.substring(index1 + 1, index2));
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return 0;
    }

    private String getCheckAlias(ThingsDevice thingsDevice) {
        int numbering = 0;
        String name = thingsDevice.getName();
        synchronized (mThingsDevices) {
            for (ThingsDevice device : mThingsDevices.values()) {
                if (device.isRegistered() && !device.equals(thingsDevice)
                        && device.getModelName().equals(thingsDevice.getModelName())) {
                    // Only registered devices of the same model whose alias contains this device's
                    // name count. Example: aliases "Box" and "Box(2)" give numbering 3, so the new
                    // alias becomes "Box(3)".
                    if (device.getAlias().contains(name)) {
                        int temp = getNumbering(device.getAlias());
                        // An alias without a number yields 0, so numbering becomes at least 1 and
                        // the new alias gets "(1)".
                        if (temp >= numbering) {
                            numbering = ++temp;
                        }
                    }
                }
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getCheckAlias name: " + name + ": " + numbering);
        }
        if (numbering > 0) {
            return name + "(" + numbering + ")";
        } else {
            return name;
        }
    }

    private ThingsDevice convertThingsDevice(StbDevice stbDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "convertThingsDevice");
        }
        ThingsDevice thingsDevice = new ThingsDevice(ThingsModel.ServiceType.U_PLUS_STB,
                stbDevice.id,
                ThingsModel.DeviceType.STB,
                stbDevice.name,
                stbDevice.modelName,
                stbDevice.modelName,
                stbDevice.name);

        thingsDevice.setIsLocal(true);
        thingsDevice.setIsOnline(true);
        thingsDevice.setIsSupportRegister(true);
        thingsDevice.setIsRegistered(false);
        return thingsDevice;
    }

    /**
     * Returns unregistered local devices whose model name is exactly modelName; the list stops
     * filling once the handler is finished, and it is null on a null parameter.
     */
    private List<ThingsDevice> doFindDevice(ControlHandler controlHandler, String modelName,
            ArrayList<String> thingsDeviceIdList) {
        if (controlHandler == null || modelName == null || thingsDeviceIdList == null) {
            CLog.e(TAG, "doFindDevice null parameter");
            return null;
        }

        ThingsDevice thingsDevice;
        List<ThingsDevice> thingsDevices = new ArrayList<>();
        for (String thingsDeviceId : thingsDeviceIdList) {
            if (controlHandler.isFinished()) {
                return thingsDevices;
            }

            thingsDevice = mThingsDevices.get(thingsDeviceId);
            if (thingsDevice == null) {
                CLog.w(TAG, "doFindDevice thingsDevice is null skipped");
                continue;
            }
            if (thingsDevice.isLocal() && !thingsDevice.isRegistered()) {
                if (thingsDevice.getModelName().equals(modelName)) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "doFindDevice found: " + modelName);
                    }
                    thingsDevices.add(thingsDevice);
                }
            } else {
                CLog.w(TAG, "doFindDevice device: " + thingsDevice.getDeviceId()
                        + ", isLocal: " + thingsDevice.isLocal()
                        + " , isRegistered: " + thingsDevice.isRegistered());
            }
        }

        return thingsDevices;
    }

    /**
     * Runs a 60 second discovery and polls every 3 seconds until one candidate matches, the UI
     * selects one, the handler is cancelled or finished, or the scan times out; returns null
     * unless a device is found. Discovery and the Wi-Fi listener are always undone in finally.
     */
    private ThingsDevice findDevice(ControlHandler controlHandler, ThingsDevice device,
            final RegistrationListener registrationUIListener) {
        if (controlHandler == null || device == null) {
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "findDevice device: " + device.getServiceId());
        }

        String modelName = CString.subStr(device.getModelName());
        NetworkManager.INetworkManager networkListener = new NetworkManager.INetworkManager() {
            @Override
            public void onNetworkConnectionStatusChanged(LmsModel.NetworkType type, LmsModel.ConnectionState state) {
                if (type == LmsModel.NetworkType.WIFI) {
                    if (state == LmsModel.ConnectionState.CONNECTED) {
                        for (IDiscover discover : mDiscoverList) {
                            discover.startLocalDiscovery(TIMEOUT_PERIOD_DISCOVERY);
                        }
                    }
                }
            }

            @Override
            public void onNetworkOnOffStatusChanged(LmsModel.NetworkType type, LmsModel.OnOffStatus onOffStatus) {

            }
        };
        NetworkManager.getInstance().registerListener(networkListener);

        try {
            List<ThingsDevice> thingsDevices;
            long startFindTime = System.currentTimeMillis();
            for (IDiscover discover : mDiscoverList) {
                discover.startLocalDiscovery(TIMEOUT_PERIOD_REGISTER_DISCOVERY);
            }

            ArrayList<String> thingsDeviceIdList = new ArrayList<>();

            int lastFounded = -1;
            boolean isFound = true;
            // Gives discovery 3 seconds to report devices before the first match attempt.
            controlHandler.waitPrepare(3000L, "find_first_wait");

            while (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
                thingsDeviceIdList.clear();
                thingsDeviceIdList.addAll(mThingsDevices.keySet());

                thingsDevices = doFindDevice(controlHandler, modelName, thingsDeviceIdList);
                if (thingsDevices != null) {
                    // isFound is true when zero or two or more candidates match; only in those
                    // cases does the one-minute scan timeout apply, while exactly one match
                    // returns straight away below.
                    isFound = thingsDevices.size() == 0 ? true : thingsDevices.size() >= 2 ? true : false;
                    if (thingsDevices.size() == 1) {
                        return thingsDevices.get(0);
                    }
                    else if (thingsDevices.isEmpty() || thingsDevices.size() >= 2) {
                        // The registration UI is updated only when the number of candidates
                        // changes, starting from -1 so the first pass always reports, even with
                        // zero matches.
                        if (thingsDevices.size() != lastFounded) {
                            final ArrayList<LmsUiModel.RegistrationDeviceInfo> registrationDeviceInfos
                                    = new ArrayList<>();
                            for (ThingsDevice candidate : thingsDevices) {
                                LmsUiModel.RegistrationDeviceInfo registrationDeviceInfo = new LmsUiModel.RegistrationDeviceInfo();
                                registrationDeviceInfo.id = candidate.getDeviceId();
                                registrationDeviceInfo.name = candidate.getName();
                                registrationDeviceInfos.add(registrationDeviceInfo);
                            }

                            LmsUiModel.RegistrationInfo registrationInfo = new LmsUiModel.RegistrationInfo();
                            registrationInfo.deviceInfos = registrationDeviceInfos;

                            LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
                            registrationStep.step = 2;
                            RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.U_PLUS_STB,
                                    registrationStep, registrationInfo);
                            lastFounded = thingsDevices.size();
                        }
                    }
                }

                controlHandler.waitPrepare(3000L, "find_wait");
                // A device picked in the registration UI (set by onReady) wins over the scan
                // result; the returned value is null if that id has since left mThingsDevices.
                if (registrationUIListener.getDeviceId() != null) {
                    return mThingsDevices.get(registrationUIListener.getDeviceId());
                }

                if (isFound) {
                    long current = System.currentTimeMillis();
                    // TIMEOUT_PERIOD_REGISTER_DISCOVERY is 60000 ms, so the search loop gives up
                    // about 60 seconds after the start time taken before the first 3 second wait.
                    if (current - startFindTime > TIMEOUT_PERIOD_REGISTER_DISCOVERY*1/*minutes*/) {
                        CLog.w(TAG, "findDevice scan time out");
                        break;
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            try {
                for (IDiscover discover : mDiscoverList) {
                    discover.stopLocalDiscovery();
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            NetworkManager.getInstance().unregisterListener(networkListener);
        }
        return null;
    }

    private void clearDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearDevices");
        }
        synchronized (mStbDevices) {
            mStbDevices.clear();
        }

        ArrayList<String> thingsDeviceIdList;
        synchronized (mThingsDevices) {
            thingsDeviceIdList = new ArrayList<>(mThingsDevices.keySet());
            mThingsDevices.clear();
        }

        if (mListener != null) {
            for (String id : thingsDeviceIdList) {
                mListener.onDeviceRemoved(ThingsModel.ServiceType.U_PLUS_STB, id);
            }
        }
        PollingManager.getInstance().stopPolling(POLLING_ID_STB_ALIVE);
    }

    private void notiDeviceAdded(@NonNull ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "notiDeviceAdded null parameter");
            return;
        }

        synchronized (mThingsDevices) {
            mThingsDevices.put(device.getDeviceId(), device);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceAdded id: " + device.getDeviceId()
                    + ", deviceType: " + device.getDeviceType()
                    + ", name:" + device.getName()
                    + ", modelName: " + device.getModelName()
                    + ", modelCode: " + device.getModelCode()
                    + ", isRemote: " + device.isRemote()
                    + ", isLocal: " + device.isLocal()
                    + ", isOnline: " + device.isOnline()
                    + ", isRegistered: " + device.isRegistered());
        }
        if (mListener != null) {
            mListener.onDeviceAdded(ThingsModel.ServiceType.U_PLUS_STB, device);
        }
        // Each unregistered device added here raises a registration notification, both when found
        // by discovery and when restored.
        if (!device.isRegistered()) {
            NotificationManager.getInstance().makeRegistrationNotification(device.getDeviceId(), device, null);
        }
    }

    private void notiDeviceUpdated(@NonNull ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "notiDeviceUpdated null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceUpdated "
                    + " id: " + device.getDeviceId()
                    + ", alias: " + device.getAlias()
                    + ", isOnline: " + device.isOnline()
                    + ", connectionState: " + device.getConnectionState().name()
                    + ", detailState: " + device.getDetailState().name());
        }

        if (mListener != null) {
            mListener.onDeviceUpdated(ThingsModel.ServiceType.U_PLUS_STB, device);
        }
    }

    private void notiDeviceRemoved(@NonNull String id) {
        if (id == null) {
            CLog.e(TAG, "notiDeviceRemoved null parameter");
            return;
        }

        // Removal is reported only when the id was present, so duplicate removals send no second
        // callback.
        synchronized (mThingsDevices) {
            if (mThingsDevices.remove(id) == null) {
                return;
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceRemoved device: " + id);
        }
        if (mListener != null) {
            mListener.onDeviceRemoved(ThingsModel.ServiceType.U_PLUS_STB, id);
        }
    }

    private void makeUnregisteredDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeUnregisteredDevice: " + thingsDevice.getDeviceId());
        }

        // The saved AP is released from awareness so it no longer triggers discovery for this
        // device.
        String bssid = thingsDevice.getString(KEY_DEVICE_AP_BSSID, null);
        if (bssid != null) {
            AwarenessManager.getInstance().removeMyAp(bssid, thingsDevice.getDeviceId());
        }
        DeviceManager.getInstance().removeDevice(thingsDevice.getDeviceId());

        thingsDevice.setIsRegistered(false);
        thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
        thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
        thingsDevice.clearFeature();
    }

    private void initDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "initDevice thingsDevice is null");
            return;
        }
        thingsDevice.setIsOnline(false);
        thingsDevice.setIsLocal(false);
        thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
        thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);

        LmsModel.ApInfo myApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
        String bssid = thingsDevice.getString(KEY_DEVICE_AP_BSSID, null);
        // Offline registered devices on the Wi-Fi AP saved at registration are marked
        // REGISTERED_AP_CONNECTED.
        if (myApInfo != null && NetworkUtil.isSameAp(bssid, myApInfo.getBssid())) {
            thingsDevice.setDetailState(ThingsModel.DetailState.REGISTERED_AP_CONNECTED);
        }

        thingsDevice.clearFeature();
        thingsDevice.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));
    }

    private void restoreDevice() {
        List<ThingsDevice> thingsDevices = DeviceManager.getInstance().getDevices(ThingsModel.ServiceType.U_PLUS_STB);
        if (thingsDevices == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDevice : " + thingsDevices.size());
        }
        for (ThingsDevice device : thingsDevices) {
            initDevice(device);
            notiDeviceAdded(device);
        }
    }

    private void setFeatures(ThingsDevice thingsDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setFeatures thingsDevice: " + thingsDevice.getDeviceId());
        }
        thingsDevice.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
        thingsDevice.addFeature(new ThingsFeature.VolumeUpDown(true,
                new ThingsFeature.UpDownValue(0), -1));
        thingsDevice.addFeature(new ThingsFeature.ChannelUpDown(true,
                new ThingsFeature.UpDownValue(0), null));
        thingsDevice.addFeature(new ThingsFeature.KeyControl(true, 0));
        thingsDevice.addFeature(new ThingsFeature.RemoteSound(true, ThingsFeature.PowerValue.OFF));
        thingsDevice.addFeature(new ThingsFeature.VoiceSearch(true, ThingsFeature.PowerValue.OFF));
        thingsDevice.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));
    }

    private void updateFeatures(ThingsDevice device) {
        // Feature refresh from getDevices is throttled to once per 60 seconds across all devices,
        // since mUpdatedTime is one field shared by every device.
        if (System.currentTimeMillis()-mUpdatedTime < 1000*60*1/*minutes*/) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateFeatures is updated");
            }
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateFeatures device: " + device.getDeviceId());
        }
        // The time is stamped before the STB lookup, so a device with no known StbDevice still
        // uses up the one-minute window.
        mUpdatedTime = System.currentTimeMillis();
        StbDevice stbDevice = mStbDevices.get(device.getServiceId());
        if (stbDevice == null) {
            return;
        }

        updatePowerFeature(stbDevice.ipAddress, device, true);
    }

    private long mUpdatedTime = 0;

    private boolean updatePowerFeature(String ipAddress, ThingsDevice device, boolean isNotify) {
        boolean isSomethingChanged = false;
        OneTouchServiceApi.RemodioReadyStatus.Response response
                = OneTouchAppProxy.getsInstance().getReadyStatus(ipAddress, ONETOUCH_PORT);
        // No ready-status reply is taken as the box being unreachable: the device is reset to
        // offline and disconnected, and false is returned as if nothing changed.
        if (response == null) {
            CLog.w(TAG, "updatePowerFeature get ready status is null");
            initDevice(device);
            if (isNotify) {
                notiDeviceUpdated(device);
            }
            return isSomethingChanged;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updatePowerFeature sleepMode:  " + response.mSleepMode
                    + ", isNotify: " + isNotify);
        }

        // Any device's poll can turn off remote sound when an earphone is attached, but it only
        // acts on the device it was called for, and only if its remote sound feature is ON.
        if (mCurrentIdUsingRemodio != null) {
            // check remodio wired/wireless earphone
            if (response.mIsConnectedEarPhone) {
                updateRemoteSoundFeatureOff(device.getDeviceId(), true);
            }
        }

        ThingsFeature.PowerValue updateValue;
        if (response.mSleepMode) {
            updateValue = ThingsFeature.PowerValue.OFF;
        } else {
            updateValue = ThingsFeature.PowerValue.ON;
        }
        ThingsFeature.Power power = (ThingsFeature.Power) device.getFeatures().get("feature.power");
        if (power != null) {
            // Power OFF means the box reports sleep mode; only a real change is reported to the
            // listener, and only when isNotify is set.
            if (power.getValue().getValue() != updateValue.getValue()) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updatePowerFeature value: " + power.getValue() + " -> " + updateValue);
                }
                isSomethingChanged = true;
                power.setValue(updateValue);
            }
        }
        if (mListener != null && isNotify) {
            if (isSomethingChanged) {
                mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.U_PLUS_STB, device.getDeviceId(), power);
            }
        }
        return isSomethingChanged;
    }

    private void storeDevice(ThingsDevice device) {
        if (device == null) {
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "storeDevice : " + device.getDeviceId());
        }
        LmsModel.ApInfo apInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
        // add my AP
        if (apInfo != null && apInfo.getBssid() != null) {
            device.putData(KEY_DEVICE_AP_BSSID, apInfo.getBssid());
            AwarenessManager.getInstance().addMyAp(apInfo.getBssid(), device.getDeviceId());
        }
        DeviceManager.getInstance().addDevice(device);
    }

    private void updateRemoteSoundFeatureOff(String id, boolean isMakeToast) {
        if (id == null) {
            CLog.w(TAG, "updateRemoteSoundFeatureOff not playing");
            return;
        }

        ThingsDevice thingsDevice = mThingsDevices.get(id);
        if (thingsDevice == null) {
            CLog.w(TAG, "updateRemoteSoundFeatureOff device not exist: " + id);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateRemoteSoundFeatureOff id: " + id);
        }

        ThingsFeature.RemoteSound remoteSound = (ThingsFeature.RemoteSound)
                thingsDevice.getFeatures().get("feature.remote.sound");
        if (remoteSound != null && remoteSound.getValue() == ThingsFeature.PowerValue.ON) {// sound on
            // Remote sound is shown as OFF even though the player is not stopped here; callers
            // stop it themselves where needed.
            RemodioPlayer.getsInstance().getPlayerStatus();
            remoteSound.setValue(ThingsFeature.PowerValue.OFF);
            if (mListener != null) {
                mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.U_PLUS_STB, thingsDevice.getDeviceId(), remoteSound);
            }
            // The toast runs on the main handler; without setMainHandler it is skipped silently.
            if (isMakeToast && mMainHandler != null) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(mContext, R.string.sp_stb_remodio_player_off_NORMAL, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                });
            }
        }
    }

    private void updateStbDevice(StbDevice stbDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateStbDevice device: " + stbDevice.id);
        }

        StbDevice knownStbDevice = mStbDevices.get(stbDevice.id);
        if (knownStbDevice != null) {
            ThingsDevice thingsDevice = mThingsDevices.get(ThingsDevice.getDeviceId(
                    ThingsModel.ServiceType.U_PLUS_STB, knownStbDevice.id));
            // Only devices not already connected are rechecked, so an update for a live box does
            // not re-pair it.
            if (thingsDevice != null
                    && thingsDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTED) {
                thingsDevice.setIsOnline(true);
                thingsDevice.setIsLocal(true);
                if (thingsDevice.isRegistered()) {
                    if (checkRegisteredDevice(thingsDevice)) {
                        notiDeviceUpdated(thingsDevice);
                    }
                }
            }
        }
    }

    private class DiscoveryRunnable implements Runnable {
        private boolean mIsConnected = false;

        DiscoveryRunnable(boolean isConnected) {
            mIsConnected = isConnected;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "DiscoveryRunnable isConnected: " + mIsConnected);
            }
            // Entering the AP triggers a 5 second discovery only if Wi-Fi is really connected;
            // leaving it stops discovery and takes every discovered box offline.
            if (mIsConnected) {
                LmsModel.ConnectionState connectionState
                        = NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI);
                if (connectionState != LmsModel.ConnectionState.CONNECTED) {
                    return;
                }
                for (IDiscover discover : mDiscoverList) {
                    discover.startLocalDiscovery(TIMEOUT_PERIOD_SHORT_DISCOVERY);
                }
            } else {
                for (IDiscover discover : mDiscoverList) {
                    discover.stopLocalDiscovery();
                }
                removeStbDevices();
            }
        }
    };

    private PackageChecker.ICheckPackageChanged mCheckPackageChangedListener = new PackageChecker.ICheckPackageChanged() {
        @Override
        public void onChangedPackage(String name) {
            if (!PACKAGE_NAME_UPLUS.equalsIgnoreCase(name)) {
                return;
            }
            mLaunchAppName = LmsUtil.getAppName(mContext, PACKAGE_NAME_UPLUS);
            mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(
                    LmsUtil.checkPackage(mContext, PACKAGE_NAME_UPLUS));
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onChangedPackage appName: " + mLaunchAppName
                        + ", status: " + mLaunchAppStatus);
            }

            if (mWorkerHandler != null) {
                if (!mThingsDevices.isEmpty()) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ArrayList<ThingsDevice> result = new ArrayList<>(mThingsDevices.values());
                            try {
                                ThingsFeature.Feature feature;
                                for (ThingsDevice device : result) {
                                    boolean isChangedLaunch = false;
                                    if ((feature = device.getFeatures().get("feature.launch")) == null) {
                                        continue;
                                    }
                                    ThingsFeature.Launch launch = (ThingsFeature.Launch) feature;
                                    // The app name is set again only when it matches ignoring
                                    // case, so only a change in letter case is picked up; a
                                    // different name is left as it is.
                                    if (launch.getAppName() != null
                                            && launch.getAppName().equalsIgnoreCase(mLaunchAppName)) {
                                        launch.setAppName(mLaunchAppName);
                                        isChangedLaunch = true;
                                    }
                                    if (launch.getStatus() != mLaunchAppStatus) {
                                        launch.setStatus(mLaunchAppStatus);
                                        isChangedLaunch = true;
                                    }
                                    if (isChangedLaunch) {
                                        if (mListener != null) {
                                            // The update is reported under ServiceType.U_PLUS_STB.
                                            mListener.onDeviceFeatureUpdated(ThingsModel.ServiceType.U_PLUS_STB,
                                                    device.getDeviceId(), launch);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onDataClearedPackage(String name) {

        }
    };

    private PollingManager.IPollingManager mPollingManagerListener = new PollingManager.IPollingManager() {
        @Override
        public void onDoPolling(String pollingName, Object object) {
            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<ThingsDevice> things = getConnectedDevices();
                        if (things.isEmpty()) {
                            return;
                        }

                        for (ThingsDevice device : things) {
                            // Only connected devices whose box is still discovered are polled; the
                            // others keep their last power state.
                            StbDevice stbDevice = mStbDevices.get(ThingsDevice.getServiceId(device.getDeviceId()));
                            if (stbDevice != null) {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "onDoPolling device:" + device.getDeviceId());
                                }
                                updatePowerFeature(stbDevice.ipAddress, device, true);
                            }
                        }
                    }
                });
            }
        }
    };

    private List<ThingsDevice> getConnectedDevices() {
        List<ThingsDevice> things = new ArrayList<>();
        synchronized (mThingsDevices) {
            for (ThingsDevice device : mThingsDevices.values()) {
                if (device.getConnectionState() == ThingsModel.ConnectionState.CONNECTED) {
                    things.add(device);
                }
            }
        }
        return things;
    }

    public class RegistrationListener implements RegistrationManager.IRegistration {
        private ControlHandler mControlHandler = null;
        private String mDeviceId = null;
        private boolean mIsActivityCreated = false;

        public RegistrationListener(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        public String getDeviceId() {
            return mDeviceId;
        }

        @Override
        public void onCancel() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationListener onCancel");
            }
            mControlHandler.cancel();
        }

        @Override
        public void onCreate() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationListener onCreate");
            }
            mIsActivityCreated = true;
            mControlHandler.notifyPrepare("onCreate");
        }

        @Override
        public void onDestroy() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationListener onDestroy");
            }
            mIsActivityCreated = false;
            mControlHandler.notifyPrepare(TAG_ON_DESTROY);
        }

        @Override
        public void onLoginResult() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationListener onLoginResult");
            }
        }

        @Override
        public void onReady(Object object) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "RegistrationListener onReady");
            }
            // The device picked in the UI is stored before the wait is released, so findDevice
            // sees it after its 3 second wait.
            if (object != null && object instanceof LmsUiModel.RegistrationDeviceInfo) {
                mDeviceId = ((LmsUiModel.RegistrationDeviceInfo)object).id;
            }
            mControlHandler.notifyPrepare(TAG_ON_READY);
        }
    }

    private class RemodioPlayerListener implements RemodioPlayer.IRemodioPlayerListener {
        private ControlHandler mControlHandler;
        private String mTag;
        public RemodioPlayerListener(String tag, ControlHandler controlHandler) {
            mTag = tag;
            mControlHandler = controlHandler;
        }

        @Override
        public void onPlayCompleted(String id, boolean isOk) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onPlayCompleted id: " + id + ", result: " + isOk);
            }
            // Callbacks for another player id are ignored; a null id is accepted. The handler is
            // cleared after the first result so a late callback cannot notify it twice.
            if (id != null && !id.equals(mTag)) {
                CLog.w(TAG, "onPlayCompleted not matched id");
                return;
            }

            if (mControlHandler != null) {
                if (isOk) {
                    mControlHandler.setData("PLAY_RESULT", RESULT_OK);
                } else {
                    mControlHandler.setData("PLAY_RESULT", RESULT_ERROR);
                }
                mControlHandler.notifyPrepare(TAG_REMODIO_PLAY);
                mControlHandler = null;
            }
        }

        @Override
        public void onStopped(String id, boolean forceStop) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStopped id: " + id + ", isNeedUpdate: " + forceStop);
            }
            // A forced stop clears the playing device and its feature before the id check, so it
            // applies whatever id the callback carries.
            if (forceStop) {
                updateRemoteSoundFeatureOff(mCurrentIdUsingRemodio, false);
                mCurrentIdUsingRemodio = null;
            }

            if (id != null && !id.equals(mTag)) {
                CLog.w(TAG, "onStopped not matched id");
                return;
            }
            if (mControlHandler != null) {
                mControlHandler.setData("PLAY_RESULT", RESULT_UNKNOWN);
                mControlHandler.notifyPrepare(TAG_REMODIO_PLAY);
                mControlHandler = null;
            }
        }

        @Override
        public void onPaused(String id) {
            if (id == null) {
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onPaused id: " + id);
            }
            if (!id.equals(mTag)) {
                CLog.w(TAG, "onPaused not matched id");
                return;
            }
            // A pause while an earphone is connected on the box ends playback and shows the off
            // toast.
            if (mCurrentIdUsingRemodio != null) {
                if (checkHardwareEarphoneConnected(id)) {
                    // stop remodio
                    stopRemodio();
                    updateRemoteSoundFeatureOff(ThingsDevice.getDeviceId(
                            ThingsModel.ServiceType.U_PLUS_STB, id), true);
                }
            }
        }
    }

    private AwarenessListener mAwarenessListener = new AwarenessListener() {
        @Override
        public void onMyApStateChanged(String ssid, String bssid, LmsModel.InOutStatus status) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onMyApStateChanged ssid: " + ssid
                        + ", bssid: " + bssid
                        + ", state: " + status.name());
            }
            if (mWorkerHandler != null) {
                // Any pending discovery run is replaced, so only the latest AP state is acted on.
                if (mDiscoveryRunnable != null) {
                    mWorkerHandler.removeCallbacks(mDiscoveryRunnable);
                    mDiscoveryRunnable = null;
                }

                if (status == LmsModel.InOutStatus.IN) {
                    mDiscoveryRunnable = new DiscoveryRunnable(true);
                } else {
                    mDiscoveryRunnable = new DiscoveryRunnable(false);
                }
                mWorkerHandler.post(mDiscoveryRunnable);
            }
        }

        @Override
        public void onHomeStateChanged(LmsModel.InOutStatus inOutStatus) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onHomeStateChanged state: " + inOutStatus.name());
            }
        }

        @Override
        public void onRequestScan() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onRequestScan");
            }
            if (mWorkerHandler != null) {
                if (mDiscoveryRunnable != null) {
                    mWorkerHandler.removeCallbacks(mDiscoveryRunnable);
                    mDiscoveryRunnable = null;
                }
                mDiscoveryRunnable = new DiscoveryRunnable(true);
                mWorkerHandler.post(mDiscoveryRunnable);
            }
        }

        @Override
        public void onStartListening() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStartListening");
            }
            List<ThingsDevice> things = getConnectedDevices();
            if (things.isEmpty()) {
                return;
            }
            if (!PollingManager.getInstance().isPolling(POLLING_ID_STB_ALIVE)) {
                PollingManager.getInstance().startPolling(POLLING_ID_STB_ALIVE, mPollingManagerListener, null);
            }
        }

        @Override
        public void onStopListening() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onStopListening");
            }
            PollingManager.getInstance().stopPolling(POLLING_ID_STB_ALIVE);
        }
    };

    /**
     * The playing id is cleared only if stopping did not throw.
     */
    private void stopRemodio() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopRemodio");
        }
        try {
            RemodioPlayer.getsInstance().stopRemodioPlayer();
            mCurrentIdUsingRemodio = null;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
