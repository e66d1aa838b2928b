package com.lge.emplogin;

/**
 * Stand-in for the EMP sign-in library's account (not served by any registry): the access token
 * and when it expires.
 */
public class Account {
    public final String token;
    public final long expiredAtMillis;

    public Account(String token, long expiredAtMillis) {
        this.token = token;
        this.expiredAtMillis = expiredAtMillis;
    }
}
