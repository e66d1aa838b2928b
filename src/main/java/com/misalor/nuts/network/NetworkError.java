package com.misalor.nuts.network;

/**
 * Outcome of a backend call as the screens handle it.
 */
public enum NetworkError {
    CODE_SUCCESS,
    CODE_FAIL,
    NETWORK_NOT_CONNECTED
}
