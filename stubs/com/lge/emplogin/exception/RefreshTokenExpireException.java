package com.lge.emplogin.exception;

/** Stand-in for the EMP sign-in library: the sign-in has to be done again. */
public class RefreshTokenExpireException extends Exception {
    public RefreshTokenExpireException(String message) {
        super(message);
    }
}
