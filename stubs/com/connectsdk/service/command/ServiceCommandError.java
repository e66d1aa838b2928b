package com.connectsdk.service.command;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ServiceCommandError extends Exception {
    private final int mCode;
    private final Object mPayload;

    public ServiceCommandError(int code, String message, Object payload) {
        super(message);
        mCode = code;
        mPayload = payload;
    }

    public int getCode() {
        return mCode;
    }

    public Object getPayload() {
        return mPayload;
    }
}
