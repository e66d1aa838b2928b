package com.lge.emplogin.exception;

/** Stand-in for the EMP sign-in library: the web session has ended. */
public class SessionExpired extends Exception {
    public SessionExpired(String message) {
        super(message);
    }
}
