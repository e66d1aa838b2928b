package com.lge.lms.things.service.seamless.accountsync.remote;

import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.util.JsonHelper;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * The LSS route server as the TV part asks it: which appliance platforms (t10, t20) a country has.
 * A reply is {"response": {...}}.
 */
public class LssApiForTv {

    public static class BaseUrl {
        /** The route server; the setting "lss.route.url" points it elsewhere. */
        public static String getUri() {
            // The setting is a JVM system property, read on every call, so changing it affects
            // later requests.
            return System.getProperty("lss.route.url", "https://route.lss.home-cloud.example/");
        }
    }

    public static class Header {
        public static final String CLIENT_ID = SolnoliaServerInfo.CLIENT_ID;

        /** A fresh 22-character URL-safe id for each request. */
        public static String getMessageId() {
            // 16 bytes are 128 bits; Base64 without padding gives ceil(128 / 6) = 22 characters
            // instead of 24. URL_SAFE uses '-' and '_', and NO_WRAP adds no newline.
            UUID uuid = UUID.randomUUID();
            ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            return new String(Base64.encode(buffer.array(), Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP));
        }
    }

    public static class Response {
        public JsonObject response = null;

        /**
         * Never returns null. response stays null when the data is null, has no "response", or
         * that field is not an object.
         */
        public static Response create(JsonObject jsonData) {
            Response ins = new Response();
            if (jsonData != null) {
                JsonElement element = jsonData.get("response");
                if (element != null && element.isJsonObject()) {
                    ins.response = element.getAsJsonObject();
                }
            }
            return ins;
        }
    }

    public static class Enable {
        public static class Response {
            public boolean t10 = false;
            public boolean t20 = false;

            public static Response create(JsonObject jsonData) {
                // Unlike the outer Response.create, this returns null for null data.
                if (jsonData == null) {
                    return null;
                }
                Response ins = new Response();
                ins.t10 = JsonHelper.getBoolean(jsonData, "t10");
                ins.t20 = JsonHelper.getBoolean(jsonData, "t20");
                return ins;
            }
        }
    }
}
