package com.linecorp.linesdk.api;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineCredential;

/**
 * Stand-in for the LINE SDK's API client (not served by any registry): it knows the token of the
 * last LINE sign-in and no other; no LINE server is reached.
 */
public class LineApiClient {
    private volatile String accessToken;

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Succeeds while a token is known. */
    public LineApiResponse<LineCredential> verifyToken() {
        String token = accessToken;
        return new LineApiResponse<>(token == null ? null : new LineCredential(new LineAccessToken(token)));
    }

    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        String token = accessToken;
        return new LineApiResponse<>(token == null ? null : new LineAccessToken(token));
    }
}
