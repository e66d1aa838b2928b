package com.misalor.nuts.repository;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;

/**
 * Reads the backend's answers: {"resultCode": "0000", "result": {...}}.
 */
public final class ResponseParser {
    private ResponseParser() {
    }

    /** The resultCode of an answer; null when the text is no such answer. */
    public static String resultCode(String body) {
        JsonObject object = object(body);
        // Null also when the text is not a JSON object or lacks resultCode.
        return object != null && object.has("resultCode") ? object.get("resultCode").getAsString() : null;
    }

    /** The result object of a successful answer; null otherwise. */
    public static JsonObject result(String body) {
        JsonObject object = object(body);
        // A result that is an array or a primitive also gives null, even with "0000".
        if (object == null || !object.has("resultCode") || !"0000".equals(object.get("resultCode").getAsString())
                || !object.has("result") || !object.get("result").isJsonObject()) {
            return null;
        }
        return object.getAsJsonObject("result");
    }

    /** Runs the call and gives the answer's text; null when none came. */
    public static String text(Call<ResponseBody> call) {
        try {
            Response<ResponseBody> response = call.execute();
            // Non-2xx answers also give null; their error body is not read.
            return response.isSuccessful() && response.body() != null ? response.body().string() : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static JsonObject object(String body) {
        try {
            JsonElement element = JsonParser.parseString(body);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
