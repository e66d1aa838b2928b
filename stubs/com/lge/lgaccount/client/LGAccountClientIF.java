package com.lge.lgaccount.client;

import android.content.Context;

/**
 * Stand-in for the LG account app's client library (a sign-in service, not served by any
 * registry): only what the project calls. No LG account app is on the device, so nobody is signed
 * in and there is no token or user.
 */
public class LGAccountClientIF {
    public enum Status { SIGNED_IN, SIGNED_OUT }

    public static class Token {
        public String token;
    }

    public static class User {
        public String userNo, userId, displayName, userName, countryCode, userType;
    }

    public static Status getStatus(Context context, String appId) {
        return Status.SIGNED_OUT;
    }

    public static Token getToken(Context context, String appId, String appSecret) {
        return null;
    }

    public static User getUser(Context context, String appId) {
        return null;
    }
}
