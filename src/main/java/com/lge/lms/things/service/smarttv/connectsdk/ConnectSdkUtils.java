package com.lge.lms.things.service.smarttv.connectsdk;

import android.text.TextUtils;

import com.connectsdk.core.ChannelInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CBuild;
import com.lge.common.CLog;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.seamless.SeamlessUtils;
import com.lge.lms.things.service.seamless.accountsync.remote.LssApiForTv;
import com.lge.lms.things.service.seamless.accountsync.remote.LssProxyForTv;
import com.lge.lms.things.service.smarttv.remote.TvCommonProxy;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ConnectSdkUtils {

    private static final String BASE_DEVICE_NAME = "TV";

    public static class SDXHeaderInfo {
        String country = null;
        String product = null;
        String platform = null;
        String model = null;
        String fck = null;
        String brand = null;
    }

    private static final String TAG_WAIT_RICCODE_SSG = "TAG_WAIT_RICCODE_SSG";
    private static final String KEY_RESULT_RICCODE = "KEY_RESULT_RICCODE";

    private static final String TAG_WAIT_SDX_HEADER_SSG = "TAG_WAIT_SDX_HEADER_SSG";
    private static final String KEY_RESULT_SDX_HEADER_INFO = "KEY_RESULT_SDX_HEADER_INFO";

    private ConnectSdkUtils() {
    };

    private static final float RELEASE_VERSION_35_OS = 3.5f;
    private static final float RELEASE_VERSION_35_OS_BLE_WAKEUP_SUPPORTED = 3.8f;

    private static final float RELEASE_VERSION_40_OS = 4.0f;
    private static final float RELEASE_VERSION_40_OS_BLE_WAKEUP_SUPPORTED = 4.1f;

    private static final float RELEASE_VERSION_45_OS = 4.5f;
    private static final float RELEASE_VERSION_47_OS = 4.7f;
    private static final float SUPPORT_MEDIASHARE_VERSION = 4.9f;
    private static final float RELEASE_VERSION_49_OS = 4.9f;

    private static final float RELEASE_VERSION_50_OS = 5.0f;
    private static final float RELEASE_VERSION_51_OS = 5.1f;
    private static final float RELEASE_VERSION_52_OS = 5.2f;
    private static final float RELEASE_VERSION_60_OS = 6.0f;

    private static final String TAG = "ConnectSdkUtils";

    private static final Pattern PATTERN_MAJOR_VERSION = Pattern.compile("^[0-9]+\\.[0-9]+");
    private static final Pattern PATTERN_MAC_ADDRESS = Pattern
            .compile("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$");

    public static final String[] ALL_CH_COUNTRIES = new String[] { "CN", "TW", "HK" }; // CHN/ TPE/ HKG
    public static final String[] EPG_SUPPORTED_COUNTRIES = {"KR", "US", "CN", "RU", "BR", "GB", "DE", "FR", "ES", "AU", "CA", "JP", "IT"};

    private static final Pattern PATTERN_DEVICE_NAME_NUMBERING = Pattern.compile("^TV([0-9]+)$");

    /**
     * Order matters: missing arguments, then the phone's Wi-Fi state, then the TV's SSID. A TV on
     * wired LAN counts as NETWORK_FAIL, while a TV with an empty or "DISCONNECTED" SSID counts as
     * NOT_AVAILABLE.
     */
    static ThingsModel.ControlReason checkSameNetworkWithTv(ControlHandler controlHandler,
            LBSManager.LBSDevice lbsDevice) {
        if (controlHandler == null || lbsDevice == null) {
            CLog.w(TAG, "checkSameNetworkWithTv null param ch: " + controlHandler
                    + ", lbsDevice: " + lbsDevice);
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (!LmsModel.ConnectionState.CONNECTED.equals(NetworkManager.getInstance()
                .getConnectionStatus(LmsModel.NetworkType.WIFI))) {
            CLog.w(TAG, "checkSameNetworkWithTv network not connected");
            return ThingsModel.ControlReason.NETWORK_FAIL;
        }
        LmsModel.ApInfo mobileApInfo = NetworkManager.getInstance()
                .getApInfo(LmsModel.NetworkType.WIFI);
        if (mobileApInfo == null || TextUtils.isEmpty(mobileApInfo.getSsid())) {
            CLog.w(TAG, "checkSameNetworkWithTv null mobileApInfo: " + mobileApInfo);
            return ThingsModel.ControlReason.NETWORK_FAIL;
        }
        // Prefer the AP info read from the TV, fall back to the discovered one
        LmsModel.ApInfo tvApInfo = SeamlessUtils.readWifiApInfo(lbsDevice.id, controlHandler);
        if (tvApInfo == null || TextUtils.isEmpty(tvApInfo.getSsid())) {
            tvApInfo = lbsDevice.apInfo;
        }
        if (tvApInfo == null) {
            CLog.w(TAG, "checkSameNetworkWithTv tvApInfo is null");
            return ThingsModel.ControlReason.UNKNOWN;
        }
        if (TextUtils.isEmpty(tvApInfo.getSsid()) || "DISCONNECTED".equals(tvApInfo.getSsid())) {
            CLog.w(TAG, "checkSameNetworkWithTv tvApInfo ssid is empty");
            return ThingsModel.ControlReason.NOT_AVAILABLE;
        }
        if ("WIRED CONNECTED".equals(tvApInfo.getSsid())) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkSameNetworkWithTv TV is connected to the wired LAN");
            }
            return ThingsModel.ControlReason.NETWORK_FAIL;
        }
        if (SeamlessUtils.isSameAp(mobileApInfo, tvApInfo)) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkSameNetworkWithTv mobile tv on the same network: "
                        + mobileApInfo.getSsid());
            }
            return ThingsModel.ControlReason.SUCCESS;
        }
        CLog.w(TAG, "checkSameNetworkWithTv mobile tv on different networks mobile: "
                + mobileApInfo.getSsid() + ", tv: " + tvApInfo.getSsid());
        return ThingsModel.ControlReason.NETWORK_FAIL;
    }

    /**
     * Returns null for a null or empty table. Values come out in key order, not insertion order,
     * with the live TV app name moved to the front when present. remove() drops only the first
     * equal entry, so a duplicate name under another key stays in its sorted place.
     */
    static List<String> convertExternalNamesToList(Hashtable<String, String> externalAppName) {
        if (externalAppName == null || externalAppName.isEmpty()) {
            CLog.w(TAG, "convertExternalNameToList invalid parameter: " + externalAppName);
            return null;
        }
        List<String> convertedAppList = new ArrayList<>();
        // Sort by key, then move the live TV app to the front
        Set<String> keySet = new TreeSet<>(externalAppName.keySet());
        for (String key : keySet) {
            convertedAppList.add(externalAppName.get(key));
        }

        String liveTvAppName = externalAppName.get("com.webos.app.livetv");
        if (!TextUtils.isEmpty(liveTvAppName)) {
            convertedAppList.remove(liveTvAppName);
            convertedAppList.add(0, liveTvAppName);
        }

        return convertedAppList;
    }

    static String getCurrentBssid() {
        LmsModel.ApInfo apInfo = NetworkManager.getInstance()
                .getApInfo(LmsModel.NetworkType.WIFI);
        return apInfo != null ? apInfo.getBssid() : null;
    }

    /**
     * get webOS release version (major.minor).
     *
     * @param connectableDevice for ConnectSDK
     * @return release version, or 0 if unknown
     */
    static float getWebosReleaseVersion(ConnectableDevice connectableDevice) {
        float result = 0.0f;
        if (connectableDevice == null) {
            CLog.w(TAG, "getWebosReleaseVersion connectableDevice is null");
            return result;
        }
        if (!isWebOSTV(connectableDevice)) {
            return result;
        }
        DeviceService service = connectableDevice.getServiceByName("webOS TV");
        if (!(service instanceof WebOSTVService)) {
            return result;
        }
        String rawVersion = ((WebOSTVService) service).getDeviceOSReleaseVersion();
        if (TextUtils.isEmpty(rawVersion)) {
            CLog.w(TAG, "getWebosReleaseVersion rawVersion is empty");
            return result;
        }
        try {
            Matcher matcher = PATTERN_MAJOR_VERSION.matcher(rawVersion);
            if (matcher.find()) {
                result = Float.parseFloat(matcher.group(0));
            }
        } catch (NumberFormatException e) {
            CLog.exception(TAG, e);
        }
        return result;
    }

    static boolean isNetcastTV(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isNetcastTV connectableDevice is null");
            return false;
        }
        DeviceService service = connectableDevice.getServiceByName("Netcast TV");
        return service != null;
    }

    /**
     * Fallback order: friendly name, model name, model number, then "TV". A null device also
     * yields "TV".
     */
    static String getDeviceName(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            return BASE_DEVICE_NAME;
        }
        if (!TextUtils.isEmpty(connectableDevice.getFriendlyName())) {
            return connectableDevice.getFriendlyName();
        }
        if (!TextUtils.isEmpty(connectableDevice.getModelName())) {
            return connectableDevice.getModelName();
        }
        if (!TextUtils.isEmpty(connectableDevice.getModelNumber())) {
            return connectableDevice.getModelNumber();
        }
        return BASE_DEVICE_NAME;
    }

    static ThingsFeature.EnableFeature makeEnableFeatureForPower(boolean isEnable) {
        ThingsFeature.EnableValue enableValue = new ThingsFeature.EnableValue(
                "feature.power", isEnable);
        ThingsFeature.EnableFeature enableFeature = new ThingsFeature.EnableFeature(true,
                enableValue,
                Arrays.asList(enableValue));
        return enableFeature;
    }

    /**
     * A version of 0 (unknown or non-webOS) always fails these ">= version" checks.
     */
    public static boolean isSupportedAutoConnect(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedAutoConnect connectableDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedAutoConnect disabled andon feature");
            }
            return false;
        }
        float deviceOSReleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedAutoConnect id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion);
        }
        return (Float.compare(deviceOSReleaseVersion, RELEASE_VERSION_45_OS) >= 0) ? true : false;
    }

    public static boolean isSupportedMiracastSink(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedMiracastSink connectableDevice is null");
            return false;
        }
        float deviceOSreleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedMiracastSink id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSreleaseVersion);
        }
        return (Float.compare(deviceOSreleaseVersion, RELEASE_VERSION_60_OS) >= 0) ? true : false;
    }

    public static boolean isSupportedMediaDiscovery(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedMediaDiscovery connectableDevice is null");
            return false;
        }
        float deviceOSreleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedMediaDiscovery id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSreleaseVersion);
        }
        return (Float.compare(deviceOSreleaseVersion, RELEASE_VERSION_60_OS) >= 0) ? true : false;
    }

    public static boolean isSupportedWol(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedWol connectableDevice is null");
            return false;
        }
        float deviceOSReleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedWol id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion);
        }
        return (Float.compare(deviceOSReleaseVersion, RELEASE_VERSION_40_OS) >= 0) ? true : false;
    }

    /**
     * True for 3.8 up to but not including 4.0, and for 4.1 and above. So 3.5 and 4.0 are
     * excluded, and 0 (unknown) is excluded too.
     */
    static boolean isSupportedBLEWakeupVersion(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedBLEWakeupVersion connectableDevice is null");
            return false;
        }
        float webosVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedBLEWakeupVersion id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + webosVersion);
        }
        if ((Float.compare(webosVersion, RELEASE_VERSION_35_OS_BLE_WAKEUP_SUPPORTED) >= 0
                && Float.compare(webosVersion, RELEASE_VERSION_40_OS) < 0)) {
            return true;
        }

        return (Float.compare(webosVersion, RELEASE_VERSION_40_OS_BLE_WAKEUP_SUPPORTED) >= 0) ? true
                : false;
    }

    /**
     * True only in the range from 3.5 up to but not including 3.8, the gap that the plain BLE
     * wakeup check leaves out.
     */
    static boolean isSupportedBLEWakeupHiddenVersion(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedBLEWakeupHiddenVersion connectableDevice is null");
            return false;
        }
        float webosVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedBLEWakeupHiddenVersion id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + webosVersion);
        }
        return (Float.compare(webosVersion, RELEASE_VERSION_35_OS) >= 0
                && Float.compare(webosVersion, RELEASE_VERSION_35_OS_BLE_WAKEUP_SUPPORTED) < 0)
                        ? true : false;
    }

    /**
     * Power counts as a ConnectSDK feature only when its value is not ON. Any id not listed below
     * falls to the default and counts as one.
     */
    static boolean isConnectSDKFeature(ThingsFeature.Feature feature) {
        if (feature == null) {
            CLog.w(TAG, "isConnectSDKFeature feature is null");
            return false;
        }
        switch (feature.getId()) {
            case "feature.power":
                return (!ThingsFeature.PowerValue.ON.equals(feature.getValue()));

                /* Below feature is not controlled by ConnectSDK. */
            case "feature.nfctag":
            case "feature.launch":
            case "feature.enablefeature":
            case "feature.auto.connect":
            case "feature.wirelessChargeTag":
            case "feature.allow.mediashare":
            case "feature.registerfeature":
                return false;
            default:
                return true;
        }
    }

    static boolean isMacAddress(String macAddressInStr) {
        if (TextUtils.isEmpty(macAddressInStr)) {
            return false;
        }
        return PATTERN_MAC_ADDRESS.matcher(macAddressInStr).matches();
    }

    static boolean isWebOSTV(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isWebOSTV connectableDevice is null");
            return false;
        }
        DeviceService service = connectableDevice.getServiceByName("webOS TV");
        return service != null;
    }

    /**
     * Matches by substring, so a code such as "CNX" also matches "CN".
     */
    static boolean isAllChannelCountry(String country) {
        if (country == null) {
            return false;
        }
        for (String tempCountry : ALL_CH_COUNTRIES) {
            if (country.contains(tempCountry)) {
                return true;
            }
        }
        return false;
    }

    /**
     * thingsDevice must not be null, because getInt is called on it without a check. CLEAR_DATA
     * and MIRACAST are always listed. The other tags depend on the device's stored flags and
     * version.
     */
    static ThingsFeature.NfcTag makeNfcTagFeature(ThingsDevice thingsDevice) {
        List<ThingsFeature.TagValue> tagValueList = new ArrayList<>();
        tagValueList.add(ThingsFeature.TagValue.CLEAR_DATA);
        tagValueList.add(ThingsFeature.TagValue.MIRACAST);
        if (isSupportedMiracastSink(thingsDevice)) {
            tagValueList.add(ThingsFeature.TagValue.MIRACAST_SINK);
        }
        if (isSupportedRemoteSoundReceiver(thingsDevice)) {
            tagValueList.add(ThingsFeature.TagValue.SOUND_SHARE);
        }
        if (isSupportedMediaShare(thingsDevice)) {
            tagValueList.add(ThingsFeature.TagValue.MEDIA_DISCOVERY);
        }

        int tagAction = thingsDevice.getInt("nfc_tag_action",
                ThingsFeature.TagValue.NOT_DEFINED.getValue());
        // The tag mode defaults to 2 when the device has no stored value.
        int tagMode = thingsDevice.getInt("nfc_tag_mode", 2);
        ThingsFeature.NfcTag nfcTagFeature = new ThingsFeature.NfcTag(true,
                ThingsFeature.TagValue.getInstance(tagAction), tagValueList, tagMode);
        return nfcTagFeature;
    }

    static String getCurrentSsid() {
        LmsModel.ApInfo apInfo = NetworkManager.getInstance()
                .getApInfo(LmsModel.NetworkType.WIFI);
        return apInfo != null ? apInfo.getSsid() : null;
    }

    static String convertJpChannelModeId(int channelModeId) {
        switch (channelModeId) {
            case 0:
                return "TER";
            case 4:
                return "BS";
            case 5:
                return "CS1";
            case 6:
                return "CS2";
            case 31:
                return "4K_BS";
            case 32:
                return "4K_CS";
        }
        CLog.w(TAG, "convertJpChannelModeId unknown channelModeId: " + channelModeId);
        return "";
    }

    static String convertJpChannelMode(int modeKeyCode) {
        switch (modeKeyCode) {
            case 2100002:
                return "TER";
            case 2100003:
                return "BS";
            case 2100004:
                return "CS1";
            case 2100005:
                return "CS2";
            case 2100006:
                return "4K_BS";
            case 2100007:
                return "4K_CS";
        }
        CLog.w(TAG, "convertJpChannelMode unknown modeKeyCode: " + modeKeyCode);
        return "";
    }

    static boolean isAvailableChannelFilter(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isAvailableChannelFilter connectableDevice is null");
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_45_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isAvailableChannelFilter id: " + connectableDevice.getId()
                    + ", isAvailableChannelFilter: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedVoiceSearch(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedVoiceSearch connectableDevice is null");
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_47_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedVoiceSearch id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedWiFiWakeup(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedWiFiWakeup connectableDevice is null");
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_51_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedWiFiWakeup id: " + connectableDevice.getId()
                    + ", isSupportedWiFiWakeup: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedMediaShare(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedMediaShare connectableDevice is null");
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = (Float.compare(webosReleaseVersion, SUPPORT_MEDIASHARE_VERSION) >= 0
                ? true : false);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedMediaShare id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + webosReleaseVersion
                    + ", supportVersion: " + SUPPORT_MEDIASHARE_VERSION);
        }
        return result;
    }

    public static boolean isSupportedRemoteSoundReceiver(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedRemoteSoundReceiver connectableDevice is null");
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_52_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedRemoteSoundReceiver id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedWirelessCharge(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedWirelessCharge connectableDevice is null");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedWirelessCharge not support wireless charge feature");
        }
        return false;
    }

    static boolean isSupportedProgram(ConnectableDevice connectableDevice, String country) {
        if (connectableDevice == null || country == null) {
            CLog.w(TAG, "isSupportedProgram invalid parameter connectableDevice: " +
                    connectableDevice + ", country: " + country);
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = false;
        if (Float.compare(webosReleaseVersion, RELEASE_VERSION_45_OS) >= 0) {
            if (country == null) {
                return false;
            }
            // Substring match, as in isAllChannelCountry: any country string containing a listed
            // code qualifies.
            for (String epgSupportedCountry : EPG_SUPPORTED_COUNTRIES) {
                if (country.contains(epgSupportedCountry)) {
                    result = true;
                    break;
                }
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedProgram id: " + connectableDevice.getId()
                    + ", isSupportedProgram: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedProgramMode(ConnectableDevice connectableDevice) {

        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedProgramMode connectableDevice is null");
            return false;
        }
        float webosReleaseVersion = getWebosReleaseVersion(connectableDevice);
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_40_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedProgramMode id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedWirelessCharge(ThingsDevice device) {
        if (device == null) {
            CLog.w(TAG, "isSupportedWirelessCharge connectableDevice is null");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedWirelessCharge not support wireless charge feature");
        }
        return false;
    }

    /**
     * Returns null for a null list and "TV" for an empty one. When numbered names exist it returns
     * "TV" plus one more than the highest number. For example, {"TV", "TV3", "TV1"} gives "TV4".
     * If only "TV" is present it gives "TV1", and with no "TV"-style names at all it gives "TV".
     */
    static String generateDeviceName(List<String> deviceList) {
        if (deviceList == null) {
            CLog.w(TAG, "generateDeviceName deviceList is null");
            return null;
        } else if (deviceList.isEmpty()) {
            return BASE_DEVICE_NAME;
        }

        boolean hasNormalName = false;
        List<Integer> valueList = new ArrayList<>();
        for (String deviceName : deviceList) {
            if (!hasNormalName) {
                // Latches to true, so a later non-matching name cannot reset it.
                hasNormalName = BASE_DEVICE_NAME.equals(deviceName);
            }
            Matcher matcher = PATTERN_DEVICE_NAME_NUMBERING.matcher(deviceName);
            if (matcher.matches()) {
                String valueStr = matcher.group(1);
                int value;
                if (!TextUtils.isEmpty(valueStr)) {
                    try {
                        // A digit run too long for an int throws here and is skipped after being
                        // logged.
                        value = Integer.parseInt(valueStr);
                        valueList.add(value);
                    } catch (NumberFormatException e) {
                        CLog.exception(TAG, e);
                    }
                }
            }
        }
        if (valueList.isEmpty()) {
            return (hasNormalName) ? BASE_DEVICE_NAME + 1 : BASE_DEVICE_NAME;
        }
        int maxValue = Collections.max(valueList);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "generateDeviceName maxValue: " + maxValue);
        }
        return BASE_DEVICE_NAME + (maxValue + 1);
    }

    /**
     * A non-empty id wins. Otherwise the id is number, or number_name when both are set, for
     * example "7_News". If there is no number, the name is ignored and an empty string is
     * returned.
     */
    static String getChannelInfoId(ChannelInfo channelInfo) {
        if (channelInfo == null) {
            return null;
        }
        if (!TextUtils.isEmpty(channelInfo.getId())) {
            return channelInfo.getId();
        }
        StringBuilder id = new StringBuilder();
        if (!TextUtils.isEmpty(channelInfo.getNumber())) {
            id.append(channelInfo.getNumber());
            if (!TextUtils.isEmpty(channelInfo.getName())) {
                id.append("_");
                id.append(channelInfo.getName());
            }
        }
        return (id.length() >= 0) ? id.toString() : null;
    }

    /**
     * Enabled only on LGE builds with the andon config flag set, and then only if the device's EPG
     * flag is set.
     */
    public static boolean isSupportEPG(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportEPG device is null");
            return false;
        } else if (!CBuild.isLGE()) {
            CLog.w(TAG, "isSupportEPG only supported at LGE");
            return false;
        } else if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportEPG disabled andon feature");
            }
            return false;
        }
        boolean isSupportEpg = false;
        try {
            isSupportEpg = thingsDevice.getBoolean("is_support_epg", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportEPG mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportEpg: " + isSupportEpg);
        }

        return isSupportEpg;
    }

    /**
     * These ThingsDevice variants read stored values, not the live ConnectSDK service, and any
     * read failure counts as unsupported.
     */
    public static boolean isSupportedMediaShare(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedMediaShare thingsDevice is null");
            return false;
        }
        float deviceOSReleaseVersion = 0.0f;
        try {
            deviceOSReleaseVersion = thingsDevice.getFloat(
                    "web_os_version", (float) 0.0);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        boolean result = (Float.compare(deviceOSReleaseVersion, SUPPORT_MEDIASHARE_VERSION) >= 0
                ? true : false);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedMediaShare id: " + thingsDevice.getDeviceId()
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion
                    + ", supportVersion: " + SUPPORT_MEDIASHARE_VERSION);
        }
        return result;
    }

    public static boolean isSupportedMiracastSink(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedMiracastSink thingsDevice is null");
            return false;
        }
        boolean isSupportMiracast = false;
        try {
            isSupportMiracast = thingsDevice
                    .getBoolean("is_support_miracast_sink", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedMiracastSink mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportMiracastSink: " + isSupportMiracast);
        }

        return isSupportMiracast;
    }

    public static boolean isSupportedRemoteSoundReceiver(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedRemoteSoundReceiver thingsDevice is null");
            return false;
        }
        boolean isSupportSoundReceiver = false;
        try {
            isSupportSoundReceiver = thingsDevice
                    .getBoolean("is_support_remotesound_receiver", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedRemoteSoundReceiver mDeviceId: "
                    + thingsDevice.getDeviceId()
                    + ", isSupportSoundReceiver: " + isSupportSoundReceiver);
        }

        return isSupportSoundReceiver;
    }

    public static boolean isSupportedVoiceSearch(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedVoiceSearch thingsDevice is null");
            return false;
        }

        boolean isSupportVoice = false;
        try {
            isSupportVoice = thingsDevice.getBoolean("is_support_voice", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedVoiceSearch mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportVoice: " + isSupportVoice);
        }

        return isSupportVoice;
    }

    public static boolean isSupportedWiFiWakeup(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedWiFiWakeup thingsDevice is null");
            return false;
        }
        float webosReleaseVersion = 0.0f;
        try {
            webosReleaseVersion = thingsDevice.getFloat(
                    "web_os_version", (float) 0.0);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_51_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedWiFiWakeup id: " + thingsDevice.getDeviceId()
                    + ", isSupportedWiFiWakeup: " + webosReleaseVersion);
        }
        return result;
    }

    /**
     * Requires the andon config flag, Bluetooth support and webOS 4.5 or later, checked in that
     * order.
     */
    public static boolean isSupportedAutoConnect(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedAutoConnect thingsDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedAutoConnect disabled andon feature");
            }
            return false;
        }

        boolean isSupportBt = false;
        try {
            isSupportBt = thingsDevice.getBoolean("is_support_bt", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (!isSupportBt) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedAutoConnect not support bt");
            }
            return false;
        }

        float webosReleaseVersion = 0.0f;
        try {
            webosReleaseVersion = thingsDevice.getFloat(
                    "web_os_version", 0.0f);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        boolean result = (Float.compare(webosReleaseVersion, RELEASE_VERSION_45_OS) >= 0) ? true
                : false;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedAutoConnect id: " + thingsDevice.getDeviceId()
                    + ", deviceOSReleaseVersion: " + webosReleaseVersion);
        }
        return result;
    }

    public static boolean isSupportedMiracast(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedMiracast thingsDevice is null");
            return false;
        }
        boolean isSupportMiracast = false;
        try {
            isSupportMiracast = thingsDevice
                    .getBoolean("is_support_miracast", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedMiracast mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportMiracast: " + isSupportMiracast);
        }

        return isSupportMiracast;
    }

    public static boolean isSupportedLGAccountSync(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedLGAccountSync thingsDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedLGAccountSync disabled andon feature");
            }
            return false;
        }

        boolean isSupportAccountSync = false;
        try {
            isSupportAccountSync = thingsDevice
                    .getBoolean("is_support_account_sync", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedLGAccountSync mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportAccountSync: " + isSupportAccountSync);
        }

        return isSupportAccountSync;
    }

    public static boolean isSupportedAISpeaker(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportedAISpeaker thingsDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedAISpeaker disabled andon feature");
            }
            return false;
        }

        boolean isSupportAiSpeaker = false;
        try {
            isSupportAiSpeaker = thingsDevice.getBoolean("is_support_aispeaker",
                    false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedAISpeaker mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportAiSpeaker: " + isSupportAiSpeaker);
        }

        return isSupportAiSpeaker;
    }

    public static boolean isAPlusTv(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isAPlusTv device is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isAPlusTv disabled andon feature");
            }
            return false;
        }
        boolean isAPlus = false;
        try {
            isAPlus = thingsDevice.getBoolean("is_support_aplus", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isAPlusTv mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isAPlusTv: " + isAPlus);
        }

        return isAPlus;
    }

    /**
     * Matches by runtime type, so subclasses of the given class also count.
     */
    public static boolean isSupportedFeature(ThingsDevice thingsDevice,
            Class feature) {
        if (thingsDevice == null || feature == null) {
            CLog.d(TAG, "isSupportedFeature invalid parameter thingsDevice: " + thingsDevice
                    + ", feature: " + feature);
            return false;
        }
        boolean result = false;
        List<ThingsFeature.Feature> featureList = thingsDevice.getSupportedFeatures();
        if (featureList != null) {
            for (ThingsFeature.Feature supportedFeature : featureList) {
                if (feature.isInstance(supportedFeature)) {
                    result = true;
                    break;
                }
            }
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedFeature thingsDevice: " + thingsDevice.getName()
                    + ", feature: " + feature + ", result: " + result);
        }
        return result;
    }

    public static boolean isAccountSyncOnly(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isAccountSyncOnly connectableDevice is null");
            return false;
        }
        float deviceOSReleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isAccountSyncOnly id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion);
        }
        return (Float.compare(deviceOSReleaseVersion, RELEASE_VERSION_60_OS) >= 0) ? true : false;
    }

    /**
     * Blocks the calling thread for up to 15 seconds. Returns null when either argument is null,
     * the device has no WebOSTVService, or no JSONObject result is stored. Otherwise it returns a
     * header info object even if some fields could not be read.
     */
    public static SDXHeaderInfo getSDXHeaderInfo(ControlHandler controlHandler,
            ConnectableDevice connectableDevice) {
        if (controlHandler == null || connectableDevice == null) {
            CLog.w(TAG, "getSDXHeaderInfo invaild parameter");
            return null;
        }
        WebOSTVService service = null;
        if (connectableDevice.getServiceByName("webOS TV") instanceof WebOSTVService) {
            service = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        }
        if (service == null) {
            CLog.w(TAG, "getSDXHeaderInfo service is null");
            return null;
        }

        service.requestSSG("ssap://com.webos.service.sdx/getHttpHeaderForServiceRequest", null,
                new ResponseListener<Object>() {
                    @Override
                    public void onError(ServiceCommandError error) {
                        CLog.e(TAG, "getSDXHeaderInfo error: " + error);
                        controlHandler.notifyPrepare(TAG_WAIT_SDX_HEADER_SSG);
                    }

                    @Override
                    public void onSuccess(Object object) {
                        try {
                            if (object instanceof JSONObject) {
                                JSONObject root = (JSONObject) object;
                                controlHandler.setData(KEY_RESULT_SDX_HEADER_INFO, root);
                            }
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        } finally {
                            // Runs in finally so the waiting thread is released whatever onSuccess
                            // does.
                            controlHandler.notifyPrepare(TAG_WAIT_SDX_HEADER_SSG);
                        }
                    }
                });

        // Wait up to 15 seconds for the SSG response
        controlHandler.waitPrepare(15000, TAG_WAIT_SDX_HEADER_SSG);

        if (controlHandler.getData(KEY_RESULT_SDX_HEADER_INFO) instanceof JSONObject) {
            ConnectSdkUtils.SDXHeaderInfo sdxHeaderInfo = new ConnectSdkUtils.SDXHeaderInfo();
            JSONObject headerInfo = (JSONObject) controlHandler
                    .getData(KEY_RESULT_SDX_HEADER_INFO);
            if (headerInfo != null) {
                // getString throws when a key is missing. The fields are filled in order, so the
                // ones after the missing key stay null and the earlier ones keep their values.
                // Brand uses optString and never throws.
                try {
                    String country = headerInfo
                            .getString("X-Device-Country");
                    if (!TextUtils.isEmpty(country)) {
                        // Codes starting with "C0" are treated as CN; other codes longer than two letters are dropped
                        if (country.startsWith("C0")) {
                            country = "CN";
                        } else if (country.length() > 2) {
                            country = null;
                        }
                    }
                    sdxHeaderInfo.country = country;
                    sdxHeaderInfo.product = headerInfo
                            .getString("X-Device-Product");
                    sdxHeaderInfo.platform = headerInfo
                            .getString("X-Device-Platform");
                    sdxHeaderInfo.model = headerInfo
                            .getString("X-Device-Model");
                    sdxHeaderInfo.fck = headerInfo.getString("X-Device-FCK");
                    sdxHeaderInfo.brand = headerInfo
                            .optString("X-Device-Brand");
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }
            return sdxHeaderInfo;
        }

        return null;
    }

    public static boolean isSupportedRecommendation(ConnectableDevice connectableDevice) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedRecommendation connectableDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedRecommendation disabled andon feature");
            }
            return false;
        }
        float deviceOSReleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedRecommendation id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion);
        }
        return (Float.compare(deviceOSReleaseVersion, RELEASE_VERSION_50_OS) >= 0) ? true : false;
    }

    /**
     * True when either the magic link flag or the search recommendation flag is set. If the first
     * read throws, the second read is skipped.
     */
    public static boolean isSupportMagicLink(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            CLog.w(TAG, "isSupportMagicLink device is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportMagicLink disabled andon feature");
            }
            return false;
        }

        boolean isSupportMagicLink = false;
        boolean isSupportSearchRecommendation = false;

        try {
            isSupportMagicLink = thingsDevice.getBoolean("is_support_magic_link",
                    false);

            isSupportSearchRecommendation = thingsDevice.getBoolean(
                    "is_support_search_recommendation", false);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportMagicLink mDeviceId: " + thingsDevice.getDeviceId()
                    + ", isSupportMagicLink: " + isSupportMagicLink
                    + ", isSupportSearchRecommendation: " + isSupportSearchRecommendation);
        }
        return isSupportMagicLink || isSupportSearchRecommendation;
    }

    /**
     * Blocks the calling thread for up to 10 seconds while the TV answers. connectableDevice must
     * not be null: it is dereferenced with no check. Returns null on a missing webOS service, an
     * error, a timeout or a response without services.country.ricCode.
     */
    static String getRicCode(ControlHandler controlHandler,
            ConnectableDevice connectableDevice) {
        WebOSTVService service = null;
        DeviceService baseService = connectableDevice.getServiceByName("webOS TV");
        if (baseService instanceof WebOSTVService) {
            service = (WebOSTVService) connectableDevice.getServiceByName("webOS TV");
        }
        if (service == null) {
            CLog.w(TAG, "getRicCode service is null");
            return null;
        }

        JSONObject payload = new JSONObject();
        try {
            payload.put("serviceName", "sdp_secure");
            payload.put("url", "services");
            payload.put("methodType", "REQ_SSL_GET_METHOD");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        service.requestSSG("ssap://com.webos.service.sdx/send", payload, new ResponseListener<Object>() {
            @Override
            public void onError(ServiceCommandError error) {
                CLog.e(TAG, "getRicCode error: " + error);
                controlHandler.notifyPrepare(TAG_WAIT_RICCODE_SSG);
            }

            @Override
            public void onSuccess(Object object) {
                try {
                    if (object != null) {
                        // This cast throws ClassCastException if the payload is not a JSONObject.
                        // The catch below logs it, and the RIC code stays unset.
                        JSONObject root = (JSONObject) object;
                        JSONObject serverResponse = root
                                .getJSONObject("serverResponse");
                        if (serverResponse != null) {
                            String jsonResponse = serverResponse
                                    .getString("response");
                            if (jsonResponse != null) {
                                JsonParser parser = new JsonParser();
                                JsonObject jsonResponseObj = (JsonObject) parser
                                        .parse(jsonResponse);
                                if (jsonResponseObj != null) {
                                    if (!JsonHelper.isNull(jsonResponseObj,
                                            "services")) {
                                        JsonObject jsonRespObject = JsonHelper.getJsonObject(
                                                jsonResponseObj,
                                                "services");
                                        JsonObject jsonCountry = JsonHelper
                                                .getJsonObject(
                                                        jsonRespObject,
                                                        "country");
                                        String ricCode = JsonHelper
                                                .getString(
                                                        jsonCountry,
                                                        "ricCode");
                                        controlHandler.setData(KEY_RESULT_RICCODE, ricCode);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                } finally {
                    // Runs in finally, so the waiting thread is released even when parsing throws
                    // partway through.
                    controlHandler.notifyPrepare(TAG_WAIT_RICCODE_SSG);
                }
            }
        });
        // Wait up to 10 seconds for the SSG response
        controlHandler.waitPrepare(10000, TAG_WAIT_RICCODE_SSG);

        String result = null;
        if (controlHandler.getData(KEY_RESULT_RICCODE) instanceof String) {
            result = (String) controlHandler.getData(KEY_RESULT_RICCODE);
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getRicCode result: " + result);
        }
        return result;
    }

    /**
     * Makes a network call through LssProxyForTv for webOS 4.5 and above. The result is true only
     * when the response has either t10 or t20 set.
     */
    public static boolean isSupportedLGAccountSync(ConnectableDevice connectableDevice,
            String country) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedLGAccountSync connectableDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedLGAccountSync disabled andon feature");
            }
            return false;
        }
        float deviceOSReleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedLGAccountSync id: " + connectableDevice.getId()
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion
                    + ", country: " + country);
        }

        if (Float.compare(deviceOSReleaseVersion, RELEASE_VERSION_45_OS) >= 0) {
            LssProxyForTv.Result<LssApiForTv.Enable.Response> result =
                    LssProxyForTv.getInstance().enable(country);

            if (result != null) {
                LssApiForTv.Enable.Response response = result.get();
                if (response != null && (response.t10 || response.t20)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Below webOS 5.0 it returns false without any network call. Otherwise it re-inits the proxy
     * with serverUrl before each query. The version is sent as its float string, for example
     * "5.0".
     */
    public static boolean isSupportedAISpeaker(ConnectableDevice connectableDevice,
            String country, String product, String platform, String model, String fck,
            String brand, String serverUrl) {
        if (connectableDevice == null) {
            CLog.w(TAG, "isSupportedAISpeaker connectableDevice is null");
            return false;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isSupportedAISpeaker disabled andon feature");
            }
            return false;
        }
        float deviceOSReleaseVersion = getWebosReleaseVersion(connectableDevice);
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isSupportedAISpeaker id: " + connectableDevice.getId()
                    + ", country: " + country
                    + ", deviceOSReleaseVersion: " + deviceOSReleaseVersion
                    + ", product: " + product
                    + ", platform: " + platform
                    + ", model: " + model
                    + ", fck: " + fck
                    + ", brand: " + brand);
        }

        if (Float.compare(deviceOSReleaseVersion, RELEASE_VERSION_50_OS) < 0) {
            return false;
        } else {
            TvCommonProxy.getInstance().init(serverUrl);
            TvCommonProxy.Result<Boolean> result = TvCommonProxy.getInstance()
                    .getEnableControl(
                            country,
                            Float.toString(deviceOSReleaseVersion),
                            product,
                            platform,
                            model,
                            fck,
                            brand);
            if (result != null) {
                // Auto-unboxing throws NullPointerException if get() returns null.
                return result.get();
            } else {
                return false;
            }
        }

    }
}
