package com.lge.lms.things.service.smarttv.connectsdk;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.lge.common.CLog;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.smarttv.remote.TvCommonApi;
import com.lge.lms.things.service.smarttv.remote.TvCommonProxy;
import com.lge.lms.util.LmsUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class ConnectSdkHandler {
    private static final String TAG;

    private static final String[] RUNNING_APP;

    private Context mContext = null;
    private Listener mListener = null;
    private Handler mWorkerHandler = null;
    private DiscoveryManager mDiscoveryManager = null;

    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<>();

    public interface Listener {
        void onActiveStatusChanged();

        void onChannelUpdated(String deviceId, boolean isUpdated);

        void onDeviceAdded(ThingsDevice thingsDevice);

        void onDeviceChanged(String oldDeviceId, String newDeviceId);

        void onDeviceFeatureUpdated(String deviceId, ThingsFeature.Feature feature);

        void onDeviceRemoved(String deviceId);

        void onDeviceUpdated(ThingsDevice thingsDevice);

        void onLocalDiscoveryStatusChanged();
    }

    private void subscribe(final ConnectSdkDevice connectSdkDevice) {
        if (connectSdkDevice == null || connectSdkDevice.mConnectableDevice == null) {
            CLog.w(TAG, "subscribe null parameter");
            return;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.w(TAG, "subscribe thingsDevice is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "subscribe device: " + thingsDevice.getDeviceId());
        }

        // connectDeviceSync blocks until the connect attempt ends, so subscribe must run off the
        // main thread (subscribeDevices and the worker handler call it that way).
        boolean connectSuccess = connectDeviceSync(connectSdkDevice);
        if (!connectSuccess) {
            CLog.w(TAG, "subscribe device connect failed");
            if (connectSdkDevice.mConnectableDevice != null) {
                // After a failed connect, subscribing is skipped only when isSameUuid returns 0;
                // any other result still goes on and subscribes with the unconnected device.
                if (isSameUuid(connectSdkDevice.mConnectableDevice) == 0) {
                    return;
                }
            }
        }

        // This is cleared before each new subscription and set again only when a channel change
        // resolves to a known channel value, so it tells whether the current subscription has
        // delivered a usable channel.
        connectSdkDevice.mIsSubscribeChannel = false;

        // One listener is built per subscribe call and captures this connectSdkDevice and its
        // ThingsDevice. Every callback writes into those captured objects, not into whatever the
        // map holds later, except onRunningAppChanged, which looks the device up again.
        ConnectSdkSubscription.Listener subscriptionListener =
                new ConnectSdkSubscription.Listener() {
                    private static final String APPINFO_KEY_CHANGE = "change";
                    private static final String VALUE_CHANGED_ADDED = "added";
                    private static final String VALUE_CHANGED_UPDATED = "updated";
                    private static final String VALUE_CHANGED_REMOVED = "removed";

                    @Override
                    public void onAppListChanged(@NonNull AppInfo appInfo) {
                        boolean needProcess = false;
                        ThingsFeature.AppInfo appInfoFeature =
                                (ThingsFeature.AppInfo) thingsDevice.getFeatures()
                                    .get("feature.appinfo");
                        if (appInfoFeature == null) {
                            return;
                        }
                        JSONObject rawData = appInfo.getRawData();
                        if (TextUtils.isEmpty(appInfo.getId()) ||
                                TextUtils.isEmpty(appInfo.getName()) ||
                                rawData == null) {

                            CLog.w(TAG, "onAppListChanged invalid appInfo: " + appInfo);
                            return;
                        }
                        String changeValue = rawData.optString(APPINFO_KEY_CHANGE);
                        List<ThingsFeature.AppValue> appList = appInfoFeature.getAppList();

                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onAppListChanged"
                                    + " id: " + appInfo.getId()
                                    + ", name: " + appInfo.getName()
                                    + ", changeValue: " + changeValue);
                        }

                        // An "added" entry is appended without checking for an existing id, so a
                        // repeated "added" event for the same app gives a duplicate list entry,
                        // while mAppInfos keeps a single entry keyed by id.
                        if (VALUE_CHANGED_ADDED.equalsIgnoreCase(changeValue)) {
                            ThingsFeature.AppValue appValue =
                                    ConnectSdkModelStatus.convertAppValue(appInfo);
                            if (appValue == null) {
                                CLog.w(TAG, "onAppListChanged convertAppValue failed " + appInfo);
                            } else {
                                appList.add(appValue);
                                connectSdkDevice.mAppInfos.put(appInfo.getId(), appInfo);
                                needProcess = true;
                            }
                        } else if (VALUE_CHANGED_REMOVED.equalsIgnoreCase(changeValue)) {
                            ThingsFeature.AppValue targetAppValue = null;
                            for (ThingsFeature.AppValue appValue : appList) {
                                if (appInfo.getId().equalsIgnoreCase(appValue.getId())) {
                                    targetAppValue = appValue;
                                    break;
                                }
                            }

                            if (targetAppValue != null) {
                                appList.remove(targetAppValue);
                                connectSdkDevice.mAppInfos.remove(appInfo.getId());
                                needProcess = true;
                            } else {
                                CLog.w(TAG, "onAppListChanged convertAppValue failed " + appInfo);
                            }
                        } else {
                            CLog.w(TAG, "onAppListChanged not progress value: " + changeValue);
                        }

                        if (needProcess && mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), appInfoFeature);
                        }
                    }

                    @Override
                    public void onChannelChanged(@NonNull ChannelInfo channelInfo) {
                        JSONObject rawData = channelInfo.getRawData();
                        // optInt gives 0 when "channelModeId" is absent, so a missing mode reads
                        // as mode 0 and can still trigger the mode-change check below.
                        int channelModeId = rawData.optInt("channelModeId");

                        // The channel mode is stored and reported only for devices whose "country"
                        // data is "JP", and this happens before the channel id is validated, so JP
                        // devices get onDeviceUpdated even for events that are dropped later.
                        if ("JP".equalsIgnoreCase(thingsDevice.getString("country", null))) {
                            thingsDevice.putData("channel_mode", channelModeId);

                            String channelMode = ConnectSdkUtils.convertJpChannelModeId(channelModeId);
                            // An unrecognised mode id gives an empty string, and the last known
                            // control mode is then kept.
                            if (!TextUtils.isEmpty(channelMode)) {
                                connectSdkDevice.mControlChannelMode = channelMode;
                            }

                            if (mListener != null) {
                                mListener.onDeviceUpdated(thingsDevice);
                            }
                        }

                        String channelId = ConnectSdkUtils.getChannelInfoId(channelInfo);
                        if (TextUtils.isEmpty(channelId)) {
                            CLog.w(TAG, "onChannelChanged invalid info: " + channelInfo);
                            return;
                        }
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onChannelChanged id: " + thingsDevice.getDeviceId()
                                    + ", channelId: " + channelId
                                    + ", channelModeId: " + channelModeId);
                        }

                        // A change of channel mode asks checkUpdateChannel to refresh the channel
                        // list for this device before the new channel is looked up in it.
                        if (connectSdkDevice.mCurrentChannelModeId != channelModeId) {
                            connectSdkDevice.mCurrentChannelModeId = channelModeId;
                            checkUpdateChannel(thingsDevice.getDeviceId());
                        }

                        ThingsFeature.Channel channelFeature =
                                (ThingsFeature.Channel) thingsDevice.getFeatures()
                                        .get("feature.channel");
                        if (channelFeature == null) {
                            CLog.w(TAG, "onChannelChanged channelFeature is null");
                            return;
                        }
                        ThingsFeature.ChannelValue channelValue =
                                ConnectSdkModelStatus.getChannelValue(thingsDevice.getDeviceId(), channelId);
                        // When the channel is not in the cached list, a placeholder that carries
                        // only the id (other fields empty, number -1) is published so the UI drops
                        // the old channel, and mIsSubscribeChannel stays false.
                        if (channelValue == null) {
                            CLog.w(TAG, "onChannelChanged channelValue is null"
                                    + " deviceId: " + thingsDevice.getDeviceId()
                                    + ", id: " + channelId);

                            ThingsFeature.ChannelValue emptyChannel =
                                    new ThingsFeature.ChannelValue(channelId, "",
                                            "", "", "", "", "", "", -1);

                            channelFeature.setValue(emptyChannel);
                            if (mListener != null) {
                                mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), channelFeature);
                            }

                            return;
                        }

                        connectSdkDevice.mIsSubscribeChannel = true;
                        ThingsFeature.ChannelValue currChannelValue = channelFeature.getValue();
                        if (currChannelValue != null) {
                            // The same service id as the current value means nothing changed, so
                            // listeners are not notified again.
                            if (channelId.equals(currChannelValue.getServiceId())) {
                                CLog.w(TAG, "onChannelChanged same channel");
                                return;
                            }
                        }

                        channelFeature.setValue(channelValue);
                        ThingsFeature.ChannelUpDown channelUpDownFeature =
                                (ThingsFeature.ChannelUpDown) thingsDevice.getFeatures()
                                        .get("feature.updown.channel");
                        if (channelUpDownFeature != null) {
                            // The up/down feature tracks the display number so stepping up or down
                            // starts from the channel now shown.
                            channelUpDownFeature.setCurrentValue(channelValue.getDisplayNumber());
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), channelFeature);
                        }
                    }

                    @Override
                    public void onExternalInputChanged(@NonNull List<ExternalInputInfo> externalInputList) {
                        ThingsFeature.ExternalInput externalInputFeature =
                                (ThingsFeature.ExternalInput) thingsDevice.getFeatures()
                                        .get("feature.external.input");
                        if (externalInputFeature == null) {
                            return;
                        }

                        boolean needProcess = false;
                        // Inputs with an empty app id or name are skipped; the rest of the list is
                        // still processed.
                        for (ExternalInputInfo info : externalInputList) {
                            if (TextUtils.isEmpty(info.getAppId()) || TextUtils.isEmpty(info.getName())) {
                                CLog.w(TAG, "onExternalInputChanged invalid info: " + info);
                                continue;
                            }

                            String oldName = connectSdkDevice.mExternalNames.get(info.getAppId());
                            // Only renames of inputs that are already known are applied. An app id
                            // with no stored name is not added here, so new inputs never enter
                            // mExternalNames through this path.
                            if (TextUtils.isEmpty(oldName) || oldName.equals(info.getName())) {
                                // Do nothing
                            } else {
                                needProcess = true;
                                // Removing before putting keeps a single entry per app id whatever
                                // the map type.
                                connectSdkDevice.mExternalNames.remove(info.getAppId());
                                connectSdkDevice.mExternalNames.put(info.getAppId(), info.getName());
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "onExternalInputChanged " + oldName + "->" + info.getName());
                                }
                            }
                        }

                        if (needProcess) {
                            List<String> externalNames = ConnectSdkUtils.convertExternalNamesToList(connectSdkDevice.mExternalNames);
                            if (externalNames != null) {
                                // The selected input is carried over unchanged; only the list of
                                // names is replaced.
                                String externalValue = externalInputFeature.getValue().getValue();
                                externalInputFeature.setValue(new ThingsFeature.StringListValue(externalValue, externalNames));
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), externalInputFeature);
                                }
                            }
                        }
                    }

                    @Override
                    public void onMuteChanged(boolean isMute) {
                        ThingsFeature.Mute muteFeature =
                                (ThingsFeature.Mute) thingsDevice.getFeatures()
                                        .get("feature.mute");
                        if (muteFeature == null) {
                            return;
                        }

                        muteFeature.setValue(isMute ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF);
                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), muteFeature);
                        }
                    }

                    @Override
                    public void onNfcMrcuPairChanged(@NonNull boolean isPaired) {
                        // Without NFC hardware on this phone the pairing state is ignored, so no
                        // NFC tag feature is ever added.
                        if (!LmsUtil.hasNfc(mContext)) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "onNfcMrcuPairChanged not support nfc feature");
                            }
                            return;
                        }

                        // Devices with "is_support_nmrm" set are left as they are on pairing
                        // changes.
                        if (thingsDevice.getBoolean("is_support_nmrm", false)) {
                            return;
                        }

                        ThingsFeature.NfcTag nfcTagFeature =
                                (ThingsFeature.NfcTag) thingsDevice.getFeatures()
                                        .get("feature.nfctag");
                        // Pairing adds the feature only if it is absent, and unpairing removes it
                        // with its stored action and mode, so repeated events of the same state
                        // change nothing. Each real change is saved through DeviceManager before
                        // listeners hear of it.
                        if (isPaired) {
                            if (nfcTagFeature == null) {
                                nfcTagFeature = ConnectSdkUtils.makeNfcTagFeature(thingsDevice);
                                thingsDevice.addFeature(nfcTagFeature);

                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                if (mListener != null) {
                                    mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), nfcTagFeature);
                                    mListener.onDeviceUpdated(thingsDevice);
                                }
                            }
                        } else {
                            if (nfcTagFeature != null) {
                                thingsDevice.removeFeature(nfcTagFeature.getId());
                                thingsDevice.removeData("nfc_tag_action");
                                thingsDevice.removeData("nfc_tag_mode");

                                DeviceManager.getInstance().updateDevice(thingsDevice);
                                if (mListener != null) {
                                    mListener.onDeviceUpdated(thingsDevice);
                                }
                            }
                        }
                    }

                    @Override
                    public void onPowerStateChanged(boolean isPowerOn) {
                        // Devices for which ConnectSdkUtils.isAPlusTv is true ignore power state
                        // events entirely.
                        if (ConnectSdkUtils.isAPlusTv(connectSdkDevice.mThingsDevice)) {
                            return;
                        }
                        // On power-on the device is force-removed one second later on the worker
                        // thread, so that a fresh discovery can add it again; power-off does
                        // nothing here.
                        if (isPowerOn) {
                            if (mWorkerHandler != null) {
                                mWorkerHandler.postDelayed(() -> {
                                    removeDeviceForced(thingsDevice.getDeviceId());
                                }, 1000);
                            }
                        }
                    }

                    @Override
                    public void onRunningAppChanged(@NonNull final AppInfo appInfo) {
                        String inputId = appInfo.getId();
                        if (TextUtils.isEmpty(inputId)) {
                            CLog.w(TAG, "onRunningAppChanged invalid appId: " + inputId);
                            return;
                        }

                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onRunningAppChanged"
                                    + " id: " + thingsDevice.getDeviceId()
                                    + ", inputId: " + inputId);
                        }

                        // The Miracast sink feature is refreshed only while the device has no
                        // Connection feature of type 1 and the running app is one of RUNNING_APP.
                        if (thingsDevice.getFeatures().get(ThingsFeature.Connection.getId(1)) == null) {
                            for (String app : RUNNING_APP) {
                                if (app.equals(inputId)) {
                                    updateMiracastSinkFeature(thingsDevice.getDeviceId());
                                    break;
                                }
                            }
                        }

                        // When live TV comes to the front the channel list is refreshed at once,
                        // and the channel subscription is renewed one second later with this same
                        // listener so channel events keep arriving on the new app.
                        if ("com.webos.app.livetv".equals(inputId)) {
                            checkUpdateChannel(thingsDevice.getDeviceId());
                            if (mWorkerHandler != null) {
                                final ConnectSdkSubscription.Listener listener = this;
                                mWorkerHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ConnectSdkSubscription.getInstance()
                                                    .reSubscribeChannel(connectSdkDevice.mConnectableDevice, listener);
                                        } catch (Exception e) {
                                            CLog.exception(TAG, e);
                                        }
                                    }
                                }, 1000);
                            }
                        }

                        ThingsFeature.ExternalInput externalInputFeature =
                                (ThingsFeature.ExternalInput) thingsDevice.getFeatures()
                                        .get("feature.external.input");
                        if (externalInputFeature == null) {
                            return;
                        }

                        ThingsFeature.StringListValue stringListValue = externalInputFeature.getValue();

                        // This lookup deliberately hides the captured device and reads the current
                        // map entry, so it returns early once the device has been removed.
                        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(thingsDevice.getDeviceId());
                        if (connectSdkDevice == null) {
                            CLog.w(TAG, "onRunningAppChanged connectSdkDevice is null "
                                    + thingsDevice.getDeviceId());
                            return;
                        }

                        String externalNameValue = connectSdkDevice.mExternalNames.get(inputId);
                        // A running app that is not a known external input leaves the selected
                        // input unchanged.
                        if (TextUtils.isEmpty(externalNameValue)) {
                            CLog.w(TAG, "onRunningAppChanged externalName is null inputId: " + inputId);
                            return;
                        }

                        if (stringListValue != null) {
                            stringListValue.setValue(externalNameValue);
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), externalInputFeature);
                        }
                    }

                    @Override
                    public void onScreenViewChanged(int screenView) {
                        updateModeFeature(thingsDevice, screenView);
                    }

                    @Override
                    public void onTextInputChanged(@NonNull boolean show) {
                        ThingsFeature.KeyboardInput keyboardInputFeature =
                                (ThingsFeature.KeyboardInput) thingsDevice.getFeatures()
                                        .get("feature.keyboardInput");
                        if (keyboardInputFeature == null) {
                            return;
                        }

                        // Each show or hide event clears any pending text; mode 1 means the
                        // keyboard is shown and 0 means hidden.
                        keyboardInputFeature.setValue("");

                        if (show) {
                            keyboardInputFeature.setMode(1);
                        } else {
                            keyboardInputFeature.setMode(0);
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), keyboardInputFeature);
                        }
                    }

                    @Override
                    public void onVolumeChanged(int volume) {
                        // Negative volumes are ignored, so the stored volume is never set below 0
                        // here.
                        if (volume < 0) {
                            return;
                        }

                        ThingsFeature.Volume volumeFeature =
                                (ThingsFeature.Volume) thingsDevice.getFeatures()
                                        .get("feature.volume");
                        if (volumeFeature == null) {
                            return;
                        }

                        volumeFeature.getValue().setValue(volume);

                        ThingsFeature.VolumeUpDown volumeUpDownFeature =
                                (ThingsFeature.VolumeUpDown) thingsDevice.getFeatures()
                                        .get("feature.updown.volume");
                        if (volumeUpDownFeature != null) {
                            volumeUpDownFeature.setCurrentValue(volume);
                        }

                        if (mListener != null) {
                            mListener.onDeviceFeatureUpdated(thingsDevice.getDeviceId(), volumeFeature);
                        }
                    }

                    @Override
                    public void onWolSettingChanged(@NonNull boolean enable) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "onWolSettingChanged enable: " + enable);
                        }

                        // The Wake-on-LAN setting is only stored on the device; no listener is
                        // notified.
                        thingsDevice.putData("enable_wol", enable);
                    }
                };

        ConnectSdkSubscription.getInstance().subscribe(connectSdkDevice.mConnectableDevice, subscriptionListener);
    }

    /**
     * Only registered devices that have a discovered ConnectableDevice are subscribed. The values
     * are copied first so the map can change while each blocking subscribe runs.
     */
    private void subscribeDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "subscribeDevices");
        }

        // Copying the values lets devices be added or removed while the loop is running.
        List<ConnectSdkDevice> deviceList = new ArrayList<>(mConnectSdkDevices.values());
        for (ConnectSdkDevice connectSdkDevice : deviceList) {
            if (connectSdkDevice.mThingsDevice != null
                    && connectSdkDevice.mThingsDevice.isRegistered()
                    && connectSdkDevice.mConnectableDevice != null) {

                subscribe(connectSdkDevice);
            }
        }
    }

    /**
     * The list of ids to remove is taken on the calling thread, but removal and adding happen
     * together on the worker thread, so both steps see the map in the same order.
     */
    private void syncConnectableDevice() {
        Map<String, ConnectableDevice> discoveredDevices =
                mDiscoveryManager
                        .getCompatibleDevices();
        if (discoveredDevices == null) {
            return;
        }

        // Devices that are no longer discovered are removed on the worker thread
        List<String> removeIds = new ArrayList<>(mConnectSdkDevices.keySet());
        Collection<ConnectableDevice>  connectableDevices = discoveredDevices.values();
        for (ConnectableDevice connectableDevice : connectableDevices) {
            // Devices without services are treated as not discovered, so they are neither kept nor
            // handled.
            if (!connectableDevice.isEmptyService()) {
                removeIds.remove(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV,
                        connectableDevice.getId()));
            }
        }

        final ArrayList<ConnectableDevice> connectableDeviceList = new ArrayList<>(discoveredDevices.values());
        // When discovery returns no devices at all, nothing is posted, so no device is removed in
        // that case.
        if (!connectableDeviceList.isEmpty() && mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {

                @Override
                public void run() {
                    for (String removeId : removeIds) {
                        ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(removeId);
                        // Only entries that came from discovery, having a ConnectableDevice, are
                        // removed.
                        if (connectSdkDevice != null && connectSdkDevice.mConnectableDevice != null) {
                            removeDevice(removeId);
                        }
                    }

                    for (ConnectableDevice connectableDevice : connectableDeviceList) {
                        if (!connectableDevice.isEmptyService()) {
                            handleConnectableDevice(connectableDevice);
                        }
                    }
                }
            });
        }
    }

    /**
     * Updates local aliases from the names held on the TV server. This makes a blocking network
     * call, so it must not run on the main thread.
     */
    private void syncDeviceName(boolean isNotifyUpdate) {
        List<ConnectSdkDevice> deviceList = new ArrayList<>(mConnectSdkDevices.values());
        if (deviceList.isEmpty()) {
            CLog.w(TAG, "syncDeviceName deviceList is empty");
            return;
        }

        // Runs only while the SolnoLia account is logged in, since its user number and access token
        // are needed for the server request.
        ThingsAccount solnoliaAccount = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
        if (solnoliaAccount == null || solnoliaAccount.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            CLog.e(TAG, "syncDeviceName not login");
            return;
        }

        if (CLog.sIsEnabled){
            CLog.d(TAG, "syncDeviceName");
        }
        // The proxy is set up from the "ric" of one device, whichever the Hashtable gives first;
        // the result is then matched against all devices.
        ConnectSdkDevice connectSdkDevice = deviceList.get(0);
        if (connectSdkDevice == null) {
            CLog.e(TAG, "syncDeviceName connectSdkDevice is null");
            return;
        }

        ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
        if (thingsDevice == null) {
            CLog.e(TAG, "syncDeviceName thingsDevice is null");
            return;
        }

        String tvCommonRic = thingsDevice.getString("ric", null);
        // Without a "ric" the proxy is used as it was last set up.
        if (tvCommonRic != null) {
            TvCommonProxy.getInstance().init(tvCommonRic);
        }

        String userId = solnoliaAccount.getUserNo();
        String userToken = AccountManager.getInstance().getAccessToken(ThingsModel.AccountType.SOLNOLIA);
        TvCommonProxy.Result<TvCommonApi.GetDevices.Response> response =
                TvCommonProxy.getInstance().getDevicesFromServer(userId, userToken);
        if (response == null || response.get() == null) {
            return;
        }

        List<TvCommonApi.GetDevices.Response.DeviceInfo> deviceInfos = response.get().deviceList;
        if (deviceInfos == null) {
            return;
        }

        for (TvCommonApi.GetDevices.Response.DeviceInfo deviceInfo : deviceInfos) {
            for (ConnectSdkDevice connectDevice : deviceList) {
                ThingsDevice td = connectDevice.mThingsDevice;
                if (td == null) {
                    continue;
                }

                // Server devices are matched on "device_id_aispeaker", not on the local device id;
                // devices without that value are never renamed.
                String deviceId = td.getString("device_id_aispeaker", null);
                if (deviceId == null || !deviceId.equals(deviceInfo.deviceId)) {
                    continue;
                }

                // A missing alias, or one equal to the local alias, is skipped, so only real
                // changes are saved.
                if (deviceInfo.alias == null || deviceInfo.alias.equals(td.getAlias())) {
                    continue;
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "syncDeviceName alias: " + td.getAlias() + " -> " + deviceInfo.alias
                            + ", deviceId: " + deviceId);
                }

                td.setAlias(deviceInfo.alias);

                DeviceManager.getInstance().updateDevice(td);
                // The new alias is always saved; listeners are told only when the caller asks for
                // it.
                if (isNotifyUpdate) {
                    if (mListener != null) {
                        mListener.onDeviceUpdated(td);
                    }
                }
            }
        }
    }

}
