package com.lge.emplogin.exception;

/** Stand-in for the EMP sign-in library: the sign-in server failed. */
public class EmpServerException extends Exception {
    public EmpServerException(String message) {
        super(message);
    }
}
