package com.lge.lms.things.account.thinqaccount;

import android.content.Intent;

/**
 * The broadcast contract shared with the external account package. Action names and extra keys
 * must match the strings that package uses exactly.
 */
public class SolnoliaAccountIF {
    public static final String TAG = "SolnoliaAccountIF";
    public static final String PACKAGE = "com.misalor.nuts";

    /**
     * Every action is this prefix plus a suffix, and every extra key uses this prefix plus
     * ".extra".
     */
    private static final String ACTION = "com.misalor.nuts.action.account";
    private static final String EXTRA = ACTION+".extra";

    public static class Action {
        public static final String LOGIN = ACTION+".LOGIN";
        public static final String LOGOUT = ACTION+".LOGOUT";
        public static final String UPDATE_STATUS = ACTION+".UPDATE_STATUS";
        public static final String UPDATE_ACCOUNT = ACTION+".UPDATE_ACCOUNT";
        public static final String UPDATE_TOKEN = ACTION+".UPDATE_TOKEN";
        public static final String REFRESH_TOKEN_REQ = ACTION+".REFRESH_TOKEN_REQ";
        public static final String REFRESH_TOKEN_RES = ACTION+".REFRESH_TOKEN_RES";
        public static final String LOGIN_STATUS_REQ = ACTION+".LOGIN_STATUS_REQ";
        public static final String LOGIN_STATUS_RES = ACTION+".LOGIN_STATUS_RES";
    }

    public static class ExtraAccount {
        public static final String USERNO = EXTRA+".USERNO";
        public static final String USERID = EXTRA+".USERID";
        public static final String DISPLAYNAME = EXTRA+".DISPLAYNAME";
        public static final String USERNAME = EXTRA+".USERNAME";
        public static final String COUNTRYCODE = EXTRA+".COUNTRYCODE";
        public static final String USERTYPE = EXTRA+".USERTYPE";
        public static final String BACKENDMODE = EXTRA+".BACKENDMODE";
        public static final java.lang.String DISPLAYEMAIL = EXTRA+".DISPLAYEMAIL";

        public String userNo = null;
        public String userId = null;
        public String displayName = null;
        public String userName = null;
        public String countryCode = null;
        public String userType = null;
        public String backendMode = null;
        public String displayEmail = null;

        /**
         * Missing extras come back as null fields. This returns null only when intent is null.
         */
        public static ExtraAccount getExtra(Intent intent) {
            if (intent == null) return null;

            ExtraAccount item = new ExtraAccount();

            item.userNo = intent.getStringExtra(USERNO);
            item.userId = intent.getStringExtra(USERID);
            item.displayName = intent.getStringExtra(DISPLAYNAME);
            item.userName = intent.getStringExtra(USERNAME);
            item.countryCode = intent.getStringExtra(COUNTRYCODE);
            item.userType = intent.getStringExtra(USERTYPE);
            item.backendMode = intent.getStringExtra(BACKENDMODE);
            item.displayEmail = intent.getStringExtra(DISPLAYEMAIL);

            return item;
        }

        /**
         * Null values are left out of the intent, so getExtra on the receiving side reads them as
         * null.
         */
        public static void setExtra(Intent intent, String userNo, String userId, String displayName,
                                    String userName, String countryCode, String userType, String backendMode, String displayEmail) {
            if (intent == null) return;
            if (userNo != null) intent.putExtra(USERNO, userNo);
            if (userId != null) intent.putExtra(USERID, userId);
            if (displayName != null) intent.putExtra(DISPLAYNAME, displayName);
            if (userName != null) intent.putExtra(USERNAME, userName);
            if (countryCode != null) intent.putExtra(COUNTRYCODE, countryCode);
            if (userType != null) intent.putExtra(USERTYPE, userType);
            if (backendMode != null) intent.putExtra(BACKENDMODE, backendMode);
            if (displayEmail != null) intent.putExtra(DISPLAYEMAIL, displayEmail);
        }
    }

    public static class ExtraStatus {
        public static final int LOGOUT = 0;
        public static final int LOGIN = 1;
        public static final int EXPIRED_TOKEN = 2;
        public static final int UPDATED_TERM = 3;

        public static final String STATUS = EXTRA+".STATUS";

        /**
         * Defaults to LOGOUT, so a status broadcast without the STATUS extra is treated as logged
         * out.
         */
        public int status = LOGOUT;

        public static ExtraStatus getExtra(Intent intent) {
            if (intent == null) return null;

            ExtraStatus item = new ExtraStatus();

            item.status = intent.getIntExtra(STATUS, LOGOUT);

            return item;
        }

        public static void setExtra(Intent intent, int status) {
            if (intent == null) return;
            intent.putExtra(STATUS, status);
        }
    }

    public static class ExtraToken {
        public static final String TOKEN = EXTRA+".TOKEN";
        public static final String EXPIRED_TIME = EXTRA+".EXPIRED_TIME";

        public String token = null;
        /**
         * -1 when the EXPIRED_TIME extra is absent, which the handler treats as a token needing
         * refresh.
         */
        public long expiredTime = -1;

        public static ExtraToken getExtra(Intent intent) {
            if (intent == null) return null;

            ExtraToken item = new ExtraToken();

            item.token = intent.getStringExtra(TOKEN);
            item.expiredTime = intent.getLongExtra(EXPIRED_TIME, -1);

            return item;
        }

        public static void setExtra(Intent intent, String token, long expiredTime) {
            if (intent == null) return;
            if (token != null) intent.putExtra(TOKEN, token);
            // Stored as long so that getExtra can read it back
            intent.putExtra(EXPIRED_TIME, (long) expiredTime);
        }
    }

    public static class ExtraResult {
        public static final int SUCCESS = 0;
        public static final int ERROR = 1;

        public static final String CODE = EXTRA+".CODE";
        public static final String MESSAGE = EXTRA+".MESSAGE";

        /**
         * Defaults to SUCCESS, so a result without a CODE extra counts as successful.
         */
        public int code = SUCCESS;
        public String message = null;

        public static ExtraResult getExtra(Intent intent) {
            if (intent == null) return null;

            ExtraResult item = new ExtraResult();

            // The fallback to SUCCESS means only an explicit non-zero code marks failure.
            item.code = intent.getIntExtra(CODE, SUCCESS);
            item.message = intent.getStringExtra(MESSAGE);

            return item;
        }

        public static void setExtra(Intent intent, int code, String message) {
            if (intent == null) return;
            intent.putExtra(CODE, code);
            if (message != null) intent.putExtra(MESSAGE, message);
        }
    }
}
