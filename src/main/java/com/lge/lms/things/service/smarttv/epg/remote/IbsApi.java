package com.lge.lms.things.service.smarttv.epg.remote;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * The requests and answers of the IBS (programme guide) server that IbsServiceApi calls, read from
 * its JSON with Gson under the field names below.
 */
public class IbsApi {
    /**
     * One shared Gson for all parsing; a Gson instance can be used from several threads.
     */
    private static final Gson GSON = new Gson();

    /** The server's address: the setting (system property) lms.ibs.url, else this machine. */
    public static class BaseUrl {
        public static final String SETTING = "lms.ibs.url";

        public static String getUri(String country) {
            // Read on every call, so the setting can change between requests.
            return System.getProperty(SETTING, "http://127.0.0.1:8080/");
        }
    }

    public static class Response {
        public static class ResultCode {
            public String resultCode;

            public static ResultCode create(JsonObject body) {
                // Null body gives null. JSON fields that are missing leave the Java field at null,
                // or at 0 for ints.
                return body == null ? null : GSON.fromJson(body, ResultCode.class);
            }
        }
    }

    public static class Authentication {
        public static class Response {
            public String authentication_id;

            public static Response create(JsonObject body) {
                return body == null ? null : GSON.fromJson(body, Response.class);
            }
        }
    }

    public static class TokenAuth {
        public static class Response {
            public String authentication_id;
            /**
             * transient, so Gson neither reads nor writes it. It is set only after parsing.
             */
            public transient String cookie;

            /** cookie is the answer's Set-Cookie header. */
            public static Response create(JsonObject body, String cookie) {
                if (body == null) return null;
                Response response = GSON.fromJson(body, Response.class);
                response.cookie = cookie;
                return response;
            }
        }
    }

    public static class GetEPGTimeSegmentFile {
        public static class Request {
            /**
             * Gson uses the field names as the JSON keys, so renaming a field changes the request.
             * Unset ints go out as 0.
             */
            public static class Params {
                public String timeStamp;
                public String fileName;
                public int retryCount;
                public String requestStartTime;
                public int epgRequestTerm;
                public int dvcSrcType;
                public String msoCode;
                public String chanCodeList;
            }
        }

        public static class Response {
            public int count;
            public String timeStamp;
            /**
             * Null when the answer has no such list; count is parsed separately from the list.
             */
            public List<String> fileAccessUrlList;

            public static Response create(JsonObject body) {
                return body == null ? null : GSON.fromJson(body, Response.class);
            }
        }
    }

    public static class GetNownNextEventList {
        public static class Request {
            public static class DeviceSource {
                public int dvcSrcType;
                public String msoCode;
                public String chanCodeList;
                public String dataTime;

                @Override
                public String toString() {
                    // dataTime is left out of this text.
                    return "DeviceSource[" + dvcSrcType + ", " + msoCode + ", " + chanCodeList + "]";
                }
            }
        }
    }
}
