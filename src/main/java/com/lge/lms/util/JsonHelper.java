package com.lge.lms.util;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Null-tolerant Gson accessors: a null object or name, a missing member or a JSON null yields the
 * type's default (false, 0 or null), and a conversion error is logged and gives the same default.
 */
public class JsonHelper {
    private static final boolean DEBUG = false;
    public static final String TAG = JsonHelper.class.getSimpleName();

    public static boolean getBoolean(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (false);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (false);
            }
            if (jsonElement.isJsonNull()) {
                return (false);
            }
            return (jsonElement.getAsBoolean());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (false);
    }

    public static byte getByte(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (0);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (0);
            }
            if (jsonElement.isJsonNull()) {
                return (0);
            }
            // Gson converts a numeric string such as "7" as well; a value that does not convert,
            // such as "abc", throws and falls back to 0.
            return (jsonElement.getAsByte());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (0);
    }

    public static int getInt(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (0);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (0);
            }
            if (jsonElement.isJsonNull()) {
                return (0);
            }
            return (jsonElement.getAsInt());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (0);
    }

    public static JsonArray getJsonArray(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (null);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (null);
            }
            if (jsonElement.isJsonNull()) {
                return (null);
            }
            return (jsonElement.getAsJsonArray());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }

    public static JsonObject getJsonObject(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (null);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (null);
            }
            if (jsonElement.isJsonNull()) {
                return (null);
            }
            // A member that is present but not an object, such as an array or a string, also gives
            // null here rather than an exception.
            if (TextUtils.isEmpty(jsonElement.toString())) {
                return (null);
            }
            if (jsonElement.isJsonObject()) {
                return (jsonElement.getAsJsonObject());
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }

    public static short getShort(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (0);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (0);
            }
            if (jsonElement.isJsonNull()) {
                return (0);
            }
            return (jsonElement.getAsShort());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (0);
    }

    public static String getString(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (null);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (null);
            }
            if (jsonElement.isJsonNull()) {
                return (null);
            }
            return (jsonElement.getAsString());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }

    public static List<String> getStringList(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (null);
        }
        try {
            JsonElement jsonElement = jsonObject.get(memberName);
            if (jsonElement == null) {
                return (null);
            }
            if (jsonElement.isJsonNull()) {
                return (null);
            }
            // A non-array member throws here and the whole call returns null, not an empty list.
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            List<String> list = new ArrayList<String>(jsonArray.size());
            for (JsonElement element : jsonArray) {
                // JSON null entries are skipped, so [ "a", null, "b" ] becomes a list of two.
                if (element == null || element.isJsonNull()) {
                    continue;
                }
                // Nested objects or arrays throw on getAsString, which discards the whole list.
                list.add(element.getAsString());
            }
            return (list);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }

    public static boolean isJsonObject(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            // A null object or name reports false here, the same as a missing member.
            return (false);
        }
        JsonElement jsonElement = jsonObject.get(memberName);
        if (jsonElement == null) {
            return (false);
        }
        return (jsonElement.isJsonObject());
    }

    public static boolean isNull(JsonObject jsonObject, String memberName) {
        if (jsonObject == null || memberName == null) {
            return (true);
        }
        JsonElement jsonElement = jsonObject.get(memberName);
        if (jsonElement == null) {
            return (true);
        }
        return (jsonElement.isJsonNull());
    }

    public static JsonObject parse(String json) {
        if (json == null) {
            return (null);
        }
        try {
            JsonParser parser = new JsonParser();
            // Valid JSON whose top level is not an object, such as an array, fails here and gives
            // null.
            JsonObject jsonObject = parser.parse(json).getAsJsonObject();
            return (jsonObject);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }

    public static JsonArray parseJsonArray(String jsonArray) {
        if (jsonArray == null) {
            return (null);
        }
        try {
            JsonParser parser = new JsonParser();
            JsonArray array = parser.parse(jsonArray).getAsJsonArray();
            return (array);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return (null);
    }
}
