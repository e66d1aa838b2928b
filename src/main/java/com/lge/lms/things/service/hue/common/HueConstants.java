package com.lge.lms.things.service.hue.common;

/**
 * Constants shared by the bridge client: HTTP status codes, error type numbers found in the "type"
 * field of an error entry, and URL path templates.
 */
public class HueConstants {

    /**
     * HTTP status codes compared against bridge responses; UNKNOWN (0) is not a real status and
     * marks a response that never arrived or was not read.
     */
    public static class HTTPStatus {
        public static final int UNKNOWN = 0;

        public static final int SUCCESS = 200;

        public static final int CLIENT_ERROR = 400;
        public static final int UNAUTHORIZED = 401;
        public static final int FORBIDDEN = 403;
        public static final int NOT_FOUND = 404;
        public static final int METHOD_NOT_ALLOWED = 405;
        public static final int UNSUPPORTED_MEDIA_TYPE = 415;

        public static final int INTERNAL_SERVER_ERROR = 500;
        public static final int GATEWAY_TIMEOUT = 504;
    }

    public static class Error{
        /**
         * All bits set, so -1; it is the default error type of ApiResult and cannot clash with any
         * positive type the bridge sends.
         */
        public static final int UNKNOWN = ~0 ;
        
        /**
         * Values below are the numbers the bridge puts in an error's "type" field, read into
         * ApiResult.errorType; keep them as they are.
         */
        public static final int UNAUTHORIZED_USER = 1; // This bridge is not
                                                       // whitelisted
        public static final int INVALID_JSON = 2; // body contains invalid JSON
        public static final int RESOURCE_NOT_EXIST = 3; // A resource
                                                        // that was
                                                        // accessed is not
                                                        // available
        public static final int NOT_SUPPORTED_METHOD = 4; // The requested
                                                          // method is not
                                                          // available for
                                                          // the requested
                                                          // resource
        public static final int INVALID_BODY = 5; // A body containing
                                                  // JSON-data is invalid
                                                  // somehow
        public static final int PARAMETER_NOT_AVAILABLE = 6; // The requested
                                                             // parameter has
                                                             // nothing to
                                                             // return, example
                                                             // a group without
                                                             // lights
        public static final int INVALID_VALUE = 7; // The value for an
                                                   // attribute, parameter is
                                                   // invalid.
        public static final int PARAMETER_NOT_MODIFIABLE = 8; // This
                                                                                                                // attribute
                                                                                                                // is
                                                                                                                // read
                                                                                                                // only
                                                                                                                // and
                                                                                                                // cannot
                                                                                                                // be
                                                                                                                // modified
        public static final int TOO_MANY_ITEMS_IN_LIST = 11; // Too many items
                                                              // in a list
        public static final int PORTAL_CONNECTION_REQUIRED = 12; // Portal
                                                                  // connection
                                                                  // required
        public static final int DEVICE_IS_OFF = 201; // A parameter could not be
                                                     // modified since the
                                                     // device must be on
        public static final int LIGHT_LIST_FULL = 203; // The bridge could not
                                                       // add this device, since
                                                       // the light list is full
        public static final int INTERNAL_ERROR = 901; // The bridge had a
                                                      // internal error
    }
    
    /**
     * Path templates; {username} and {id} are placeholders that callers must replace before the
     * request is sent.
     */
    public static class Light {
        /**
         * Prefix placed before every template below, so it keeps its trailing slash and the
         * templates have no leading one.
         */
        public static final String API = "api/";
        public static final String LIGHTS = "{username}/lights";
        public static final String LIGHTS_ID = "{username}/lights/{id}";
        public static final String LIGHTS_ID_STATE = "{username}/lights/{id}/state";
        public static final String LIGHTS_NEW = "{username}/lights/new";

    }
    
    /**
     * Group paths; the state template ends in "action", not "state", unlike the light paths.
     */
    public static class Group {
        public static final String GROUPS = "{username}/groups";
        public static final String GROUPS_ID = "{username}/groups/{id}";
        public static final String GROUPS_ID_STATE = "{username}/groups/{id}/action";
    }
}
