package com.lge.lms.things.service.smarttv.connectsdk;

import android.content.Context;
import android.text.TextUtils;

import com.connectsdk.core.AppInfo;
import com.connectsdk.core.ChannelInfo;
import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.ExternalInputControl;
import com.connectsdk.service.capability.Launcher;
import com.connectsdk.service.capability.TVControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CFile;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.external.util.SystemFeature;
import com.lge.lms.external.wfd.WfdManagerEx;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.autoconnect.AutoConnectManager;
import com.lge.lms.things.service.smarttv.aplus.APlusTvManager;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.things.service.util.FileCacheManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;
import com.lge.lms.util.LmsUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds ThingsFeature lists for a connected TV over Connect SDK. Many helpers send an
 * asynchronous request and then block the calling thread until a callback calls notifyAll or a
 * timeout passes.
 */
class ConnectSdkModelStatus {
    private static final String TAG = "ConnectSdkModelStatus";
    private static final String PREFIX_DOWNLOAD_TV_DEST = "webostrust_";
    /**
     * Milliseconds. The per-request waits in GetFeaturesRunnable use this. The channel,
     * device-info, WOL, NFC and miracast waits use their own shorter limits of one to five
     * seconds.
     */
    private static final long TIMEOUT = 15000L;
    /**
     * Capability groups for hasCapabilities. A feature is reported only when the device reports
     * every entry in its group.
     */
    private static final String[] VOLUME_CAPABILITIES = { "VolumeControl.Get", "VolumeControl.UpDown" };
    private static final String[] MUTE_CAPABILITIES = { "VolumeControl.Mute.Get", "VolumeControl.Mute.Set" };
    private static final String[] CHANNEL_CAPABILITIES = { "TVControl.Channel.Get", "TVControl.Channel.Up", "TVControl.Channel.Down",
                                                            "TVControl.Channel.Subscribe" };
    private static final String[] LAUNCHER_CAPABILITIES = { "Launcher.RunningApp.Subscribe", "Launcher.App.List" };
    private static final String[] INPUT_CAPABILITIES = { "ExternalInputControl.List", "ExternalInputControl.Set" };
    private static final String[] KEY_CON_CAPABILITIES = { "KeyControl.Up", "KeyControl.Down", "KeyControl.Left",
                                                            "KeyControl.Right", "KeyControl.OK" };
    private static final String[] MOUSE_CON_CAPABILITIES = { "MouseControl.Connect", "MouseControl.Disconnect", "MouseControl.Click",
                                                            "MouseControl.Move", "MouseControl.Scroll" };
    private static final String[] TEXT_INPUT_CON_CAPABILITIES = { "TextInputControl.Send", "TextInputControl.Enter" };

    /**
     * Channel entries with this name carry list-wide metadata such as channelLogoServerUrl. They
     * are never turned into channel values.
     */
    private static final String CHANNEL_META_INFO = "LMS_META_INFO";
    /**
     * Thread that updateChannelDatas parks on while ChannelManager deletes and inserts run. It is
     * static, so only one channel update should be waiting at a time.
     */
    private static Thread sThread = null;
    /**
     * Set by the ChannelManager callbacks. It lets updateChannelDatas skip the wait when the
     * callback has already run before the wait starts.
     */
    private static boolean sIsUpdateCompleted = false;

    /**
     * Each of these request helpers does nothing, and never calls the listener, when the device is
     * not a webOS TV or has no WebOSTVService. A caller that waits on the listener then runs to
     * its timeout.
     */
    static void getSystemInfo(ConnectableDevice device, WebOSTVService.SystemInfoListener systemInfoListener) {
        // device is dereferenced in the log line, so a null device is expected to fail inside
        // isWebOSTV or here.
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getSystemInfo not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getSystemInfo service is null");
            return;
        }

        service.getSystemInfo(systemInfoListener);
    }

    static void getChannelModeList(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getChannelModeList not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;

        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getChannelModeList service is null");
            return;
        }
        service.requestSSG("ssap://com.webos.service.utp.channel/getChannelModeList", null, responseListener);
    }

    /**
     * This is the only request helper that checks device and listener for null before use.
     */
    static void getMacAddress(ConnectableDevice device, ResponseListener<JSONObject> responseListener) {
        if (device == null || responseListener == null) {
            CLog.w(TAG, "getMacAddress null parameter device: " + device + " ,responseListener: " + responseListener);
            return;
        }
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getMacAddress not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getMacAddress service is null");
            return;
        }

        service.getConnectionInfo(responseListener);
    }

    /**
     * Asks the TV for the listed config keys. getDeviceInfoForFeatures reads the same keys back
     * from the "configs" object.
     */
    static void getConfigs(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getConfigs not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getConfigs service is null");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            JSONArray arr = new JSONArray();
            arr.put("system.supportOnlineEPG");
            arr.put("com.webos.app.tips.enableMagicTips");
            arr.put("tv.model.supportScreenRollerMotor");
            arr.put("system.supportVoiceRecognition");
            arr.put("com.webos.service.livepick.supportLivepick");
            arr.put("com.webos.app.home.supportNMRM");
            params.put("configNames", arr);
        } catch (JSONException e) {
            // If a put fails, the request is still sent with whatever params were built.
            e.printStackTrace();
        }
        service.requestSSG("ssap://config/getConfigs", params, responseListener);
    }

    /**
     * The region is sent as "ric". A null region is passed through as given.
     */
    static void getNlpConfigs(ConnectableDevice device, String region, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getNlpConfigs not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getNlpConfigs service is null");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("serviceName", "service_setting_secure");
            params.put("url", "getConfig");
            params.put("methodType", "REQ_SSL_POST_METHOD");
            params.put("ric", region);
            JSONObject bodyData = new JSONObject();
            bodyData.put("requester", "nlp");
            params.put("bodyData", bodyData);
            params.put("contentType", "application/json");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        // send command
        service.requestSSG("ssap://com.webos.service.sdx/send", params, responseListener);
    }

    /**
     * This and getSDXHeader send the same request.
     */
    static void getHttpHeader(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getHttpHeader not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getHttpHeader service is null");
            return;
        }
        service.requestSSG("ssap://com.webos.service.sdx/getHttpHeaderForServiceRequest", null, responseListener);
    }

    static void getSDXHeader(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getSDXHeader not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getSDXHeader service is null");
            return;
        }

        service.requestSSG("ssap://com.webos.service.sdx/getHttpHeaderForServiceRequest", null, responseListener);
    }

    /**
     * The log text says sendSDX, but the method requests the service list used to read ricCode.
     * The same params are built in getRicCode.
     */
    static void getServices(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "sendSDX not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "sendSDX service is null");
            return;
        }

        JSONObject params = new JSONObject();
        try {
            params.put("serviceName", "sdp_secure");
            params.put("url", "services");
            params.put("methodType", "REQ_SSL_GET_METHOD");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        service.requestSSG("ssap://com.webos.service.sdx/send", params, responseListener);
    }

    static void getMiracasttxState(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getMiracasttxState not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getMiracasttxState service is null");
            return;
        }
        service.requestSSG("ssap://com.webos.service.miracasttx/getState", null, responseListener);
    }

    static void getListDynamicCategory(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getListDynamicCategory not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getListDynamicCategory service is null");
            return;
        }

        service.requestSSG("ssap://com.webos.service.nlpmanager/listDynamicCategory", null, responseListener);
    }

    static void getScreenViewState(ConnectableDevice device, ResponseListener<Object> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getScreenViewState not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getScreenViewState service is null");
            return;
        }
        service.requestSSG("ssap://com.webos.service.rollingscreen/getViewState", null, responseListener);
    }

    static void getBluetoothConfig(ConnectableDevice device, ResponseListener<JSONObject> responseListener) {
        if (!ConnectSdkUtils.isWebOSTV(device)) {
            CLog.w(TAG, "getBluetoothConfig not supported TV id: " + device.getId());
            return;
        }
        WebOSTVService service = null;
        if (device.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) device.getServiceByName("webOS TV");
        }

        if (service == null) {
            CLog.w(TAG, "getBluetoothConfig service is null");
            return;
        }

        service.getBluetoothConfigs(responseListener);
    }

    /**
     * Returns placeholder features built from static capabilities only, with zero, empty or OFF
     * values. It returns null only when device is null. The live values are filled in by
     * GetFeaturesRunnable.
     */
    static List<ThingsFeature.Feature> getSupportedFeature(ConnectableDevice device, ThingsDevice thingsDevice) {
        if (device == null) {
            CLog.w(TAG, "getSupportedFeature device is null");
            return null;
        }

        List<ThingsFeature.Feature> data = new ArrayList<>();

        if (device.hasCapability("PowerControl.Off")) {
            data.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
        }

        if (device.hasCapabilities(VOLUME_CAPABILITIES)) {
            // The last argument is the current volume. Here it is left at 0.
            data.add(new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(0), 0));
        }

        if (device.hasCapabilities("VolumeControl.Get", "VolumeControl.Set")) {
            // RangeValue(100, 0, 1, 0) is presumably a 0 to 100 range with step 1 and current
            // value 0, but the parameter order is not shown.
            data.add(new ThingsFeature.Volume(true, new ThingsFeature.RangeValue(100, 0, 1, 0)));
        }

        if (device.hasCapabilities(MUTE_CAPABILITIES)) {
            data.add(new ThingsFeature.Mute(true, ThingsFeature.PowerValue.OFF));
        }

        // External input needs both the app list and the input list, because inputs are matched
        // against launcher apps in run().
        if (device.hasCapabilities(LAUNCHER_CAPABILITIES) && device.hasCapabilities(INPUT_CAPABILITIES)) {
            data.add(new ThingsFeature.ExternalInput(true, new ThingsFeature.StringListValue(null, new ArrayList<String>())));
        }

        if (device.hasCapabilities(KEY_CON_CAPABILITIES)) {
            data.add(new ThingsFeature.KeyControl(true, 0));
        }

        // Direct channel selection is offered only when the up, down, get and subscribe group is
        // also present.
        if (device.hasCapabilities(CHANNEL_CAPABILITIES)) {
            data.add(new ThingsFeature.ChannelUpDown(true, new ThingsFeature.UpDownValue(0), null));
            if (device.hasCapabilities("TVControl.Channel.Set")) {
                // A channel mode id of -1 means no mode is known yet.
                data.add(new ThingsFeature.Channel(true, new ThingsFeature.ChannelValue(null, null, null, null, null, null, null, null, -1),
                        ThingsFeature.Channel.Status.IDLE, ConnectSdkUtils.isSupportEPG(thingsDevice)));
            }
        }

        // Launch is tied to webOS alone, not to a capability.
        if (ConnectSdkUtils.isWebOSTV(device)) {
            data.add(new ThingsFeature.Launch(true, Boolean.TRUE, "", ThingsFeature.Launch.Status.UNKNOWN));
        }

        if (device.hasCapabilities(MOUSE_CON_CAPABILITIES)) {
            data.add(new ThingsFeature.MouseControl(true, new ThingsFeature.MouseControlValue(0.0, 0.0, 0.0, 0.0, false, false)));
        }
        if (device.hasCapabilities(TEXT_INPUT_CON_CAPABILITIES)) {
            data.add(new ThingsFeature.TextSearch(true, "", 0));
        }
        // The AI speaker flag decides only the last AccountSync argument. The empty account is
        // filled in later.
        if (ConnectSdkUtils.isSupportedLGAccountSync(thingsDevice)) {
            if (ConnectSdkUtils.isSupportedAISpeaker(thingsDevice)) {
                data.add(new ThingsFeature.AccountSync(true, new ThingsFeature.AccountValue("", "", "", "", ""), true));
            } else {
                data.add(new ThingsFeature.AccountSync(true, new ThingsFeature.AccountValue("", "", "", "", ""), false));
            }
        }

        if (ConnectSdkUtils.isSupportedAutoConnect(thingsDevice)) {
            data.add(new ThingsFeature.AutoConnect(true, ThingsFeature.PowerValue.OFF));
        }

        if (ConnectSdkUtils.isSupportMagicLink(thingsDevice)) {
            data.add(new ThingsFeature.MagicLink(true, new ThingsFeature.MagicLinkValue(new ArrayList<Integer>(), 0,
                    new ArrayList<ThingsFeature.RelatedVideo>(), new ArrayList<ThingsFeature.Genre>(),
                    new ArrayList<ThingsFeature.Keyword>(), new ArrayList<ThingsFeature.Cast>(),
                    new ArrayList<ThingsFeature.Ost>()), false));
        }

        if (ConnectSdkUtils.isSupportedMediaShare(thingsDevice)) {
            data.add(new ThingsFeature.MediaShareAllow(true, ThingsFeature.PowerValue.OFF));
        }

        if (ConnectSdkUtils.isSupportedWirelessCharge(thingsDevice)) {
            data.add(new ThingsFeature.WirelessChargeTag(true, ThingsFeature.TagValue.NOT_DEFINED, new ArrayList<ThingsFeature.TagValue>(), 0));
        }
        return data;
    }

    /**
     * These three pass the caller's listener straight to the capability. On null input or a
     * missing capability they only log, and the listener is never called.
     */
    static void getVolume(ConnectableDevice device, VolumeControl.VolumeListener volumeListener) {
        if (device == null || volumeListener == null) {
            CLog.w(TAG, "getVolume null parameter");
            return;
        }
        VolumeControl volumeControl = device.getCapability(VolumeControl.class);
        if (volumeControl == null) {
            CLog.w(TAG, "getVolume vc is null");
            return;
        }

        volumeControl.getVolume(volumeListener);
    }

    static void getMute(ConnectableDevice device, VolumeControl.MuteListener muteListener) {
        if (device == null || muteListener == null) {
            CLog.w(TAG, "getMute null parameter");
            return;
        }
        VolumeControl volumeControl = device.getCapability(VolumeControl.class);
        if (volumeControl == null) {
            CLog.w(TAG, "getMute vc is null");
            return;
        }

        volumeControl.getMute(muteListener);
    }

    static void getCurrentChannel(ConnectableDevice device, TVControl.ChannelListener channelListener) {
        if (device == null || channelListener == null) {
            CLog.w(TAG, "getCurrentChannel null parameter");
            return;
        }
        TVControl tvControl = device.getCapability(TVControl.class);
        if (tvControl == null) {
            CLog.w(TAG, "getCurrentChannel TVControl is null");
            return;
        }

        tvControl.getCurrentChannel(channelListener);
    }

    /**
     * Returns null unless appInfo has a non-empty id and name. When rawData has an "icon" URL, the
     * icon download starts in the background and the cache URI is returned right away, even though
     * the file may not exist yet.
     */
    static ThingsFeature.AppValue convertAppValue(AppInfo appInfo) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.getId()) || TextUtils.isEmpty(appInfo.getName())) {
            CLog.w(TAG, "convertAppValue invalid appInfo: " + appInfo);
            return null;
        }
        String thumbnailUri = null;
        // download icon
        JSONObject rawData = appInfo.getRawData();
        if (rawData != null) {
            String iconUrl = rawData.optString("icon");
            if (!TextUtils.isEmpty(iconUrl)) {
                // Base64 of the URL, made file-safe by checkFileName, gives a stable cache name.
                // The same icon URL always maps to the same file.
                String encoded = CUtil.base64Encode(iconUrl);
                final String newName = CFile.checkFileName(encoded);
                if (!TextUtils.isEmpty(newName)) {
                    // The prefix keeps TV icons apart from other entries in the shared file cache.
                    String fileName = PREFIX_DOWNLOAD_TV_DEST + newName;
                    FileCacheManager.getInstance().saveCacheManual(fileName);
                    // The download result is ignored. thumbnailUri is already set to the target
                    // name whether or not the download succeeds.
                    FileCacheManager.IOnResult onResult = new FileCacheManager.IOnResult() {
                        @Override
                        public void onResult(boolean isSuccess, String srcUrl) {
                        }
                    };
                    FileCacheManager.getInstance().saveCache(iconUrl, fileName, onResult);
                    thumbnailUri = ChannelManager.getChannelThumbnailUri(fileName);
                }
            }
        }

        return new ThingsFeature.AppValue(appInfo.getId(), appInfo.getName(), thumbnailUri, true);
    }

    /**
     * Filters the TV's channel list by receiver type and turns what remains into ChannelValues. It
     * also fills channelInfoHashtable, keyed by the same id set as serviceId. Entries without an
     * id are dropped from both.
     */
    private static ArrayList<ThingsFeature.ChannelValue> convertChannelValueList(ChannelInfo currentChannelInfo, List<ChannelInfo> channelInfos,
                                                                                Hashtable<String, ChannelInfo> channelInfoHashtable, String receiverType, boolean isSkipChannel) {
        ArrayList<ThingsFeature.ChannelValue> channelValues = new ArrayList<>();
        if (channelInfos == null || channelInfos.isEmpty()) {
            CLog.w(TAG, "convertChannelValueList channelInfos is empty: " + channelInfos);
            return channelValues;
        }

        // The mode comes from the current channel. If there is no current channel, or it has no
        // raw data, the first visible channel's channelModeId is used as the reference.
        int channelModeId = -1;
        if (currentChannelInfo != null && currentChannelInfo.getRawData() != null) {
            // optInt with no default gives 0 when the key is missing, not -1. So a current channel
            // without channelModeId pins the mode to 0.
            channelModeId = currentChannelInfo.getRawData().optInt("channelModeId");
        }

        // the first entry is kept when no meta info entry exists
        ChannelInfo firstChannelInfo = channelInfos.get(0);
        // The metadata entry is usually first. Otherwise the whole list is searched for it, and if
        // none is found the first entry is kept and read for a logo URL.
        if (firstChannelInfo == null || !CHANNEL_META_INFO.equals(firstChannelInfo.getName())) {
            for (ChannelInfo channelInfoCandidate : channelInfos) {
                if (CHANNEL_META_INFO.equals(channelInfoCandidate.getName())) {
                    firstChannelInfo = channelInfoCandidate;
                    break;
                }
            }
        }

        String channelLogoServerUrl = null;
        if (firstChannelInfo != null) {
            JSONObject rawData = firstChannelInfo.getRawData();
            if (rawData != null) {
                try {
                    // getString throws when the key is missing. The logo URL then stays null, and
                    // no logos are downloaded for any channel.
                    channelLogoServerUrl = rawData.getString("channelLogoServerUrl");
                } catch (JSONException e) {
                    CLog.e(TAG, e.getMessage());
                }
            }
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "convertChannelValueList channelLogoServerUrl: " + channelLogoServerUrl);
        }

        for (ChannelInfo channelInfo : channelInfos) {
            if (CHANNEL_META_INFO.equals(channelInfo.getName())) {
                continue;
            }
            JSONObject rawData = channelInfo.getRawData();
            String channelType = null;
            String channelLogo = null;
            String channelMode = null;
            int campareChannelModeId = -1;
            String chanCode = null;
            String imgUrl = null;

            if (rawData != null) {
                try {
                    channelMode = rawData.getString("channelMode");
                    campareChannelModeId = rawData.optInt("channelModeId", -1);
                    if (channelModeId < 0) {
                        // This adopts the first channel's mode when no reference mode is known
                        // yet. Every later channel is then compared against it.
                        channelModeId = campareChannelModeId;
                    }
                    // Skipped channels are kept only for ARIB receivers.
                    if (rawData.getBoolean("skipped") && !"arib".equalsIgnoreCase(receiverType)) {
                        continue;
                    }
                    if (rawData.getBoolean("Invisible")) {
                        continue;
                    }
                    // For ATSC, scrambled channels are dropped. For DVB, IP channels are dropped
                    // only when the reference mode is 2, and tuner channels from another mode only
                    // when isSkipChannel is true. All other receiver types drop special-service
                    // channels, channels with Numeric set but not Data, and channels from another
                    // mode.
                    if ("atsc".equalsIgnoreCase(receiverType)) {
                        if (rawData.getBoolean("scrambled")) {
                            continue;
                        }
                    } else if ("dvb".equalsIgnoreCase(receiverType)) {
                        if ("IP".equals(channelMode)) {
                            if (channelModeId == 2) {
                                continue;
                            }
                        } else if (isSkipChannel) {
                            if (campareChannelModeId != channelModeId) {
                                continue;
                            }
                        }
                    } else {
                        if (rawData.getBoolean("specialService")) {
                            continue;
                        }
                        // getBoolean throws on a missing key, and this lands in the outer catch.
                        // Such a channel is then still added, with only the fields read so far.
                        if (rawData.getBoolean("Numeric") && !rawData.getBoolean("Data")) {
                            continue;
                        }
                        if (campareChannelModeId != channelModeId) {
                            continue;
                        }
                    }

                    imgUrl = rawData.optString("imgUrl");
                    if (!TextUtils.isEmpty(imgUrl) && !TextUtils.isEmpty(channelLogoServerUrl)) {
                        String filename = CFile.getFileNameFromFullPath(imgUrl);
                        if (TextUtils.isEmpty(filename)) {
                            CLog.w(TAG, "convertChannelValueList filename is null");
                        } else {
                            String tempLogoUrl = channelLogoServerUrl + "/" + filename;
                            String encoded = CUtil.base64Encode(tempLogoUrl);
                            String logoId = CFile.checkFileName(encoded);
                            FileCacheManager.getInstance().saveCacheManual(logoId);
                            FileCacheManager.IOnResult onResult = new FileCacheManager.IOnResult() {
                                @Override
                                public void onResult(boolean isSuccess, String srcUrl) {
                                }
                            };
                            FileCacheManager.getInstance().saveCache(tempLogoUrl, logoId, onResult);
                            channelLogo = ChannelManager.getChannelThumbnailUri(logoId);
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "convertChannelValueList download logo id: " + logoId + ", newUrl: " + tempLogoUrl + ", logoUrl: " + channelLogo);
                            }
                        }
                    } else {
                        CLog.w(TAG, "convertChannelValueList tempLogoUrl is null");
                    }

                    chanCode = rawData.getString("chanCode");
                    try {
                        // Radio is checked first, then HDTV, DTV and ATV. DTV is used when none of
                        // them is set.
                        if (rawData.getBoolean("Radio")) {
                            channelType = "Radio";
                        } else if (rawData.getBoolean("HDTV")) {
                            channelType = "HDTV";
                        } else if (rawData.getBoolean("DTV")) {
                            channelType = "DTV";
                        } else if (rawData.getBoolean("ATV")) {
                            channelType = "ATV";
                        } else {
                            channelType = "DTV";
                        }
                    } catch (JSONException e) {
                        // fall back to DTV when a type flag is missing
                        channelType = "DTV";
                        // Rethrowing sends control to the outer catch. channelTypeId is then not
                        // read, and the channel is kept with the fields set so far.
                        throw e;
                    }
                    if (TextUtils.isEmpty(chanCode)) {
                        if (CLog.sIsEnabled) {
                            CLog.full(TAG, "convertChannelValueList null chanCode, channel info: " + rawData.toString());
                        }
                    }
                    int channelTypeId = rawData.getInt("channelTypeId");
                    // Channel type ids 99 and 100 are always reported as HDTV, whatever the flags
                    // say.
                    if (channelTypeId == 99 || channelTypeId == 100) {
                        channelType = "HDTV";
                    }
                } catch (JSONException e) {
                    CLog.exception(TAG, e);
                }
            } else {
                CLog.w(TAG, "convertChannelValueList rawdata is null");
            }

            // The channel is added even when rawData is missing or parsing failed part way. Only
            // the missing id drops it.
            ThingsFeature.ChannelValue value = new ThingsFeature.ChannelValue(null, channelInfo.getNumber(),
                    channelInfo.getName(), channelLogo, null, channelMode, channelType, chanCode, campareChannelModeId);
            String info_id = ConnectSdkUtils.getChannelInfoId(channelInfo);
            if (info_id != null) {
                value.setServiceId(info_id);
                channelValues.add(value);
                channelInfoHashtable.put(info_id, channelInfo);
            }
        }
        return channelValues;
    }

    /**
     * Looks up a stored channel by service id. It returns null for null input, an empty store, or
     * no match.
     */
    static ThingsFeature.ChannelValue getChannelValue(String deviceId, String id) {
        if (deviceId == null || id == null) {
            CLog.w(TAG, "getChannelValue null param deviceId: " + deviceId + ", serviceId: " + id);
            return null;
        }
        List<ThingsFeature.ChannelValue> channelList = ChannelManager.getInstance().getChannels(deviceId);
        if (channelList == null || channelList.isEmpty()) {
            CLog.w(TAG, "getChannelValue channelList is empty deviceId: " + deviceId);
            return null;
        }
        ThingsFeature.ChannelValue foundChannelValue = null;
        for (ThingsFeature.ChannelValue channelValue : channelList) {
            if (id.equals(channelValue.getServiceId())) {
                foundChannelValue = channelValue;
                break;
            }
        }
        return foundChannelValue;
    }

    /**
     * Syncs the stored channel list for deviceId with the TV list. When the two differ, it deletes
     * and re-inserts synchronously, waiting up to 5 s for each step. It returns what the store
     * holds afterwards, and null when there is nothing to show. An empty TV list wipes the stored
     * channels and programs.
     */
    private static List<ThingsFeature.ChannelValue> updateChannelDatas(String deviceId, ChannelInfo currentChannnelInfo, List<ChannelInfo> channelInfos,
                                                                        Hashtable<String, ChannelInfo> channelInfoHashtable, String receiverType, boolean isSkipChannel,
                                                                                                                            GetFeaturesRunnable.Listener listener) {

        if (deviceId == null) {
            CLog.w(TAG, "updateChannelDatas deviceId is null");
            return null;
        }
        List<ThingsFeature.ChannelValue> oldChannelValues = ChannelManager.getInstance().getChannels(deviceId);
        if (channelInfos == null || channelInfos.isEmpty()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateChannelDatas channelInfoList is empty: " + channelInfos);
            }
            if (oldChannelValues != null && !oldChannelValues.isEmpty()) {
                ChannelManager.getInstance().deleteProgramsWithDeviceId(deviceId, null);
                ChannelManager.getInstance().deleteChannelsWithDeviceId(deviceId, null);
            }
            return null;
        }
        List<ThingsFeature.ChannelValue> newValues = convertChannelValueList(currentChannnelInfo, channelInfos, channelInfoHashtable, receiverType, isSkipChannel);
        // If every channel was filtered out, the stored list is left as it was.
        if (newValues == null || newValues.isEmpty()) {
            CLog.w(TAG, "updateChannelDatas convertChannnelValueList is null");
            return null;
        }
        // The lists count as unchanged only when the sizes match and every new value is already
        // present. This depends on ChannelValue.equals. When oldChannelValues is null, nothing is
        // written, but onChannelUpdated(false) is still not called.
        if (oldChannelValues != null && (!oldChannelValues.containsAll(newValues) || newValues.size() != oldChannelValues.size())) {
            sIsUpdateCompleted = false;
            ChannelManager.IOnResult onResultListener = new ChannelManager.IOnResult() {
                @Override
                public void onResult(boolean isSuccess, Object data) {
                    sIsUpdateCompleted = true;
                    if (!isSuccess) {
                        CLog.e(TAG, "updateChannelDatas channel delete error");
                    }
                    if (sThread != null) {
                        synchronized (sThread) {
                            try {
                                sThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                }
            };
            // Programs are deleted before channels, with no wait. Only the channel delete is
            // awaited.
            ChannelManager.getInstance().deleteProgramsWithDeviceId(deviceId, null);
            ChannelManager.getInstance().deleteChannelsWithDeviceId(deviceId, onResultListener);
            // The callback may run before this point and set the flag. Checking it first avoids
            // waiting the full 5 s for a notify that has already happened.
            if (!sIsUpdateCompleted) {
                sThread = Thread.currentThread();
                synchronized (sThread) {
                    try {
                        sThread.wait(5000L);
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
                // This is cleared after the wait, so a late callback from a timed-out request
                // notifies nothing.
                sThread = null;
            }
            sIsUpdateCompleted = false;
            onResultListener = new ChannelManager.IOnResult() {
                @Override
                public void onResult(boolean isSuccess, Object data) {
                    sIsUpdateCompleted = true;
                    if (!isSuccess) {
                        CLog.e(TAG, "updateChannelDatas channel insert error");
                    }
                    if (sThread != null) {
                        synchronized (sThread) {
                            try {
                                sThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                    // The listener hears of an update only when the insert callback runs. If the
                    // insert times out, the callback may still run later, after this method has
                    // returned.
                    listener.onChannelUpdated(true);
                }
            };

            ChannelManager.getInstance().insertChannels(deviceId, newValues, onResultListener);
            if (!sIsUpdateCompleted) {
                sThread = Thread.currentThread();
                synchronized (sThread) {
                    try {
                        sThread.wait(5000L);
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
                sThread = null;
            }
        } else {
            listener.onChannelUpdated(false);
        }
        return ChannelManager.getInstance().getChannels(deviceId);
    }

    /**
     * Collects the live feature list of one TV on a worker thread and passes it to
     * Listener.finish. Each step checks isConnected, and a disconnect ends the run early with no
     * finish call. Instances are not reusable while a run is in progress, because the wait threads
     * and results are per-instance fields.
     */
    public static class GetFeaturesRunnable implements Runnable {
        private final String mTAG = TAG + "&GetFeaturesRunnable";
        private final Thread mThread;
        private final String mDeviceId;
        private final ThingsDevice mThingsDevice;
        private final ConnectableDevice mDevice;
        private final ThingsFeature.Launch.Status mLaunchAppStatus;
        private final String mLaunchAppName;
        private final Listener mListener;

        /**
         * These results are cleared at the start of run() and handed to the listener as they are,
         * not copied.
         */
        private ArrayList<ThingsFeature.Feature> mFeatureList = new ArrayList<>();
        private Hashtable<String, AppInfo> mAppInfos = new Hashtable<>();
        private Hashtable<String, String> mExternalNames = new Hashtable<>();
        private Hashtable<String, ChannelInfo> mChannelInfos = new Hashtable<>();
        /**
         * This is the set of feature classes to compute. Null or empty means all of them, as
         * decided by hasCheckFeature.
         */
        private ArrayList<Class> mCheckFeatureList = null;

        private int mVolumeResult = -1;
        private Thread mWaitGetVolumeThread = null;

        private boolean mWaitMute = false;
        private Thread mWaitGetMuteThread = null;

        private List<AppInfo> mWaitAppinfos = null;
        private Thread mWaitGetAppListThread = null;

        private AppInfo mWaitApp = null;
        private Thread mWaitGetCurrentAppThread = null;

        private List<AppInfo> mWaitLaunchPoints = null;
        private Thread mWaitGetLaunchPointThread = null;

        private List<ExternalInputInfo> mWaitInputinfos = null;
        private Thread mWaitGetInputListThread = null;

        private List<ChannelInfo> mWaitChannelList = null;
        private Thread mWaitGetChannelListThread = null;

        private ChannelInfo mWaitChannel = null;
        private Thread mWaitGetChannelThread = null;

        private Thread mWaitGetSystemInfoThread = null;

        private boolean mBluetoothSupportResult = false;
        private Thread mWaitBluetoothThread = null;

        private Thread mWaitGetDeviceInfoThread = null;
        private boolean mHasResult = false;
        private Thread mWaitGetCountryInfoThread = null;
        private boolean mCountryResult = false;
        private Thread mWaitGetRicThread = null;
        private boolean mRicResult = false;

        private Thread mWaitGetMiracastStateThread = null;
        private Thread mWaitGetNfcInfoThread = null;
        private boolean mNfcInfoResult = false;

        boolean mChannelModeResult = false;
        private Thread mWaitGetChannnelModeListThread = null;

        private Thread mWaitWolInfoThread = null;
        private boolean mWolInfoResult = false;

        /**
         * finish is called only when the device is still connected when run() ends, even when the
         * run stops early.
         */
        public interface Listener {
            Context getContext();
            void finish(List<ThingsFeature.Feature> features, Hashtable<String, AppInfo> appInfos, Hashtable<String, String> externalNames,
                                                                                            Hashtable<String, ChannelInfo> channelInfoHashtable);
            void onChannelUpdated(boolean isUpdated);
        }

        private class SystemInfo {
            private String mReceiverType = null;
            private boolean mProgramMode = false;
        }

        private class MiracasttxState {
            private boolean hasTv = false;
            private boolean osdOnlyDisplay = false;
        }

        public GetFeaturesRunnable(String deviceId, ThingsDevice thingsDevice, ConnectableDevice device, String appName, ThingsFeature.Launch.Status appStatus
                                                                                                                ,Listener listener, ArrayList<Class> checkFeatureList) {
            // This records the constructing thread. run() only checks it for null and never uses
            // it otherwise.
            mThread = Thread.currentThread();
            mDeviceId = deviceId;
            mThingsDevice = thingsDevice;
            mDevice = device;
            mLaunchAppName = appName;
            mLaunchAppStatus = appStatus;
            mListener = listener;
            mCheckFeatureList = checkFeatureList;
        }

        private ArrayList<ThingsFeature.AppValue> convertAppValueList(ConnectableDevice device, List<AppInfo> appInfos) {
            ArrayList<ThingsFeature.AppValue> appValues = new ArrayList<>();
            if (appInfos == null || appInfos.isEmpty()) {
                CLog.w(TAG, "convertAppValueList appList is empty: " + appInfos);
                return appValues;
            }
            for (AppInfo appInfo : appInfos) {
                ThingsFeature.AppValue appValue = ConnectSdkModelStatus.convertAppValue(appInfo);
                if (appValue != null) {
                    appValues.add(appValue);
                } else {
                    CLog.w(TAG, "convertAppValueList convertAppValue failed " + appInfo);
                }
            }
            return appValues;
        }

        /**
         * Returns the current volume, or 0 when there is no capability or no reply within TIMEOUT.
         * Connect SDK reports a 0.0 to 1.0 float, which is scaled to 0 to 100. For example, 0.37
         * becomes 37.
         */
        private int getVolume() {
            VolumeControl volumeControl = mDevice.getCapability(VolumeControl.class);
            if (volumeControl == null) {
                CLog.w(mTAG, "getVolume volumeControl is null");
                return 0;
            }
            mVolumeResult = -1;
            try {
                volumeControl.getVolume(new VolumeControl.VolumeListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(mTAG, "getVolume error" + error);
                        if (mWaitGetVolumeThread != null) {
                            synchronized (mWaitGetVolumeThread) {
                                try {
                                    mWaitGetVolumeThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Float objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mVolumeResult = (int) (objects * 100);
                        }
                        if (mWaitGetVolumeThread != null) {
                            synchronized (mWaitGetVolumeThread) {
                                try {
                                    mWaitGetVolumeThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(mTAG, e);
                if (mWaitGetVolumeThread != null) {
                    synchronized (mWaitGetVolumeThread) {
                        try {
                            mWaitGetVolumeThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            // The wait is skipped when the callback has already stored a value. A genuine volume
            // of 0 still counts as no result.
            if (mVolumeResult < 0) {
                mWaitGetVolumeThread = Thread.currentThread();
                synchronized (mWaitGetVolumeThread) {
                    try {
                        mWaitGetVolumeThread.wait(TIMEOUT);
                    } catch (InterruptedException e) {
                        CLog.exception(mTAG, e);
                    }
                }
                mWaitGetVolumeThread = null;
            }
            if (mVolumeResult < 0) {
                CLog.w(mTAG, "getVolume timeout");
                return 0;
            }

            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "getVolume volume: " + mVolumeResult);
            }
            return mVolumeResult;
        }

        /**
         * Returns the last mute value, defaulting to false. The wait always runs, even if the
         * callback has already fired, so in that case the call blocks the full TIMEOUT.
         */
        private boolean getMute() {
            VolumeControl volumeControl = mDevice.getCapability(VolumeControl.class);
            if (volumeControl == null) {
                CLog.w(mTAG, "getMute volumeControl is null");
                return false;
            }
            try {
                volumeControl.getMute(new VolumeControl.MuteListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(mTAG, "getMute error" + error);
                        if (mWaitGetMuteThread != null) {
                            synchronized (mWaitGetMuteThread) {
                                try {
                                    mWaitGetMuteThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(Boolean objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitMute = objects;
                        }
                        if (mWaitGetMuteThread != null) {
                            synchronized (mWaitGetMuteThread) {
                                try {
                                    mWaitGetMuteThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(mTAG, e);
                if (mWaitGetMuteThread != null) {
                    synchronized (mWaitGetMuteThread) {
                        try {
                            mWaitGetMuteThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            // The wait thread is set only after the request is sent. A callback that runs before
            // this point finds it null, and its notify is lost.
            mWaitGetMuteThread = Thread.currentThread();
            synchronized (mWaitGetMuteThread) {
                try {
                    mWaitGetMuteThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(mTAG, e);
                }
            }
            mWaitGetMuteThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getMute mute: " + mWaitMute);
            }
            return mWaitMute;
        }

        /**
         * Returns the launcher app list, or null on error or timeout. Like getMute, it waits
         * unconditionally.
         */
        private List<AppInfo> getAppList() {
            Launcher launcher = mDevice.getCapability(Launcher.class);
            if (launcher == null) {
                CLog.w(TAG, "getAppList launcher is null");
                return null;
            }
            try {
                launcher.getAppList(new Launcher.AppListListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(TAG, "getAppList error" + error);
                        if (mWaitGetAppListThread != null) {
                            synchronized (mWaitGetAppListThread) {
                                try {
                                    mWaitGetAppListThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(List<AppInfo> objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitAppinfos = objects;
                        }
                        if (mWaitGetAppListThread != null) {
                            synchronized (mWaitGetAppListThread) {
                                try {
                                    mWaitGetAppListThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(TAG, e);
                if (mWaitGetAppListThread != null) {
                    synchronized (mWaitGetAppListThread) {
                        try {
                            mWaitGetAppListThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            mWaitGetAppListThread = Thread.currentThread();
            synchronized (mWaitGetAppListThread) {
                try {
                    mWaitGetAppListThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mWaitGetAppListThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getAppList appInfos: " + mWaitAppinfos);
            }
            return mWaitAppinfos;
        }

        /**
         * Returns the running app, or null. mWaitApp is not reset between runs, so a failed
         * request returns the previous result.
         */
        private AppInfo getCurrentApp() {
            Launcher launcher = mDevice.getCapability(Launcher.class);
            if (launcher == null) {
                CLog.w(TAG, "getCurrentApp launcher is null");
                return null;
            }
            try {
                launcher.getRunningApp(new Launcher.AppInfoListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(TAG, "getCurrentApp error" + error);
                        if (mWaitGetCurrentAppThread != null) {
                            synchronized (mWaitGetCurrentAppThread) {
                                try {
                                    mWaitGetCurrentAppThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(AppInfo objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitApp = objects;
                        }
                        if (mWaitGetCurrentAppThread != null) {
                            synchronized (mWaitGetCurrentAppThread) {
                                try {
                                    mWaitGetCurrentAppThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(TAG, e);
                if (mWaitGetCurrentAppThread != null) {
                    synchronized (mWaitGetCurrentAppThread) {
                        try {
                            mWaitGetCurrentAppThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            mWaitGetCurrentAppThread = Thread.currentThread();
            synchronized (mWaitGetCurrentAppThread) {
                try {
                    mWaitGetCurrentAppThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mWaitGetCurrentAppThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getCurrentApp appInfo: " + mWaitApp);
            }
            return mWaitApp;
        }

        /**
         * Builds AppInfos from launch points, using "id" as id and "title" as name. Entries
         * missing either key are skipped without notice. The unchecked cast throws if the service
         * is not a WebOSTVService.
         */
        private List<AppInfo> getLaunchPoints() {
            WebOSTVService service = (WebOSTVService) mDevice.getServiceByName("webOS TV");
            if (service == null) {
                CLog.w(TAG, "getLaunchPoints launcher is null");
                return null;
            }
            try {
                service.getLaunchPoints(new WebOSTVService.LaunchPointsListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(TAG, "getLaunchPoints error" + error);
                        if (mWaitGetLaunchPointThread != null) {
                            synchronized (mWaitGetLaunchPointThread) {
                                try {
                                    mWaitGetLaunchPointThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(JSONArray objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitLaunchPoints = new ArrayList<>();
                            for (int i = 0; i < objects.length(); i++) {
                                try {
                                    JSONObject jsonObject = (JSONObject) objects.get(i);
                                    AppInfo appInfo = new AppInfo();
                                    appInfo.setId(jsonObject.getString("id"));
                                    appInfo.setName(jsonObject.getString("title"));
                                    appInfo.setRawData(jsonObject);
                                    mWaitLaunchPoints.add(appInfo);
                                } catch (JSONException e) {
                                }
                            }
                        }
                        if (mWaitGetLaunchPointThread != null) {
                            synchronized (mWaitGetLaunchPointThread) {
                                try {
                                    mWaitGetLaunchPointThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(TAG, e);
                if (mWaitGetLaunchPointThread != null) {
                    synchronized (mWaitGetLaunchPointThread) {
                        try {
                            mWaitGetLaunchPointThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            mWaitGetLaunchPointThread = Thread.currentThread();
            synchronized (mWaitGetLaunchPointThread) {
                try {
                    mWaitGetLaunchPointThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mWaitGetLaunchPointThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getLaunchPoints launchPoints: " + mWaitLaunchPoints);
            }
            return mWaitLaunchPoints;
        }

        /**
         * Returns the TV's external inputs, or null on error or timeout.
         */
        private List<ExternalInputInfo> getExternalInputList() {
            ExternalInputControl inputControl = mDevice.getCapability(ExternalInputControl.class);
            if (inputControl == null) {
                CLog.w(mTAG, "getExternalInputList inputControl is null");
                return null;
            }
            try {
                inputControl.getExternalInputList(new ExternalInputControl.ExternalInputListListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(mTAG, "getExternalInputList error" + error);
                        if (mWaitGetInputListThread != null) {
                            synchronized (mWaitGetInputListThread) {
                                try {
                                    mWaitGetInputListThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(List<ExternalInputInfo> objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitInputinfos = objects;
                        }
                        if (mWaitGetInputListThread != null) {
                            synchronized (mWaitGetInputListThread) {
                                try {
                                    mWaitGetInputListThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(mTAG, e);
                if (mWaitGetInputListThread != null) {
                    synchronized (mWaitGetInputListThread) {
                        try {
                            mWaitGetInputListThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            mWaitGetInputListThread = Thread.currentThread();
            synchronized (mWaitGetInputListThread) {
                try {
                    mWaitGetInputListThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(mTAG, e);
                }
            }
            mWaitGetInputListThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "getExternalInputList inputInfos: " + mWaitInputinfos);
            }
            return mWaitInputinfos;
        }

        /**
         * The channel list is requested with a server-side filter only when the device supports
         * channel filters. Otherwise params stay null and the full list comes back, which
         * convertChannelValueList then filters on the client side.
         */
        private List<ChannelInfo> getChannelList(ConnectableDevice device, String receiverType) {
            TVControl tvControl = mDevice.getCapability(TVControl.class);
            if (tvControl == null) {
                CLog.w(mTAG, "getChannelList tvControl is null");
                return null;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getChannelList receiverType: " + receiverType);
            }
            JSONObject params = null;
            if (ConnectSdkUtils.isAvailableChannelFilter(device)) {
                params = getParamsForGetChannelList(receiverType);
            }

            try {
                tvControl.getChannelList(params, new TVControl.ChannelListListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(mTAG, "onError error" + error);
                        if (mWaitGetChannelListThread != null) {
                            synchronized (mWaitGetChannelListThread) {
                                try {
                                    mWaitGetChannelListThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(List<ChannelInfo> objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitChannelList = objects;
                        }
                        if (mWaitGetChannelListThread != null) {
                            synchronized (mWaitGetChannelListThread) {
                                try {
                                    mWaitGetChannelListThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(mTAG, e);
                if (mWaitGetChannelListThread != null) {
                    synchronized (mWaitGetChannelListThread) {
                        try {
                            mWaitGetChannelListThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            mWaitGetChannelListThread = Thread.currentThread();
            synchronized (mWaitGetChannelListThread) {
                try {
                    mWaitGetChannelListThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(mTAG, e);
                }
            }
            mWaitGetChannelListThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "getChannelList channel: " + mWaitChannelList);
            }
            return mWaitChannelList;
        }

        /**
         * Returns the current channel, or null. As with other cached fields, a failed call keeps
         * the previous value.
         */
        private ChannelInfo getChannel() {
            TVControl tvControl = mDevice.getCapability(TVControl.class);
            if (tvControl == null) {
                CLog.w(mTAG, "getChannel tvControl is null");
                return null;
            }

            try {
                tvControl.getCurrentChannel(new TVControl.ChannelListener() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.w(mTAG, "getChannel error" + error);
                        if (mWaitGetChannelThread != null) {
                            synchronized (mWaitGetChannelThread) {
                                try {
                                    mWaitGetChannelThread.notifyAll();
                                } catch (Exception exception) {
                                    CLog.h(TAG, exception);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(ChannelInfo objects) {
                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "onSuccess object: " + objects);
                        }
                        if (objects != null) {
                            mWaitChannel = objects;
                        }
                        if (mWaitGetChannelThread != null) {
                            synchronized (mWaitGetChannelThread) {
                                try {
                                    mWaitGetChannelThread.notifyAll();
                                } catch (Exception e) {
                                    CLog.h(TAG, e);
                                }
                            }
                        }
                    }
                });
            } catch (Exception e) {
                CLog.exception(mTAG, e);
                if (mWaitGetChannelThread != null) {
                    synchronized (mWaitGetChannelThread) {
                        try {
                            mWaitGetChannelThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
            mWaitGetChannelThread = Thread.currentThread();
            synchronized (mWaitGetChannelThread) {
                try {
                    mWaitGetChannelThread.wait(TIMEOUT);
                } catch (InterruptedException e) {
                    CLog.exception(mTAG, e);
                }
            }
            mWaitGetChannelThread = null;
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "getChannel channel: " + mWaitChannel);
            }
            return mWaitChannel;
        }

        /**
         * Waits only 1 s. On timeout or error, the defaults stay: receiverType null and
         * programMode false. A null receiverType also means no channel filter params are sent.
         */
        private SystemInfo getSystemInfo() {
            SystemInfo systemInfo = new SystemInfo();
            WebOSTVService.SystemInfoListener systemInfoListener = new WebOSTVService.SystemInfoListener() {
                @Override
                public void onError(ServiceCommandError error) {
                    if (mWaitGetSystemInfoThread != null) {
                        synchronized (mWaitGetSystemInfoThread) {
                            try {
                                mWaitGetSystemInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.h(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    if (jsonObject != null) {
                        try {
                            systemInfo.mReceiverType = jsonObject.getString("receiverType");
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }

                        try {
                            if (ConnectSdkUtils.isSupportedProgramMode(mDevice)) {
                                systemInfo.mProgramMode = jsonObject.getBoolean("programMode");
                            }
                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    }
                    if (mWaitGetSystemInfoThread != null) {
                        synchronized (mWaitGetSystemInfoThread) {
                            try {
                                mWaitGetSystemInfoThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                }
            };

            ConnectSdkModelStatus.getSystemInfo(mDevice, systemInfoListener);
            mWaitGetSystemInfoThread = Thread.currentThread();
            synchronized (mWaitGetSystemInfoThread) {
                try {
                    mWaitGetSystemInfoThread.wait(1000L);
                } catch (InterruptedException e) {
                    CLog.exception(TAG, e);
                }
            }
            mWaitGetSystemInfoThread = null;
            return systemInfo;
        }

        /**
         * Program mode always skips. Devices without program-mode support skip unless their
         * country is an all-channel country. Devices that support it but have it off never skip.
         */
        private boolean isSkipChannel() {
            SystemInfo systemInfo = getSystemInfo();
            // if Program mode is on, return true
            if (systemInfo.mProgramMode) {
                return true;
            } else if (!ConnectSdkUtils.isSupportedProgramMode(mDevice)) {
                // A missing country is passed as null to isAllChannelCountry.
                String country = mThingsDevice.getString("country", null);
                // if supported all channel country, return false
                return !ConnectSdkUtils.isAllChannelCountry(country);
            }
            return false;
        }

        /**
         * A true value cached on the device is reused. A false one is asked again every run,
         * because only true answers are trusted.
         */
        private boolean isSupportedBluetooth() {
            if (mThingsDevice.getBoolean("is_support_bt", false)) {
                return true;
            }

            mBluetoothSupportResult = false;
            ResponseListener<JSONObject> resonseListener = new ResponseListener<JSONObject>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "onError error: " + error);
                    if (mWaitBluetoothThread != null) {
                        synchronized (mWaitBluetoothThread) {
                            try {
                                mWaitBluetoothThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.h(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(JSONObject object) {
                    // A null reply returns without notifying, so the caller waits the full
                    // TIMEOUT.
                    if (object == null) {
                        CLog.w(TAG, "onSuccess object is null");
                        return;
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "onSuccess object: " + object);
                    }
                    JSONArray arr = null;
                    JSONObject configs = object.optJSONObject("configs");
                    if (configs != null) {
                        try {
                            arr = configs.getJSONArray("system.supportBluetoothFeatures");
                        } catch (JSONException e) {
                            CLog.exception(TAG, e);
                        }
                    }

                    boolean supportSound = false;
                    if (arr != null && arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            // Bluetooth counts as supported only when the feature list contains
                            // "btsound", compared without regard to case.
                            if ("btsound".equalsIgnoreCase(arr.optString(i))) {
                                supportSound = true;
                                break;
                            }
                        }
                    }
                    mBluetoothSupportResult = supportSound;
                    if (mWaitBluetoothThread != null) {
                        synchronized (mWaitBluetoothThread) {
                            try {
                                mWaitBluetoothThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                }
            };

            try {
                ConnectSdkModelStatus.getBluetoothConfig(mDevice, resonseListener);
            } catch (Exception e) {
                CLog.exception(mTAG, e);
                if (mWaitBluetoothThread != null) {
                    synchronized (mWaitBluetoothThread) {
                        try {
                            mWaitBluetoothThread.notifyAll();
                        } catch (Exception exception) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }

            // The wait is skipped only when a true result arrived first. A fast false reply still
            // leads to a full wait.
            if (!mBluetoothSupportResult) {
                mWaitBluetoothThread = Thread.currentThread();
                synchronized (mWaitBluetoothThread) {
                    try {
                        mWaitBluetoothThread.wait(TIMEOUT);
                    } catch (InterruptedException e) {
                        CLog.exception(mTAG, e);
                    }
                }
                mWaitBluetoothThread = null;
            }

            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "isSupportedBluetooth mBluetoothSupportResult: " + mBluetoothSupportResult);
            }
            return mBluetoothSupportResult;
        }

        /**
         * The order matters. Device info, country and ric are loaded and saved first, because
         * several later features read them from mThingsDevice. A disconnect at any check ends the
         * run, and finally then reports nothing.
         */
        @Override
        public void run() {
            if (mThread == null || mDeviceId == null || mThingsDevice == null || mDevice == null || mListener == null) {
                CLog.w(mTAG, " null parameter thread: " + mThread
                        + ", thingsDevice: " + mThingsDevice
                                + ", mDeviceId: " + mDeviceId
                                        + ", mDevice: " + mDevice
                                                + ", mListener: " + mListener);
                return;
            }

            if (CLog.sIsEnabled) {
                CLog.d(mTAG, " start deviceId: " + mDeviceId);
            }
            mFeatureList.clear();
            mAppInfos.clear();
            mExternalNames.clear();
            mChannelInfos.clear();

            try {
                if (!mDevice.isConnected()) {
                    return;
                }

                // The full device-info refresh runs only when andon is enabled, a feature that
                // needs it is requested, and the TV supports channel filters. Every other path
                // only refreshes the SDX header and the ric code.
                if (ConfigManager.getInstance().getConfig().enabledAndon) {
                    if (hasCheckFeature(ThingsFeature.MagicLink.class) || hasCheckFeature(ThingsFeature.Channel.class)
                            || hasCheckFeature(ThingsFeature.VoiceSearch.class)) {
                        // channel filter available
                        if (ConnectSdkUtils.isAvailableChannelFilter(mDevice)) {
                            getDeviceInfoForFeatures();
                        } else {
                            // get SDX header
                            getSDXHeaderInfo();
                            // get ricCode
                            getRicCode();
                        }
                    } else {
                        getSDXHeaderInfo();
                        // get ricCode
                        getRicCode();
                    }
                } else {
                    // get SDX header
                    getSDXHeaderInfo();
                    // get ricCode
                    getRicCode();
                }
                if (!mDevice.isConnected()) {
                    return;
                }

                boolean hasChannelUhd = hasChannelUhd();
                mThingsDevice.putData("has_channel_uhd", hasChannelUhd);

                boolean isSupportedBT = isSupportedBluetooth();
                mThingsDevice.putData("is_support_bt", isSupportedBT);
                boolean isSupportedBleWakeup = mThingsDevice.getBoolean("supported_ble_wakeup", false);
                // The BLE wakeup flag is only ever turned on. Once it is true, a later false
                // Bluetooth result does not clear it.
                if (ConnectSdkUtils.isSupportedBLEWakeupVersion(mDevice) && !isSupportedBleWakeup) {
                    mThingsDevice.putData("supported_ble_wakeup", isSupportedBT);
                    isSupportedBleWakeup = isSupportedBT;
                }

                // update web os version
                mThingsDevice.putData("web_os_version", ConnectSdkUtils.getWebosReleaseVersion(mDevice));
                DeviceManager.getInstance().updateDevice(mThingsDevice);

                // These values are read from the device after the refresh above. They reflect
                // cached values when the refresh timed out.
                String ricCode = mThingsDevice.getString("ric", null);
                String countryCode = mThingsDevice.getString("country", null);
                String deviceProduct = mThingsDevice.getString("device_product", null);
                String devicePlatform = mThingsDevice.getString("device_platform", null);
                String deviceModel = mThingsDevice.getString("device_model", null);
                String deviceFck = mThingsDevice.getString("device_fck", null);
                String deviceBrand = mThingsDevice.getString("device_brand", null);
                boolean isSupportEpg = mThingsDevice.getBoolean("is_support_epg", false);
                boolean isSupportMagicLink = mThingsDevice.getBoolean("is_support_magic_link", false);
                boolean isSupportSearchRecommendation = mThingsDevice.getBoolean("is_support_search_recommendation", false);
                boolean isAplusTv = mThingsDevice.getBoolean("is_support_aplus", false);
                boolean isSupportVoice = mThingsDevice.getBoolean("is_support_voice", false);
                boolean isSupportWww = mThingsDevice.getBoolean("is_support_www", false);
                boolean isNmrmTv = mThingsDevice.getBoolean("is_support_nmrm", false);

                // enable_feature
                if (hasCheckFeature(ThingsFeature.EnableFeature.class) && isSupportedBleWakeup) {
                    // Power is offered as enabled only when a Bluetooth address has been
                    // registered.
                    boolean isEnablePower = (mThingsDevice.getString("registered_bt_address", null) != null);
                    ThingsFeature.EnableFeature enableFeature = ConnectSdkUtils.makeEnableFeatureForPower(isEnablePower);
                    mFeatureList.add(enableFeature);
                }

                // launch
                if (hasCheckFeature(ThingsFeature.Launch.class) && ConnectSdkUtils.isWebOSTV(mDevice)) {
                    mFeatureList.add(new ThingsFeature.Launch(true, Boolean.TRUE, mLaunchAppName, mLaunchAppStatus));
                }

                // voice_search
                if (hasCheckFeature(ThingsFeature.VoiceSearch.class)) {
                    // Voice search needs both the version check and the cached config flag. The
                    // flag is written back as TRUE, which leaves it unchanged.
                    if (ConnectSdkUtils.isSupportedVoiceSearch(mDevice) && isSupportVoice) {
                        mThingsDevice.putData("is_support_voice", Boolean.TRUE);
                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                        ThingsFeature.VoiceSearch voiceSearch = new ThingsFeature.VoiceSearch(true, ThingsFeature.PowerValue.OFF, false);
                        mFeatureList.add(voiceSearch);
                    }
                }

                // magic_link
                if (hasCheckFeature(ThingsFeature.MagicLink.class) && (isSupportMagicLink || isSupportSearchRecommendation)) {
                    // The recommendation-capable form uses the eight-argument MagicLinkValue
                    // constructor.
                    if (ConnectSdkUtils.isSupportedRecommendation(mDevice)) {
                        mFeatureList.add(new ThingsFeature.MagicLink(true, new ThingsFeature.MagicLinkValue(
                                null, 0, null, null, null, null, null, null), false));
                    } else {
                        mFeatureList.add(new ThingsFeature.MagicLink(true, new ThingsFeature.MagicLinkValue(
                                null, 0, null, null, null, null, null), false ));
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                // volume
                if (hasCheckFeature(ThingsFeature.Volume.class) && mDevice.hasCapabilities(VOLUME_CAPABILITIES)) {
                    int currentVolume = getVolume();
                    if (mDevice.hasCapability("VolumeControl.UpDown")) {
                        mFeatureList.add(new ThingsFeature.VolumeUpDown(true, new ThingsFeature.UpDownValue(0), currentVolume));
                    }
                    if (mDevice.hasCapability("VolumeControl.Set")) {
                        mFeatureList.add(new ThingsFeature.Volume(true, new ThingsFeature.RangeValue(100, 0, 1, currentVolume)));
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }
                // mute
                if (hasCheckFeature(ThingsFeature.Mute.class) && mDevice.hasCapabilities(MUTE_CAPABILITIES)) {
                    boolean isMute = getMute();
                    mFeatureList.add(new ThingsFeature.Mute(true, isMute ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF));
                }

                if (!mDevice.isConnected()) {
                    return;
                }
                // The running app is fetched even when no feature needs it, and the fetch waits up
                // to TIMEOUT.
                AppInfo launchApp = getCurrentApp();
                // app_info
                if (hasCheckFeature(ThingsFeature.AppInfo.class)) {
                    if (!mDevice.isConnected()) {
                        return;
                    }
                    List<AppInfo> launchPoints = getLaunchPoints();
                    if (!mDevice.isConnected()) {
                        return;
                    }
                    if (launchPoints != null) {
                        for (AppInfo appInfo : launchPoints) {
                            mAppInfos.put(appInfo.getId(), appInfo);
                        }
                        ArrayList<ThingsFeature.AppValue> appList = convertAppValueList(mDevice, launchPoints);
                        if (isAplusTv) {
                            // When the TV is A+, a placeholder entry with this fixed id is
                            // appended to the app list.
                            ThingsFeature.AppValue virtualAplusApp = new ThingsFeature.AppValue("param_app_value_id", "", null, false);
                            appList.add(virtualAplusApp);
                        }

                        ThingsFeature.AppValue launchGenericApp = null;
                        // find current launch app which is passed to application
                        if (launchApp != null && launchApp.getId() != null) {
                            for (ThingsFeature.AppValue genericApp : appList) {
                                if (launchApp.getId().equalsIgnoreCase(genericApp.getId())) {
                                    launchGenericApp = genericApp;
                                    break;
                                }
                            }
                        } else {
                            // Case null: check list size
                            if (!appList.isEmpty()) {
                                launchGenericApp = appList.get(0);
                            } else {
                                launchGenericApp = new ThingsFeature.AppValue("", "", "", false);
                            }
                        }
                        mFeatureList.add(new ThingsFeature.AppInfo(true, launchGenericApp, appList));
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                // external_input
                if (hasCheckFeature(ThingsFeature.ExternalInput.class)) {
                    if (mDevice.hasCapabilities(LAUNCHER_CAPABILITIES) && mDevice.hasCapabilities(INPUT_CAPABILITIES)) {
                        // check app list
                        List<AppInfo> appList = getAppList();
                        if (!mDevice.isConnected()) {
                            return;
                        }
                         // check input
                        List<ExternalInputInfo> inputList = getExternalInputList();
                        if (!mDevice.isConnected()) {
                            return;
                        }
                        String launchAppName = null;
                        if (launchApp != null) {
                            launchAppName = launchApp.getName();
                        }
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "getFeatures externalInput appList: " + appList
                                    + ", inputList: " + inputList
                                    + ", currentInput: " + launchAppName);
                        }
                        if (appList != null && inputList != null) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "getFeatures externalInput: " + inputList.toString()
                                        + ", currentInput: " + launchAppName);
                            }
                            for (AppInfo appInfo : appList) {
                                // Live TV is always listed first as an input, under its app name.
                                // It is added with the name "Live TV" when the TV does not list
                                // it.
                                if ("com.webos.app.livetv".equalsIgnoreCase(appInfo.getId())) {
                                    mAppInfos.put(appInfo.getId(), appInfo);
                                    mExternalNames.put(appInfo.getId(), appInfo.getName());
                                    if (TextUtils.isEmpty(launchAppName)) {
                                        launchAppName = appInfo.getName();
                                    }
                                    break;
                                }
                            }
                            if (!mAppInfos.containsKey("com.webos.app.livetv")) {
                                AppInfo appInfo = new AppInfo("com.webos.app.livetv");
                                appInfo.setName("Live TV");
                                mAppInfos.put(appInfo.getId(), appInfo);
                                mExternalNames.put(appInfo.getId(), appInfo.getName());
                            }
                            // Each input claims at most one app. An appId match in the input's raw
                            // data is tried first, then a name match without regard to case. Apps
                            // already claimed are skipped, so an app is never mapped to two
                            // inputs.
                            for (ExternalInputInfo externalInputInfo : inputList) {
                                for (AppInfo appInfo : appList) {
                                    if (mExternalNames.containsKey(appInfo.getId())) {
                                        continue;
                                    }
                                    String externalAppId = null;
                                    JSONObject object = externalInputInfo.getRawData();
                                    if (object != null) {
                                        try {
                                            externalAppId = object.getString("appId");
                                        } catch (JSONException e) {
                                            CLog.exception(TAG, e);
                                        }
                                    }
                                    if (!TextUtils.isEmpty(externalAppId) && externalAppId.equalsIgnoreCase(appInfo.getId())) {
                                        mAppInfos.put(appInfo.getId(), appInfo);
                                        mExternalNames.put(appInfo.getId(), externalInputInfo.getName());
                                        break;
                                    } else if (appInfo.getName().equalsIgnoreCase(externalInputInfo.getName())) {
                                        mAppInfos.put(appInfo.getId(), appInfo);
                                        mExternalNames.put(appInfo.getId(), externalInputInfo.getName());
                                        break;
                                    }
                                }
                            }
                        }
                        // A null result from the conversion is replaced with an empty list, so
                        // StringListValue never holds a null list.
                        List<String> externalNames = ConnectSdkUtils.convertExternalNamesToList(mExternalNames);
                        if (externalNames == null) {
                            externalNames = Collections.emptyList();
                        }
                        ThingsFeature.ExternalInput externalInput = new ThingsFeature.ExternalInput(true, new ThingsFeature.StringListValue(launchAppName, externalNames));
                        mFeatureList.add(externalInput);
                    }
                }
                if (!mDevice.isConnected()) {
                    return;
                }
                if (hasCheckFeature(ThingsFeature.KeyControl.class)) {
                    if (mDevice.hasCapabilities(KEY_CON_CAPABILITIES)) {
                        mFeatureList.add(new ThingsFeature.KeyControl(true, 0));
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }
                // channel
                if (hasCheckFeature(ThingsFeature.Channel.class)) {
                    if (mDevice.hasCapabilities(CHANNEL_CAPABILITIES)) {
                        SystemInfo systemInfo = getSystemInfo();
                        if (!mDevice.isConnected()) {
                            return;
                        }
                        // The receiver type from system info selects both the server-side filter
                        // and the client-side filter rules.
                        List<ChannelInfo> channelList = getChannelList(mDevice, systemInfo.mReceiverType);
                        if (!mDevice.isConnected()) {
                            return;
                        }
                        ChannelInfo currentChannelInfo = getChannel();
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "getFeatures channel currentChannelInfo: " + currentChannelInfo + ", receiverType: " + systemInfo.mReceiverType);
                        }
                        if (!mDevice.isConnected()) {
                            return;
                        }
                        // updateChannelDatas may block for up to 10 s, 5 s for the delete and 5 s
                        // for the insert.
                        boolean isSkipChannel = isSkipChannel();
                        List<ThingsFeature.ChannelValue> channelValues = updateChannelDatas(mDeviceId, currentChannelInfo, channelList,
                                                            mChannelInfos, systemInfo.mReceiverType, isSkipChannel, mListener);
                        if (!mDevice.isConnected()) {
                            return;
                        }
                        ThingsFeature.ChannelValue currentChannelValue = null;
                        if (channelValues == null || channelValues.isEmpty()) {
                            // An empty channel value stands in when nothing matches, so the
                            // Channel feature is still reported.
                            currentChannelValue = new ThingsFeature.ChannelValue(null, "", "", "", "", "", "", "", -1);
                        } else if (currentChannelInfo != null) {
                            for (ThingsFeature.ChannelValue channel : channelValues) {
                                // The current channel is matched by its raw id against the service
                                // id. getChannelInfoId may derive ids differently, in which case
                                // this match fails.
                                if (currentChannelInfo.getId() != null && currentChannelInfo.getId().equals(channel.getServiceId())) {
                                    currentChannelValue = channel;
                                    break;
                                }
                            }
                            if (currentChannelValue == null) {
                                currentChannelValue = new ThingsFeature.ChannelValue(null, "", "", "", "", "", "", "", -1);
                            }
                        } else {
                            currentChannelValue = new ThingsFeature.ChannelValue(null, "", "", "", "", "", "", "", -1);
                        }

                        if (mDevice.hasCapability("TVControl.Channel.Up") && mDevice.hasCapability("TVControl.Channel.Down")) {
                            mFeatureList.add(new ThingsFeature.ChannelUpDown(true, new ThingsFeature.UpDownValue(0),  currentChannelInfo != null ? currentChannelInfo.getNumber() : null));
                        }

                        if (mDevice.hasCapability("TVControl.Channel.Set") && (currentChannelValue != null)) {
                            mFeatureList.add(new ThingsFeature.Channel(true, currentChannelValue, ThingsFeature.Channel.Status.IDLE, isSupportEpg));
                        }
                    }
                }
                if (!mDevice.isConnected()) {
                    return;
                }
                // mouse
                if (hasCheckFeature(ThingsFeature.MouseControl.class)) {
                    if (mDevice.hasCapabilities(MOUSE_CON_CAPABILITIES)) {
                        mFeatureList.add(new ThingsFeature.MouseControl(true, new ThingsFeature.MouseControlValue(0.0, 0.0, 0.0, 0.0, false, false)));
                    }
                }
                // text_search
                if (hasCheckFeature(ThingsFeature.TextSearch.class)) {
                    if (mDevice.hasCapabilities(TEXT_INPUT_CON_CAPABILITIES)) {
                        mFeatureList.add(new ThingsFeature.TextSearch(true, "", 0));
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                // account_sync
                if (hasCheckFeature(ThingsFeature.AccountSync.class)) {
                    if (ConnectSdkUtils.isSupportedLGAccountSync(mDevice, countryCode)) {
                        if (!mDevice.isConnected()) {
                            return;
                        }
                        ThingsAccount thingsAccount = AccountManager.getInstance().getAccount(ThingsModel.AccountType.SOLNOLIA);
                        if (thingsAccount != null && thingsAccount.getAccountStatus() == ThingsModel.AccountStatus.LOGIN) {
                            ThingsFeature.AccountValue accountValue = new ThingsFeature.AccountValue(thingsAccount.getUserNo(),
                                    thingsAccount.getUserId(), thingsAccount.getDisplayName(), thingsAccount.getUserName(), thingsAccount.getCountryCode());
                            boolean isSupportAISpeaker = ConnectSdkUtils.isSupportedAISpeaker(mDevice, countryCode, deviceProduct,
                                    devicePlatform, deviceModel, deviceFck, deviceBrand, ricCode);
                            if (isSupportAISpeaker) {
                                mThingsDevice.putData("is_support_aispeaker", Boolean.TRUE);
                                DeviceManager.getInstance().updateDevice(mThingsDevice);
                            }
                            ThingsFeature.AccountSync accountSync = new ThingsFeature.AccountSync(true, accountValue, isSupportAISpeaker);
                            // On webOS 6.0 and later, account sync uses request type 1. The
                            // version comes from the web_os_version value stored earlier in this
                            // run.
                            float platformVersion = mThingsDevice.getFloat("web_os_version", 0.0F);
                            if (Float.compare(platformVersion, 6.0F) >= 0) {
                                accountSync.setRequestType(1);
                            }
                            mFeatureList.add(accountSync);
                        }
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                // auto_connect
                if (hasCheckFeature(ThingsFeature.AutoConnect.class)) {
                    if (ConnectSdkUtils.isSupportedAutoConnect(mDevice) && isSupportedBT) {
                        // Auto-connect state is stored under the SEAMLESS form of the device id,
                        // built from the TV's service id.
                        String tvId = ThingsDevice.getServiceId(mDeviceId);
                        if (tvId != null) {
                            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SEAMLESS, tvId);
                            boolean isOn = AutoConnectManager.getInstance().isEnabled(deviceId);
                            ThingsFeature.AutoConnect autoConnect = new ThingsFeature.AutoConnect(true, isOn ? ThingsFeature.PowerValue.ON : ThingsFeature.PowerValue.OFF);
                            mFeatureList.add(autoConnect);
                        }
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                boolean hasModuleLeccp = ExternalUtils.hasLeccpApi(mListener.getContext());
                // connection MIRACAST
                if (hasCheckFeature(ThingsFeature.Connection.class)) {
                    if (hasModuleLeccp && SystemFeature.isSupportWfdService() && ConnectSdkUtils.isWebOSTV(mDevice)) {
                        mThingsDevice.putData("is_support_miracast", Boolean.TRUE);
                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                        ThingsFeature.Connection connection = new ThingsFeature.Connection(0, true, new ThingsFeature.ConnectionValue(0, 0, 0));
                        mFeatureList.add(connection);
                    }
                }

                // connection MIRACAST SINK
                if (hasCheckFeature(ThingsFeature.Connection.class)) {
                    // The sink connection is offered only when miracasttx reports a "tv" entry.
                    // Connection types used here are 0 for source, 1 for sink and 2 for media
                    // share.
                    if (hasModuleLeccp && WfdManagerEx.getInstance().isSupportWfdSinkService() && ConnectSdkUtils.isSupportedMiracastSink(mDevice)) {
                        MiracasttxState state = getMiracasttxState();
                        if (state != null && state.hasTv) {
                            mThingsDevice.putData("is_support_miracast_sink", Boolean.TRUE);
                            DeviceManager.getInstance().updateDevice(mThingsDevice);
                            ThingsFeature.Connection connection = new ThingsFeature.Connection(1, true, new ThingsFeature.ConnectionValue(0, 0, 0));
                            connection.setOsdOnly(state.osdOnlyDisplay);
                            mFeatureList.add(connection);
                        }
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }
                // mode
                if (hasCheckFeature(ThingsFeature.Mode.class)) {
                    if (isAplusTv) {
                        int viewState = APlusTvManager.getInstance().getViewState(mDevice);
                        // A negative view state means the value is unknown, so 21703 is used
                        // instead.
                        if (viewState < 0) {
                            viewState = 21703;
                        }
                        mFeatureList.add(new ThingsFeature.Mode(true, new ThingsFeature.ModeValue(
                                ThingsModel.DeviceType.TV.getValue(), viewState, APlusTvManager.SUPPORTED_MODE_LIST)));
                    }
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                // The WOL state is stored on the device but not saved through updateDevice here.
                if (ConnectSdkUtils.isSupportedWol(mDevice)) {
                    boolean isOn = isOnWol();
                    mThingsDevice.putData("enable_wol", isOn);
                }

                if (!mDevice.isConnected()) {
                    return;
                }

                // remote_sound
                if (hasCheckFeature(ThingsFeature.RemoteSound.class)) {
                    if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(mDevice)) {
                        mThingsDevice.putData("is_support_remotesound_receiver", Boolean.TRUE);
                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                        mFeatureList.add(new ThingsFeature.RemoteSound(ThingsFeature.SubCategoryValue.SOUND_RECEIVER, true, ThingsFeature.PowerValue.OFF));
                    }
                }

                // send_data
                if (hasCheckFeature(ThingsFeature.SendData.class)) {
                    if (isAplusTv || isNmrmTv) {
                        mFeatureList.add(new ThingsFeature.SendData(true, new ThingsFeature.SendDataValue(0, "")));
                    }
                }

                // media_share
                if (hasCheckFeature(ThingsFeature.MediaShareAllow.class)) {
                    if (ConnectSdkUtils.isSupportedMediaShare(mDevice)) {
                        ThingsFeature.PowerValue value = ThingsFeature.PowerValue.getInstance(mThingsDevice.getInt("is_allow_media_share", 0));
                        ThingsFeature.MediaShareAllow mediaShareAllow = new ThingsFeature.MediaShareAllow(true, value);
                        mFeatureList.add(mediaShareAllow);
                    }
                }

                // data_channel
                if (hasCheckFeature(ThingsFeature.DataChannelFeature.class)) {
                    ThingsFeature.DataChannelValue dataValue = new ThingsFeature.DataChannelValue(-1, null, null);
                    mFeatureList.add(new ThingsFeature.DataChannelFeature(true, dataValue));
                }

                // typing
                if (hasCheckFeature(ThingsFeature.KeyboardInput.class)) {
                    if (mDevice.hasCapabilities(TEXT_INPUT_CON_CAPABILITIES)) {
                        ThingsFeature.KeyboardInput keyboardInput = new ThingsFeature.KeyboardInput(true, "", 0);
                        mFeatureList.add(keyboardInput);
                    }
                }

                if (hasCheckFeature(ThingsFeature.NfcTag.class)) {
                    if (LmsUtil.hasNfc(mListener.getContext())) {
                        // NFC tags are offered for NMRM TVs, or when the paired remote is detected
                        // as an NFC model. The remote check costs up to 3 s.
                        if (isNmrmTv || isNfcMrcuPaired()) {
                            ArrayList<ThingsFeature.TagValue> allowedTagList = new ArrayList<>();
                            allowedTagList.add(ThingsFeature.TagValue.CLEAR_DATA);
                            allowedTagList.add(ThingsFeature.TagValue.MIRACAST);
                            if (ConnectSdkUtils.isSupportedMiracastSink(mThingsDevice)) {
                                allowedTagList.add(ThingsFeature.TagValue.MIRACAST_SINK);
                            }
                            if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(mDevice)) {
                                allowedTagList.add(ThingsFeature.TagValue.SOUND_SHARE);
                            }
                            if (ConnectSdkUtils.isSupportedMediaShare(mDevice)) {
                                allowedTagList.add(ThingsFeature.TagValue.MEDIA_DISCOVERY);
                            }

                            int action = mThingsDevice.getInt("nfc_tag_action", ThingsFeature.TagValue.NOT_DEFINED.getValue());
                            // When no value is stored, the mode defaults to 2 for NFC and to 1 for
                            // wireless charging.
                            int mode = mThingsDevice.getInt("nfc_tag_mode", 2);
                            ThingsFeature.NfcTag nfcTagFeature = new ThingsFeature.NfcTag(true, ThingsFeature.TagValue.getInstance(action), allowedTagList, mode);
                            mFeatureList.add(nfcTagFeature);
                        }
                    }
                }

                if (hasCheckFeature(ThingsFeature.WirelessChargeTag.class)) {
                    if (ConnectSdkUtils.isSupportedWirelessCharge(mDevice)) {
                        ArrayList<ThingsFeature.TagValue> allowedTagList = new ArrayList<ThingsFeature.TagValue>();
                        allowedTagList.add(ThingsFeature.TagValue.MIRACAST);
                        if (ConnectSdkUtils.isSupportedMediaShare(mDevice)) {
                            allowedTagList.add(ThingsFeature.TagValue.PLAY_IMG_VIDEO);
                            allowedTagList.add(ThingsFeature.TagValue.PLAY_MUSIC);
                        }

                        if (ConnectSdkUtils.isSupportedRemoteSoundReceiver(mDevice)) {
                            allowedTagList.add(ThingsFeature.TagValue.SOUND_SHARE);
                        }

                        int action = mThingsDevice.getInt("wireless_charge_action", ThingsFeature.TagValue.NOT_DEFINED.getValue());
                        int mode = mThingsDevice.getInt("wireless_charge_mode", 1);
                        mFeatureList.add(new ThingsFeature.WirelessChargeTag(true, ThingsFeature.TagValue.getInstance(action), allowedTagList, mode));
                    }
                }

                if (hasCheckFeature(ThingsFeature.Connection.class)) {
                    if (ConnectSdkUtils.isSupportedMediaShare(mDevice)) {
                        ThingsFeature.Connection connection = new ThingsFeature.Connection(2, true, new ThingsFeature.ConnectionValue(0, 0, 0));
                        mFeatureList.add(connection);
                    }
                }
            } finally {
                if (mDevice.isConnected()) {
                    mListener.finish(mFeatureList, mAppInfos, mExternalNames, mChannelInfos);
                }
            }
        }

        /**
         * A cached true is reused. Otherwise it asks for the channel mode list and reports UHD
         * when any mode id is 31 or 32. A timeout of 3 s or an error gives false.
         */
        private boolean hasChannelUhd() {
            boolean hasChannelUhd = mThingsDevice.getBoolean("has_channel_uhd", false);

            if (hasChannelUhd) {
                return true;
            }

            mChannelModeResult = false;
            ResponseListener<Object> responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "hasChannelUhd onError error: " + error);
                    if (mWaitGetChannnelModeListThread != null) {
                        synchronized (mWaitGetChannnelModeListThread) {
                            try {
                                mWaitGetChannnelModeListThread.notifyAll();
                                // Clearing the field inside the callback ensures that a later
                                // duplicate callback cannot notify a wait it does not belong to.
                                mWaitGetChannnelModeListThread = null;
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "hasChannelUhd onSuccess object: " + object);
                    }

                    if (object != null) {
                        try {
                            JSONObject json = ((JSONObject) object);
                            JsonObject topObject = JsonHelper.parse(json.toString());
                            JsonArray channelModeList = JsonHelper.getJsonArray(topObject, "channelModeList");
                            if (channelModeList != null) {
                                for (JsonElement jsonElement : channelModeList) {
                                    JsonObject serviceObject = jsonElement.getAsJsonObject();
                                    int channelModeId = JsonHelper.getInt(serviceObject, "channelModeId");
                                    if (channelModeId == 31 || channelModeId == 32) {
                                        mChannelModeResult = true;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }

                    if (mWaitGetChannnelModeListThread != null) {
                        synchronized (mWaitGetChannnelModeListThread) {
                            try {
                                mWaitGetChannnelModeListThread.notifyAll();
                                mWaitGetChannnelModeListThread = null;
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                    }
                }
            };
            // The wait thread is set before the request, unlike the 15 s getters, so a callback
            // that arrives right away is not lost. If it has already run, the field is null and
            // the wait is skipped.
            mWaitGetChannnelModeListThread = Thread.currentThread();
            ConnectSdkModelStatus.getChannelModeList(mDevice, responseListener);

            if (mWaitGetChannnelModeListThread != null) {
                synchronized (mWaitGetChannnelModeListThread) {
                    try {
                        mWaitGetChannnelModeListThread.wait(3000L);
                        mWaitGetChannnelModeListThread = null;
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "hasChannelUhd mChannelModeResult: " + mChannelModeResult);
            }
            return mChannelModeResult;
        }

        /**
         * Refreshes country and header data, then the configs, ric code and magic-link switch. It
         * falls back to dynamic-category probing when magic link is off. It returns early,
         * skipping everything after the header, when country and ric are known, the country is
         * unchanged, and a previous run marked the info complete. Each step waits up to 3 s.
         */
        private void getDeviceInfoForFeatures() {
            ResponseListener<Object> responseListener = null;

            // get country code
            mWaitGetDeviceInfoThread = Thread.currentThread();
            mHasResult = false;
            String prevCountryCode = mThingsDevice.getString("country", null);
            responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getSDXHeader onError error: " + error);
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject header = ((JSONObject) object);
                            String country = header.getString("X-Device-Country");
                            if (!TextUtils.isEmpty(country)) {
                                // Country codes starting with "C0" are treated as China. Any other
                                // code longer than two characters is dropped, so "C01" becomes
                                // "CN" and "USA" becomes null.
                                if (country.startsWith("C0")) {
                                    country = "CN";
                                } else if (country.length() > 2) {
                                    country = null;
                                }
                            }
                            if (country != null) {
                                mThingsDevice.putData("country", country);
                            }

                            // getString throws on a missing header, and the fields after it are
                            // then not stored. Brand uses optString, so it is stored as empty when
                            // missing.
                            String deviceProduct = header.getString("X-Device-Product");
                            mThingsDevice.putData("device_product", deviceProduct);
                            String devicePlatform = header.getString("X-Device-Platform");
                            mThingsDevice.putData("device_platform", devicePlatform);
                            String deviceModel = header.getString("X-Device-Model");
                            mThingsDevice.putData("device_model", deviceModel);
                            String deviceFck = header.getString("X-Device-FCK");
                            mThingsDevice.putData("device_fck", deviceFck);
                            String brand = header.optString("X-Device-Brand");
                            mThingsDevice.putData("device_brand", brand);
                            DeviceManager.getInstance().updateDevice(mThingsDevice);
                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    }
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };
            ConnectSdkModelStatus.getSDXHeader(mDevice, responseListener);

            if (mWaitGetDeviceInfoThread != null) {
                synchronized (mWaitGetDeviceInfoThread) {
                    try {
                        if (!mHasResult) {
                            mWaitGetDeviceInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            String countryCode = mThingsDevice.getString("country", null);
            String ricCode = mThingsDevice.getString("ric", null);

            boolean needToConnect = true;
            if (countryCode == null || ricCode == null) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDeviceInfoForFeatures prevCountryCode: " + prevCountryCode
                            + ", countryCode: "+ countryCode + ", ricCode: " + ricCode);
                }
                needToConnect = false;
            } else {
                needToConnect = countryCode.equals(prevCountryCode);
            }

            boolean isDeviceInfoUpdated = false;
            if (needToConnect) {
                isDeviceInfoUpdated = mThingsDevice.getBoolean("is_device_info_updated", false);
            }

            if (isDeviceInfoUpdated) {
                boolean isSupportEpg = mThingsDevice.getBoolean("is_support_epg", false);
                boolean isSupportMagicLink = mThingsDevice.getBoolean("is_support_magic_link", false);
                boolean isSupportSearchRecommendation = mThingsDevice.getBoolean("is_support_search_recommendation", false);
                boolean isAplusTv = mThingsDevice.getBoolean("is_support_aplus", false);
                boolean isSupportVoice = mThingsDevice.getBoolean("is_support_voice", false);
                ricCode = mThingsDevice.getString("ric", null);
                boolean isSupportWww = mThingsDevice.getBoolean("is_support_www", false);
                boolean isNmrmTv = mThingsDevice.getBoolean("is_support_nmrm", false);
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDeviceInfoForFeatures country: " + countryCode + ", isSupportEpg: " + isSupportEpg + ", ricCode: " + ricCode
                            + ", isSupportMagicLink: " + isSupportMagicLink + ", isSupportSearchRecommendation: " + isSupportSearchRecommendation
                            + ", isAplusTv: " + isAplusTv + ", isSupportVoice: " + isSupportVoice + ", isSupportWww: " + isSupportWww
                            + ", isNmrmTv: " + isNmrmTv);
                }
                return;
            }

            // The complete mark is cleared before the refresh, so an interrupted refresh forces a
            // full retry on the next run.
            mThingsDevice.putData("is_device_info_updated", Boolean.FALSE);
            DeviceManager.getInstance().updateDevice(mThingsDevice);

            // get config
            mHasResult = false;
            responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getConfigs onError error: " + error);
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (object == null) {
                        CLog.w(TAG, "getConfigs onSuccess object is null");
                        // A null config reply returns without setting mHasResult or notifying, so
                        // the caller waits the full 3 s.
                        return;
                    }
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getConfigs onSuccess object: " + object);
                    }

                    try {
                        JSONObject jsonObject = ((JSONObject) object);
                        JSONObject retVal = jsonObject.optJSONObject("configs");
                        if (retVal != null) {
                            mThingsDevice.putData("is_support_epg", retVal.optBoolean(
                                    "system.supportOnlineEPG"));
                            mThingsDevice.putData("is_support_aplus", retVal.optBoolean(
                                    "tv.model.supportScreenRollerMotor"));
                            mThingsDevice.putData("is_support_voice", retVal.optBoolean(
                                    "system.supportVoiceRecognition"));
                            mThingsDevice.putData("is_support_www", retVal.optBoolean(
                                    "com.webos.service.livepick.supportLivepick"));
                            mThingsDevice.putData("is_support_nmrm", retVal.optBoolean(
                                    "com.webos.app.home.supportNMRM"));
                            mThingsDevice.putData("is_device_info_updated", Boolean.TRUE);
                            DeviceManager.getInstance().updateDevice(mThingsDevice);
                        }
                    } catch (Exception exception) {
                        CLog.exception(TAG, exception);
                    }

                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };
            ConnectSdkModelStatus.getConfigs(mDevice, responseListener);

            if (mWaitGetDeviceInfoThread != null) {
                synchronized (mWaitGetDeviceInfoThread) {
                    try {
                        if (!mHasResult) {
                            mWaitGetDeviceInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
            boolean isSupportEpg = mThingsDevice.getBoolean("is_support_epg", false);
            boolean isAplusTv = mThingsDevice.getBoolean("is_support_aplus", false);
            boolean isSupportVoice = mThingsDevice.getBoolean("is_support_voice", false);
            ricCode = mThingsDevice.getString("ric", null);
            boolean isSupportWww = mThingsDevice.getBoolean("is_support_www", false);
            boolean isNmrmTv = mThingsDevice.getBoolean("is_support_nmrm", false);
            // The configs step set the mark to TRUE. It is cleared again here so that only the
            // later NLP or category steps can set it.
            mThingsDevice.putData("is_device_info_updated", Boolean.FALSE);
            DeviceManager.getInstance().updateDevice(mThingsDevice);

            // get ric code
            mHasResult = false;
            responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getServices onError error: " + error);
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject jsonObject = ((JSONObject) object);
                            jsonObject = jsonObject.getJSONObject("serverResponse");
                            if (jsonObject != null) {
                                String response = jsonObject.getString("response");
                                if (response != null) {
                                    JsonObject topObject = (JsonObject) new JsonParser().parse(response);
                                    if (topObject != null && !JsonHelper.isNull(topObject, "services")) {
                                        JsonObject servicesObject = JsonHelper.getJsonObject(topObject, "services");
                                        JsonObject countryObject = JsonHelper.getJsonObject(servicesObject, "country");
                                        String ric = JsonHelper.getString(countryObject, "ricCode");
                                        mThingsDevice.putData("ric", ric);
                                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    }
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };
            ConnectSdkModelStatus.getServices(mDevice, responseListener);

            if (mWaitGetDeviceInfoThread != null) {
                synchronized (mWaitGetDeviceInfoThread) {
                    try {
                        if (!mHasResult) {
                            mWaitGetDeviceInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
            ricCode = mThingsDevice.getString("ric", null);

            mHasResult = false;
            responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getNlpConfigs onError error: " + error);
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject jsonObject = ((JSONObject) object);
                            jsonObject = jsonObject.getJSONObject("serverResponse");
                            if (jsonObject != null) {
                                String response = jsonObject.getString("response");
                                if (response != null) {
                                    JsonObject topObject = (JsonObject) new JsonParser().parse(response);
                                    JsonObject nlpObject = JsonHelper.getJsonObject(topObject, "magicLink");
                                    if (nlpObject != null) {
                                        boolean isSupportMagicLink = JsonHelper.getBoolean(nlpObject, "switch");
                                        mThingsDevice.putData("is_support_magic_link", isSupportMagicLink);
                                        mThingsDevice.putData("is_device_info_updated", Boolean.TRUE);
                                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                                    }
                                }
                            }
                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    }
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };
            // The ric code just read is used as the region for the NLP config request. If the
            // services step failed, it may be null or stale.
            ConnectSdkModelStatus.getNlpConfigs(mDevice, ricCode, responseListener);

            if (mWaitGetDeviceInfoThread != null) {
                synchronized (mWaitGetDeviceInfoThread) {
                    try {
                        if (!mHasResult) {
                            mWaitGetDeviceInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            boolean isSupportMagicLink = mThingsDevice.getBoolean("is_support_magic_link", false);
            // When magic link is on, the device counts as up to date. The NLP step already set the
            // mark, so category probing is skipped.
            if (isSupportMagicLink) {
                mWaitGetDeviceInfoThread = null;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDeviceInfoForFeatures country: " + countryCode + ", isSupportEpg: " + isSupportEpg + ", ricCode: " + ricCode
                            + ", isSupportMagicLink: " + isSupportMagicLink + ", isAplusTv: " + isAplusTv + ", isSupportVoice: " + isSupportVoice
                            + ", isSupportWww: " + isSupportWww
                            + ", isNmrmTv: " + isNmrmTv);
                }
                return;
            }

            mThingsDevice.putData("is_device_info_updated", Boolean.FALSE);
            DeviceManager.getInstance().updateDevice(mThingsDevice);
            // get Dynamic Category
            mHasResult = false;
            responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getListDynamicCategory onError error: " + error);
                    // Errors other than 6007 and 6015 still count as search recommendation being
                    // supported. Only those two codes mean the service is missing.
                    if (error.getCode() != 6007 && error.getCode() != 6015) {
                        mThingsDevice.putData("is_support_search_recommendation", Boolean.TRUE);
                        mThingsDevice.putData("is_device_info_updated", Boolean.TRUE);
                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                    }
                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "getListDynamicCategory onSuccess");
                    }
                    mThingsDevice.putData("is_support_search_recommendation", Boolean.TRUE);
                    mThingsDevice.putData("is_device_info_updated", Boolean.TRUE);
                    DeviceManager.getInstance().updateDevice(mThingsDevice);

                    mHasResult = true;
                    if (mWaitGetDeviceInfoThread != null) {
                        synchronized (mWaitGetDeviceInfoThread) {
                            try {
                                mWaitGetDeviceInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };

            ConnectSdkModelStatus.getListDynamicCategory(mDevice, responseListener);

            if (mWaitGetDeviceInfoThread != null) {
                synchronized (mWaitGetDeviceInfoThread) {
                    try {
                        if (!mHasResult) {
                            mWaitGetDeviceInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
            mWaitGetDeviceInfoThread = null;
            boolean isSupportSearchRecommendation = mThingsDevice.getBoolean("is_support_search_recommendation", false);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getDeviceInfoForFeatures country: " + countryCode + ", isSupportEpg: " + isSupportEpg + ", ricCode: " + ricCode
                        + ", isSupportMagicLink: " + isSupportMagicLink + ", isSupportSearchRecommendation: " + isSupportSearchRecommendation
                        + ", isAplusTv: " + isAplusTv + ", isSupportVoice: " + isSupportVoice + ", isSupportWww: " + isSupportWww + ", isNmrmTv: " + isNmrmTv);

            }
        }


        /**
         * Updates country and header fields from the SDX header, waiting up to 3 s. Unlike
         * getDeviceInfoForFeatures, it reads every header before storing any, so one missing
         * header drops them all, and it saves the device in every case.
         */
        private void getSDXHeaderInfo() {
            mWaitGetCountryInfoThread = Thread.currentThread();
            mCountryResult = false;
            ResponseListener<Object> responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "getSDXHeader onError error: " + error);
                    mCountryResult = true;
                    if (mWaitGetCountryInfoThread != null) {
                        synchronized (mWaitGetCountryInfoThread) {
                            try {
                                mWaitGetCountryInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject header = ((JSONObject) object);
                            String country = header.getString("X-Device-Country");
                            String deviceProduct = header.getString("X-Device-Product");
                            String devicePlatform = header.getString("X-Device-Platform");
                            String deviceModel = header.getString("X-Device-Model");
                            String deviceFck = header.getString("X-Device-FCK");
                            String brand = header.optString("X-Device-Brand");
                            if (!TextUtils.isEmpty(country)) {
                                if (country.startsWith("C0")) {
                                    country = "CN";
                                } else if (country.length() > 2) {
                                    country = null;
                                }
                            }

                            if (country != null) {
                                mThingsDevice.putData("country", country);
                            }

                            if (deviceProduct != null) {
                                mThingsDevice.putData("device_product", deviceProduct);
                            }

                            if (devicePlatform != null) {
                                mThingsDevice.putData("device_platform", devicePlatform);
                            }

                            if (deviceModel != null) {
                                mThingsDevice.putData("device_model", deviceModel);
                            }

                            if (deviceFck != null) {
                                mThingsDevice.putData("device_fck", deviceFck);
                            }

                            if (brand != null) {
                                mThingsDevice.putData("device_brand", brand);
                            }

                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        } finally {
                            DeviceManager.getInstance().updateDevice(mThingsDevice);
                        }
                    }
                    mCountryResult = true;
                    if (mWaitGetCountryInfoThread != null) {
                        synchronized (mWaitGetCountryInfoThread) {
                            try {
                                mWaitGetCountryInfoThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };
            ConnectSdkModelStatus.getSDXHeader(mDevice, responseListener);

            if (mWaitGetCountryInfoThread != null) {
                synchronized (mWaitGetCountryInfoThread) {
                    try {
                        if (!mCountryResult) {
                            mWaitGetCountryInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            String countryCode = mThingsDevice.getString("country", null);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getCountryInfoForFeatures country: " + countryCode);
            }
        }

        /**
         * Reads ricCode from the server services response and stores it on the device. It returns
         * the stored ric, which may be from an earlier run when this request fails or times out.
         */
        private String getRicCode() {
            mWaitGetRicThread = Thread.currentThread();
            mRicResult = false;
            WebOSTVService service = null;
            if (mDevice.getServiceByName("webOS TV") instanceof WebOSTVService) {
                service = (WebOSTVService) mDevice.getServiceByName("webOS TV");
            }

            if (service == null) {
                CLog.w(TAG, "getRicCode service is null");
                return null;
            }

            JSONObject params = new JSONObject();
            try {
                params.put("serviceName", "sdp_secure");
                params.put("url", "services");
                params.put("methodType", "REQ_SSL_GET_METHOD");
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            // send command
            service.requestSSG("ssap://com.webos.service.sdx/send", params, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.e(TAG, "getRicCode error: " + error);

                    mRicResult = true;
                    if (mWaitGetRicThread != null) {
                        synchronized (mWaitGetRicThread) {
                            try {
                                mWaitGetRicThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    try {
                        if (object != null) {
                            try {
                                JSONObject jsonObject = ((JSONObject) object);
                                jsonObject = jsonObject.getJSONObject("serverResponse");
                                if (jsonObject != null) {
                                    String response = jsonObject.getString("response");
                                    if (response != null) {
                                        JsonObject topObject = (JsonObject) new JsonParser().parse(response);
                                        if (topObject != null && !JsonHelper.isNull(topObject, "services")) {
                                            JsonObject servicesObject = JsonHelper.getJsonObject(topObject, "services");
                                            JsonObject countryObject = JsonHelper.getJsonObject(servicesObject, "country");
                                            String ricCode = JsonHelper.getString(countryObject, "ricCode");
                                            mThingsDevice.putData("ric", ricCode);
                                        }
                                    }
                                }
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    } finally {
                        DeviceManager.getInstance().updateDevice(mThingsDevice);
                    }
                    mRicResult = true;
                    if (mWaitGetRicThread != null) {
                        synchronized (mWaitGetRicThread) {
                            try {
                                mWaitGetRicThread.notifyAll();
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            });

            if (mWaitGetRicThread != null) {
                synchronized (mWaitGetRicThread) {
                    try {
                        if (!mRicResult) {
                            mWaitGetRicThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            String ricCode = mThingsDevice.getString("ric", null);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getRicCode: " + ricCode);
            }
            return ricCode;
        }

        /**
         * Reads the network setting wolwowlOnOff. The result is false on error, timeout, or a
         * reply that is not JSON. A non-JSON reply returns without notifying, which leads to the
         * full 3 s wait.
         */
        private boolean isOnWol() {
            mWaitWolInfoThread = Thread.currentThread();
            mWolInfoResult = false;
            WebOSTVService service = null;
            if (mDevice.getServiceByName("webOS TV") instanceof WebOSTVService) {
                service = (WebOSTVService) mDevice.getServiceByName("webOS TV");
            }

            if (service == null) {
                CLog.w(TAG, "isOnWol service is null");
                return false;
            }

            JSONObject params = new JSONObject();
            try {
                JSONArray arr = new JSONArray();
                arr.put("wolwowlOnOff");
                params.put("keys", arr);
                params.put("category", "network");
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }

            // send command
            mWolInfoResult = false;
            service.requestSSG("ssap://settings/getSystemSettings", params, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.e(TAG, "onError object: " + error);

                    if (mWaitWolInfoThread != null) {
                        synchronized (mWaitWolInfoThread) {
                            try {
                                mWaitWolInfoThread.notifyAll();
                                mWaitWolInfoThread = null;
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "onSuccess object: " + object);
                    }
                    if (!(object instanceof JSONObject)) {
                        return;
                    }
                    try {
                        JSONObject jsonObject = ((JSONObject) object);
                        JSONObject objectSettings = jsonObject.optJSONObject("settings");
                        // A reply without "settings" throws NullPointerException here. It is
                        // caught and the result stays false.
                        mWolInfoResult = objectSettings.optBoolean("wolwowlOnOff");
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    if (mWaitWolInfoThread != null) {
                        synchronized (mWaitWolInfoThread) {
                            try {
                                mWaitWolInfoThread.notifyAll();
                                mWaitWolInfoThread = null;
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            });

            if (mWaitWolInfoThread != null) {
                synchronized (mWaitWolInfoThread) {
                    try {
                        if (!mWolInfoResult) {
                            mWaitWolInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isOnWol result: " + mWolInfoResult);
            }
            return mWolInfoResult;
        }

        /**
         * The state is filled in only when returnValue is "true" and a "tv" entry exists.
         * osdOnlyDisplay is set just because that key is present, whatever its value.
         */
        private MiracasttxState getMiracasttxState() {
            MiracasttxState miracasttxState = new MiracasttxState();
            mWaitGetMiracastStateThread = Thread.currentThread();
            ResponseListener<Object> responseListener = new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "isSupportedMiracasttx onError error: " + error);
                    if (mWaitGetMiracastStateThread != null) {
                        synchronized (mWaitGetMiracastStateThread) {
                            try {
                                mWaitGetMiracastStateThread.notifyAll();
                                mWaitGetMiracastStateThread = null;
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (object != null) {
                        try {
                            JSONObject json = ((JSONObject) object);
                            JsonObject jsonObject = JsonHelper.parse(json.toString());
                            boolean isTrue = Boolean.valueOf(JsonHelper.getString(jsonObject, "returnValue"));
                            if (isTrue && !JsonHelper.isNull(jsonObject, "tv")) {
                                miracasttxState.hasTv = true;
                                if (!JsonHelper.isNull(jsonObject, "osdOnlyDisplay")) {
                                    miracasttxState.osdOnlyDisplay = true;
                                }
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "isSupportedMiracasttx hasTv: " + miracasttxState.hasTv + ", osdOnly: " + miracasttxState.osdOnlyDisplay);
                                }
                            }
                        } catch (Exception exception) {
                            CLog.exception(TAG, exception);
                        }
                    }
                    if (mWaitGetMiracastStateThread != null) {
                        synchronized (mWaitGetMiracastStateThread) {
                            try {
                                mWaitGetMiracastStateThread.notifyAll();
                                mWaitGetMiracastStateThread = null;
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            };
            ConnectSdkModelStatus.getMiracasttxState(mDevice, responseListener);
            if (mWaitGetMiracastStateThread != null) {
                synchronized (mWaitGetMiracastStateThread) {
                    try {
                        mWaitGetMiracastStateThread.wait(3000L);
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
            return miracasttxState;
        }

        /**
         * The paired remote counts as an NFC model when its device name ends in "N", or its
         * firmware zone ends in "NFC", in either case. Otherwise the result is false, and also on
         * error or timeout.
         */
        private boolean isNfcMrcuPaired() {
            mWaitGetNfcInfoThread = Thread.currentThread();
            mNfcInfoResult = false;
            WebOSTVService service = null;
            if (mDevice.getServiceByName("webOS TV") instanceof WebOSTVService) {
                service = (WebOSTVService) mDevice.getServiceByName("webOS TV");
            }

            if (service == null) {
                CLog.w(TAG, "getNfcInfo service is null");
                return false;
            }

            // send command
            mNfcInfoResult = false;
            service.requestSSG("ssap://com.webos.service.mrcu/isPaired", null, new ResponseListener<Object>() {
                @Override
                public void onError(ServiceCommandError error) {
                    CLog.e(TAG, "onError object: " + error);

                    if (mWaitGetNfcInfoThread != null) {
                        synchronized (mWaitGetNfcInfoThread) {
                            try {
                                mWaitGetNfcInfoThread.notifyAll();
                                mWaitGetNfcInfoThread = null;
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }

                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "onSuccess object: " + object);
                    }
                    if (!(object instanceof JSONObject)) {
                        return;
                    }
                    try {
                        JSONObject json = ((JSONObject) object);
                        boolean isPaired = json.optBoolean("isPaired", false);
                        String deviceName = json.optString("deviceName");
                        String fwVerZone = json.optString("fwVerZone");
                        if (isPaired) {
                            if (deviceName.endsWith("N") || deviceName.endsWith("n")) {
                                mNfcInfoResult = true;
                            } else if (fwVerZone.endsWith("NFC") || fwVerZone.endsWith("nfc")) {
                                mNfcInfoResult = true;
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    if (mWaitGetNfcInfoThread != null) {
                        synchronized (mWaitGetNfcInfoThread) {
                            try {
                                mWaitGetNfcInfoThread.notifyAll();
                                mWaitGetNfcInfoThread = null;
                            } catch (Exception exception) {
                                CLog.exception(TAG, exception);
                            }
                        }
                    }
                }
            });

            if (mWaitGetNfcInfoThread != null) {
                synchronized (mWaitGetNfcInfoThread) {
                    try {
                        if (!mNfcInfoResult) {
                            mWaitGetNfcInfoThread.wait(3000L);
                        }
                    } catch (InterruptedException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getNfcInfo result: " + mNfcInfoResult);
            }
            return mNfcInfoResult;
        }

        /**
         * Builds server-side filters matching the client-side rules in convertChannelValueList. It
         * returns null when receiverType is unknown, and then no filter is applied.
         */
        private JSONObject getParamsForGetChannelList(String receiverType) {
            if (receiverType == null) {
                return null;
            }
            JSONObject parameters = new JSONObject();
            try {
                JSONArray attribute = new JSONArray();
                if ("dvb".equalsIgnoreCase(receiverType)) {
                    JSONObject invisible = new JSONObject();
                    invisible.put("filterType", "Invisible");
                    invisible.put("value", false);

                    JSONObject skipped = new JSONObject();
                    skipped.put("filterType", "skipped");
                    skipped.put("value", false);

                    attribute.put(invisible);
                    attribute.put(skipped);
                } else if ("atsc".equalsIgnoreCase(receiverType)) {
                    JSONObject invisible = new JSONObject();
                    invisible.put("filterType", "Invisible");
                    invisible.put("value", false);

                    JSONObject skipped = new JSONObject();
                    skipped.put("filterType", "skipped");
                    skipped.put("value", false);

                    JSONObject scrambled = new JSONObject();
                    scrambled.put("filterType", "scrambled");
                    scrambled.put("value", false);

                    attribute.put(invisible);
                    attribute.put(skipped);
                    attribute.put(scrambled);
                } else {
                    JSONObject specialService = new JSONObject();
                    specialService.put("filterType", "specialService");
                    specialService.put("value", false);
                    attribute.put(specialService);
                }
                JSONArray channelGroup = new JSONArray();
                channelGroup.put("ALL");
                JSONArray channelMode = new JSONArray();
                channelMode.put("Tuner");
                channelMode.put("IP");

                parameters.put("attribute", attribute);
                parameters.put("channelGroup", channelGroup);
                parameters.put("channelMode", channelMode);
                // dataType and sort are both 0, with Tuner and IP modes in the ALL group.
                parameters.put("dataType", 0);
                parameters.put("sort", 0);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            return parameters;
        }

        /**
         * Classes are compared by identity, so subclasses of a requested feature do not match.
         */
        private boolean hasCheckFeature(Class clzz) {
            if (mCheckFeatureList == null || mCheckFeatureList.isEmpty()) {
                return true;
            }
            for (Class feature : mCheckFeatureList) {
                if (feature == clzz) {
                    return true;
                }
            }
            return false;
        }
    }

}
