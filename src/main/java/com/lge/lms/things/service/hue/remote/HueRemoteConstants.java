package com.lge.lms.things.service.hue.remote;

/**
 * Remote base URL and path pieces; the paths in V2 match the ones on HueRemoteApi.
 */
public class HueRemoteConstants {
    private static final String BASE_URL = "https://api.meethue.com/";

    public static class V2 {
        public static final String BASE_URL = HueRemoteConstants.BASE_URL + "v2/";

        public static final String BRIDGES = "bridges";
        public static final String BRIDGES_ID = BRIDGES + "/{bridge-id}";
        public static final String BRIDGES_INFORMATION = BRIDGES_ID + "/{username}";
        /**
         * Gives "bridges/{bridge-id}/{username}/config".
         */
        public static final String BRIDGES_CONFIGURATION = BRIDGES_INFORMATION + "/config";
    }

    public static class Header {
        /**
         * Header names sent to the remote API.
         */
        public static final String AUTHORIZATION = "Authorization";
        public static final String CONTENT_TYPE = "Content-Type";
    }
}
