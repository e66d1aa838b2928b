package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK (not served by any registry): an access token.
 */
public class LineAccessToken {
    private final String accessToken;

    public LineAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
