package com.lge.lms.things.service.smarttv.magicLink;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CDateTime;
import com.lge.common.CLog;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.model.ThingsFeature.AppValue;
import com.lge.lms.things.model.ThingsFeature.Cast;
import com.lge.lms.things.model.ThingsFeature.ChannelValue;
import com.lge.lms.things.model.ThingsFeature.Genre;
import com.lge.lms.things.model.ThingsFeature.Keyword;
import com.lge.lms.things.model.ThingsFeature.MagicLink;
import com.lge.lms.things.model.ThingsFeature.MagicLinkValue;
import com.lge.lms.things.model.ThingsFeature.Ost;
import com.lge.lms.things.model.ThingsFeature.RelatedVideo;
import com.lge.lms.things.model.ThingsFeature.Vod;
import com.lge.lms.things.model.ThingsFeature.Vod.CpInfo;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkUtils;
import com.lge.lms.things.service.util.ChannelManager;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONObject;

public class NlpManager {

    public static final String TAG = NlpManager.class.getSimpleName();

    public class ErrorCode {
        public class Common {
            public static final int SERVER_ERROR = 6003;
            public static final int AUTHENTICATION_FAILED = 6005;
            public static final int NETWORK_ERROR = 6036;
            public static final int NOT_AGREED_TERMS = 6050;
        }

        public class TipsCategory {
            public static final int NOT_SET_CHANNEL = 6012;
            public static final int NOT_SET_LOCALE = 6051;
            public static final int LOCK_CHANNEL = 6301;
            public static final int NOT_AVAILABLE_CURRENT_STATE = 6313;
            public static final int ADULT_CHANNEL = 6302;
            public static final int LOCK_INPUT = 6311;
            public static final int NOT_SUPPORTED_COUNTRY = 6308;
            public static final int NO_SIGNAL = 6312;
            public static final int LOCK_PROGRAM = 6310;
            public static final int SCD_FINDING = 6304;
            public static final int ONLY_LIVE_TY = 6309;
            public static final int NOT_SET_UNIVERSAL_REMOTE = 6303;
            public static final int NOT_AVAILABLE_IP_CAHNNEL = 6314;
            public static final int NOT_EXIST_INFO = 6300;
            public static final int NOT_SUPPORTED_SERVICE = 6307;
            public static final int SCD_FIND_DETECT_FAIL = 6305;
            public static final int SCD_DETECT_FAIL = 6306;
        }

        public class ListDynamicCategory {
            public static final int NOT_SUPPORTED_COUNTRY = 6007;
            public static final int NOT_SUPPORTED = 6015;
        }
    }

    public static class TipsCategory {
        public static class Request {
            // Key
            public static final String SUBSCRIBE = "subscribe";

            public static JSONObject getJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put(SUBSCRIBE, true);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return json;
            }
        }

        public static class Response {
            // Key
            // Common
            public static final String EVENT = "event";

            // TipsCategoryResult
            public static final String RESULT = "result";
            public static final String MAIN_GENRE_CODE = "main_genre_code";
            public static final String TIPS_SERVER_ON = "tips_server_on";
            public static final String DISPLAY_TITLE = "display_title";
            public static final String FOCUS_CATEGORY = "focus_category";
            public static final String CATEGORY = "category";

            public String event = null;
            public JsonObject result = null;
            public String genre_code = null;
            public boolean tips_server_on= false;
            public String display_title = null;
            public String focus_category = null;
            public JsonArray category = null;

            /**
             * Parses a tips category event. It returns null only for a null reply. Replies with no
             * event, or with other events, give a Response that has only event set.
             */
            public static Response create(JSONObject json) {
                if (json == null) {
                    return null;
                }
                JsonObject jsonObject = JsonHelper.parse(json.toString());

                Response responseObject = null;
                responseObject = new Response();
                try {
                    // With no event key, an empty Response is returned. requestCategory then waits
                    // for the session end or the timeout.
                    if (JsonHelper.isNull(jsonObject, EVENT)) {
                        return responseObject;
                    }

                    responseObject.event = JsonHelper.getString(jsonObject, EVENT);
                    if ("tipsCategoryResult".equals(responseObject.event)) {
                        responseObject.result = JsonHelper.getJsonObject(jsonObject, RESULT);
                        if (responseObject.result != null) {
                            responseObject.genre_code = JsonHelper.getString(responseObject.result, MAIN_GENRE_CODE);
                            responseObject.tips_server_on = JsonHelper.getBoolean(responseObject.result, TIPS_SERVER_ON);
                            responseObject.display_title = JsonHelper.getString(responseObject.result, DISPLAY_TITLE);
                            responseObject.category = JsonHelper.getJsonArray(responseObject.result, CATEGORY);
                            responseObject.focus_category = JsonHelper.getString(responseObject.result, FOCUS_CATEGORY);
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return responseObject;
            }
        }
    }

    public static class ListDynamicCategory {
        public static class Request {
            // Key
            public static final String CATEGORY_COUNT = "category_count";

            /**
             * Asks for one recommended category.
             */
            public static JSONObject getJson() {
                JSONObject json = new JSONObject();
                try {
                    json.put(CATEGORY_COUNT, 1);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return json;
            }
        }

        public static class Response {
            // Key
            // Common
            public static final String EVENT = "event";

            public static final String RESULT = "result";
            public static final String RESPONSE_DATA = "ResponseData";
            public static final String ACTION_DATA = "ActionData";
            public static final String RESPONSE = "response";
            public static final String RESULTS = "results";
            public static final String DOCS = "docs";

            public String event = null;
            public JsonArray recommendcontents = null;

            /**
             * Follows result, ResponseData[0], ActionData, response, results[0] and docs. Any
             * missing step returns the Response with recommendcontents left null.
             */
            public static Response create(JSONObject json) {
                if (json == null) {
                    return null;
                }
                JsonObject jsonObject = JsonHelper.parse(json.toString());

                Response responseObject = null;
                responseObject = new Response();
                try {
                    responseObject.event = JsonHelper.getString(jsonObject, EVENT);
                    if ("recommendResult".equals(responseObject.event)) {
                        JsonObject result = JsonHelper.getJsonObject(jsonObject, RESULT);
                        JsonArray responseData = JsonHelper.getJsonArray(result, RESPONSE_DATA);
                        if (responseData == null || responseData.size() <= 0) {
                            return responseObject;
                        }
                        JsonObject actionData = JsonHelper.getJsonObject(responseData.get(0).getAsJsonObject(), ACTION_DATA);
                        if (actionData == null) {
                            return responseObject;
                        }
                        JsonObject response = JsonHelper.getJsonObject(actionData, RESPONSE);
                        if (response == null) {
                            return responseObject;
                        }
                        JsonArray results = JsonHelper.getJsonArray(response, RESULTS);
                        if (results == null || results.size() <= 0) {
                            return responseObject;
                        }
                        responseObject.recommendcontents = JsonHelper.getJsonArray(results.get(0).getAsJsonObject(), DOCS);
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return responseObject;
            }
        }
    }

    public static class Tips {
        public static class Request {
            // Key
            public static final String SUBSCRIBE = "subscribe";
            public static final String DOMAIN = "domain";

            public static JSONObject getJson(String domain, String query) {
                JSONObject json = new JSONObject();
                try {
                    json.put(SUBSCRIBE, true);
                    json.put(DOMAIN, domain);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return json;
            }
        }

        public static class Response {
            // Key
            // Common
            public static final String EVENT = "event";

            // TipsResult
            public static final String RESULT = "result";
            public static final String USER_UTTERANCE = "UserUtterance";
            public static final String RESPONSE_DATA = "ResponseData";
            public static final String ACTION_DATA = "ActionData";
            public static final String RESPONSE = "response";
            public static final String RESULTS = "results";
            public static final String DOC = "doc";
            public static final String TITLE = "title";

            public static final String PROGRAM_LIST = "program_list";
            public static final String WEB_LIST = "web_list";
            public static final String PERSON_LIST = "person_list";

            public String event = null;
            public String userUtterance = null;
            public JsonArray relatedVideos = null;
            public JsonArray genres = null;
            public JsonArray keywords = null;
            public JsonArray casts = null;
            public JsonArray osts = null;
            public JsonArray tvshows = null;
            public JsonArray movies = null;
            public String domain = null;

            /**
             * Parses a tips event. Which fields are filled depends on UserUtterance, and only the
             * fields for that category are set. A missing step returns the partly filled Response.
             */
            public static Response create(JSONObject json) {
                if (json == null) {
                    return null;
                }
                JsonObject jsonObject = JsonHelper.parse(json.toString());
                Response responseObject = null;
                responseObject = new Response();
                try {
                    responseObject.event = JsonHelper.getString(jsonObject, EVENT);
                    if ("tipsResult".equals(responseObject.event)) {
                        JsonObject result = JsonHelper.getJsonObject(jsonObject, RESULT);
                        if (result == null) {
                            return responseObject;
                        }

                        responseObject.userUtterance = JsonHelper.getString(result, USER_UTTERANCE);
                        if (JsonHelper.isNull(result, RESPONSE_DATA)) {
                            return responseObject;
                        }

                        JsonArray responseData = JsonHelper.getJsonArray(result, RESPONSE_DATA);
                        if (responseData == null || responseData.size() <= 0) {
                            return responseObject;
                        }
                        JsonObject actionData = JsonHelper.getJsonObject(responseData.get(0).getAsJsonObject(), ACTION_DATA);
                        if (actionData == null) {
                            return responseObject;
                        }

                        if (TYPE_YOUTUBE.equals(responseObject.userUtterance)) {
                            JsonObject response = JsonHelper.getJsonObject(actionData, RESPONSE);
                            if (response == null) {
                                return responseObject;
                            }
                            JsonArray results = JsonHelper.getJsonArray(response, RESULTS);
                            if (results == null || results.size() <= 0) {
                                return responseObject;
                            }

                            responseObject.relatedVideos = JsonHelper.getJsonArray(results.get(0).getAsJsonObject(), DOC);
                        } else if (TYPE_EPG_ONAIR.equals(responseObject.userUtterance)) {
                            responseObject.genres = JsonHelper.getJsonArray(actionData, PROGRAM_LIST);
                        } else if (TYPE_WEB.equals(responseObject.userUtterance)) {
                            responseObject.keywords = JsonHelper.getJsonArray(actionData, WEB_LIST);
                        } else if (TYPE_PERSON.equals(responseObject.userUtterance)) {
                            responseObject.casts = JsonHelper.getJsonArray(actionData, PERSON_LIST);
                        } else if (TYPE_OST.equals(responseObject.userUtterance)) {
                            JsonObject response = JsonHelper.getJsonObject(actionData, RESPONSE);
                            if (response == null) {
                                return responseObject;
                            }
                            JsonArray results = JsonHelper.getJsonArray(response, RESULTS);
                            if (results == null || results.size() <= 0) {
                                return responseObject;
                            }

                            responseObject.domain = JsonHelper.getString(results.get(0).getAsJsonObject(), "domain");
                            responseObject.osts = JsonHelper.getJsonArray(results.get(0).getAsJsonObject(), DOC);
                        } else if (TYPE_WEB_YOUTUBE.equals(responseObject.userUtterance)) {
                            JsonObject response = JsonHelper.getJsonObject(actionData, RESPONSE);
                            if (response == null) {
                                return responseObject;
                            }

                            JsonArray results = JsonHelper.getJsonArray(response, RESULTS);
                            if (results == null) {
                                return responseObject;
                            }
                            // Every result is checked, so the youtube and web lists are both taken
                            // from the same reply. A later entry with the same domain replaces an
                            // earlier one.
                            for (JsonElement element : results) {
                                String domain = JsonHelper.getString(element.getAsJsonObject(), "domain");
                                if (TYPE_YOUTUBE.equals(domain)) {
                                    responseObject.relatedVideos = JsonHelper.getJsonArray(element.getAsJsonObject(), DOC);
                                } else if (TYPE_WEB.equals(domain)) {
                                    responseObject.keywords = JsonHelper.getJsonArray(element.getAsJsonObject(), DOC);
                                }
                            }
                        } else if ("all".equals(responseObject.userUtterance)) {
                            JsonArray results = JsonHelper.getJsonArray(actionData, RESULTS);
                            if (results == null) {
                                return responseObject;
                            }

                            // In the "all" reply, each typed entry with data fills its own list.
                            // Entries with no data, and unknown types, are skipped.
                            for (JsonElement element : results) {
                                if (JsonHelper.isNull(element.getAsJsonObject(), "data")) {
                                    continue;
                                }

                                String type = JsonHelper.getString(element.getAsJsonObject(), "type");
                                // A missing type gives null here. Switching on a null String
                                // throws, and the catch below then returns what was parsed so far.
                                switch (type) {
                                    case TYPE_EPG_ONAIR:
                                        responseObject.genres = JsonHelper.getJsonArray(JsonHelper.getJsonObject(element.getAsJsonObject(), "data"), PROGRAM_LIST);
                                        break;
                                    case TYPE_YOUTUBE:
                                        JsonArray youtubeRresults = JsonHelper.getJsonArray(JsonHelper.getJsonObject(JsonHelper.getJsonObject(element.getAsJsonObject(), "data"), RESPONSE), RESULTS);
                                        if (youtubeRresults != null) {
                                            for (JsonElement youtube : youtubeRresults) {
                                                String domain = JsonHelper.getString(youtube.getAsJsonObject(), "domain");
                                                if (TYPE_YOUTUBE.equals(domain)) {
                                                    responseObject.relatedVideos = JsonHelper.getJsonArray(youtube.getAsJsonObject(), DOC);
                                                }
                                            }
                                        }
                                        break;
                                    case TYPE_VOD:
                                        JsonArray vodRresults = JsonHelper.getJsonArray(JsonHelper.getJsonObject(JsonHelper.getJsonObject(element.getAsJsonObject(), "data"), RESPONSE), RESULTS);
                                        if (vodRresults != null) {
                                            for (JsonElement vod : vodRresults) {
                                                String domain = JsonHelper.getString(vod.getAsJsonObject(), "domain");
                                                if (TYPE_TVSHOW.equals(domain)) {
                                                    responseObject.tvshows = JsonHelper.getJsonArray(vod.getAsJsonObject(), DOC);
                                                } else if (TYPE_MOVIE.equals(domain)) {
                                                    responseObject.movies = JsonHelper.getJsonArray(vod.getAsJsonObject(), DOC);
                                                }
                                            }
                                        }
                                        break;
                                    case TYPE_KEYWORD:
                                        if (JsonHelper.isNull(element.getAsJsonObject(), "data")) {
                                            continue;
                                        }
                                        responseObject.keywords = JsonHelper.getJsonArray(JsonHelper.getJsonObject(element.getAsJsonObject(), "data"), "keyword_list");
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return responseObject;
            }
        }
    }

    public static class SearchMore {
        public static class Request {
            // Key
            public static final String SUBSCRIBE = "subscribe";
            public static final String MAX_RESULTS = "max_results";
            public static final String START_INDEX = "start_index";
            public static final String CATEGORY_NAME = "category_name";
            public static final String QUERY = "query";
            public static final String SERVER_MODE = "server_mode";

            /**
             * Asks for up to 24 YouTube results starting at index 1, in tips server mode.
             */
            public static JSONObject getJson(String query) {
                JSONObject json = new JSONObject();
                try {
                    json.put(SUBSCRIBE, true);
                    json.put(START_INDEX, 1);
                    json.put(MAX_RESULTS, 24);
                    json.put(SERVER_MODE, TIPS);
                    json.put(CATEGORY_NAME, TYPE_YOUTUBE);
                    json.put(QUERY, query);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return json;
            }
        }

        public static class Response {
            // Key
            // Common
            public static final String EVENT = "event";

            // SearchMoreResult
            public static final String RESULT = "result";
            public static final String REQUEST = "request";
            public static final String RESPONSE_DATA = "ResponseData";
            public static final String ACTION_DATA = "ActionData";
            public static final String RESPONSE = "response";
            public static final String RESULTS = "results";
            public static final String DOC = "doc";
            public static final String QUERY = "query";

            public String event = null;
            public String userUtterance = null;
            public JsonArray relatedVideos = null;
            public JsonArray keywords = null;

            /**
             * Only a searchResult whose request query equals the given title is used. Replies for
             * another query return with no lists set.
             */
            public static Response create(JSONObject json, String title) {
                if (json == null) {
                    return null;
                }
                JsonObject jsonObject = JsonHelper.parse(json.toString());

                Response responseObject = null;
                responseObject = new Response();
                try {
                    responseObject.event = JsonHelper.getString(jsonObject, EVENT);
                    if ("searchResult".equals(responseObject.event)) {
                        JsonObject result = JsonHelper.getJsonObject(jsonObject, RESULT);
                        responseObject.userUtterance = JsonHelper.getString(result, "UserUtterance");

                        JsonArray responseData = JsonHelper.getJsonArray(result, RESPONSE_DATA);
                        if (responseData == null || responseData.size() <= 0) {
                            return responseObject;
                        }
                        JsonObject actionData = JsonHelper.getJsonObject(responseData.get(0).getAsJsonObject(), ACTION_DATA);
                        if (actionData == null) {
                            return responseObject;
                        }

                        JsonObject request = JsonHelper.getJsonObject(actionData, REQUEST);
                        String query = JsonHelper.getString(request, QUERY);
                        if (title == null || !title.equals(query)) {
                            return responseObject;
                        }

                        JsonObject response = JsonHelper.getJsonObject(actionData, RESPONSE);
                        JsonArray results = JsonHelper.getJsonArray(response, RESULTS);
                        if (results == null) {
                            return responseObject;
                        }

                        for (JsonElement element : results) {
                            String domain = JsonHelper.getString(element.getAsJsonObject(), "domain");
                            if (TYPE_YOUTUBE.equals(domain)) {
                                responseObject.relatedVideos = JsonHelper.getJsonArray(element.getAsJsonObject(), DOC);
                            } else if (TYPE_WEB.equals(domain)) {
                                responseObject.keywords = JsonHelper.getJsonArray(element.getAsJsonObject(), DOC);
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return responseObject;
            }
        }
    }

    public interface INlpManagerListener {
        public void onMagicLinkUpdated(MagicLink magicLink);
    }

    public static class Launch {
        public static class Request {
            // Key
            public static final String ID = "id";
            public static final String PARAMS = "params";
            public static final String AUTO_INSTALLATION = "autoInstallation";

            public static final String REPLACE_PARAMS = "replaceParams";
            public static final String K_DEEPLINKING_PARAMS = "deeplinkingParams";
            public static final String T_CONTENT_ID = "$CONTENTID";

            /**
             * Builds a launch request that installs the app if needed, and passes the query in
             * place of the $CONTENTID target of the deep link.
             */
            public static JSONObject getCpJson(String appId, String query) {
                JSONObject json = new JSONObject();
                JSONObject replaceParams = new JSONObject();
                JSONObject deeplinkingParams = new JSONObject();

                try {
                    deeplinkingParams.put("target", T_CONTENT_ID);
                    deeplinkingParams.put("value", query);
                    replaceParams.put(K_DEEPLINKING_PARAMS, deeplinkingParams);

                    json.put(ID, appId);
                    json.put(AUTO_INSTALLATION, true);
                    json.put(REPLACE_PARAMS, replaceParams);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return json;
            }

            public static JSONObject getEulaJson() {
                JSONObject json = new JSONObject();
                JSONObject params = new JSONObject();

                try {
                    params.put("context", "additionalData");

                    json.put(ID, "com.webos.app.eula");
                    json.put(PARAMS, params);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
                return json;
            }
        }
    }

    public static final String YOUTUBE_BASEURL = "https://www.youtube.com/watch?";

    /**
     * Also used as the wait for launch and item-detail requests.
     */
    private static final long TIPS_CATEGORY_TIMEOUT = 10000;
    private static final String TAG_REQUEST_TIPS_CATEGORY = "request_tips_category";

    /**
     * Overall limit for a tips request, however many session end events wake the wait.
     */
    private static final long TIPS_TIMEOUT = 30000;
    private static final String TAG_REQUEST_TIPS = "request_tips";

    private static final String TAG_REQUEST_LIST_DYNAMIC = "request_list_dynamic";
    private static final String TAG_REQUEST_SEARCH_MORE = "request_search_more";

    private static final String TAG_REQUEST_LAUNCH = "request_launch";
    private static final String TAG_REQUEST_ITEM_DETAIL = "request_item_detail";

    public static String sBaseUrl = "ssap://com.webos.service.nlpmanager/";
    public static String sLaunchBaseUrl = "ssap://com.webos.applicationManager/launch";

    public static final String TIPS_CATEGORY = "tipsCategory";
    public static final String TIPS_LIST_DYNAMIC = "listDynamicCategory";
    public static final String TIPS_SEARCHMORE = "searchMore";
    public static final String TIPS = "tips";

    private static final String TYPE_YOUTUBE = "youtube";
    private static final String TYPE_EPG_ONAIR = "epg_onair";
    private static final String TYPE_KEYWORD = "keyword";
    private static final String TYPE_VOD = "vod";

    private static final String TYPE_TVSHOW = "tvshow";
    private static final String TYPE_MOVIE = "movie";

    private static final String TYPE_WEB = "web";
    private static final String TYPE_PERSON = "person";
    private static final String TYPE_OST = "ost";
    private static final String TYPE_WEB_YOUTUBE = "web|youtube";

    /**
     * Single shared instance. The synchronized request methods let only one blocking request run
     * on it at a time.
     */
    private static NlpManager sInstance = new NlpManager();

    private INlpManagerListener mListener = null;
    private String mControlHandlerId = null;

    private NlpManager() {
    }

    public static NlpManager getInstance() {
        return sInstance;
    }

    public ControlReason controlLaunchCpApp(ControlHandler controlHandler, ConnectableDevice device, AppValue appValue) {
        if (controlHandler == null || device == null || appValue == null) {
            CLog.w(TAG, "launchCpApp null parameter device: " + device);
            return ControlReason.UNKNOWN;
        }
        if (TextUtils.isEmpty(appValue.getId())) {
            return ControlReason.UNKNOWN;
        }

        // Strips the 3-character prefix of the app id
        if (requestLaunch(controlHandler, device, Launch.Request.getCpJson(appValue.getId().substring(3), appValue.getName()))) {
            return ControlReason.SUCCESS;
        }
        return ControlReason.UNKNOWN;
    }

    public ControlReason getMagicLink(
            ControlHandler controlHandler, Context context, String deviceId, ConnectableDevice device,
            MagicLink magicLink, boolean isRequestSearch, INlpManagerListener listener) {
        if (controlHandler == null || deviceId == null || device == null || magicLink == null) {
            CLog.w(TAG, "getMagicLink null parameter device: " + device);
            return ControlReason.UNKNOWN;
        }
        if (!ConfigManager.getInstance().getConfig().enabledAndon) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "getMagicLink disabled andon feature");
            }
            return ControlReason.NOT_SUPPORTED_CONTROL;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getMagicLink deviceId: " + deviceId + ", isShowTerm: " + magicLink.getIsShowTerm() + ", mIsUseSearchMore: " + mIsUseSearchMore);
        }

        // Cancel any still-running request from an earlier call and remember this handler, so only
        // one magic link request drives the listener at a time.
        cancelSubscribe(controlHandler);
        // The listener is replaced on every call. Updates from this request go to the caller that
        // made the latest call.
        mListener = listener;

        // When terms still have to be shown, only the EULA app is launched and no tips data is
        // fetched.
        if (magicLink.getIsShowTerm()) {
            if (requestLaunch(controlHandler, device, Launch.Request.getEulaJson())) {
                return ControlReason.SUCCESS;
            }
        } else {
            // Devices that support recommendations use the "all" tips flow. Other devices use the
            // per-category flow.
            if (ConnectSdkUtils.isSupportedRecommendation(device)) {
                return requestTips2(controlHandler, context, deviceId, device, magicLink, isRequestSearch);
            }
            return requestTips(controlHandler, context, deviceId, device, magicLink);
        }
        return ControlReason.UNKNOWN;
    }

    private void cancelSubscribe(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "cancelSubscribe: " + mControlHandlerId);
        }

        ControlHandler handler = ControlManager.getInstance().getControlHandler(mControlHandlerId);
        if (handler != null && !handler.isCanceled() && !handler.isFinished()) {
            CLog.w(TAG, "cancelSubscribe before request canceled");
            handler.cancel();
        }
        mControlHandlerId = controlHandler.getId();
    }

    /**
     * HTML-escapes text. It returns null for null, and an empty string if escaping throws.
     */
    public static String escapeStr(String parseStr) {
        if (parseStr == null) {
            return null;
        }
        try {
            return StringEscapeUtils.escapeHtml3(parseStr);
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return "";
        }

    }

    /**
     * Builds the form body for the item-detail request. The content uid is URL-encoded with spaces
     * as %20 rather than '+'. For example, id "S1" and uid "a b" give
     * "item_id=S1|a%20b&item_type=CONTS&...". Either value being null gives null, and
     * requestItemDetail then returns null.
     */
    private String getBodyData(String id, String cuid) {
        String bodyData = null;

        if (id == null || cuid == null) {
            return bodyData;
        }
        StringBuilder url = new StringBuilder();
        try {
            String enc = URLEncoder.encode(cuid, "UTF-8").replaceAll("\\+", "%20");
            url.append("item_id=" + id + "|" + enc + "&");
            url.append("item_type=CONTS&");
            url.append("item_detail_type=exec_full&");
            url.append("ibis_timezone=" + TimeZone.getTimeZone("GMT").getID() + "&");
            url.append("app_id=WTV_NLP");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        bodyData = url.toString();
        return bodyData;
    }

    /**
     * An empty channel list is turned into null, so callers need only one check.
     */
    private List<ChannelValue> getChannels(String deviceId) {
        List<ChannelValue> list = ChannelManager.getInstance().getChannels(deviceId);
        if (list == null || list.isEmpty()) {
            CLog.w(TAG, "getChannels channels not exist");
            return null;
        }
        return list;
    }

    /**
     * Returns the first code of a ';'-separated list, for example "3;12" gives 3. A null or empty
     * code gives 1. split never returns null, and a non-numeric first part makes parseInt throw.
     */
    private int getFirstGenreCode(String genreCode) {
        if (TextUtils.isEmpty(genreCode)) {
            return 1;
        }
        String[] genreCodes = genreCode.split(";");
        if (null != genreCodes) {
            return Integer.parseInt(genreCodes[0]);
        }
        return 1;
    }

    private synchronized Object requestCategory(final ControlHandler controlHandler, ConnectableDevice device) {
        if (controlHandler.isCanceled()) { return null; }

        ServiceSubscription sereviceSubscription = null;
        // Mark the request as waiting before subscribing, because a callback may arrive before
        // subscribeSSG returns. Each callback path clears the flag before it notifies, so
        // notifyPrepare runs at most once per request.
        mWaitSessionEnd = true;
        try {
            JSONObject json = TipsCategory.Request.getJson();
            sereviceSubscription = subscribeSSG(device, sBaseUrl + TIPS_CATEGORY, json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestCategory onSuccess: " + response);
                    }
                    try {
                        TipsCategory.Response responseObject = TipsCategory.Response.create((JSONObject) response);
                        if (responseObject == null) {
                            if (mWaitSessionEnd) {
                                mWaitSessionEnd = false;
                                controlHandler.notifyPrepare(TAG_REQUEST_TIPS_CATEGORY);
                            }
                            return;
                        }
                        if ("tipsCategoryResult".equals(responseObject.event)) {
                            controlHandler.setData("category", responseObject);
                        }
                        // Only the session end event releases the waiter. A tipsCategoryResult
                        // event only stores data, so the method returns once the stream has
                        // finished or the wait has timed out.
                        if ("sessionEnd".equals(responseObject.event) && mWaitSessionEnd) {
                            mWaitSessionEnd = false;
                            controlHandler.notifyPrepare(TAG_REQUEST_TIPS_CATEGORY);
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                        if (mWaitSessionEnd) {
                            mWaitSessionEnd = false;
                            controlHandler.notifyPrepare(TAG_REQUEST_TIPS_CATEGORY);
                        }
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestCategory onError: " + error);
                    }
                    // An error is stored as its Integer code only while a caller still waits.
                    // Callers tell an error from a result by checking whether the returned Object
                    // is an Integer or a TipsCategory.Response.
                    if (mWaitSessionEnd) {
                        controlHandler.setData("category", error.getCode());
                    }
                }
            });
            // Skip the wait when a callback already cleared the flag during the subscribe call.
            // The flag is then cleared so that late callbacks neither notify nor overwrite the
            // stored data.
            if (mWaitSessionEnd) {
                controlHandler.waitPrepare(TIPS_CATEGORY_TIMEOUT, TAG_REQUEST_TIPS_CATEGORY);
                mWaitSessionEnd = false;
            }
            if (controlHandler.isCanceled()) {
                return null;
            }
            Object responseData = controlHandler.getData("category");
            if (responseData != null) {
                return responseData;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            // Always clear the flag and drop the subscription, even on an exception or a cancel,
            // so a later request starts with no pending wait.
            mWaitSessionEnd = false;
            unsubscribe(device, sereviceSubscription);
        }
        return null;
    }

    /**
     * Blocks until the item detail reply or the timeout, then turns each exec entry into provider
     * info. It returns null on cancel, on a missing reply or on an error, and an empty list when
     * the reply has no entries.
     */
    private List<Vod.CpInfo> requestItemDetail(final ControlHandler controlHandler, ConnectableDevice device, String bodyData) {
        if (controlHandler.isCanceled() || device == null || bodyData == null) { return null; }

        List<Vod.CpInfo> cpInfoList = new ArrayList<Vod.CpInfo>();
        final JsonArray[] execList = new JsonArray[1];
        try {
            JSONObject json;
            json = new JSONObject();
            try {
                json.put("bodyData", bodyData);
                json.put("methodType", "REQ_SSL_POST_METHOD");
                json.put("serviceName", "sdp_secure");
                json.put("url", "content_discovery/item-detail");
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
            requestSSG(device, "ssap://com.webos.service.sdx/send", json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    try {
                        if (response != null) {
                            JSONObject serverResponse = ((JSONObject) response).getJSONObject("serverResponse");
                            if (serverResponse != null) {
                                String str = serverResponse.getString("response");
                                if (str != null) {
                                    JsonObject jsonObject = (JsonObject) new JsonParser().parse(str);
                                    if (jsonObject != null) {
                                        jsonObject = JsonHelper.getJsonObject(JsonHelper.getJsonObject(jsonObject, "item"), "item_detail");
                                        if (jsonObject != null) {
                                            JsonArray response_array = JsonHelper.getJsonArray(JsonHelper.getJsonObject(jsonObject, "exec_list"), "execs");
                                            // Only a fully parsed exec list is stored. On any
                                            // parse failure nothing is stored and the method
                                            // returns null.
                                            execList[0] = response_array;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                    // Notify on every success path, including parse failures, so the waiter is not
                    // held until the timeout.
                    controlHandler.notifyPrepare(TAG_REQUEST_ITEM_DETAIL);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    CLog.w(TAG, "requestItemDetail onError error: " + error);
                    controlHandler.notifyPrepare(TAG_REQUEST_ITEM_DETAIL);
                }
            });
            controlHandler.waitPrepare(TIPS_CATEGORY_TIMEOUT, TAG_REQUEST_ITEM_DETAIL);
            if (controlHandler.isCanceled()) {
                return null;
            }
            Object serverResponse = execList[0];
            if (serverResponse != null) {
                JsonArray jsonArray = (JsonArray) serverResponse;
                for (JsonElement element : jsonArray) {
                    // Prefix the app id with "cp_". controlLaunchCpApp strips exactly these three
                    // characters again before it launches the app.
                    String id = "cp_" + JsonHelper.getString(element.getAsJsonObject(), "exec_app_id");
                    String cuid = JsonHelper.getString(element.getAsJsonObject(), "exec_id");
                    String title = JsonHelper.getString(element.getAsJsonObject(), "exec_app_name");
                    String thumbnail = JsonHelper.getString(element.getAsJsonObject(), "img_url_cp");
                    String info = JsonHelper.getString(element.getAsJsonObject(), "add_info_disp");
                    String price = JsonHelper.getString(element.getAsJsonObject(), "price_disp");
                    CpInfo cpInfo = new CpInfo(id, cuid, title, thumbnail);

                    Bundle data = new Bundle();
                    if (!TextUtils.isEmpty(info)) {
                        data.putString("info", info);
                    }
                    if (!TextUtils.isEmpty(price)) {
                        data.putString("price", price);
                    }
                    cpInfo.setData(data);
                    cpInfoList.add(cpInfo);
                }
                return cpInfoList;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    /**
     * Sends a launch request and blocks until its callback or the timeout. It shares the "result"
     * data key with the tips request on the same handler.
     */
    private boolean requestLaunch(final ControlHandler controlHandler, ConnectableDevice device, JSONObject json) {
        if (controlHandler.isCanceled()) {
            return false;
        }

        try {
            requestSSG(device, sLaunchBaseUrl, json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestLaunch onSuccess: " + response);
                    }
                    controlHandler.setData("result", true);
                    controlHandler.notifyPrepare(TAG_REQUEST_LAUNCH);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestLaunch onError: " + error);
                    }
                    controlHandler.setData("result", false);
                    controlHandler.notifyPrepare(TAG_REQUEST_LAUNCH);
                }
            });

            // The launch reuses the 10 second category timeout.
            controlHandler.waitPrepare(TIPS_CATEGORY_TIMEOUT, TAG_REQUEST_LAUNCH);
            if (controlHandler.isCanceled()) {
                return false;
            }

            return (Boolean) controlHandler.getData("result");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * Blocks until the first reply or error. Unlike the other subscriptions, any reply ends the
     * wait. The return value is either a ListDynamicCategory.Response or an Integer error code.
     */
    private synchronized Object requestListDynamicCategory(final ControlHandler controlHandler, ConnectableDevice device) {
        if (controlHandler.isCanceled()) { return null; }

        ServiceSubscription sereviceSubscription = null;
        try {
            JSONObject json = ListDynamicCategory.Request.getJson();
            sereviceSubscription = subscribeSSG(device, sBaseUrl + TIPS_LIST_DYNAMIC, json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestListDynamicCategory onSuccess");
                    }
                    ListDynamicCategory.Response responseObject = ListDynamicCategory.Response.create((JSONObject) response);
                    // The reply is parsed without a null check. create only returns null for a
                    // null reply, and then this line throws.
                    if ("recommendResult".equals(responseObject.event)) {
                        controlHandler.setData("recommendResult", responseObject);
                    }
                    controlHandler.notifyPrepare(TAG_REQUEST_LIST_DYNAMIC);
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestListDynamicCategory onError: " + error);
                    }
                    controlHandler.setData("recommendResult", error.getCode());
                    controlHandler.notifyPrepare(TAG_REQUEST_LIST_DYNAMIC);
                }
            });
            controlHandler.waitPrepare(TIPS_TIMEOUT, TAG_REQUEST_LIST_DYNAMIC);
            if (controlHandler.isCanceled()) {
                return null;
            }
            if (controlHandler.getData("recommendResult") == null) {
                return null;
            }
            return controlHandler.getData("recommendResult");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            unsubscribe(device, sereviceSubscription);
        }
        return null;
    }

    /**
     * Sends a one-shot request through the webOS TV service. It does nothing, and never calls the
     * listener, when an argument is null or the device has no such service.
     */
    private void requestSSG(ConnectableDevice device, String service, JSONObject serviceData, ResponseListener<Object> listener) {
        if (device == null || service == null || serviceData == null || listener == null) {
            CLog.w(TAG, "requestSSG null parameter");
            return;
        }

        DeviceService ds = device.getServiceByName("webOS TV");
        WebOSTVService webOSTVService = null;
        if (ds instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) ds;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "requestSSG webOSTVService is null");
            return;
        }

        webOSTVService.requestSSG(service, serviceData, listener);
    }

    /**
     * Runs a search-more request for the display title. The response parser drops replies for any
     * other query.
     */
    private synchronized SearchMore.Response requestSearchMoreResult(final ControlHandler controlHandler, ConnectableDevice device, final String title) {
        if (controlHandler.isCanceled()) { return null; }

        if (title == null) {
            CLog.w(TAG, "requestSearchMoreResult title is null");
            return null;
        }

        ServiceSubscription sereviceSubscription = null;
        try {
            JSONObject json = SearchMore.Request.getJson(title);
            sereviceSubscription = subscribeSSG(device, sBaseUrl + TIPS_SEARCHMORE, json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestSearchMore onSuccess: " + response);
                    }
                    SearchMore.Response responseObject = SearchMore.Response.create((JSONObject)response, title);
                    if (responseObject == null) {
                        controlHandler.notifyPrepare(TAG_REQUEST_SEARCH_MORE);
                        return;
                    }
                    if ("searchResult".equals(responseObject.event)
                            && (responseObject.relatedVideos != null || responseObject.keywords != null
                            || controlHandler.getData("searchMoreData") == null)) {
                        controlHandler.setData("searchMoreData", responseObject);
                    }
                    // Only the session end event releases the waiter. The search result itself is
                    // stored without a notify.
                    if ("sessionEnd".equals(responseObject.event)) {
                        controlHandler.notifyPrepare(TAG_REQUEST_SEARCH_MORE);
                    }
                }

                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestSearchMore onError: " + error);
                    }
                    controlHandler.notifyPrepare(TAG_REQUEST_SEARCH_MORE);
                }
            });
            controlHandler.waitPrepare(TIPS_TIMEOUT, TAG_REQUEST_SEARCH_MORE);
            if (controlHandler.isCanceled()) {
                return null;
            }
            if (controlHandler.getData("searchMoreData") == null) {
                return null;
            }
            return (SearchMore.Response)controlHandler.getData("searchMoreData");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            unsubscribe(device, sereviceSubscription);
        }
        return null;
    }

    private ControlReason requestTips(
            ControlHandler controlHandler, Context context, String deviceId, ConnectableDevice device, MagicLink magicLink) {
        MagicLinkValue magicLinkValue = magicLink.getValue();
        if (magicLinkValue == null) { return ControlReason.UNKNOWN; }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestTips deviceId: " + deviceId + ", " + "mIsUseSearchMore: " + mIsUseSearchMore + ", current: " + magicLinkValue.getCurrentRequestCategory() + ", supported: " + magicLinkValue.getSupportedCategories());
        }

        String genreCode = null;
        List<String> categories = new ArrayList<String>();
        ArrayList<Integer> supportedCategories = new ArrayList<Integer>();
        List<Object> responseList = new ArrayList<Object>();
        // Category info is fetched again when search-more mode is active, or when the request
        // category is 0 (all categories) or 1 (focus category). Categories 2 to 6 reuse
        // mFocusCategory and the supported list that the caller passes in.
        if (mIsUseSearchMore || magicLinkValue.getCurrentRequestCategory() == 1 || magicLinkValue.getCurrentRequestCategory() == 0) {
            Object responseObject = requestCategory(controlHandler, device);
            if (responseObject == null) {
                return ControlReason.UNKNOWN;
            }
            if (responseObject instanceof Integer) {
                if ((int)responseObject == ErrorCode.Common.NOT_AGREED_TERMS) {
                    return ControlReason.ACCESS_DENIED;
                }
                return ControlReason.UNKNOWN;
            }

            if (responseObject instanceof TipsCategory.Response) {
                TipsCategory.Response tipsCategory = (TipsCategory.Response) responseObject;
                if (tipsCategory == null) {
                    return ControlReason.UNKNOWN;
                }
                genreCode = tipsCategory.genre_code;
                // tips_server_on false switches to search-more mode. The mode is kept in a field,
                // so it also decides the path taken by later calls.
                mIsUseSearchMore = !tipsCategory.tips_server_on;
                mFocusCategory = tipsCategory.focus_category;

                if (tipsCategory.category != null) {
                    for (JsonElement element : tipsCategory.category) {
                        // The raw type is recorded even when it is null. It is used for the
                        // per-category requests in case 0, where requestTipsResult returns null
                        // for a null category and the whole request ends as UNKNOWN.
                        String category = JsonHelper.getString(element.getAsJsonObject(), "type");
                        categories.add(category);
                        if (category == null) {
                            continue;
                        }
                        // Map server category types to feature category numbers: youtube is 10,
                        // epg_onair 11, web 12, person 13 and ost 14. "web|youtube" stands for
                        // both 10 and 12. Unknown types add nothing.
                        switch (category) {
                            case TYPE_YOUTUBE:
                                supportedCategories.add(10);
                                break;
                            case TYPE_EPG_ONAIR:
                                supportedCategories.add(11);
                                break;
                            case TYPE_WEB:
                                supportedCategories.add(12);
                                break;
                            case TYPE_PERSON:
                                supportedCategories.add(13);
                                break;
                            case TYPE_OST:
                                supportedCategories.add(14);
                                break;
                            case TYPE_WEB_YOUTUBE:
                                supportedCategories.add(10);
                                supportedCategories.add(12);
                                break;
                        }
                    }

                    // A category list with no known type fails the request. A missing category
                    // array skips this check and ends with no tips requests and an empty category
                    // list.
                    if (supportedCategories.isEmpty()) {
                        CLog.w(TAG, "requestTips categories is empty");
                        return ControlReason.UNKNOWN;
                    }

                    if (mIsUseSearchMore) {
                        SearchMore.Response responseData = requestSearchMoreResult(controlHandler, device, tipsCategory.display_title);
                        if (responseData == null) {
                            return ControlReason.UNKNOWN;
                        }
                        responseList.add(responseData);
                    } else {
                        // Category 1 asks only for the focus category. It adds nothing and still
                        // succeeds when the focus category is null.
                        if (magicLinkValue.getCurrentRequestCategory() == 1) {
                            if (mFocusCategory != null) {
                                Tips.Response tipsResponse = requestTipsResult(controlHandler, device, mFocusCategory);
                                if (tipsResponse == null) {
                                    return ControlReason.UNKNOWN;
                                }
                                responseList.add(tipsResponse);
                            }
                        } else if (magicLinkValue.getCurrentRequestCategory() == 0) {
                            // Category 0 asks for every listed category one by one. Any single
                            // failure makes the whole request UNKNOWN.
                            for (String category : categories) {
                                Tips.Response tipsResponse = requestTipsResult(controlHandler, device, category);
                                if (tipsResponse == null) {
                                    return ControlReason.UNKNOWN;
                                }
                                responseList.add(tipsResponse);
                            }
                        }
                    }
                }
            }
        } else {
            supportedCategories.addAll(magicLinkValue.getSupportedCategories());
            String category = null;
            // When the focus category is "web|youtube", a request for category 2 (youtube) or 4
            // (web) uses the combined category, because its result fills both lists.
            if (TYPE_WEB_YOUTUBE.equals(mFocusCategory) && (magicLinkValue.getCurrentRequestCategory() == 2 || magicLinkValue.getCurrentRequestCategory() == 4)) {
                category = TYPE_WEB_YOUTUBE;
            } else if (magicLinkValue.getCurrentRequestCategory() == 2) {
                category = TYPE_YOUTUBE;
            } else if (magicLinkValue.getCurrentRequestCategory() == 3) {
                category = TYPE_EPG_ONAIR;
            } else if (magicLinkValue.getCurrentRequestCategory() == 4) {
                category = TYPE_WEB;
            } else if (magicLinkValue.getCurrentRequestCategory() == 5) {
                category = TYPE_PERSON;
            } else if (magicLinkValue.getCurrentRequestCategory() == 6) {
                category = TYPE_OST;
            }
            // A current category outside 2 to 6 leaves category null, so requestTipsResult returns
            // null and this request ends as UNKNOWN.
            Tips.Response tipsResponse = requestTipsResult(controlHandler, device, category);
            if (tipsResponse == null) {
                return ControlReason.UNKNOWN;
            }
            responseList.add(tipsResponse);
        }

        updateMagicLinkFeature(deviceId, responseList, genreCode, supportedCategories, magicLinkValue.getCurrentRequestCategory());
        return ControlReason.SUCCESS;
    }

    private ControlReason requestTips2(
            ControlHandler controlHandler, Context context, String deviceId, ConnectableDevice device, MagicLink magicLink, boolean isRequestSearch) {
        MagicLinkValue magicLinkValue = magicLink.getValue();
        if (magicLinkValue == null) {
            return ControlReason.UNKNOWN;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestTips2 deviceId: " + deviceId + ", " + "mIsUseSearchMore: " + mIsUseSearchMore + ", current: " + magicLinkValue.getCurrentRequestCategory() + ", supported: " + magicLinkValue.getSupportedCategories() + ", isRequestSearch: " + isRequestSearch);
        }

        List<Object> responseList = new ArrayList<Object>();
        Object categoryResponse = requestCategory(controlHandler, device);
        if (categoryResponse == null) {
            return ControlReason.UNKNOWN;
        }
        if (categoryResponse instanceof Integer) {
            int error = (int)categoryResponse;
            if (error == ErrorCode.Common.NOT_AGREED_TERMS) {
                return ControlReason.ACCESS_DENIED;
            }
            // These errors end the request. Other category errors fall back to the dynamic
            // recommendation list.
            if ((error == ErrorCode.Common.SERVER_ERROR) ||
                (error == ErrorCode.Common.NETWORK_ERROR) ||
                (error == ErrorCode.TipsCategory.NOT_SET_CHANNEL) ||
                 (error == ErrorCode.TipsCategory.NOT_SET_LOCALE)) {
                return ControlReason.UNKNOWN;
            }

            Object listDynamicResponse = requestListDynamicCategory(controlHandler, device);
            if (listDynamicResponse == null) {
                return ControlReason.UNKNOWN;
            }
            if (listDynamicResponse instanceof Integer) {
                int errorCode = (int)listDynamicResponse;
                if (errorCode == ErrorCode.Common.NOT_AGREED_TERMS) {
                    return ControlReason.ACCESS_DENIED;
                }
                return ControlReason.UNKNOWN;
            }

            responseList.add(listDynamicResponse);
        } else if (categoryResponse instanceof TipsCategory.Response) {
            TipsCategory.Response tipsCategory = (TipsCategory.Response) categoryResponse;
            if (tipsCategory == null) {
                return ControlReason.UNKNOWN;
            }
            if (!tipsCategory.tips_server_on) {
                SearchMore.Response searchMoreResponse = requestSearchMoreResult(controlHandler, device, tipsCategory.display_title);
                if (searchMoreResponse == null) {
                    return ControlReason.UNKNOWN;
                }
                responseList.add(searchMoreResponse);
            } else {
                Tips.Response tipsResponse = requestTipsResult(controlHandler, device, "all");
                if (tipsResponse == null) {
                    return ControlReason.UNKNOWN;
                }
                responseList.add(tipsResponse);

                // First try to publish the "all" tips. If none of its lists gave any item, fall
                // back to the dynamic recommendation list and publish that instead, even when it
                // is empty.
                if (updateMagicLinkFeature2(controlHandler, device, deviceId, responseList, magicLinkValue.getCurrentRequestCategory(), false)) {
                    return ControlReason.SUCCESS;
                }

                Object listDynamicResponse = requestListDynamicCategory(controlHandler, device);
                if (listDynamicResponse == null) {
                    return ControlReason.UNKNOWN;
                }
                // Drop the empty tips response, so only the dynamic list feeds the final update.
                responseList.clear();
                responseList.add(listDynamicResponse);
            }
        }

        // The forced update publishes even when no category has items, so the listener always
        // receives a result on this path.
        updateMagicLinkFeature2(controlHandler, device, deviceId, responseList, magicLinkValue.getCurrentRequestCategory(), true);
        return ControlReason.SUCCESS;
    }

    private synchronized Tips.Response requestTipsResult(final ControlHandler controlHandler, ConnectableDevice device, final String category) {
        if (controlHandler.isCanceled()) {
            return null;
        }
        if (category == null) {
            return null;
        }

        ServiceSubscription sereviceSubscription = null;
        final long startTime = System.currentTimeMillis();
        // Reset the shared "result" flag before subscribing. The wait loop below leaves as soon as
        // this flag is true, so a true value left over from an earlier request on the same handler
        // would end the wait at once.
        controlHandler.setData("result", false);
        try {
            JSONObject json = Tips.Request.getJson(category, null);
            sereviceSubscription = subscribeSSG(device, sBaseUrl + TIPS, json, new ResponseListener<Object>() {
                @Override
                public void onSuccess(Object response) {
                    if (CLog.sIsEnabled) {
                        CLog.full(TAG, "requestTips onSuccess: " + response);
                    }
                    Tips.Response responseObject = Tips.Response.create((JSONObject)response);
                    if (responseObject == null) {
                        controlHandler.notifyPrepare(TAG_REQUEST_TIPS);
                        return;
                    }
                    if ("tipsResult".equals(responseObject.event)) {
                        // Only a result whose UserUtterance equals the requested category counts.
                        // Results for other categories that arrive on the same subscription are
                        // dropped.
                        if (category.equals(responseObject.userUtterance)) {
                            controlHandler.setData("result", true);
                            controlHandler.setData("tipsData", responseObject);
                        }
                    }
                    // A session end only wakes the waiting loop. Unless a matching result was
                    // stored first, the loop goes back to waiting until the overall timeout runs
                    // out.
                    if ("sessionEnd".equals(responseObject.event)) {
                        controlHandler.notifyPrepare(TAG_REQUEST_TIPS);
                    }
                }

                // Errors are only logged here. Nothing notifies the waiter, so after an error the
                // call returns null once TIPS_TIMEOUT has passed.
                @Override
                public void onError(ServiceCommandError error) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "requestTips onError: " + error);
                    }
                }
            });
            // Keep waiting until a matching result arrives or the overall timeout runs out
            while (true) {
                // Recompute the wait from the single start time on every pass, so repeated
                // wake-ups never stretch the total past TIPS_TIMEOUT. For example, 30000 ms minus
                // 12000 ms already spent leaves a 18000 ms wait. A session end for another
                // category wakes the loop, but the loop waits again unless a matching result has
                // set the flag.
                final long remainingTime = TIPS_TIMEOUT - (System.currentTimeMillis() - startTime);
                final boolean result = (boolean)controlHandler.getData("result");
                if (remainingTime <= 0 || result) { break; }
                controlHandler.waitPrepare(remainingTime, TAG_REQUEST_TIPS);
            }
            if (controlHandler.isCanceled()) {
                return null;
            }
            if (!(boolean) controlHandler.getData("result")) {
                return null;
            }
            return (Tips.Response)controlHandler.getData("tipsData");
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            unsubscribe(device, sereviceSubscription);
        }
        return null;
    }

    /**
     * Opens a subscription through the webOS TV service. It returns null when an argument is null
     * or the service is missing, and no callbacks then arrive.
     */
    private ServiceSubscription subscribeSSG(ConnectableDevice device, String service, JSONObject serviceData, ResponseListener<Object> listener) {
        if (device == null || service == null || serviceData == null || listener == null) {
            CLog.w(TAG, "subscribeSSG null parameter");
            return null;
        }

        DeviceService ds = device.getServiceByName("webOS TV");
        WebOSTVService webOSTVService = null;
        if (ds instanceof WebOSTVService) {
            webOSTVService = (WebOSTVService) ds;
        }

        if (webOSTVService == null) {
            CLog.w(TAG, "subscribeSSG webOSTVService is null");
            return null;
        }

        return (ServiceSubscription) webOSTVService.subscribeSSG(service, serviceData, listener);
    }

    /**
     * Reverses escapeStr. It returns null for null, and an empty string if unescaping throws.
     */
    public static String unescapeStr(String parseStr) {
        if (parseStr == null) {
            return null;
        }
        try {
            return StringEscapeUtils.unescapeHtml3(parseStr);
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return "";
        }
    }

    /**
     * Null subscriptions are ignored, so finally blocks can call this even when the subscribe call
     * failed.
     */
    private void unsubscribe(ConnectableDevice device, ServiceSubscription serviceSubscription) {
        if (device == null || serviceSubscription == null) {
            CLog.w(TAG, "unsubscribe null parameter");
            return;
        }

        serviceSubscription.unsubscribe();
    }

    private void updateMagicLinkFeature(String deviceId, List<Object> responseList, String genreCode, ArrayList<Integer> categories, int currentCategory) {
        if (responseList == null) {
            CLog.w(TAG, "updateMagicLinkFeature is null");
            return;
        }

        List<RelatedVideo> relatedVideos = null;
        List<Genre> genres = null;
        List<Keyword> keywords = null;
        List<Cast> casts = null;
        List<Ost> osts = null;
        // Each branch builds a new list per response, so when several responses fill the same kind
        // of list, the last one wins.
        for (Object response : responseList) {
            if (response instanceof Tips.Response) {
                Tips.Response responseObject = (Tips.Response)response;
                // For a focus-category request (1) where on-air (11) is supported, and the focus
                // result is not on-air itself, build the genre list from the main genre code
                // alone. An on-air response later in the list replaces this list.
                if (currentCategory == 1 && categories.contains(11)) {
                    if (!TextUtils.isEmpty(genreCode) && !TYPE_EPG_ONAIR.equals(responseObject.userUtterance)) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "updateMagicLinkFeature update mainGenreCode: " + genreCode);
                        }
                        genres = new ArrayList<Genre>();
                        int mainGenreCode = 0;
                        try {
                            mainGenreCode = Integer.parseInt(genreCode);
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                            // A main genre code that does not parse adds no genre, but the genres
                            // list still stays empty rather than null.
                            mainGenreCode = -1;
                        }
                        if (mainGenreCode > -1) {
                            genres.add(new Genre(null, null, null, null, null, -1L, -1L, mainGenreCode));
                        }
                    }
                }

                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateMagicLinkFeature: " + responseObject.userUtterance);
                }
                if (TYPE_YOUTUBE.equals(responseObject.userUtterance)) {
                    if (responseObject.relatedVideos != null) {
                        relatedVideos = new ArrayList<RelatedVideo>();
                        for (JsonElement element : responseObject.relatedVideos) {
                            String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                            String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE));
                            String url = YOUTUBE_BASEURL + JsonHelper.getString(element.getAsJsonObject(), "deeplink_url");
                            long time = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "published_time"));
                            relatedVideos.add(new RelatedVideo(thumb, title, url, time));
                        }
                    }
                } else if (TYPE_EPG_ONAIR.equals(responseObject.userUtterance)) {
                    // With no known channels, on-air items cannot be matched to a channel, so this
                    // response is skipped.
                    List<ChannelValue> channels = getChannels(deviceId);
                    if (channels == null) {
                        continue;
                    }
                    if (responseObject.genres != null) {
                        genres = new ArrayList<Genre>();
                        for (JsonElement element : responseObject.genres) {
                            String channelId = JsonHelper.getString(element.getAsJsonObject(), "channel_id");
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "updateMagicLinkFeature epg_onair channelId: " + channelId);
                            }
                            // Keep only programs whose channel_id equals the service id of a
                            // channel known for this device. The first match is used and the Genre
                            // stores the local channel id.
                            for (ChannelValue channel : channels) {
                                if (channelId == null || !channelId.equals(channel.getServiceId())) {
                                    continue;
                                }
                                String thumb = JsonHelper.getString(element.getAsJsonObject(), "program_image");
                                if (TextUtils.isEmpty(thumb)) {
                                    thumb = JsonHelper.getString(element.getAsJsonObject(), "genre_image");
                                }
                                String channelName = JsonHelper.getString(element.getAsJsonObject(), "channel_name");
                                String number = JsonHelper.getString(element.getAsJsonObject(), "channel_number");
                                String programName = JsonHelper.getString(element.getAsJsonObject(), "content_name");
                                long startTime = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "start_time"));
                                long endTime = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "end_time"));
                                String code = JsonHelper.getString(element.getAsJsonObject(), "genre_code");
                                int genre = getFirstGenreCode(code);
                                Genre channelObject = new Genre(thumb, channel.getId(), channelName, number, programName, startTime, endTime, genre);
                                genres.add(channelObject);
                                break;
                            }
                        }
                    }
                } else if (TYPE_WEB.equals(responseObject.userUtterance)) {
                    if (responseObject.keywords != null) {
                        keywords = new ArrayList<Keyword>();
                        for (JsonElement element : responseObject.keywords) {
                            String url = JsonHelper.getString(element.getAsJsonObject(), "url");
                            String keyword = JsonHelper.getString(element.getAsJsonObject(), "text");
                            String site = null;
                            site = JsonHelper.getString(element.getAsJsonObject(), "site");
                            Keyword keywordObject = new Keyword(url, keyword, site);
                            keywords.add(keywordObject);
                        }
                    }
                } else if (TYPE_PERSON.equals(responseObject.userUtterance)) {
                    if (responseObject.casts != null) {
                        casts = new ArrayList<Cast>();
                        for (JsonElement element : responseObject.casts) {
                            String image = JsonHelper.getString(JsonHelper.getJsonObject(element.getAsJsonObject(), "image"), "url");
                            if (image == null) {
                                image = JsonHelper.getString(element.getAsJsonObject(), "item_img");
                            }
                            String name = JsonHelper.getString(element.getAsJsonObject(), "name");
                            String site = JsonHelper.getString(element.getAsJsonObject(), "site");
                            String url = JsonHelper.getString(element.getAsJsonObject(), "url");

                            if (url == null) {
                                url= JsonHelper.getString(element.getAsJsonObject(), "see_more");
                                site = JsonHelper.getString(element.getAsJsonObject(), "see_site");
                            }
                            JsonArray infoList = JsonHelper.getJsonArray(element.getAsJsonObject(), "info");
                            Hashtable<String, String> information = new Hashtable<String, String>();
                            if (infoList != null && infoList.size() > 0) {
                                for (JsonElement info : infoList) {
                                    String key = JsonHelper.getString(info.getAsJsonObject(), "key");
                                    String value = JsonHelper.getString(info.getAsJsonObject(), "value");
                                    information.put(key, value);
                                }
                            }
                            Cast castObject = new Cast(image, name, site, url, information);
                            casts.add(castObject);
                        }
                    }
                } else if (TYPE_OST.equals(responseObject.userUtterance)) {
                    if (responseObject.osts != null) {
                        osts = new ArrayList<Ost>();
                        // OST links get the YouTube prefix only when the result domain is youtube.
                        // For other domains deeplink_url is used as it stands.
                        String youtubeBaseUrl = "";
                        if (TYPE_YOUTUBE.equals(responseObject.domain)) {
                            youtubeBaseUrl = YOUTUBE_BASEURL;
                        }
                        for (JsonElement element : responseObject.osts) {
                            String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                            String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE));
                            String url = youtubeBaseUrl + JsonHelper.getString(element.getAsJsonObject(), "deeplink_url");
                            osts.add(new Ost(thumb, title, url));
                        }
                    }
                } else if (TYPE_WEB_YOUTUBE.equals(responseObject.userUtterance)) {
                    if (responseObject.relatedVideos != null) {
                        relatedVideos = new ArrayList<RelatedVideo>();
                        for (JsonElement element : responseObject.relatedVideos) {
                            String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                            String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE));
                            String url = YOUTUBE_BASEURL + JsonHelper.getString(element.getAsJsonObject(), "deeplink_url");
                            long time = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "published_time"));
                            relatedVideos.add(new RelatedVideo(thumb, title, url, time));
                        }
                    }
                    if (responseObject.keywords != null) {
                        keywords = new ArrayList<Keyword>();
                        for (JsonElement element : responseObject.keywords) {
                            String keyword = JsonHelper.getString(element.getAsJsonObject(), "query");
                            String url = JsonHelper.getString(element.getAsJsonObject(), "url") + keyword;
                            Keyword keywordObject = new Keyword(url, keyword, null);

                            keywords.add(keywordObject);
                        }
                    }
                }
            } else if (response instanceof SearchMore.Response) {
                SearchMore.Response responseObject = (SearchMore.Response)response;
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateMagicLinkFeature: " + responseObject.userUtterance);
                }
                if (responseObject.relatedVideos != null) {
                    relatedVideos = new ArrayList<RelatedVideo>();
                    for (JsonElement element : responseObject.relatedVideos) {
                        String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                        String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE));
                        String url = YOUTUBE_BASEURL + JsonHelper.getString(element.getAsJsonObject(), "deeplink_url");
                        long time = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "published_time"));
                        relatedVideos.add(new RelatedVideo(thumb, title, url, time));
                    }
                }
                if (responseObject.keywords != null) {
                    keywords = new ArrayList<Keyword>();
                    for (JsonElement element : responseObject.keywords) {
                        String keyword = JsonHelper.getString(element.getAsJsonObject(), "query");
                        String url = JsonHelper.getString(element.getAsJsonObject(), "url") + keyword;
                        Keyword keywordObject = new Keyword(url, keyword, null);
                        keywords.add(keywordObject);
                    }
                }
            }
        }
        // The listener is called even when every list is null, so an empty result still reaches
        // the caller.
        MagicLink magicLink = new MagicLink(true, new MagicLinkValue(categories, currentCategory, relatedVideos, genres, keywords, casts, osts), false);
        if (mListener != null) {
            mListener.onMagicLinkUpdated(magicLink);
        }
    }

    private boolean updateMagicLinkFeature2(ControlHandler controlHandler, ConnectableDevice device, String deviceId, List<Object> responseList, int currentCategory, boolean isForceUpdate) {
        if (responseList == null) {
            CLog.w(TAG, "updateMagicLinkFeature2 is null");
            return false;
        }

        ArrayList<Integer> categories = new ArrayList<Integer>();
        List<RelatedVideo> relatedVideos = null;
        List<Genre> genres = null;
        List<Keyword> keywords = null;
        List<Vod> vods = null;
        for (Object response : responseList) {
            if (response instanceof Tips.Response) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateMagicLinkFeature2 Tips all isForceUpdate: " + isForceUpdate);
                }
                Tips.Response tipsAll = (Tips.Response)response;
                if (tipsAll.relatedVideos != null) {
                    relatedVideos = new ArrayList<RelatedVideo>();
                    for (JsonElement element : tipsAll.relatedVideos) {
                        String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                        String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE));
                        String url = YOUTUBE_BASEURL + JsonHelper.getString(element.getAsJsonObject(), "deeplink_url");
                        long time = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "published_time"));
                        relatedVideos.add(new RelatedVideo(thumb, title, url, time));
                    }
                    // A category number is added only when its list has items, so the listener can
                    // rely on each listed category being filled.
                    if (!relatedVideos.isEmpty()) {
                        categories.add(10);
                    }
                }
                if (tipsAll.genres != null) {
                    List<ChannelValue> channels = getChannels(deviceId);
                    if (channels != null) {
                        genres = new ArrayList<Genre>();
                        for (JsonElement element : tipsAll.genres) {
                            String channelId = JsonHelper.getString(element.getAsJsonObject(), "channel_id");
                            for (ChannelValue channel : channels) {
                                if (channelId == null || !channelId.equals(channel.getServiceId())) {
                                    continue;
                                }
                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "updateMagicLinkFeature2 epg_onair channel exist: " + channelId);
                                }

                                String thumb = JsonHelper.getString(element.getAsJsonObject(), "program_image");
                                if (TextUtils.isEmpty(thumb)) {
                                    thumb = JsonHelper.getString(element.getAsJsonObject(), "genre_image");
                                }
                                String channelName = JsonHelper.getString(element.getAsJsonObject(), "channel_name");
                                String number = JsonHelper.getString(element.getAsJsonObject(), "channel_number");
                                String programName = JsonHelper.getString(element.getAsJsonObject(), "content_name");
                                long startTime = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "start_time"));
                                long endTime = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "end_time"));
                                String code = JsonHelper.getString(element.getAsJsonObject(), "genre_code");
                                int genre = getFirstGenreCode(code);
                                Genre channelObject = new Genre(thumb, channel.getId(), channelName, number, programName, startTime, endTime, genre);
                                genres.add(channelObject);
                                break;
                            }
                        }
                        if (!genres.isEmpty()) {
                            categories.add(11);
                        }
                    }
                }
                if (tipsAll.tvshows != null) {
                    if (vods == null) {
                        vods = new ArrayList<Vod>();
                    }
                    for (JsonElement element : tipsAll.tvshows) {
                        String title = JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE);
                        String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                        String id = JsonHelper.getString(element.getAsJsonObject(), "content_id");
                        // Each VOD item needs its own blocking item-detail request. Items with no
                        // provider info are left out.
                        List<CpInfo> cpInfos = requestItemDetail(controlHandler, device, getBodyData(JsonHelper.getString(element.getAsJsonObject(), "content_set_id"), id));
                        if (cpInfos != null && !cpInfos.isEmpty()) {
                            Vod vodObject = new Vod(20, title, thumb, cpInfos);
                            vods.add(vodObject);
                        }
                    }
                    // vods is shared by tv shows and movies. When tv shows already filled it,
                    // movies add 17 even if none of the movies had provider info.
                    if (!vods.isEmpty()) {
                        categories.add(16);
                    }
                }
                if (tipsAll.movies != null) {
                    if (vods == null) {
                        vods = new ArrayList<Vod>();
                    }
                    for (JsonElement element : tipsAll.movies) {
                        String title = JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE);
                        String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                        String id = JsonHelper.getString(element.getAsJsonObject(), "content_id");
                        List<CpInfo> cpInfos = requestItemDetail(controlHandler, device, getBodyData(JsonHelper.getString(element.getAsJsonObject(), "content_set_id"), id));
                        if (cpInfos != null && !cpInfos.isEmpty()) {
                            Vod vodObject = new Vod(21, title, thumb, cpInfos);
                            vods.add(vodObject);
                        }
                    }
                    if (!vods.isEmpty()) {
                        categories.add(17);
                    }
                }
                if (tipsAll.keywords != null) {
                    keywords = new ArrayList<Keyword>();
                    for (JsonElement element : tipsAll.keywords) {
                        String domain = JsonHelper.getString(element.getAsJsonObject(), "domain");
                        // In the "all" flow, keyword items are kept only when their domain is web.
                        if (TYPE_WEB.equals(domain)) {
                            String url = JsonHelper.getString(element.getAsJsonObject(), "url");
                            String keyword = JsonHelper.getString(element.getAsJsonObject(), "text");
                            String site = null;
                            site = JsonHelper.getString(element.getAsJsonObject(), "site");
                            Keyword keywordObject = new Keyword(url, keyword, site);
                            keywords.add(keywordObject);
                        }
                    }
                    if (!keywords.isEmpty()) {
                        categories.add(12);
                    }
                }
            } else if (response instanceof SearchMore.Response) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateMagicLinkFeature2 SearchMore");
                }
                SearchMore.Response searchMore = (SearchMore.Response)response;
                if (searchMore.relatedVideos != null) {
                    relatedVideos = new ArrayList<RelatedVideo>();
                    for (JsonElement element : searchMore.relatedVideos) {
                        String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                        String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), Tips.Response.TITLE));
                        String url = YOUTUBE_BASEURL + JsonHelper.getString(element.getAsJsonObject(), "deeplink_url");
                        long time = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "published_time"));
                        relatedVideos.add(new RelatedVideo(thumb, title, url, time));
                    }
                    if (!relatedVideos.isEmpty()) {
                        categories.add(10);
                    }
                }
                if (searchMore.keywords != null) {
                    keywords = new ArrayList<Keyword>();
                    for (JsonElement element : searchMore.keywords) {
                        String keyword = JsonHelper.getString(element.getAsJsonObject(), "query");
                        String url = JsonHelper.getString(element.getAsJsonObject(), "url") + keyword;
                        Keyword keywordObject = new Keyword(url, keyword, null);
                        keywords.add(keywordObject);
                    }
                    if (!keywords.isEmpty()) {
                        categories.add(12);
                    }
                }
            } else if (response instanceof ListDynamicCategory.Response) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "updateMagicLinkFeature2 ListDynamicCategory");
                }
                ListDynamicCategory.Response listDynamic = (ListDynamicCategory.Response)response;
                // Tv shows (20, category 16) and movies (21, category 17) are collected apart, so
                // that all tv shows come before all movies in vods, whatever order the server sent
                // them in.
                List<Vod> vodTvSeries = new ArrayList<Vod>();
                List<Vod> vodOttInitialized = new ArrayList<Vod>();
                if (listDynamic.recommendcontents != null) {
                    for (JsonElement element : listDynamic.recommendcontents) {
                        String type = JsonHelper.getString(element.getAsJsonObject(), "type");
                        if (TYPE_YOUTUBE.equals(type)) {
                            if (relatedVideos == null) {
                                relatedVideos = new ArrayList<RelatedVideo>();
                            }
                            String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                            String title = unescapeStr(JsonHelper.getString(element.getAsJsonObject(), "title"));
                            String url = YOUTUBE_BASEURL + JsonHelper.getString(element.getAsJsonObject(), "deeplinkUrl");
                            long time = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "publishedTime"));
                            relatedVideos.add(new RelatedVideo(thumb, title, url, time));
                        } else if (TYPE_EPG_ONAIR.equals(type)) {
                            String channelId = JsonHelper.getString(element.getAsJsonObject(), "channel_id");
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "updateMagicLinkFeature2 epg_onair channelId: " + channelId);
                            }
                            // The channel list is loaded again for each on-air item. Items are
                            // skipped when the device has no channels.
                            List<ChannelValue> channels = getChannels(deviceId);
                            if (channels == null) {
                                continue;
                            }
                            if (genres == null) {
                                genres = new ArrayList<Genre>();
                            }
                            for (ChannelValue channel : channels) {
                                if (channelId == null || !channelId.equals(channel.getServiceId())) {
                                    continue;
                                }
                                String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                                String channelName = JsonHelper.getString(element.getAsJsonObject(), "channel_name");
                                String number = JsonHelper.getString(element.getAsJsonObject(), "channel_number");
                                String programName = JsonHelper.getString(element.getAsJsonObject(), "title");
                                long startTime = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "startTime"));
                                long endTime = CDateTime.getTime(JsonHelper.getString(element.getAsJsonObject(), "endTime"));
                                String code = JsonHelper.getString(element.getAsJsonObject(), "genre_code");
                                int genre = getFirstGenreCode(code);
                                Genre channelObject = new Genre(thumb, channel.getId(), channelName, number, programName, startTime, endTime, genre);
                                genres.add(channelObject);
                                break;
                            }
                        } else if (TYPE_TVSHOW.equals(type) || TYPE_MOVIE.equals(type)) {
                            String title = JsonHelper.getString(element.getAsJsonObject(), "title");
                            String thumb = JsonHelper.getString(element.getAsJsonObject(), "thumbnail");
                            List<CpInfo> cpInfos = requestItemDetail(controlHandler, device, getBodyData(JsonHelper.getString(element.getAsJsonObject(), "contentSetId"), JsonHelper.getString(element.getAsJsonObject(), "contentId")));
                            if (cpInfos != null && !cpInfos.isEmpty()) {
                                if (TYPE_TVSHOW.equals(type)) {
                                    Vod vodObject = new Vod(20, title, thumb, cpInfos);
                                    vodTvSeries.add(vodObject);
                                } else if (TYPE_MOVIE.equals(type)) {
                                    Vod vodObject = new Vod(21, title, thumb, cpInfos);
                                    vodOttInitialized.add(vodObject);
                                }
                            }
                        }
                    }

                    // Category flags are added only after every item has been read, so the order
                    // is always 10, 11, 16, 17.
                    if (relatedVideos != null && !relatedVideos.isEmpty()) {
                        categories.add(10);
                    }
                    if (genres != null && !genres.isEmpty()) {
                        categories.add(11);
                    }
                    if (!vodTvSeries.isEmpty()) {
                        categories.add(16);
                        vods = new ArrayList<Vod>(vodTvSeries);
                    }
                    if (!vodOttInitialized.isEmpty()) {
                        categories.add(17);
                        if (vods == null) {
                            vods = new ArrayList<Vod>();
                        }
                        vods.addAll(vodOttInitialized);
                    }
                }
            }
        }

        // Without forcing, an update with no items is not published. The false return tells
        // requestTips2 to try the dynamic list.
        if (!isForceUpdate && categories.isEmpty()) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "updateMagicLinkFeature2 update item not exist");
            }
            return false;
        }
        MagicLink magicLink = new MagicLink(true, new MagicLinkValue(categories, currentCategory, relatedVideos, genres, keywords, null, null, vods), false);
        if (mListener != null) {
            mListener.onMagicLinkUpdated(magicLink);
        }
        return true;
    }

    /**
     * Carried across calls. Set from tips_server_on, it decides whether the next requestTips call
     * fetches category info again.
     */
    private boolean mIsUseSearchMore = false;
    /**
     * Focus category from the last category reply, used for later per-category requests.
     */
    private String mFocusCategory = TYPE_YOUTUBE;
    // Set while a tips category request still waits for its session end event
    private boolean mWaitSessionEnd = false;
}
