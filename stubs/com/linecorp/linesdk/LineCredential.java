package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK (not served by any registry): the credential behind a token.
 */
public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
