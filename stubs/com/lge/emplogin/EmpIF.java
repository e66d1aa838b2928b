package com.lge.emplogin;

import android.content.Context;

import com.lge.emplogin.exception.EmpServerException;
import com.lge.emplogin.exception.RefreshTokenExpireException;
import com.lge.emplogin.exception.SessionExpired;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the EMP sign-in library (a sign-in service, not served by any registry). It holds
 * the account that signIn hands it at run time and answers from that: no sign-in service is
 * reached, and without an account every call fails as an ended sign-in would.
 */
public final class EmpIF {
    private static Account account;
    private static boolean logEnabled;
    private static boolean ciCertified;
    private static final String CI_CERTED = "intgDiFlag";

    private EmpIF() {
    }

    /** The signed-in account (set by whatever signs the user in). */
    public static synchronized void signIn(Account signedIn) {
        account = signedIn;
    }

    public static synchronized Account getAccountWithNewAccessToken(Context context) throws RefreshTokenExpireException {
        if (account == null) {
            throw new RefreshTokenExpireException("not signed in");
        }
        return account;
    }

    /** The web session of the signed-in account. */
    public static synchronized Session getEmpSessionValid(Context context, String backendUrl, String sessionId)
            throws SessionExpired, EmpServerException {
        if (account == null) {
            throw new SessionExpired("not signed in");
        }
        return new Session(sessionId);
    }

    /** The identity certification of the account ("userInfoList"): set with setCICertified, "N" until then. */
    public static synchronized JSONObject getCICertForAccount(Context context, String accessToken, String userNo) throws JSONException {
        JSONObject info = new JSONObject();
        info.put("userNo", userNo);
        info.put(CI_CERTED, ciCertified ? "Y" : "N");
        JSONObject result = new JSONObject();
        result.put("userInfoList", new JSONArray().put(info));
        return result;
    }

    public static synchronized void setCICertified(boolean certified) {
        ciCertified = certified;
    }

    public static void setLogEnable(Context context, boolean enable) {
        logEnabled = enable;
    }

    public static class Session {
        private final String loginSessionID;

        Session(String loginSessionID) {
            this.loginSessionID = loginSessionID;
        }

        public String getLoginSessionID() {
            return loginSessionID;
        }
    }
}
