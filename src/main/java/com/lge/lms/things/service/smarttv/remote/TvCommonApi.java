package com.lge.lms.things.service.smarttv.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/** The answers of the TV common server (TvCommonServiceApi), read from its JSON with Gson. */
public class TvCommonApi {
    private static final Gson GSON = new Gson();

    /** The server's address: the setting (system property) lms.tvcommon.url, else this machine. */
    public static class BaseUrl {
        public static final String SETTING = "lms.tvcommon.url";

        public static String getUri() {
            // A value set for the setting must end with '/', or Retrofit rejects it as a base URL.
            return System.getProperty(SETTING, "http://127.0.0.1:8081/");
        }
    }

    public static class GetDevices {
        public static class Response {
            public List<DeviceInfo> deviceList;

            public static Response create(JsonObject body) {
                // Null body gives null. deviceList is null when the answer has no list.
                return body == null ? null : GSON.fromJson(body, Response.class);
            }

            public static class DeviceInfo {
                public String deviceId;
                public String alias;
            }
        }
    }
}
