package com.lge.emplogin.ui.thirdParty;

/**
 * Stand-in for the EMP sign-in library: result of a third-party (LINE) sign-in.
 */
public abstract class ThirdPartyLoginCallback {
    public enum REASON {
        CANCELED, FAILED
    }

    public abstract void onFail(REASON reason);

    /** The service's user id and its access token. */
    public abstract void onSuccess(String userId, String accessToken);
}
