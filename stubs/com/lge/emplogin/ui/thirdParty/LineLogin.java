package com.lge.emplogin.ui.thirdParty;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.api.LineApiClient;

/**
 * Stand-in for the EMP sign-in library's LINE sign-in (a sign-in service, not served by any
 * registry). No LINE app or server is reached: the sign-in screen it hands out is none, and a
 * result carries only what the intent holds ("userId", "accessToken").
 */
public class LineLogin {
    private static LineLogin instance;

    private final LineApiClient lineApiClient = new LineApiClient();

    private LineLogin() {
    }

    public static synchronized LineLogin getInstance(Context context) {
        if (instance == null) {
            instance = new LineLogin();
        }
        return instance;
    }

    public LineApiClient getLineApiClient() {
        return lineApiClient;
    }

    /** The sign-in request: an intent no screen answers, so the caller gets a canceled result. */
    public Intent login(Context context) {
        return new Intent("com.linecorp.linesdk.LOGIN");
    }

    public void result(Intent data, ThirdPartyLoginCallback callback) {
        String token = data == null ? null : data.getStringExtra("accessToken");
        if (token == null) {
            callback.onFail(ThirdPartyLoginCallback.REASON.CANCELED);
        } else {
            lineApiClient.setAccessToken(token);
            callback.onSuccess(data.getStringExtra("userId"), token);
        }
    }
}
