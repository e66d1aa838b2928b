package com.lge.lms.things.service.solnolia.lss.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Request bodies and replies of the LSS server (LssServiceApi). A reply is
 * {"resultCode": "0", "response": {...} or [...]}; "0" is success.
 */
public class LssApi {

    /** The "response" member of a reply, kept as an object or as an array. */
    public static class Response {
        public JsonObject response = null;
        public JsonArray responseArray = null;

        /**
         * A null body gives null. A missing or primitive "response" gives a Response with both
         * fields null, and at most one field is ever set.
         */
        public static Response create(JsonObject jsonData) {
            if (jsonData == null) {
                return null;
            }
            Response ins = new Response();
            JsonElement element = jsonData.get("response");
            if (element != null && element.isJsonObject()) {
                ins.response = element.getAsJsonObject();
            } else if (element != null && element.isJsonArray()) {
                ins.responseArray = element.getAsJsonArray();
            }
            return ins;
        }
    }

    public static class GetDevices {
        public static class Response {
            public String deviceId = null;
            public String deviceType = null;
            public String modelName = null;
            public String alias = null;
            public boolean reportable = false;

            /**
             * One item of the getDevices reply array; a null item gives null.
             */
            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                Response ins = new Response();
                ins.deviceId = JsonHelper.getString(jsonData, "deviceId");
                ins.deviceType = JsonHelper.getString(jsonData, "deviceType");
                ins.modelName = JsonHelper.getString(jsonData, "modelName");
                ins.alias = JsonHelper.getString(jsonData, "alias");
                ins.reportable = JsonHelper.getBoolean(jsonData, "reportable");
                return ins;
            }
        }
    }

    public static class Push {
        public static class Response {
            public List<String> deviceIds = null;

            public static Response create(JsonObject jsonData) {
                if (jsonData == null) {
                    return null;
                }
                Response ins = new Response();
                ins.deviceIds = JsonHelper.getStringList(jsonData, "deviceIds");
                // An absent list becomes empty, so callers can loop without a null check.
                if (ins.deviceIds == null) {
                    ins.deviceIds = new ArrayList<>();
                }
                return ins;
            }
        }
    }

    public static class ControlDevice {
        public static class Request {
            /** A table of control values as JSON; nested tables and lists become objects and arrays. */
            public static JsonObject getJson(Map<String, ?> values) {
                // A null table gives an empty object, not null.
                JsonObject jsonData = new JsonObject();
                if (values != null) {
                    for (Map.Entry<String, ?> entry : values.entrySet()) {
                        jsonData.add(entry.getKey(), toJson(entry.getValue()));
                    }
                }
                return jsonData;
            }

            /**
             * JsonElement is tested first, so values already built with Gson pass through
             * unchanged. Nested maps are cast unchecked and must have String keys.
             */
            private static JsonElement toJson(Object value) {
                if (value instanceof JsonElement) {
                    return (JsonElement) value;
                } else if (value instanceof Number) {
                    return new JsonPrimitive((Number) value);
                } else if (value instanceof Boolean) {
                    return new JsonPrimitive((Boolean) value);
                } else if (value instanceof Map) {
                    return getJson((Map<String, ?>) value);
                } else if (value instanceof Collection) {
                    JsonArray array = new JsonArray();
                    for (Object item : (Collection<?>) value) {
                        array.add(toJson(item));
                    }
                    return array;
                }
                // Anything else, strings and null included, becomes text. A null value becomes the
                // string "null", not JSON null, and a char 'A' becomes "A".
                return new JsonPrimitive(String.valueOf(value));
            }
        }
    }
}
