package com.lge.lms.things.service.seamless.mobileconnection;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.ToastControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommand;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.URLServiceSubscription;
import com.lge.common.CLog;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.util.SystemFeature;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.seamless.SeamlessDevice;
import com.lge.lms.things.service.smarttv.remoteSound.RemoteSoundManager;
import com.lge.lms.things.service.smarttv.wirelessCharge.WirelessChargeManager;
import com.lge.lms.util.ScreenLockManager;

import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * Routes messages from the TV's mobile connection to the feature managers and owns the host
 * message subscriptions, keyed by Bluetooth MAC.
 */
public class MobileConnectionManager {
    public static final String TAG = MobileConnectionManager.class.getSimpleName();
    private static final String HOST_MESSAGE_URI = "ssap://system/getHostMessage";
    private static MobileConnectionManager sInstance = new MobileConnectionManager();

    public static MobileConnectionManager getInstance() {
        return sInstance;
    }

    /**
     * Returns DEVICE_NOT_FOUND for a null device and UNKNOWN when the device lacks ToastControl.
     * SUCCESS means only that the toast was requested. The icon is used only when both iconData
     * and iconExtension are non-null.
     */
    static ThingsModel.ControlReason showToast(final ConnectableDevice connectableDevice,
                                   final String message, final String iconData, final String iconExtension) {
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;

        if (connectableDevice == null) {
            CLog.w(TAG, "showToast connectableDevice is null");
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        final ToastControl toastControl = connectableDevice.getCapability(ToastControl.class);
        if (toastControl == null) {
            CLog.w(TAG, "showToast toastControl is null");
            return controlReason;
        }

        if (iconData != null && iconExtension != null) {
            toastControl.showToast(message, iconData, iconExtension, null);
        } else {
            toastControl.showToast(message, null);
        }
        controlReason = ThingsModel.ControlReason.SUCCESS;

        return controlReason;
    }

    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private Hashtable<String, ServiceCommand<ResponseListener<Object>>> mSubscribeHostMessageTable = new Hashtable<>();

    private MobileConnectionManager() {
    }

    /**
     * Returns null for any null argument or when there is no WebOS TV service. Callers store
     * whatever comes back.
     */
    private ServiceCommand<ResponseListener<Object>> subscribeSSG(final ConnectableDevice connectableDevice, final String baseUrl,
                                                                  final JSONObject payload, final ResponseListener<Object> listener) {
        if (connectableDevice == null || baseUrl == null
                || payload == null || listener == null) {
            CLog.w(TAG, "subscribeSSG null parameter");
            return null;
        }

        WebOSTVService webOSTVService = null;
        final DeviceService deviceService = connectableDevice
                .getServiceByName("webOS TV");
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeSSG webOSTVService is null");
            return null;
        }

        return webOSTVService.subscribeSSG(baseUrl, payload, listener);
    }

    private void unsubscribe(final ConnectableDevice connectableDevice,
                             final ServiceCommand<ResponseListener<Object>> serviceCommand) {
        if (connectableDevice == null || serviceCommand == null) {
            CLog.w(TAG, "unsubscribe null parameter");
            return;
        }

        WebOSTVService webOSTVService = null;
        final DeviceService deviceService = connectableDevice
                .getServiceByName("webOS TV");
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "unsubscribe webOSTVService is null");
            return;
        }

        // The cast assumes the command came from subscribeSSG. Any other ServiceCommand type
        // throws ClassCastException here.
        URLServiceSubscription subscription = (URLServiceSubscription) serviceCommand;
        webOSTVService.unsubscribe(subscription);
    }

    /**
     * Every message is first copied to DataChannelManager, whatever its type. It is then
     * dispatched by "type". Some type names match exactly and others ignore case. The NLP routing
     * at the end runs only for the types that do not return early.
     */
    public void handleMessage(final ThingsDevice thingsDevice, final ConnectableDevice connectableDevice,
                              final JSONObject jsonObject) {
        if (mContext == null) {
            CLog.w(TAG, "handleMessage not initialized");
            return;
        }

        if (thingsDevice == null || connectableDevice == null || jsonObject == null) {
            CLog.e(TAG, "handleMessage invalid parameter");
            return;
        }

        DataChannelManager.getInstance().handleMessageFromMobileConnection(thingsDevice, jsonObject);

        try {
            final ScreenLockManager screenLockManager = ScreenLockManager.getInstance();
            screenLockManager.wakeUp();

            final boolean isNlp = jsonObject.has("nlpParams");
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "handleMessage thingsDevice: " + thingsDevice.getName()
                        + ", isNlp: " + isNlp + ", jsonObject: " + jsonObject);
            }

            // getString throws when "type" is missing. The outer catch logs it, and no handler
            // runs except the DataChannelManager copy already sent.
            final String type = jsonObject.getString("type");
            if ("requestMiracast".equals(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage requestMiracast");
                }

                if (ExternalUtils.hasLeccpApi(mContext) && SystemFeature.isSupportWfdService()) {
                    MiracastConnector.getInstance().connect(thingsDevice, connectableDevice);
                }
            } else if ("requestPhotoVideo".equalsIgnoreCase(type)
                    || "requestMusic".equalsIgnoreCase(type)
                    || "requestMediaData".equalsIgnoreCase(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage MediaShare type: " + type);
                }

                MediaShareManager.getInstance().startMediaShare(type, thingsDevice, connectableDevice, true);
            } else if ("requestVoice".equalsIgnoreCase(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage requestVoice");
                }

                // For requestVoice, nlpParams goes only to the voice manager and returns before
                // the NlpManager routing below, so it is not routed twice.
                if (isNlp) {
                    JSONObject nlpObject = jsonObject.getJSONObject("nlpParams");
                    MagicRemoteVoiceManager.getInstance().handleMessageFromMobileConnection(connectableDevice, nlpObject);
                }
                return;
            } else if ("requestAudio".equalsIgnoreCase(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage requestAudio");
                }

                if (jsonObject.has("typeParams")) {
                    JSONObject typeParams = jsonObject.getJSONObject("typeParams");
                    RemoteSoundManager.getInstance().handleMessageFromMobileConnection(thingsDevice, connectableDevice, typeParams);
                }
                return;
            } else if ("requestToss".equalsIgnoreCase(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage requestToss");
                }

                // Toss and WWW work is posted to the worker thread and is dropped if the thread
                // has not started or has been terminated.
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // optString returns "" and never null for a missing key. The empty
                            // case is rejected inside UrlTossManager.
                            String typeParams = jsonObject.optString("typeParams");
                            if (typeParams != null) {
                                UrlTossManager.getInstance().handleMessageFromMobileConnection(thingsDevice, typeParams);
                            }
                        }
                    });
                }
                return;
            } else if ("requestCharging".equalsIgnoreCase(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage requestCharging");
                }

                WirelessChargeManager.getInstance().receiveMessage(thingsDevice, connectableDevice);
            } else if ("requestWWWItem".equalsIgnoreCase(type) || "requestWWWScene".equalsIgnoreCase(type)) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "handleMessage requestWWW");
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                WwwManager.getInstance().handleMessageFromMobileConnection(
                                        thingsDevice, type, jsonObject.optJSONObject("typeParams"));
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    });
                }
                return;
            }

            if (isNlp) {
                NlpManager.getInstance().route(jsonObject.toString());
            }
        } catch (Exception exception) {
            CLog.exception(TAG, exception);
        }
    }

    /**
     * Context is set first because the feature checks and the sub-manager initializers below
     * depend on it. The worker handler may not exist yet when this method returns.
     */
    public void initialize(final Context context, final IThingsListener listener) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }

        mContext = context;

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

        NlpManager.getInstance().initialize(context);
        // The same Leccp and WFD check is repeated in terminate and in the sync method, so
        // Miracast is started and stopped only on supported devices.
        if (ExternalUtils.hasLeccpApi(mContext) && SystemFeature.isSupportWfdService()) {
            MiracastConnector.getInstance().initialize(context, listener);
        }
        MediaShareManager.getInstance().initialize(context, listener);
        MagicRemoteVoiceManager.getInstance().initialize();
        UrlTossManager.getInstance().initialize();
        WwwManager.getInstance().initialize(context);
        DataChannelManager.getInstance().initialize();
    }

    public void subscribeHostMessage(final ConnectableDevice connectableDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "subscribeHostMessage device: " + connectableDevice);
        }

        // subscribeSSG returns null when there is no WebOS TV service. The table then stores
        // null, and Hashtable.put throws NullPointerException, which the catch logs. A null device
        // also ends in that catch.
        try {
            ServiceCommand<ResponseListener<Object>> serviceCommand
                    = subscribeSSG(connectableDevice, HOST_MESSAGE_URI, new JSONObject(),
                    new ResponseListener<Object>() {
                        @Override
                        public void onError(ServiceCommandError serviceCommandError) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "subscribeHostMessage onError: " + serviceCommandError);
                            }
                        }

                        @Override
                        public void onSuccess(Object object) {
                            if (CLog.sIsEnabled) {
                                CLog.full(TAG, "subscribeHostMessage onSuccess: " + object);
                            }
                        }
                    });
            // Only one subscription is kept per Bluetooth MAC. A second subscribe for the same MAC
            // replaces the earlier entry without unsubscribing it.
            mSubscribeHostMessageTable.put(connectableDevice.getBluetoothMac(), serviceCommand);
        } catch (Exception exception) {
            CLog.exception(TAG, exception);
        }
    }

    public void syncConnectedList(final List<SeamlessDevice> list) {
        MediaShareManager.getInstance().syncConnectedList(list);
    }

    public void syncConnectedThingsDeviceList(final List<ThingsDevice> list) {
        if (ExternalUtils.hasLeccpApi(mContext) && SystemFeature.isSupportWfdService()) {
            MiracastConnector.getInstance().syncConnectedList(list);
        }
    }

    /**
     * Sub-managers are terminated in roughly the reverse order of initialize. mContext is cleared
     * last because the Miracast check still reads it.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        DataChannelManager.getInstance().terminate();
        WwwManager.getInstance().terminate();
        UrlTossManager.getInstance().terminate();
        MagicRemoteVoiceManager.getInstance().terminate();
        MediaShareManager.getInstance().terminate();
        if (ExternalUtils.hasLeccpApi(mContext) && SystemFeature.isSupportWfdService()) {
            MiracastConnector.getInstance().terminate();
        }
        NlpManager.getInstance().terminate();

        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        mContext = null;
    }

    /**
     * A null device throws NullPointerException here, because unlike subscribe there is no try
     * block.
     */
    public void unsubscribeHostMessage(final ConnectableDevice connectableDevice) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unsubscribeHostMessage device: " + connectableDevice);
        }

        ServiceCommand<ResponseListener<Object>> serviceCommand
                = mSubscribeHostMessageTable.remove(connectableDevice.getBluetoothMac());
        if (serviceCommand != null) {
            unsubscribe(connectableDevice, serviceCommand);
        }
    }
}
