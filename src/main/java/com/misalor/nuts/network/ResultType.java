package com.misalor.nuts.network;

/**
 * Outcome kinds of a network call; SUCCESS is one among several failure cases.
 */
public enum ResultType {

    LGACCOUNT_REFRESH_TOKEN_EXPIRED, REGISTER_FAILURE, SUCCESS, UNKNOWN, NEED_TERMS_UPDATED;

}
