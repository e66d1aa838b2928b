package com.lge.lms.things.service.seamless.firstuse;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;

import org.json.JSONObject;

/**
 * Sends the mobile setup status to a webOS TV through the settings SSG endpoint. Both public entry
 * points return early when the andon config flag is off or the device is null.
 */
public class FirstUseManager {
    public static final String TAG = FirstUseManager.class.getSimpleName();

    public static class SetSystemSettings {
        public static class Request {
            /**
             * Builds {"settings":{"mobileSetupStatus":"completed"}}. If a put fails, the exception
             * is logged and a partly filled object is returned, which may be empty.
             */
            public static JSONObject getCompleteJson() {
                JSONObject json = new JSONObject();
                JSONObject settings = new JSONObject();
                try {
                    settings.put("mobileSetupStatus", "completed");
                    json.put("settings", settings);
                } catch (Exception exception) {
                    CLog.exception(TAG, exception);
                }
                return json;
            }

            /**
             * Builds {"settings":{"mobileSetupStatus":"ready"}}. The nesting is the same as in
             * getCompleteJson, and only the status value differs.
             */
            public static JSONObject getPingJson() {
                JSONObject json = new JSONObject();
                JSONObject settings = new JSONObject();
                try {
                    settings.put("mobileSetupStatus", "ready");
                    json.put("settings", settings);
                } catch (Exception exception) {
                    CLog.exception(TAG, exception);
                }
                return json;
            }
        }

        public static class Response {
            public boolean result = false;

            /**
             * Returns null only for null input. Otherwise it always returns a Response, whose
             * result stays false if "returnValue" is missing, cannot be read, or is any text other
             * than "true" ignoring case.
             */
            public static Response create(final JSONObject jsonObject) {
                if (jsonObject == null) {
                    return null;
                }

                final JsonObject json = JsonHelper.parse(jsonObject.toString());
                final Response response = new Response();
                try {
                    // Boolean.valueOf(String) yields true only for "true" ignoring case, so "1" or
                    // "yes" give false.
                    response.result = Boolean.valueOf(JsonHelper.getString(json, "returnValue"));
                } catch (final Exception exception) {
                    CLog.exception(TAG, exception);
                }
                return response;
            }
        }
    }

    public static String sBaseUrl = "ssap://settings/setSystemSettings";
    private static FirstUseManager sInstance = new FirstUseManager();

    public static FirstUseManager getInstance() {
        return sInstance;
    }

    /**
     * Returns false without sending when any argument is null or the device has no WebOS TV
     * service. True means only that the request was handed to the service. The reply arrives later
     * through the listener.
     */
    private boolean requestSSG(final ConnectableDevice connectableDevice, final String baseUrl,
                               final JSONObject payload, final ResponseListener<Object> listener) {
        if (connectableDevice == null || baseUrl == null
                || payload == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }

        WebOSTVService webOSTVService = null;
        final DeviceService deviceService = connectableDevice
                .getServiceByName("webOS TV");
        // The instanceof check also covers a null return from getServiceByName, so no separate
        // null test is needed before the cast.
        if (deviceService instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) deviceService;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        webOSTVService.requestSSG(baseUrl, payload, listener);
        return true;
    }

    /**
     * Fire-and-forget: the listener only logs, so callers never learn whether the TV accepted the
     * setting.
     */
    private void requestSetSystemSettingsSSG(final ConnectableDevice connectableDevice, final JSONObject json) {
        try {
            if(!requestSSG(connectableDevice, sBaseUrl, json,
                    new ResponseListener<Object>() {
                        @Override
                        public void onError(ServiceCommandError error) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "requestSetSystemSettingsSSG onError: " + error);
                            }
                        }

                        @Override
                        public void onSuccess(Object object) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "requestSetSystemSettingsSSG onSuccess: " + object);
                            }
                        }
                    })) {
                CLog.d(TAG, "requestSetSystemSettingsSSG fail: " + connectableDevice);
            }
        } catch (Exception exception) {
            CLog.exception(TAG, exception);
        }
    }

    private FirstUseManager() {
    }

    public void complete(final ConnectableDevice connectableDevice) {
        // The andon config flag gates the request before any device check, so a null device is not
        // logged while the feature is off.
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "complete disabled andon feature");
            }
            return;
        }

        if (connectableDevice == null) {
            CLog.e(TAG, "complete null parameter device: " + connectableDevice);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "complete device: " + connectableDevice);
        }
        requestSetSystemSettingsSSG(connectableDevice, SetSystemSettings.Request.getCompleteJson());
    }

    /**
     * Same flow as complete, but it sends the "ready" status instead of "completed".
     */
    public void ping(final ConnectableDevice connectableDevice) {
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "ping disabled andon feature");
            }
            return;
        }

        if (connectableDevice == null) {
            CLog.e(TAG, "ping null parameter device: " + connectableDevice);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "ping device: " + connectableDevice);
        }
        requestSetSystemSettingsSSG(connectableDevice, SetSystemSettings.Request.getPingJson());
    }
}
