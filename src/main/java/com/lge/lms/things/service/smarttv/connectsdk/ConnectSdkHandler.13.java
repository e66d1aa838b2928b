package com.lge.lms.things.service.smarttv.connectsdk;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.connectsdk.core.AppInfo;
import com.connectsdk.device.ConnectableDeviceStore;
import com.connectsdk.discovery.DiscoveryManager;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.accountsync.AccountSyncManager;
import com.lge.lms.things.service.seamless.mobileconnection.MagicRemoteVoiceManager;
import com.lge.lms.things.service.seamless.mobileconnection.MediaShareManager;
import com.lge.lms.things.service.seamless.mobileconnection.MiracastConnector;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.things.service.smarttv.gyroscope.GyroscopeManager;
import com.lge.lms.things.service.smarttv.magicLink.NlpManager;
import com.lge.lms.things.service.smarttv.remoteSound.RemoteSoundManager;
import com.lge.lms.things.service.smarttv.voicesearch.VoiceSearchManager;
import com.lge.lms.things.service.smarttv.wfdsink.WfdSinkManager;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.HeavyControlManager;
import com.lge.lms.util.LmsUtil;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dispatches feature controls to ConnectSDK devices that are tracked by device id, and reports
 * each outcome as a ThingsModel.ControlReason.
 */
public class ConnectSdkHandler {
    private static final String TAG = ConnectSdkHandler.class.getSimpleName();

    private static final int UNKNOWN = -1;

    private Context mContext = null;
    private Handler mWorkerHandler = null;

    private DiscoveryManager mDiscoveryManager = null;
    /**
     * Keyed by device id. Hashtable synchronizes each call, but a get followed by a later use of
     * the value is not atomic.
     */
    private final Hashtable<String, ConnectSdkDevice> mConnectSdkDevices = new Hashtable<String, ConnectSdkDevice>();

    /**
     * Runs one control request synchronously and returns its result. A null deviceId or feature
     * gives UNKNOWN, a non-configurable feature gives ACCESS_DENIED, and an unknown device gives
     * DEVICE_NOT_FOUND. A featureId that matches no branch gives NOT_SUPPORTED_CONTROL, and a null
     * featureId falls through as UNKNOWN.
     */
    public ThingsModel.ControlReason control(final ControlHandler controlHandler, final String deviceId, ThingsFeature.Feature feature) {
        if(deviceId == null || feature == null) {
            CLog.w(TAG, "control invalid parameter deviceId: " + deviceId + ", feature: " + feature);
            return ThingsModel.ControlReason.UNKNOWN;
        }

        if (feature.isConfigurable() == false) {
            CLog.w(TAG, "control feature is not configurable feature: " + feature);
            return ThingsModel.ControlReason.ACCESS_DENIED;
        }

        final ConnectSdkDevice connectSdkDevice = mConnectSdkDevices.get(deviceId);
        if(connectSdkDevice == null) {
            CLog.w(TAG, "control device not founded deviceId: " + deviceId);
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if(CLog.sIsEnabled) CLog.d(TAG, "control deviceId: " + deviceId + ", feature: " + feature);

        // A connection is only required for features that ConnectSdkUtils classifies as ConnectSDK
        // features. Other features, such as launching the companion app or NFC tag updates, are
        // handled without one.
        if(ConnectSdkUtils.isConnectSDKFeature(feature) && connectDeviceSync(connectSdkDevice) == false) {
            CLog.w(TAG, "control connection failed");
            return ThingsModel.ControlReason.DEVICE_NOT_RESPONSE;
        }

        // This stays UNKNOWN for any branch that does not assign it, such as an unmatched power
        // path or a null enable value.
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        String featureId = feature.getId();
        // Branches are matched by prefix with startsWith, so their order matters.
        // "feature.enablefeature" must be tested before "feature.power" would ever apply.
        // "feature.updown.channel" and "feature.updown.volume" do not share the "feature.channel"
        // or "feature.volume" prefix, so they are matched separately.
        if(featureId == null) {
            // Nothing to do.

        } else if(featureId.startsWith("feature.enablefeature")) {
            ThingsFeature.EnableFeature enableFeature = (ThingsFeature.EnableFeature) feature;
            ThingsFeature.EnableValue enableValue = enableFeature.getValue();
            if(enableValue != null) {
                if("feature.power".equals(enableValue.getFeatureId())) {
                    reason = registrationBLEWakeup(controlHandler, connectSdkDevice, enableValue.isEnable());

                    // After a successful BLE wakeup registration, discovery runs for 30 seconds so
                    // the device's state can be picked up.
                    if (reason == ThingsModel.ControlReason.SUCCESS) {
                        startInternalDiscovery(30000L);
                    }
                } else {
                    CLog.w(TAG, "control feature: " + feature + " not supported");
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }
            } else {
                CLog.w(TAG, "control enable value is null");
            }

        } else if(featureId.startsWith("feature.power")) {
            ThingsFeature.Power power = (ThingsFeature.Power) feature;
            // Power ON can try WOL and then BLE wakeup. When both are enabled, the BLE result
            // overwrites the WOL result. When neither applies, reason stays UNKNOWN and findDevice
            // is skipped.
            if(ThingsFeature.PowerValue.ON.equals(power.getValue())) {
                ThingsDevice thingsDevice = connectSdkDevice.mThingsDevice;
                if(thingsDevice != null) {
                    boolean isEnableWol = thingsDevice.getBoolean("enable_wol", false);
                    if(isEnableWol) {
                        reason = powerOnWol(connectSdkDevice);
                    }

                    String bleAddr = thingsDevice.getString("registered_bt_address", null);
                    if(bleAddr != null) {
                        reason = powerOnBLEWakeup(controlHandler, connectSdkDevice);
                    }
                }

                // The wake signal alone does not confirm that the TV is up, so SUCCESS is replaced
                // by the result of findDevice.
                if(reason == ThingsModel.ControlReason.SUCCESS) {
                    reason = findDevice(controlHandler, connectSdkDevice);
                }

            } else {
                if(ConnectSdkUtils.isAPlusTv(connectSdkDevice.mThingsDevice)) {
                    reason = APlusTvManager.getInstance().controlMode(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, APlusTvManager.MODE_VALUE_POWER_OFF);
                }
                else {
                    reason = ConnectSdkModelControl.controlPower(connectSdkDevice.mConnectableDevice, power);

                    // After a power-off succeeds, the device entry is forcibly removed one second
                    // later. The delay lets the off command reach the TV before the connection is
                    // dropped.
                    if (reason == ThingsModel.ControlReason.SUCCESS && mWorkerHandler != null && connectSdkDevice.mConnectableDevice != null) {
                        mWorkerHandler.postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // This is checked again inside the runnable because the
                                        // connectable device may have been cleared during the 1000
                                        // ms delay.
                                        if (connectSdkDevice.mConnectableDevice != null) {
                                            removeDeviceForced(deviceId);
                                        }
                                    }
                                }, 1000);
                    }
                }
            }

        } else if(featureId.startsWith("feature.channel")) {
            String channelInfoId = null;
            ThingsFeature.Channel channel = (ThingsFeature.Channel) feature;

            // The requested channel id is mapped to a TV serviceId through the stored channel
            // list. That serviceId is then the key into mChannelInfos.
            List<ThingsFeature.ChannelValue> channelDbList = ChannelManager.getInstance().getChannels(deviceId);
            if(channelDbList != null) {
                for(ThingsFeature.ChannelValue value : channelDbList) {
                    if(value.getId().equals(channel.getValue().getId())) {
                        channelInfoId = value.getServiceId();
                        break;
                    }
                }
            } else {
                CLog.w(TAG, "control Channel channelDbList is null");
            }

            if(channelInfoId == null) {
                CLog.w(TAG, "control Channel failed serviceId is null");
                reason = ThingsModel.ControlReason.UNKNOWN;

            } else {
                if(CLog.sIsEnabled) CLog.d(TAG, "control Channel channelInfoId: " + channelInfoId);

                reason = ConnectSdkModelControl.controlChannel(connectSdkDevice.mConnectableDevice, connectSdkDevice.mChannelInfos.get(channelInfoId));
            }

            // Channel subscription is set up lazily on the first channel control, whether or not
            // the control itself succeeded.
            if(connectSdkDevice.mIsSubscribeChannel == false) {
                subscribe(connectSdkDevice);
            }

        } else if(featureId.startsWith("feature.updown.channel")) {
            ThingsFeature.ChannelUpDown channelUpDown = (ThingsFeature.ChannelUpDown) feature;
            // In this value, 1 means up and 2 means down. Any other value is not supported.
            if(1 == channelUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlChannelUp(connectSdkDevice.mConnectableDevice);
            } else if(2 == channelUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlChannelDown(connectSdkDevice.mConnectableDevice);
            } else {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.external.input")) {
            String appId = null;
            ThingsFeature.ExternalInput externalInput = (ThingsFeature.ExternalInput) feature;

            // The external input is found by a reverse lookup from display name to app id. If no
            // name matches, appId stays null and a null AppInfo is passed on.
            for(Map.Entry<String, String> entry : connectSdkDevice.mExternalNames.entrySet()) {
                if(entry.getValue().equals(externalInput.getValue().getValue())) {
                    appId = entry.getKey();
                    break;
                }
            }

            AppInfo appInfo = connectSdkDevice.mAppInfos.get(appId);

            return ConnectSdkModelControl.controlExternalInput(connectSdkDevice.mConnectableDevice, appInfo);

        } else if(featureId.startsWith("feature.mute")) {
            return ConnectSdkModelControl.controlMute(connectSdkDevice.mConnectableDevice, (ThingsFeature.Mute) feature);

        } else if(featureId.startsWith("feature.volume")) {
            // Volume requests are queued through HeavyControlManager before being sent
            HeavyControlManager.getInstance().addWork("KEY_VOLUME", 300L, ThingsModel.ControlReason.SUCCESS, controlHandler);
            if(controlHandler.isFinished()) {
                return ThingsModel.ControlReason.SUCCESS;
            } else if(controlHandler.isCanceled()) {
                return ThingsModel.ControlReason.CANCELED;
            }

            return ConnectSdkModelControl.controlVolume(connectSdkDevice.mConnectableDevice, (ThingsFeature.Volume) feature);

        } else if(featureId.startsWith("feature.updown.volume")) {
            ThingsFeature.VolumeUpDown volumeUpDown = (ThingsFeature.VolumeUpDown) feature;
            if(1 == volumeUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlVolumeUp(connectSdkDevice.mConnectableDevice);
            } else if(2 == volumeUpDown.getValue().getValue()) {
                reason = ConnectSdkModelControl.controlVolumeDown(connectSdkDevice.mConnectableDevice);
            } else {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.keycontrol")) {
            boolean controlled = false;

            if(connectSdkDevice.mThingsDevice != null) {
                String locale = connectSdkDevice.mThingsDevice.getString("country", null);
                // Only on JP devices, mode keys store a channel mode instead of sending a key.
                // Number keys are then sent with that stored mode. All other keys fall through to
                // the plain key control below.
                if("JP".equalsIgnoreCase(locale)) {
                    ThingsFeature.KeyControl keyControl = (ThingsFeature.KeyControl) feature;
                    if(ConnectSdkModelControl.isModeKey(keyControl)){
                            String channelMode = ConnectSdkUtils.convertJpChannelMode(keyControl.getValue());

                        // An empty conversion leaves the previously stored mode unchanged.
                        if(TextUtils.isEmpty(channelMode) == false){
                            connectSdkDevice.mControlChannelMode = channelMode;
                        }
                    } else if(ConnectSdkModelControl.isNumberKey(keyControl)) {
                        reason = ConnectSdkModelControl.controlJpNumberKey(connectSdkDevice.mConnectableDevice, keyControl, connectSdkDevice.mControlChannelMode);
                        controlled = true;
                    }
                }
            }

            if(controlled == false){
                reason = ConnectSdkModelControl.controlKey(connectSdkDevice.mConnectableDevice, (ThingsFeature.KeyControl) feature);
            }

        } else if(featureId.startsWith("feature.launch")) {
            String packageName = "com.lge.app1";
            String activityName = "com.lge.app1.activity.SplashActivity";

            Intent intent = LmsUtil.getOpenApplicationIntent(mContext, packageName, Intent.ACTION_MAIN, activityName, null);
            if(intent == null) {
                CLog.w(TAG, "control intent is null context: " + mContext);
            } else {
                String ipAddress = connectSdkDevice.mConnectableDevice != null ? connectSdkDevice.mConnectableDevice.getIpAddress() : null;
                // Falls back to the stored TV address when there is no live connection.
                if (ipAddress == null) {
                    ipAddress = connectSdkDevice.mThingsDevice.getString("tv_ipaddress", null);
                }

                if (ipAddress != null) {
                    intent.putExtra("ipAddress", ipAddress);
                }

                if (mDiscoveryManager != null) {
                    ConnectableDeviceStore deviceStore = mDiscoveryManager.getConnectableDeviceStore();
                    if (deviceStore != null) {
                        // The client key is keyed by the service id derived from deviceId. It is
                        // forwarded only when it is non-empty.
                        String clientKey = deviceStore.getClientKey(ThingsDevice.getServiceId(deviceId));

                        if (TextUtils.isEmpty(clientKey) == false) {
                            intent.putExtra("clientKey", clientKey);
                        }
                    }
                }

                LmsUtil.openApplication(mContext, intent);
                reason = ThingsModel.ControlReason.SUCCESS;
            }

        } else if(featureId.startsWith("feature.magiclink")) {
            ThingsFeature.MagicLink magicLink = (ThingsFeature.MagicLink)feature;
            boolean isSupportMagicLink = connectSdkDevice.mThingsDevice.getBoolean("is_support_magic_link", false);
            boolean isSupportSearchRecommendation = connectSdkDevice.mThingsDevice.getBoolean("is_support_search_recommendation", false);
            // Legacy magic link applies only when the device lacks magic link support but supports
            // search recommendation.
            boolean isLegacyMagicLink = !isSupportMagicLink && isSupportSearchRecommendation ? true : false;

            reason = NlpManager.getInstance().getMagicLink(controlHandler, mContext, deviceId, connectSdkDevice.mConnectableDevice, magicLink, isLegacyMagicLink, new NlpManager.INlpManagerListener() {
                @Override
                public void onMagicLinkUpdated(ThingsFeature.MagicLink magicLink) {
                    updateMagicLinkFeature(connectSdkDevice.mThingsDevice, magicLink);
                }
            });

        } else if(featureId.startsWith("feature.textsearch")) {
            ThingsFeature.TextSearch textSearch = (ThingsFeature.TextSearch)feature;
            // Mode 0 sends typed text. Mode 1 runs a voice search with a locale such as "en-US",
            // built from the default language and country. Any other mode is not supported.
            if(textSearch.getMode() == 0) {
                reason = ConnectSdkModelControl.controlTextInput(connectSdkDevice.mConnectableDevice, textSearch);
            } else if (1 == textSearch.getMode()) {
                String locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
                reason = VoiceSearchManager.getInstance().searchVoice(controlHandler, mContext, connectSdkDevice.mConnectableDevice, textSearch.getValue(), locale);
            } else {
                CLog.w(TAG, "control feature: " + feature + " not supported");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.mouse.control")) {
            boolean controlled = false;

            ThingsFeature.MouseControl mouseControl = (ThingsFeature.MouseControl)feature;
            // These are checked in priority order: click, then scroll, then starting the gyro. Any
            // other value first tries to stop the gyro. Only when no gyro was running is it
            // treated as a pointer move.
            if (mouseControl.getValue().isClick() == true) {
                reason = ConnectSdkModelControl.controlMouseClick(connectSdkDevice.mConnectableDevice);
            } else if (isMouseScroll(mouseControl) == true) {
                reason = ConnectSdkModelControl.controlMouseScroll(connectSdkDevice.mConnectableDevice, mouseControl);
            } else if (mouseControl.getValue().isUseGyro() == true) {
                controlled = GyroscopeManager.getInstance().startGyroscope(deviceId, connectSdkDevice.mConnectableDevice);
                if (controlled == true) {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
            } else {
                controlled = GyroscopeManager.getInstance().stopGyroscope(deviceId);
                if (controlled == false) {
                    reason = ConnectSdkModelControl.controlMouseMove(connectSdkDevice.mConnectableDevice, mouseControl);
                    if(reason == ThingsModel.ControlReason.SUCCESS) {
                        ThingsFeature.Feature feature2 = null;

                        if (connectSdkDevice.mThingsDevice != null) {
                            feature2 = connectSdkDevice.mThingsDevice.getFeatures().get("feature.mouse.control");
                        }

                        if (feature2 != null) {
                            // After a successful move, the cached mouse feature value is mirrored
                            // from the request.
                            feature2.setValue(mouseControl.getValue());
                        }
                    }
                } else {
                    reason = ThingsModel.ControlReason.SUCCESS;
                }
            }

            // The gyro feature state is refreshed only when the gyro was actually started or
            // stopped.
            if (controlled) {
                updateMouseControlGyroFeature(connectSdkDevice.mThingsDevice, mouseControl);
            }

        } else if(featureId.startsWith("feature.account.sync")) {
            ThingsFeature.AccountSync accountSync = (ThingsFeature.AccountSync)feature;

            if (connectSdkDevice.mThingsDevice != null) {
                // A device still in REGISTERING is registered with the account. Otherwise the
                // account is synced.
                if (ThingsModel.DetailState.REGISTERING == connectSdkDevice.mThingsDevice.getDetailState()) {
                    reason = ConnectSdkRegisterManager.getInstance().registerLGAccount(mContext, controlHandler, connectSdkDevice, accountSync);
                } else {
                    AccountSyncManager.getInstance().syncAccount(controlHandler, mContext, connectSdkDevice.mConnectableDevice, true, accountSync.getIsSupportAISpeaker(), accountSync.getRequestType(), connectSdkDevice.mThingsDevice.getAlias(),
                            new AccountSyncManager.IAccountSyncManager() {
                                @Override
                                public void onResult(boolean success, ThingsModel.ControlReason reason) {
                                    controlHandler.setResultData(reason);
                                }
                            });

                    // This reads back the result that the sync callback stored through
                    // setResultData. It relies on syncAccount having delivered it by the time it
                    // returns; if it has not, reason stays UNKNOWN.
                    if (controlHandler.getResultData() != null) {
                        reason = (ThingsModel.ControlReason) controlHandler.getResultData();

                        if (reason == ThingsModel.ControlReason.SUCCESS && accountSync.getIsSupportAISpeaker()) {
                            if (ConnectSdkUtils.isAccountSyncOnly(connectSdkDevice.mConnectableDevice)) {
                                // For account-sync-only devices, request type 1 skips the alias
                                // update.
                                if (accountSync.getRequestType() != 1) {
                                    updateDeviceAlias(deviceId, true, true, false);
                                }
                            } else {
                                updateDeviceAlias(deviceId, true, true, true);
                            }
                        }
                    }
                }
            }

        } else if(featureId.startsWith("feature.auto.connect")) {
            reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;

        } else if(featureId.startsWith("feature.appinfo")) {
            ThingsFeature.AppValue appValue = ((ThingsFeature.AppInfo)feature).getValue();
            if(appValue != null) {
                AppInfo appInfo = null;
                // A param-style id or a non-empty param is routed to the line-view launch. Ids
                // starting with "cp" go through NlpManager. All other ids are looked up in
                // mAppInfos, which may return null.
                if("param_app_value_id".equalsIgnoreCase(appValue.getId()) || TextUtils.isEmpty(appValue.getParam()) == false) {
                    reason = APlusTvManager.getInstance().controlLaunchLineViewApp(connectSdkDevice.mConnectableDevice, appValue);
                } else {
                    if(appValue.getId().startsWith("cp")) {
                        reason = NlpManager.getInstance().controlLaunchCpApp(controlHandler, connectSdkDevice.mConnectableDevice, appValue);
                    } else {
                        appInfo = connectSdkDevice.mAppInfos.get(appValue.getId());
                        reason = ConnectSdkModelControl.controlLaunchApp(connectSdkDevice.mConnectableDevice, appInfo);
                    }
                }
                if(reason != ThingsModel.ControlReason.SUCCESS){
                    CLog.w(TAG, "control failed appValue: " + appValue);
                }
            } else {
                CLog.w(TAG, "control appValue is null");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if(featureId.startsWith("feature.voice.search")) {
            final ThingsFeature.VoiceSearch searchValue = (ThingsFeature.VoiceSearch) feature;
            reason = MagicRemoteVoiceManager.getInstance().doVoiceControl(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, searchValue, new MagicRemoteVoiceManager.IMagicRemoteVoiceListener() {
                @Override
                public void onVoiceControlResult(boolean success, ThingsModel.ControlReason reason) {
                    if(CLog.sIsEnabled) {
                        CLog.d(TAG, "control onVoiceControlResult isOn: " + success + ", reason: " + reason);
                    }
                    // A successful voice control result is reported as power ON, and a failed one
                    // as OFF.
                    ThingsFeature.PowerValue value = success ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF;
                    updateFeatureWithPowerValue(deviceId, searchValue.getId(), value, reason);
                }
            });

        } else if(featureId.startsWith("feature.connection")) {
            ThingsFeature.Connection connection = (ThingsFeature.Connection) feature;
            int serviceType = connection.getServiceType();

            // Service type 0 is Miracast, 1 is WFD sink, and 2 is media share. In the value, 1
            // means connect and 2 means disconnect. WFD sink also uses 3 for a surface update and
            // 4 for an input event. A service type outside 0 to 2 leaves reason as UNKNOWN.
            if (serviceType == 0) {
                if (1 == connection.getValue().getValue()) {
                    if (MiracastConnector.getInstance().connect(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice)) {
                        reason = ThingsModel.ControlReason.SUCCESS;
                    }
                } else if (2 == connection.getValue().getValue()) {
                    if (MiracastConnector.getInstance().disconnect(connectSdkDevice.mThingsDevice)) {
                        reason = ThingsModel.ControlReason.SUCCESS;
                    }
                } else {
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }

            } else if (serviceType == 1) {
                if (1 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().connect(controlHandler, connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, connection.IsForceConnect());
                } else if (3 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().updateSurface(controlHandler, connectSdkDevice.mThingsDevice, connection.getValue());
                } else if (2 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().disconnect(controlHandler, connectSdkDevice.mThingsDevice);
                } else if (4 == connection.getValue().getValue()) {
                    reason = WfdSinkManager.getInstance().sendInputEvent(controlHandler, connectSdkDevice.mThingsDevice, connection.getValue().getInputEvent());
                } else {
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }

            } else if (serviceType == 2){
                if (1 == connection.getValue().getValue()) {
                    String action;
                    if (ConnectSdkUtils.isSupportedMediaDiscovery(connectSdkDevice.mConnectableDevice)) {
                        action = "requestMediaData";
                    } else {
                        action = "requestPhotoVideo";
                    }
                    MediaShareManager.getInstance().startMediaShare(action, connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, false);
                    reason = ThingsModel.ControlReason.SUCCESS;
                } else if (2 == connection.getValue().getValue()) {
                    MediaShareManager.getInstance().stopMediaShare(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice);
                    reason = ThingsModel.ControlReason.SUCCESS;
                } else {
                    reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                }
            }

        } else if(featureId.startsWith("feature.mode")) {
            ThingsFeature.ModeValue modeValue = ((ThingsFeature.Mode)feature).getValue();

            if(ConnectSdkUtils.isAPlusTv(connectSdkDevice.mThingsDevice)) {
                reason = APlusTvManager.getInstance().controlMode(connectSdkDevice.mThingsDevice, connectSdkDevice.mConnectableDevice, modeValue);
                // After mode 21701 succeeds, discovery is run for 30 seconds, starting 10 seconds
                // later.
                if (ThingsModel.ControlReason.SUCCESS == reason && modeValue.getCurrentModeValue() == 21701) {
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startInternalDiscovery(30000L);
                            }
                        }, 10000);
                    }
                }
            } else {
                CLog.w(TAG, "control mode not aplus tv");
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
            }

        } else if (featureId.startsWith("feature.remote.sound")) {
            final ThingsFeature.RemoteSound soundValue = (ThingsFeature.RemoteSound)feature;

            // A RemoteSound value that is neither ON nor OFF leaves reason as UNKNOWN.
            if (soundValue.getValue() == ThingsFeature.PowerValue.ON) {
                reason = RemoteSoundManager.getInstance().startRemoteSoundControl(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, soundValue.getSubCategoryValue());
            } else if (soundValue.getValue() == ThingsFeature.PowerValue.OFF) {
                reason = RemoteSoundManager.getInstance().stopRemoteSoundControl(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, soundValue.getSubCategoryValue());
            }
        } else if (featureId.startsWith("feature.senddata")) {
            ThingsFeature.SendDataValue sendDataValue = ((ThingsFeature.SendData)feature).getValue();

            // Type 1 cancels a send in progress. Any other type sends photos, which needs a client
            // key. Without a key, reason stays UNKNOWN.
            if (1 == sendDataValue.getType()) {
                // cancel send Data request
                reason = APlusTvManager.getInstance().cancelSendPhotos(controlHandler, connectSdkDevice.mConnectableDevice);
            } else {
                // send images
                String clientKey = null;
                ConnectableDeviceStore deviceStore = mDiscoveryManager.getConnectableDeviceStore();
                if (deviceStore != null) {
                    clientKey = deviceStore.getClientKey(ThingsDevice.getServiceId(deviceId));
                }

                if (TextUtils.isEmpty(clientKey) == false) {
                    reason = APlusTvManager.getInstance().sendPhotos(controlHandler, connectSdkDevice.mConnectableDevice, sendDataValue, clientKey, sendDataValue.getType(), new APlusTvManager.ISendPhotosListener() {
                        @Override
                        public void onStateChanged(String state) {
                            updateSendDataFeature(connectSdkDevice.mThingsDevice, state);
                        }
                    });
                } else {
                    CLog.w(TAG, "control senddata clientkey is empty");
                }
            }
        } else if(featureId.startsWith("feature.allow.mediashare")) {
            reason = allowMediaShare(deviceId, (ThingsFeature.MediaShareAllow)feature);

        } else if(featureId.startsWith("feature.datachannel")) {
            reason = requestDataChannel(controlHandler, deviceId, connectSdkDevice.mConnectableDevice, (ThingsFeature.DataChannelFeature)feature);

        } else if(featureId.startsWith("feature.registerfeature")) {
            ThingsFeature.RegisterFeature registerFeature = (ThingsFeature.RegisterFeature)feature;
            // Request type 4 refreshes the account sync feature instead of registering the device.
            if(registerFeature.getValue().getRequestType() == 4){
                reason = updateAccountSyncFeature(controlHandler, deviceId);
            } else {
                reason = ConnectSdkRegisterManager.getInstance().registerDevice(controlHandler, deviceId, registerFeature);
            }

        } else if(featureId.startsWith("feature.keyboardInput")) {
            ThingsFeature.KeyboardInput keyboardInput = (ThingsFeature.KeyboardInput) feature;
            reason = ConnectSdkModelControl.controlTextInput(connectSdkDevice.mConnectableDevice, keyboardInput.getValue());

        } else if(featureId.startsWith("feature.nfctag")) {
            // This only updates local feature state, so it always reports SUCCESS.
            updateNfcTagFeature(connectSdkDevice, (ThingsFeature.NfcTag) feature);
            reason = ThingsModel.ControlReason.SUCCESS;

        } else if(featureId.startsWith("feature.wirelessChargeTag")) {
            reason = updateWirelessChargeFeature(deviceId, (ThingsFeature.WirelessChargeTag) feature);

        } else {
            CLog.w(TAG, "control feature: " + feature + " not supported");
            reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
        }

        return reason;
    }
}
