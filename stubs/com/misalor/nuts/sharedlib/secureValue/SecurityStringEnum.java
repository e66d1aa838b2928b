package com.misalor.nuts.sharedlib.secureValue;

/**
 * Stand-in for the keys of the app's native store of secured values (a native library): only
 * the keys the code asks for.
 */
public enum SecurityStringEnum {
    WFM_BACKEND_PARAM_SVC_CODE,
    WFM_BACKEND_PARAM_REDIRECT_URL,
    STQ_Native_PW
}
