package com.lge.lms.things.service.androidtv.remoteapi;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.google.android.tv.support.remote.core.Device;
import com.google.android.tv.support.remote.discovery.DeviceInfo;
import com.google.android.tv.support.remote.discovery.Discoverer;
import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.activity.RegistrationManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class RemoteApiHandler {

    private static final String TAG = RemoteApiHandler.class.getSimpleName();

    private Context mContext = null;
    private Listener mListener = null;
    private Discoverer mDiscoverer;
    private final HubDiscoveryListener mDiscoveryListener = new HubDiscoveryListener();
    private Hashtable<String, STBInfo> mSTBInfos;
    private boolean mIsActive = false;
    private boolean mIsDiscovered = false;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private StopDiscoveryRunnable mStopDiscoveryRunnable = new StopDiscoveryRunnable();

    private static final String TAG_WAIT_PAIRING_REQUIRED = "wait_pairing_required";
    private static final String TAG_WAIT_PINCODE = "wait_pincode";
    private static final String TAG_WAIT_CONNECTED = "wait_connected";

    public interface Listener {
        void onDeviceAdded(ThingsDevice device);
        void onDeviceRemoved(String serviceDeviceId);
        void onDeviceUpdated(ThingsDevice device);
        void onDeviceFeatureUpdated(String serviceDeviceId, ThingsFeature.Feature feature);
        void onLocalDiscoveryStatusChanged();
        void onActiveStatusChanged();
    }

    public RemoteApiHandler() {
        mSTBInfos = new Hashtable<String, STBInfo>();
    }

    private final NetworkManager.INetworkManager mNetworkListener = new NetworkManager.INetworkManager() {
        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType type, LmsModel.ConnectionState state) {
        }

        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType type, LmsModel.OnOffStatus status) {
        }
    };

    private class HubDiscoveryListener extends Discoverer.DiscoveryListener {
        @Override
        public void onDiscoveryStarted() {
            if(CLog.sIsEnabled)CLog.d(TAG, "onDiscoveryStarted");
        }

        @Override
        public void onDiscoveryStopped() {
            if(CLog.sIsEnabled)CLog.d(TAG, "onDiscoveryStopped");
        }

        @Override
        public void onStartDiscoveryFailed(int errorCode) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onStartDiscoveryFailed errorCode: " + errorCode);
        }

        @Override
        public void onDeviceFound(DeviceInfo deviceInfo) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onDeviceFound deviceInfo: " + deviceInfo);

            handleDevice(deviceInfo);
        }

        @Override
        public void onDeviceLost(DeviceInfo deviceInfo) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onDeviceLost deviceInfo: " + deviceInfo);
        }
    }

    private ThingsDevice convertThingsDevice(STBInfo stbInfo) {
        if (stbInfo == null) {
            return null;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "convertThingsDevice deviceId: " + stbInfo);

        ThingsDevice device = new ThingsDevice(
                ThingsModel.ServiceType.ANDROID_TV, stbInfo.getId(),
                ThingsModel.DeviceType.STB, stbInfo.getName(), stbInfo.getName(), stbInfo.getName(),
                stbInfo.getName());

        device.setIsLocal(true);
        device.setIsOnline(true);
        device.setIsSupportRegister(true);
        device.setIsRegistered(false);

        return device;
    }

    private String getIpAddress(Uri uri) {
        if (uri == null) {
            CLog.w(TAG, "getIpAddress uri is null");
            return null;
        }

        if (!"tcp".equals(uri.getScheme())) {
            return null;
        }

        String ipAddress = null;

        try {
            ipAddress = uri.getHost();
        }
        catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return ipAddress;
    }

    private void handleDevice(DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            CLog.w(TAG, "handleDevice deviceInfo is null");
            return;
        }

        LmsModel.ApInfo apInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
        if (apInfo == null) {
            return;
        }

        // The key combines the Wi-Fi SSID with the discovered name, so the same name on a
        // different network becomes a separate device. If there is no Wi-Fi AP info, discovery
        // results are dropped entirely.
        String deviceId = apInfo.getSsid() + "_" + deviceInfo.getName();

        if(CLog.sIsEnabled)CLog.d(TAG, "handleDevice uri: " + deviceInfo + ", deviceId: " + deviceId);

        STBInfo stbInfo = mSTBInfos.get(deviceId);

        // A device that is already known is only refreshed when Device.from yields an already
        // connected device. Otherwise nothing changes and no callback fires.
        if (stbInfo != null) {
            // A null ControlHandler means this listener never releases or cancels a registration
            // wait. It only tracks pairing flags.
            DeviceListener deviceListener = new DeviceListener(null);
            Device device = Device.from(mContext, deviceInfo, deviceListener, mWorkerHandler);
            if (device != null && device.isConnected()) {
                if(CLog.sIsEnabled)CLog.d(TAG, "handleDevice connected");
                stbInfo.setIsConnected(true);
                stbInfo.setDevice(device);

                // The device is reported online, marked CONNECTED and registered.
                // Listeners get these states in the same onDeviceUpdated.
                stbInfo.getThingsDevice().setIsOnline(true);
                stbInfo.getThingsDevice().setConnectionState(ThingsModel.ConnectionState.CONNECTED);
                stbInfo.getThingsDevice().setIsRegistered(true);

                updateFeatures(stbInfo.getThingsDevice());

                if(mListener != null)mListener.onDeviceUpdated(stbInfo.getThingsDevice());
            }

        } else {
            // The first sighting stores an entry with no Device. control returns DEVICE_NOT_FOUND
            // for it until registerDevice or a connected rediscovery sets one.
            STBInfo newStbInfo = new STBInfo(deviceId, deviceInfo, null, null);

            newStbInfo.setThingsDevice(convertThingsDevice(newStbInfo));

            mSTBInfos.put(deviceId, newStbInfo);

            if(mListener != null)mListener.onDeviceAdded(newStbInfo.getThingsDevice());
        }
    }

    private void restoreDevice() {
        List<ThingsDevice> iotDevices = DeviceManager.getInstance().getDevices(ThingsModel.ServiceType.ANDROID_TV);

        if (iotDevices == null) {
            return;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "restoreDevice : " + iotDevices.size());

        // Persisted devices start out offline, DISCONNECTED and UNKNOWN, and are announced through
        // onDeviceAdded. They are not put into mSTBInfos, so control and registerDevice cannot
        // find them until discovery adds them.
        for (ThingsDevice iotDevice : iotDevices) {
            iotDevice.setIsOnline(false);
            iotDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            iotDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);

            if(mListener != null)mListener.onDeviceAdded(iotDevice);
        }
    }

    private void updateFeatures(ThingsDevice device) {
        if (device == null) {
            return;
        }

        // setting features
        device.addFeature(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
        device.addFeature(new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(0), 0));
        device.addFeature(new ThingsFeature.ChannelUpDown(true, new ThingsFeature.UpDownValue(0), null));
    }

    public class DeviceListener extends Device.Listener {

        private ControlHandler mControlHandler = null;

        private boolean mIsPairingSuccessed = false;
        private boolean mIsPairingRequired = false;

        public DeviceListener(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        public boolean getParingRequired() {
            return mIsPairingRequired;
        }

        public boolean getParingSuccessed() {
            return mIsPairingSuccessed;
        }

        @Override
        public void onConnected(Device arg0) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onConnected");

            // These two flags are read by registerDevice after each wait is released. onConnected
            // must set success before notifyPrepare wakes the waiting thread.
            mIsPairingRequired = false;
            mIsPairingSuccessed = true;

            if (mControlHandler != null) {
                mControlHandler.notifyPrepare(TAG_WAIT_CONNECTED);
            }
        }

        @Override
        public void onConnecting(Device arg0) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onConnecting");
        }

        @Override
        public void onDisconnected(Device arg0) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onDisconnected");

            mIsPairingRequired = false;
            mIsPairingSuccessed = false;
        }

        @Override
        public void onPairingRequired(Device arg0) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onPairingRequired");
            mIsPairingRequired = true;

            if (mControlHandler != null) {
                mControlHandler.notifyPrepare(TAG_WAIT_PAIRING_REQUIRED);
            }
        }

        @Override
        public void onConnectFailed(Device arg0) {
            if(CLog.sIsEnabled)CLog.d(TAG, "onConnectFailed");
            mIsPairingRequired = false;
            mIsPairingSuccessed = false;

            // A failed connect cancels the whole registration wait. registerDevice then returns
            // CANCELED.
            if (mControlHandler != null) {
                mControlHandler.cancel();
            }
        }

        @Override
        public void onHideIme(Device arg0) {

        }

        @Override
        public void onShowIme(Device arg0, EditorInfo arg1, boolean arg2, ExtractedText arg3) {

        }

        @Override
        public void onAsset(Device arg0, String arg1, Map<String, String> arg2, byte[] arg3) {

        }

        @Override
        public void onBugReportStatus(Device arg0, int arg1) {

        }

        @Override
        public void onCompletionInfo(Device arg0, CompletionInfo[] arg1) {

        }

        @Override
        public void onConfigureFailure(Device arg0, int errorCode) {

        }

        @Override
        public void onConfigureSuccess(Device arg0) {

        }

        @Override
        public void onDeveloperStatus(Device arg0, boolean arg1) {

        }

        @Override
        public void onException(Device arg0, Exception e) {

        }

        @Override
        public void onStartVoice(Device arg0) {

        }

        @Override
        public void onStopVoice(Device arg0) {

        }

        @Override
        public void onVoiceSoundLevel(Device arg0, int arg1) {

        }
    }

    public class RegistrationListener implements RegistrationManager.IRegistration {

        private ControlHandler mControlHandler = null;
        private String mPinCode = null;

        RegistrationListener(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        public String getPinCode() {
            return mPinCode;
        }

        @Override
        public void onCancel() {
            if(CLog.sIsEnabled)CLog.d(TAG, "RegistrationListener onCancel");
            // mControlHandler is dereferenced without a null check. This listener is only created
            // in registerDevice, with the caller's handler.
            mControlHandler.cancel();
        }

        @Override
        public void onCreate() {
            if(CLog.sIsEnabled)CLog.d(TAG, "RegistrationListener onCreate");
        }

        @Override
        public void onDestroy() {
            if(CLog.sIsEnabled)CLog.d(TAG, "RegistrationListener onDestroy");
        }

        @Override
        public void onLoginResult() {
            if(CLog.sIsEnabled)CLog.d(TAG, "RegistrationListener onLoginResult");
        }

        @Override
        public void onReady(Object object) {
            if(CLog.sIsEnabled)CLog.d(TAG, "RegistrationListener onReady");

            // The PIN is taken from passwordInfo only when the object is a
            // RegistrationPrepareInfo. Otherwise mPinCode keeps its previous value, which is null
            // at first.
            if(object != null && object instanceof LmsUiModel.RegistrationPrepareInfo) {
                mPinCode = ((LmsUiModel.RegistrationPrepareInfo)object).passwordInfo;
            }

            mControlHandler.notifyPrepare(TAG_WAIT_PINCODE);
        }
    }

    public ThingsModel.ControlReason active() {
        mIsActive = true;

        if(mListener != null)mListener.onActiveStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }

    public ThingsModel.ControlReason control(ControlHandler controlHandler, String deviceId, ThingsFeature.Feature feature) {
        if (deviceId == null || feature == null) {
            CLog.w(TAG, "control invalid parameter deviceId: " + deviceId + ", feature: " + feature);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if(!feature.isConfigurable()) {
            CLog.w(TAG, "control feature is not configurable");
            return ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        // Incoming ids are mapped with getServiceId to the SSID_name key used in mSTBInfos.
        STBInfo stbInfo = mSTBInfos.get(ThingsDevice.getServiceId(deviceId));
        if (stbInfo == null) {
            CLog.w(TAG, "control device not founded deviceId: " + deviceId);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "control deviceId: " + deviceId + ", feature: " + feature);

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.SUCCESS;

        Device device = stbInfo.getDevice();

        if(device == null) {
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        switch (feature.getId()) {

            case "feature.power": {
                // This cast relies on the feature id matching the concrete class. A feature
                // carrying this id with another type throws ClassCastException.
                ThingsFeature.Power powerFeature = (ThingsFeature.Power)feature;
                if(ThingsFeature.PowerValue.ON == powerFeature.getValue()) {
                    // The second argument appears to select the key phase, 0 then 1, so each
                    // command is sent as a single press. Both power branches send the same toggle
                    // key, so the requested value does not pick the resulting state.
                    device.sendKeyEvent(KeyEvent.KEYCODE_TV_POWER, 0);
                    device.sendKeyEvent(KeyEvent.KEYCODE_TV_POWER, 1);
                }
                else {
                    device.sendKeyEvent(KeyEvent.KEYCODE_TV_POWER, 0);
                    device.sendKeyEvent(KeyEvent.KEYCODE_TV_POWER, 1);
                }

                break;
            }

            case "feature.updown.volume": {
                ThingsFeature.VolumeUpDown volumeUpDown = (ThingsFeature.VolumeUpDown)feature;

                // 1 = up, 2 = down
                if(1 == volumeUpDown.getValue().getValue()) {
                    device.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP, 0);
                    device.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP, 1);
                }
                else if(2 == volumeUpDown.getValue().getValue()) {
                    device.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
                    device.sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN, 1);
                }
                else {
                    CLog.w(TAG, "control feature: " + feature + " not supported");
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }

                break;
            }

            case "feature.updown.channel": {
                ThingsFeature.ChannelUpDown channelUpDown = (ThingsFeature.ChannelUpDown)feature;

                // The same 1 = up, 2 = down coding as volume applies here. Any other value is
                // rejected as NOT_SUPPORTED_CONTROL.
                if(1 == channelUpDown.getValue().getValue()) {
                    device.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_UP, 0);
                    device.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_UP, 1);
                }
                else if(2 == channelUpDown.getValue().getValue()) {
                    device.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_DOWN, 0);
                    device.sendKeyEvent(KeyEvent.KEYCODE_CHANNEL_DOWN, 1);
                }
                else {
                    CLog.w(TAG, "control feature: " + feature + " not supported");
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }

                break;
            }

            default: {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                break;
            }
        }

        return reason;
    }

    public ThingsDevice getDevice(String deviceId) {
        if(deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "getDevices deviceId: " + deviceId);

        STBInfo stbInfo = mSTBInfos.get(ThingsDevice.getServiceId(deviceId));

        ThingsDevice device = null;

        // An id that was never discovered in this session falls back to the persisted copy. That
        // copy is forced offline and DISCONNECTED before it is returned.
        if (stbInfo == null) {
            device = DeviceManager.getInstance().getDevice(deviceId);

            if(device != null) {
                device.setIsOnline(false);
                device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            }
        }
        else {
            device = stbInfo.getThingsDevice();
        }

        return  device;
    }

    public List<ThingsDevice> getDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices size: " + mSTBInfos.size());

        List<ThingsDevice> devices = new ArrayList<ThingsDevice>(mSTBInfos.size());

        for(STBInfo stbInfo : mSTBInfos.values()) {
            devices.add(stbInfo.getThingsDevice());
        }

        return devices;
    }

    public ThingsModel.ControlReason inactive() {
        mIsActive = false;

        if(mListener != null)mListener.onActiveStatusChanged();

        return ThingsModel.ControlReason.SUCCESS;
    }

    public void initialize(Context context, Listener listener) {
        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "initialize listener: " + listener.hashCode());

        mContext = context;
        mListener = listener;
        mIsActive = false;
        mIsDiscovered = false;

        // This worker thread owns the Looper used for device callbacks, discovery callbacks and
        // the stop-discovery timer. mWorkerHandler is assigned asynchronously, so it can still be
        // null right after initialize returns. Both startLocalDiscovery and stopLocalDiscovery
        // check for that.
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

        mDiscoverer = new Discoverer(context);

        NetworkManager.getInstance().registerListener(mNetworkListener);

        restoreDevice();
    }

    public boolean isActive() {
        if(CLog.sIsEnabled)CLog.d(TAG, "isActive mIsActive: " + mIsActive);
        return mIsActive;
    }

    public boolean isLocalDiscovered() {
        if(CLog.sIsEnabled)CLog.d(TAG, "isLocalDiscovered " + mIsDiscovered);
        return mIsDiscovered;
    }

    public ThingsModel.ControlReason registerDevice(ControlHandler controlHandler, String deviceId, ComponentName componentName) {
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        // The lookup happens before any null check on deviceId. A missing entry returns
        // DEVICE_NOT_FOUND without starting the registration UI, so finishRegistration is never
        // called for it.
        STBInfo stbInfo = mSTBInfos.get(ThingsDevice.getServiceId(deviceId));
        if (stbInfo == null || stbInfo.getDeviceInfo() == null || stbInfo.getThingsDevice() == null) {
            CLog.w(TAG, "registerDevice device not founded deviceId: " + deviceId + ", stbInfo: " + stbInfo);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "registerDevice control: " + controlHandler.getId() + ", deviceId: " + deviceId + ", componentName: " + componentName);

        try {
            RegistrationListener registrationListener = new RegistrationListener(controlHandler);
            RegistrationManager.getInstance().startRegistration(mContext, stbInfo.getThingsDevice(), null, componentName, registrationListener);

            DeviceListener deviceListener = new DeviceListener(controlHandler);

            Device device = Device.from(mContext, stbInfo.getDeviceInfo(), deviceListener, mWorkerHandler);

            // Blocks the calling thread until a DeviceListener or RegistrationListener callback
            // calls notifyPrepare with this tag, or the handler is canceled. The timeout is
            // 604800000 ms, which is 7 days, so in practice only a callback or a cancel ends the
            // wait.
            controlHandler.waitPrepare(604800000L, TAG_WAIT_PAIRING_REQUIRED);

            // A cancel from the registration UI (RegistrationListener.onCancel) or from
            // onConnectFailed ends the wait early. It must be checked before the pairing flags are
            // read, since those flags are left unset on that path.
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                reason = ThingsModel.ControlReason.CANCELED;
                return reason;
            }

            // If onConnected has already fired by this point, pairing succeeded and the PIN step
            // is skipped. Only the "pairing required and not yet connected" state asks the user
            // for a code.
            if (deviceListener.getParingRequired() == true && deviceListener.getParingSuccessed() == false) {

                LmsUiModel.RegistrationStep registrationStep = new LmsUiModel.RegistrationStep();
                // Step 2 moves the registration UI to PIN entry. The code typed there comes back
                // through RegistrationListener.onReady, which stores it and releases the
                // TAG_WAIT_PINCODE wait below.
                registrationStep.step = 2;
                RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.ANDROID_TV, registrationStep);

                controlHandler.waitPrepare(604800000L, TAG_WAIT_PINCODE);

                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    reason = ThingsModel.ControlReason.CANCELED;
                    return reason;
                }

                // The PIN is null when onReady received no RegistrationPrepareInfo. The result of
                // this secret then arrives as onConnected or onConnectFailed.
                device.setPairingSecret(registrationListener.getPinCode());
            }

            // This covers both paths, with or without a PIN. It waits for onConnected to release
            // TAG_WAIT_CONNECTED. onConnectFailed instead cancels the handler, which returns
            // CANCELED here rather than PINCODE_ERROR.
            if (deviceListener.getParingSuccessed() == false) {
                controlHandler.waitPrepare(604800000L, TAG_WAIT_CONNECTED);

                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    reason = ThingsModel.ControlReason.CANCELED;
                    return reason;
                }
            }

            if (deviceListener.getParingSuccessed() == true) {
                reason = ThingsModel.ControlReason.SUCCESS;

                stbInfo.setDevice(device);
                // The device is registered but marked not connected. handleDevice marks it
                // connected only when a later discovery finds an already connected Device.
                stbInfo.setIsConnected(false);
                stbInfo.getThingsDevice().setIsRegistered(true);

                updateFeatures(stbInfo.getThingsDevice());

                // Persisting through DeviceManager is what lets restoreDevice list this device
                // again after the next initialize.
                DeviceManager.getInstance().addDevice(stbInfo.getThingsDevice());

                if(mListener != null)mListener.onDeviceUpdated(stbInfo.getThingsDevice());
            }
            else {
                reason = ThingsModel.ControlReason.PINCODE_ERROR;
            }

        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        finally {
            // This runs on every exit, including the early CANCELED returns and exceptions. The UI
            // is closed with success only when reason is SUCCESS. An exception leaves reason as
            // UNKNOWN, so the UI closes with failure.
            RegistrationManager.getInstance().finishRegistration(ThingsModel.ServiceType.ANDROID_TV, reason == ThingsModel.ControlReason.SUCCESS ? true : false);
        }

        return reason;
    }

    public ThingsModel.ControlReason renameDevice(String deviceId, String alias) {
        if (deviceId == null || alias == null) {
            CLog.w(TAG, "renameDevice null parameter deviceId: " + deviceId + ", alias: " + alias);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        ThingsModel.ControlReason reason = ThingsModel.ControlReason.SUCCESS;
        return  reason;
    }

    public ThingsModel.ControlReason startLocalDiscovery(long timeout) {
        if(CLog.sIsEnabled)CLog.d(TAG, "startLocalDiscovery timeout: " + timeout);

        // Removing the pending stop first means a repeated start restarts the timeout instead of
        // stacking stops. For example, calling start with 10000 and then start with 30000 stops
        // discovery 30 s after the second call.
        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
            mWorkerHandler.postDelayed(mStopDiscoveryRunnable, timeout);
        }

        mIsDiscovered = true;
        mDiscoverer.startDiscovery(mDiscoveryListener, mWorkerHandler);
        if(mListener != null)mListener.onLocalDiscoveryStatusChanged();
        return ThingsModel.ControlReason.SUCCESS;
    }

    public ThingsModel.ControlReason stopLocalDiscovery() {
        if (mIsDiscovered == false) {
            CLog.d(TAG, "stopLocalDiscovery already stop");
            return ThingsModel.ControlReason.SUCCESS;
        }

        if(CLog.sIsEnabled)CLog.d(TAG, "stopLocalDiscovery");

        if (mWorkerHandler != null) {
            mWorkerHandler.removeCallbacks(mStopDiscoveryRunnable);
            // The stop is posted rather than run directly, so stopDiscovery and the status change
            // run on the worker thread. The same runnable serves the timeout path.
            mWorkerHandler.post(mStopDiscoveryRunnable);
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    public void terminate() {
        if(CLog.sIsEnabled)CLog.d(TAG, "terminate");

        // Devices are disconnected before the discoverer and the looper are torn down. mSTBInfos
        // is not cleared, so entries survive into the next initialize.
        for(STBInfo stbInfo : mSTBInfos.values()) {
            // discovered but never connected devices have no Device yet
            if (stbInfo.getDevice() != null) {
                stbInfo.getDevice().disconnect();
            }
        }

        NetworkManager.getInstance().unregisterListener(mNetworkListener);

        if (mDiscoverer != null) {
            mDiscoverer.destroy();
        }

        mDiscoverer = null;

        // Quitting the looper ends the worker thread. Runnables still pending, including a
        // scheduled stop-discovery, are dropped.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }

            mWorkerHandler = null;
        }

        mIsDiscovered = false;
        mIsActive = false;
        mListener = null;
        mContext = null;
    }

    public ThingsModel.ControlReason unregisterDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "unregisterDevice deviceId is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    private class StopDiscoveryRunnable implements Runnable {

        @Override
        public void run() {
            if(CLog.sIsEnabled)CLog.d(TAG, "StopDiscoveryRunnable");

            try {
                if (mDiscoverer != null) {
                    mDiscoverer.stopDiscovery();
                }
            }
            catch (Exception e) {
                CLog.exception(TAG, e);
            }

            // The flag is cleared even when stopDiscovery throws, so isLocalDiscovered reports
            // stopped either way.
            mIsDiscovered = false;

            if(mListener != null)mListener.onLocalDiscoveryStatusChanged();
        }
    }
}
