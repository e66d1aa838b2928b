package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.TextInputControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.command.URLServiceSubscription;
import com.lge.common.CLog;
import com.lge.lms.util.LmsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConnectSdkSubscription {
    private static final String TAG = ConnectSdkSubscription.class.getSimpleName();
    /**
     * Created eagerly, so getInstance never returns null. It must still be initialized before
     * events are delivered.
     */
    private static ConnectSdkSubscription sInstance = new ConnectSdkSubscription();
    /**
     * Maps a device id to every live subscription for that device. Hashtable makes each single
     * call synchronized, but not a sequence of calls such as check-then-put.
     */
    private final Hashtable<String, List<ServiceSubscription>> mSubscriptions = new Hashtable<>();
    private Context mContext = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;

    /**
     * Callbacks for one device's TV events. Every method is called on the worker thread, never on
     * the SDK callback thread. Exceptions thrown by an implementation are caught and logged, so
     * they cannot stop later events.
     */
    interface Listener {
        void onAppListChanged(@NonNull AppInfo app);
        void onChannelChanged(@NonNull ChannelInfo channel);
        void onExternalInputChanged(@NonNull List<ExternalInputInfo> extInputs);
        void onMuteChanged(boolean mute);
        void onNfcMrcuPairChanged(@NonNull boolean isPaired);
        void onPowerStateChanged(boolean isRequestingToPowerOff);
        void onRunningAppChanged(@NonNull AppInfo runningApp);
        void onScreenViewChanged(int state);
        void onTextInputChanged(@NonNull boolean isFocused);
        void onVolumeChanged(int volume);
        void onWolSettingChanged(@NonNull boolean wol);
    }

    private ConnectSdkSubscription() {

    }

    public static ConnectSdkSubscription getInstance() {
        return sInstance;
    }

    /**
     * Converts the input status array into ExternalInputInfo objects, keeping the raw JSON on each
     * one.
     */
    private List<ExternalInputInfo> externalnputInfoFromJSONArray(JSONArray inputList) {
        // Null or empty input gives null rather than an empty list. Callers treat both as nothing
        // to report.
        if (inputList == null || inputList.length() == 0) {
            CLog.w(TAG, "externalnputInfoFromJSONArray inputList: " + inputList);
            return null;
        }

        List<ExternalInputInfo> extInputs = new ArrayList<>(inputList.length());
        for (int index = 0; index < inputList.length(); index++) {
            try {
                JSONObject input = (JSONObject) inputList.get(index);
                String id = input.getString("id");
                String appId = input.getString("appId");
                String deviceName = input.getString("label");
                // connected and icon are optional and default to false and "".
                boolean isConnected = input.optBoolean("connected");
                String iconUrl = input.optString("icon");

                ExternalInputInfo extInputInfo = new ExternalInputInfo();
                extInputInfo.setRawData(input);
                extInputInfo.setId(id);
                extInputInfo.setAppId(appId);
                extInputInfo.setName(deviceName);
                extInputInfo.setConnected(isConnected);
                extInputInfo.setIconURL(iconUrl);
                extInputs.add(extInputInfo);
            } catch (JSONException e) {
                CLog.exception(TAG, e);
            }
        }
        return extInputs;
    }

    /**
     * Each subscribeX method returns null when the device lacks the capability or service. The
     * caller then simply leaves that subscription out.
     */
    private ServiceSubscription subscribeChannel(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        TVControl tvControl = connectableDevice.getCapability(TVControl.class);
        if (tvControl == null) {
            CLog.w(TAG, "subscribeChannel tvControl is null");
            return null;
        }

        return tvControl.subscribeCurrentChannel(new TVControl.ChannelListener() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "ChannelListener onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final ChannelInfo object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "ChannelListener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                // Channel events without raw data are dropped and not forwarded.
                if (object == null || object.getRawData() == null) {
                    return;
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onChannelChanged(object);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeExternalInput(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        // The service is looked up by its registered name and cast. The method returns null if the
        // device has no such service.
        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeExternalInput webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://com.webos.service.eim/getAllInputStatus", null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "ExternalInput onError deviceId: " + connectableDevice.getId() + ", error: " + error);
                }
            }

            @Override
            public void onSuccess(final Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getAllInputStatus Listener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                if (!(object instanceof JSONObject)) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "object: " + object.toString());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // get throws if "devices" is missing, and the cast throws if it is
                                // not an array. Both are caught, so no callback is made.
                                JSONArray deviceList = (JSONArray) ((JSONObject) object).get("devices");
                                List<ExternalInputInfo> devices = externalnputInfoFromJSONArray(deviceList);
                                // An empty or null input list is never delivered. The listener
                                // keeps its last known inputs.
                                if (devices == null || devices.isEmpty()) {
                                    return;
                                }
                                listener.onExternalInputChanged(devices);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Every launch-point event is delivered as one AppInfo built from the top-level id and title
     * of the response. Missing fields become "".
     */
    private ServiceSubscription subscribeLaunchPoints(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeLaunchPoints webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://com.webos.applicationManager/listLaunchPoints", null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "subscribeLaunchApp onError deviceId: " + connectableDevice.getId() + ", error: " + error);
                }
            }

            @Override
            public void onSuccess(final Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "subscribeLaunchPoints Listener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                if (!(object instanceof JSONObject)) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "object: " + object.toString());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject appJson = (JSONObject) object;
                                AppInfo appInfo = new AppInfo();
                                // optString yields "" rather than throwing when id or title is
                                // absent.
                                appInfo.setId(appJson.optString("id"));
                                appInfo.setName(appJson.optString("title"));
                                appInfo.setRawData(appJson);
                                listener.onAppListChanged(appInfo);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeMute(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        VolumeControl volumeControl = connectableDevice.getCapability(VolumeControl.class);
        if (volumeControl == null) {
            CLog.w(TAG, "subscribeMute volumeControl is null");
            return null;
        }

        return volumeControl.subscribeMute(new VolumeControl.MuteListener() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "MuteListener onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final Boolean object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "MuteListener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                // Null mute values are dropped rather than reported as unmuted.
                if (object == null) {
                    return;
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "MuteListener id: " + connectableDevice.getId() + ", mute: " + object);
                                }
                                listener.onMuteChanged(object);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeNfcMrcuPaired(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        // This reads mContext, so initialize must have run first. Without NFC on the phone no
        // subscription is made, and the pairing callback never fires.
        if (!LmsUtil.hasNfc(mContext)) {
            return null;
        }

        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeNfcMrcuPaired webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://com.webos.service.mrcu/isPaired", null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "subscribeNfcMrcuPaired onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "subscribeNfcMrcuPaired Listener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }

                if (!(object instanceof JSONObject)) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "object: " + object.toString());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject pairJson = (JSONObject) object;
                                boolean isPaired = pairJson.optBoolean("isPaired", false);
                                String deviceName = pairJson.optString("deviceName");
                                String fwVerZone = pairJson.optString("fwVerZone");

                                if (isPaired) {
                                    // A paired remote is reported as paired only when it looks
                                    // NFC-capable. That means the device name ends in N or n, or
                                    // fwVerZone ends in NFC or nfc. Missing fields become "",
                                    // which fails every suffix check, so the result is false.
                                    isPaired = deviceName.endsWith("N") || deviceName.endsWith("n") || fwVerZone.endsWith("NFC") || fwVerZone.endsWith("nfc");
                                }
                                listener.onNfcMrcuPairChanged(isPaired);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribePowerState(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribePowerState webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://com.webos.service.tvpower/power/getPowerState", null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "PowerState onError deviceId: " + connectableDevice.getId() + ", error: " + error);
                }
            }

            @Override
            public void onSuccess(final Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "PowerState Listener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                if (!(object instanceof JSONObject)) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "object: " + object.toString());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String processing = ((JSONObject) object).optString("processing");
                                // Only a processing value equal to "Request Power Off", ignoring
                                // case, reports true. A missing field gives "", so the listener
                                // receives false.
                                listener.onPowerStateChanged("Request Power Off".equalsIgnoreCase(processing));
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeRunningApp(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        Launcher launcherControl = connectableDevice.getCapability(Launcher.class);
        if (launcherControl == null) {
            CLog.w(TAG, "subscribeRunningApp launcherControl is null");
            return null;
        }

        return launcherControl.subscribeRunningApp(new Launcher.AppInfoListener() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "AppInfoListener onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final AppInfo object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "AppInfoListener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                if (object == null) {
                    return;
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.onRunningAppChanged(object);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeScreenView(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeScreenView webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://com.webos.service.rollingscreen/getViewState", null, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "ScreenView onError deviceId: " + connectableDevice.getId() + ", error: " + error);
                }
            }

            @Override
            public void onSuccess(final Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "subscribeScreenView Listener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                // Unlike the other webOS handlers, this only checks for null. The JSONObject cast
                // happens later inside the try.
                if (object == null) {
                    return;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "subscribeScreenView object: " + object.toString());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // -1 means no known state. An unknown or missing state, or an object
                            // that is not a JSONObject (a ClassCastException caught below),
                            // produces no callback.
                            int result = -1;
                            try {
                                // map the view state to its screen view code
                                String state = ((JSONObject) object).optString("state");
                                if ("zero".equalsIgnoreCase(state)) {
                                    result = 21701;
                                } else if ("partial".equalsIgnoreCase(state)) {
                                    result = 21702;
                                } else if ("full".equalsIgnoreCase(state)) {
                                    result = 21703;
                                } else if ("transition".equalsIgnoreCase(state)) {
                                    result = 21704;
                                }
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                            if (result != -1) {
                                try {
                                    listener.onScreenViewChanged(result);
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            } else {
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "subscribeScreenView invalid result: " + result);
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeTextInput(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        TextInputControl textInputControl = connectableDevice.getCapability(TextInputControl.class);
        if (textInputControl == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "subscribeTextInput textInputControl is null");
            }
            return null;
        }

        return textInputControl.subscribeTextInputStatus(new TextInputControl.TextInputStatusListener() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "TextInputStatusListener onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final TextInputStatusInfo object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "TextInputStatusListener id: " + connectableDevice.getId() + ", onSucess object:" + object);
                }
                if (object == null) {
                    return;
                }
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Only the focus flag is forwarded; other text input details are
                                // not passed on.
                                listener.onTextInputChanged(object.isFocused());
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeVolume(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        VolumeControl volumeControl = connectableDevice.getCapability(VolumeControl.class);
        if (volumeControl == null) {
            CLog.w(TAG, "subscribeVolume volumeControl is null");
            return null;
        }

        return volumeControl.subscribeVolume(new VolumeControl.VolumeListener() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "VolumeListener onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final Float object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "VolumeListener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                if (object == null) {
                    return;
                }
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The SDK volume is a fraction, scaled here to a whole number by
                                // truncating. For example, 0.35f gives 35 and 0.999f gives 99.
                                int volume = (int)(object * 100f);
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "VolumeListener id: " + connectableDevice.getId() + ", volume: " + volume);
                                }
                                listener.onVolumeChanged(volume);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    private ServiceSubscription subscribeWolSettings(@NonNull final ConnectableDevice connectableDevice, @NonNull final Listener listener) {
        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeWolSettings webOSTVService is null");
            return null;
        }

        // The request asks only for the Wake on LAN key in the network category. If building it
        // fails, the subscription is still sent with whatever was put.
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray keysArray = new JSONArray();
            // the setting of the Wake on LAN
            keysArray.put("wolwowlOnOff");
            jsonObject.put("keys", keysArray);
            jsonObject.put("category", "network");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://settings/getSystemSettings", jsonObject, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.w(TAG, "subscribeWolSettings onError deviceId: " + connectableDevice.getId() + ", error: " + error);
            }

            @Override
            public void onSuccess(final Object object) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "subscribeWolSettings Listener id: " + connectableDevice.getId() + ", onSuccess object: " + object);
                }
                if (!(object instanceof JSONObject)) {
                    return;
                }
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "object: " + object.toString());
                }

                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // optJSONObject returns null when "settings" is absent. The
                                // resulting NullPointerException is caught below, and no callback
                                // is made. A missing key under settings reads as false.
                                boolean wol = ((JSONObject) object).optJSONObject("settings").optBoolean("wolwowlOnOff");
                                listener.onWolSettingChanged(wol);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    });
                }
            }
        });
    }

    void initialize(Context context) {
        if (context == null) {
            CLog.w(TAG, "initialize context is null");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        mContext = context;

        // The worker thread creates mWorkerHandler only once it runs, so for a short time after
        // start() the handler is still null. Any event that arrives in that window is dropped,
        // because every callback checks mWorkerHandler before posting. Each call to initialize
        // starts a new worker thread.
        Thread worker = new Thread() {
            @Override
            public void run() {
                // Looper.prepare must run before new Handler() so the handler binds to this
                // thread's looper. Every listener callback then runs here, one at a time and in
                // posting order.
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        worker.setName(TAG + "Thread");
        worker.start();

        // This clears any subscriptions left from an earlier run without unsubscribing them.
        mSubscriptions.clear();
    }

    boolean isSubscribed(String id) {
        return mSubscriptions.containsKey(id);
    }

    /**
     * Replaces only the current-channel subscription for a device, leaving the others running. It
     * does nothing if the device has no stored subscriptions.
     */
    void reSubscribeChannel(ConnectableDevice connectableDevice, Listener listener) {
        if (connectableDevice == null || listener == null) {
            CLog.w(TAG, "reSubscribeChannel null parameter connectableDevice: " + connectableDevice + ", listener: " + listener);
            return;
        }

        final List<ServiceSubscription> subscriptionList = mSubscriptions.get(connectableDevice.getId());
        if (subscriptionList == null || subscriptionList.isEmpty()) {
            CLog.w(TAG, "reSubscribeChannel subscriptionList is empty id: " + connectableDevice.getId());
            return;
        }
        // This works on a copy and then stores the copy under the same id. The stored list is
        // replaced rather than changed in place, so anyone iterating the old list is not affected.
        final List<ServiceSubscription> removedSubscriptions = new ArrayList<>(subscriptionList);

        // Remove previous subscription channel subscription
        URLServiceSubscription channelSubscription = null;
        // Only a URLServiceSubscription whose target equals the current-channel URI counts as a
        // match. channelSubscription is reset to null on every miss, so after the loop it holds
        // either the match or null.
        for (ServiceSubscription subscription : removedSubscriptions) {
            if (!(subscription instanceof URLServiceSubscription)) {
                continue;
            }
            channelSubscription = (URLServiceSubscription) subscription;
            if ("ssap://tv/getCurrentChannel".equalsIgnoreCase(channelSubscription.getTarget())) {
                break;
            } else {
                channelSubscription = null;
            }
        }

        // If no channel subscription is found, nothing is unsubscribed, but a new one is still
        // added. With a fresh device this can leave two channel subscriptions in the list.
        if (channelSubscription != null) {
            channelSubscription.unsubscribe();
            removedSubscriptions.remove(channelSubscription);
        }

        // Subscribe channel again.
        ServiceSubscription subscription = subscribeChannel(connectableDevice, listener);
        if (subscription != null) {
            removedSubscriptions.add(subscription);
        }
        // The list is stored even when it ends up empty. isSubscribed then stays true for this id.
        mSubscriptions.put(connectableDevice.getId(), removedSubscriptions);
    }

    /**
     * Starts every supported subscription for the device and records them under its id.
     */
    void subscribe(ConnectableDevice connectableDevice, Listener listener) {
        if (connectableDevice == null || listener == null) {
            CLog.w(TAG, "subscribe null parameter device: " + connectableDevice + ", listener: " + listener);
            return;
        }

        // The guard is keyed by device id. A second call for the same device is ignored, even with
        // a different listener. Use unsubscribe first to replace the listener.
        if (mSubscriptions.containsKey(connectableDevice.getId())) {
            CLog.w(TAG, "subscribe already subscribe");
            return;
        }

        List<ServiceSubscription> subscriptions = new ArrayList<>();
        final ServiceSubscription volume = subscribeVolume(connectableDevice, listener);
        if (volume != null) {
            subscriptions.add(volume);
        }
        final ServiceSubscription mute = subscribeMute(connectableDevice, listener);
        if (mute != null) {
            subscriptions.add(mute);
        }
        final ServiceSubscription channel = subscribeChannel(connectableDevice, listener);
        if (channel != null) {
            subscriptions.add(channel);
        }

        final ServiceSubscription runningApp = subscribeRunningApp(connectableDevice, listener);
        if (runningApp != null) {
            subscriptions.add(runningApp);
        }
        final ServiceSubscription screenView = subscribeScreenView(connectableDevice, listener);
        if (screenView != null) {
            subscriptions.add(screenView);
        }

        final ServiceSubscription externalInput = subscribeExternalInput(connectableDevice, listener);
        if (externalInput != null) {
            subscriptions.add(externalInput);
        }

        final ServiceSubscription powerState = subscribePowerState(connectableDevice, listener);
        if (powerState != null) {
            subscriptions.add(powerState);
        }

        final ServiceSubscription launchPoints = subscribeLaunchPoints(connectableDevice, listener);
        if (launchPoints != null) {
            subscriptions.add(launchPoints);
        }

        final ServiceSubscription textInput = subscribeTextInput(connectableDevice, listener);
        if (textInput != null) {
            subscriptions.add(textInput);
        }

        final ServiceSubscription nfcMrcuPairedState = subscribeNfcMrcuPaired(connectableDevice, listener);
        if (nfcMrcuPairedState != null) {
            subscriptions.add(nfcMrcuPairedState);
        }

        final ServiceSubscription wolSettings = subscribeWolSettings(connectableDevice, listener);
        if (wolSettings != null) {
            subscriptions.add(wolSettings);
        }

        // Nothing is stored when no subscription succeeded. isSubscribed stays false, so a later
        // subscribe call for this device will try again.
        if (!subscriptions.isEmpty()) {
            mSubscriptions.put(connectableDevice.getId(), subscriptions);
        }
    }

    ServiceSubscription subscribeHostMessage(ConnectableDevice connectableDevice, ResponseListener<Object> listener) {
        if (connectableDevice == null || listener == null) {
            CLog.w(TAG, "subscribeHostMessage null parameter connectableDevice: " + connectableDevice + ", listener: " + listener);
            return null;
        }

        WebOSTVService webOSTVService = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeLaunchPoints webOSTVService is null");
            return null;
        }

        // The caller's listener is called directly on the SDK callback thread, not the worker. The
        // result is not stored in mSubscriptions, so the caller must unsubscribe it; terminate and
        // unsubscribe will not.
        return (ServiceSubscription) webOSTVService.subscribeSSG("ssap://system/getHostMessage", null, listener);
    }

    void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // Every stored subscription is cancelled before the map is cleared. Host message
        // subscriptions are not in the map and are not affected.
        for (List<ServiceSubscription> subscriptions : mSubscriptions.values()) {
            for (ServiceSubscription subscription : subscriptions) {
                subscription.unsubscribe();
            }
        }
        mSubscriptions.clear();
        mContext = null;
        // Quitting the looper ends the worker thread and drops any runnables still queued.
        // Listener calls that were pending are therefore lost. Subscriptions are cancelled first,
        // so no new posts are made after this point.
        if (mWorkerHandler != null) {
            if (mWorkerLooper != null) {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }
    }

    /**
     * Cancels and forgets all stored subscriptions for the id. A null or unknown id is only
     * logged.
     */
    void unsubscribe(String id) {
        if (id == null) {
            CLog.w(TAG, "unsubscribe serviceId is null");
            return;
        }

        // The entry is removed before unsubscribing, so isSubscribed is already false while the
        // subscriptions are being cancelled.
        List<ServiceSubscription> subscriptions = mSubscriptions.remove(id);
        if (subscriptions == null) {
            CLog.w(TAG, "unsubscribe removedSubscriptions is null");
            return;
        }

        for (ServiceSubscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
    }
}
