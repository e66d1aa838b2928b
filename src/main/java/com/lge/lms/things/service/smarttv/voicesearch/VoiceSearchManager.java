package com.lge.lms.things.service.smarttv.voicesearch;

import android.content.Context;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.util.JsonHelper;

import org.json.JSONObject;

/**
 * Process-wide singleton that sends text voice-search requests to a webOS TV over the SSAP service
 * and blocks until the reply arrives.
 */
public class VoiceSearchManager {
    public static final String TAG = VoiceSearchManager.class.getSimpleName();

    private static final String TAG_SEARCH_VOICE = "search_voice";

    /**
     * This field is public and not final, so any code can change the endpoint for every later
     * request.
     */
    public static String sBaseUrl = "ssap://com.webos.service.voiceconductor/recognizeIntentByText";

    private static VoiceSearchManager sInstance = new VoiceSearchManager();

    private VoiceSearchManager() {
    }

    public static VoiceSearchManager getInstance() {
        return sInstance;
    }

    // Request body for voiceconductor/recognizeIntentByText: text, runVoiceUi, language
    public static class SearchVoice {
        public static class Request {
            public static JSONObject getJson(
                    String text,
                    String language) {
                JSONObject json = new JSONObject();

                try {
                    json.put("text", text);
                    json.put("runVoiceUi", true);
                    json.put("language", language);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }

                return json;
            }
        }

        public static class Response {
            /**
             * Stays false unless the reply's returnValue reads as "true", ignoring case. A missing
             * or unparsable value counts as failure.
             */
            public boolean result = false;

            /**
             * Returns null only for a null reply. Parse errors still give a Response with result
             * false.
             */
            public static Response create(JSONObject obj) {
                if (obj == null) {
                    return null;
                }

                JsonObject json = JsonHelper.parse(obj.toString());

                Response response = new Response();
                try {
                    response.result = Boolean.valueOf(JsonHelper.getString(json, "returnValue"));
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return response;
            }
        }
    }

    /**
     * Returns false when any argument is null or the device has no webOS TV service. True only
     * means the request was sent, not that it succeeded.
     */
    private boolean requestSSG(ConnectableDevice device, String baseUrl, JSONObject parameters, ResponseListener<Object> listener) {
        if ((device == null) || (baseUrl == null) || (parameters == null) || (listener == null)) {
            CLog.w(TAG, "requestSSG null parameter");
            return false;
        }

        DeviceService service = device.getServiceByName(WebOSTVService.ID);
        WebOSTVService webOSTVService = null;
        if (service instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) service;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return false;
        }

        webOSTVService.requestSSG(baseUrl, parameters, listener);

        return true;
    }

    /**
     * Synchronous: sends the request, then blocks the calling thread for up to 30 s (30 * 1000 ms)
     * until a callback releases TAG_SEARCH_VOICE. A timeout, error or false returnValue all map to
     * SERVER_ERROR.
     */
    private ControlReason requestSearchVoice(final ControlHandler controlHandler, Context context, ConnectableDevice device, String text, String language) {
        if (controlHandler.isCanceled()) {
            return ControlReason.SERVER_ERROR;
        }

        boolean result = false;
        try {
            JSONObject json = SearchVoice.Request.getJson(text, language);

            // The default must be stored before sending, because a fast callback may set TRUE
            // before this line runs. Resetting it afterwards would overwrite the TRUE, and leaving
            // it unset would make the later unboxing throw.
            controlHandler.setData("result", false);

            if (!requestSSG(device, sBaseUrl, json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object object) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSearchVoice onSuccess: " + object);
                    }
                    try {
                        SearchVoice.Response response = SearchVoice.Response.create((JSONObject) object);
                        if ((response != null) && response.result) {
                            controlHandler.setData("result", Boolean.TRUE);

                        }
                        // Every callback path must call notifyPrepare. If one skips it, the
                        // waiting thread is held for the full timeout.
                        controlHandler.notifyPrepare(TAG_SEARCH_VOICE);

                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        controlHandler.notifyPrepare(TAG_SEARCH_VOICE);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSearchVoice onError: " + error);
                    }
                    controlHandler.notifyPrepare(TAG_SEARCH_VOICE);
                }
            })) {
                CLog.d(TAG, "requestSearchVoice fail: " + device);
                return ControlReason.SERVER_ERROR;
            }

            controlHandler.waitPrepare(30 * 1000L, TAG_SEARCH_VOICE);

            // Unboxing assumes the stored value is a Boolean. If it is missing or has a different
            // type, the exception is caught below and returned as SERVER_ERROR.
            result = (boolean) controlHandler.getData("result");

        } catch (Exception e) {
            CLog.exception(TAG, e);
            return ControlReason.SERVER_ERROR;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestSearchVoice result: " + result);
        }

        return result ? ControlReason.SUCCESS : ControlReason.SERVER_ERROR;
    }

    /**
     * A null handler or device returns UNKNOWN without sending anything. A null text or language
     * is still sent, because JSONObject.put with null removes the key, so the request omits that
     * field.
     */
    public ControlReason searchVoice(final ControlHandler controlHandler, Context context, ConnectableDevice device, String text, String language) {
        if ((controlHandler == null) || (device == null)) {
            CLog.e(TAG, "searchVoice null parameter device: " + device);
            return ControlReason.UNKNOWN;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "searchVoice device: " + device + ", text: " + text + ", language: " + language);
        }

        return requestSearchVoice(controlHandler, context, device, text, language);
    }
}
