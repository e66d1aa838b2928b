package com.lge.lms.things.service.seamless.mobileconnection;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.ui.notification.NotificationManager;

import org.json.JSONObject;

/**
 * Singleton that turns mobile-connection messages of the two TYPE_* kinds into notification
 * intents aimed at IntentReceiverActivity in com.misalor.nuts.
 */
public class WwwManager {
    private static final String TAG = WwwManager.class.getSimpleName();

    static final String TYPE_ITEM = "requestWWWItem";
    static final String TYPE_SCENE = "requestWWWScene";

    private static final String ACTION_ITEM_LINK = "com.misalor.nuts.action.WWW_SHARE_ITEM";
    private static final String ACTION_SCENE_MODE = "com.misalor.nuts.action.WWW_SHARE_SCENE";
    private static final String EXTRA_WWW_DEVICE_ID = "WWW_DEVICE_ID";
    private static final String EXTRA_WWW_ITEM_URL = "WWW_ITEM_URL";
    private static final String EXTRA_WWW_ITEM_TITLE = "WWW_ITEM_TITLE";
    private static final String EXTRA_WWW_MODE = "WWW_MODE";
    private static final String EXTRA_WWW_TYPE_PARAMS = "WWW_TYPE_PARAMS";

    private Context mContext;

    private static WwwManager sInstance = new WwwManager();

    private WwwManager() {
    }

    /**
     * The instance is created eagerly; mContext stays null until initialize and again after
     * terminate.
     */
    public static WwwManager getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize");
        mContext = context;
    }

    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        mContext = null;
    }

    void handleMessageFromMobileConnection(ThingsDevice thingsDevice, String type, @Nullable JSONObject jsonObject) {
        if (thingsDevice == null) {
            CLog.e(TAG, "handleMessageFromMobileConnection thingDevice is null");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "handleMessageFromMobileConnection type: " + type);
        try {
            // The id is rebuilt under SMART_TV from the service id, so a registered TV device is
            // preferred for the notification; the incoming device is only the fallback when none
            // is found.
            String deviceId = ThingsDevice.getDeviceId(ThingsModel.ServiceType.SMART_TV, thingsDevice.getServiceId());
            ThingsDevice device = DeviceManager.getInstance().getDevice(deviceId);
            if (device == null) {
                device = thingsDevice;
            }

            // Type matching ignores case, so "REQUESTWWWITEM" takes the same branch as TYPE_ITEM.
            if (TYPE_ITEM.equalsIgnoreCase(type)) {
                if (jsonObject != null) {
                    String title = jsonObject.optString("title");
                    String url = jsonObject.optString("url");
                    // makeItemLink returns null when deviceId, title or url is empty, and that
                    // null intent is still passed to the notification call.
                    Intent intent = makeItemLink(deviceId, title, url);

                    NotificationManager.getInstance().makeWwwItemNotification(device, intent, null);
                } else {
                    CLog.w(TAG, "handleMessageFromMobileConnection typeParam is null");
                }
            } else if (TYPE_SCENE.equalsIgnoreCase(type)) {
                if (jsonObject != null) {
                    // Also null only if deviceId is empty; the whole JSON object travels as a
                    // string extra.
                    Intent intent = makeSceneMode(deviceId, jsonObject);
                    String mode = jsonObject.optString("mode");

                    NotificationManager.getInstance().makeWwwSceneNotification(device, intent, null);
                } else {
                    CLog.w(TAG, "handleMessageFromMobileConnection typeParam is null");
                }
            } else {
                CLog.w(TAG, "handleMessageFromMobileConnection invalid type");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private Intent makeItemLink(String deviceId, String title, String url) {
        if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(title) || TextUtils.isEmpty(url)) {
            CLog.w(TAG, "makeItemLink null param deviceId: " + deviceId + ", itemTitle: " + title + ", itemUrl" + url);
            return null;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "makeItemLink deviceId: " + deviceId + ", title: " + title + ", url: " + url);

        Intent intent = new Intent(ACTION_ITEM_LINK);
        intent.setComponent(new ComponentName("com.misalor.nuts", "com.lge.conv.thingstv.smarttv.IntentReceiverActivity"));
        intent.putExtra(EXTRA_WWW_ITEM_URL, url);
        intent.putExtra(EXTRA_WWW_ITEM_TITLE, title);
        intent.putExtra(EXTRA_WWW_DEVICE_ID, deviceId);
        intent.setType("text/plain");

        if (CLog.sIsEnabled) CLog.d(TAG, "makeItemLink intent: " + intent);
        return intent;
    }

    /**
     * Joins the non-empty names in a fixed order (media, character, location, then the
     * "productName" key), each quoted, with the localized "and" plus a space between them. For
     * example, media "A" and location "B" give "\"A\"and \"B\"" before formatting into
     * sp_tv_www_scene_name_NORMAL.
     */
    private String makeSceneMessage(String productName, JSONObject typeParam) {
        if (typeParam == null) {
            CLog.w(TAG, "makeSceneMessage typeParams is null");
            return null;
        }

        // An empty product name falls back to "TV" for the formatted message.
        if (TextUtils.isEmpty(productName)) {
            productName = "TV";
        }

        String mediaName = typeParam.optString("mediaName");
        String characterName = typeParam.optString("characterName");
        String infoName = typeParam.optString("locationName");
        String sceneName = typeParam.optString("productName");

        String sp_and = "and";
        // Without a context the joiner stays the literal "and", but the method still returns null
        // at the end because formatting needs mContext.
        if (mContext != null) {
            sp_and = mContext.getString(R.string.sp_com_and_NORMAL);
        }

        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(mediaName)) {
            builder.append("\"")
                    .append(mediaName)
                    .append("\"");
        }

        if (!TextUtils.isEmpty(characterName)) {
            // The joiner has no leading space, so any separation before it must come from the
            // string resource.
            if (builder.length() != 0) {
                builder.append(sp_and).append(" ");
            }

            builder.append("\"")
                    .append(characterName)
                    .append("\"");
        }

        if (!TextUtils.isEmpty(infoName)) {
            if (builder.length() != 0) {
                builder.append(sp_and).append(" ");
            }

            builder.append("\"")
                    .append(infoName)
                    .append("\"");
        }

        if (!TextUtils.isEmpty(sceneName)) {
            if (builder.length() != 0) {
                builder.append(sp_and).append(" ");
            }

            builder.append("\"")
                    .append(sceneName)
                    .append("\"");
        }

        // Null when no name was present or the manager is not initialized.
        if (builder.length() != 0 && mContext != null) {
            return mContext.getString(R.string.sp_tv_www_scene_name_NORMAL, productName, builder.toString());
        }

        return null;
    }

    private Intent makeSceneMode(String deviceId, JSONObject typeParams) {
        if (TextUtils.isEmpty(deviceId) || typeParams == null) {
            CLog.w(TAG, "makeSceneMode null param id: " + deviceId + ", typeParams: " + typeParams);
            return null;
        }

        // optString yields "" when "mode" is absent, so the extra is then empty rather than
        // missing.
        String mode = typeParams.optString("mode");
        String paramData = typeParams.toString();
        if (CLog.sIsEnabled) CLog.d(TAG, "makeSceneMode deviceId: " + deviceId + ", typeParams: " + paramData);

        Intent intent = new Intent(ACTION_SCENE_MODE);
        intent.setComponent(new ComponentName("com.misalor.nuts", "com.lge.conv.thingstv.smarttv.IntentReceiverActivity"));
        intent.putExtra(EXTRA_WWW_DEVICE_ID, deviceId);
        intent.putExtra(EXTRA_WWW_MODE, mode);
        intent.putExtra(EXTRA_WWW_TYPE_PARAMS, paramData);
        intent.setType("text/plain");

        if (CLog.sIsEnabled) CLog.d(TAG, "makeSceneMode intent: " + intent);
        return intent;
    }
}
