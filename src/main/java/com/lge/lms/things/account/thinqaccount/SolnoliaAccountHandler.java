/*
 * Keeps a local copy of a login state that another app package owns, and offers it through the
 * account service interface. It learns of changes only through broadcasts. initialize registers a
 * receiver and asks for the login status. The receiver fills the account, status and token fields,
 * and the handlers pass changes to the listener, skipping repeated values. isLogin, getAccount and
 * getAccessToken answer from those fields, and each first sends a status request that is
 * rate-limited. A token refresh blocks the calling thread until the reply broadcast wakes it or
 * ten seconds pass.
 */
package com.lge.lms.things.account.thinqaccount;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.things.account.iface.IAccountListener;
import com.lge.lms.things.account.iface.IAccountService;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF.Action;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF.ExtraAccount;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF.ExtraResult;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF.ExtraStatus;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF.ExtraToken;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ControlReason;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.LanguageManager;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.PackageChecker;

import java.util.Locale;

public class SolnoliaAccountHandler implements IAccountService {
    public static final String TAG = "SolnoliaAccountHandler";

    private Context mContext = null;
    private IAccountListener mIAccountListener = null;

    /**
     * The thread blocked in refreshToken, which is also the monitor that onRefreshResult notifies.
     * It is null when no refresh is waiting.
     */
    Thread mRefreshTokenThread = null;
    /**
     * Reset to false before each wait and set only by onRefreshResult, so a timed-out refresh
     * reads as failed.
     */
    boolean mRefreshTokenResult = false;

    /**
     * Becomes true once the other app answers with UPDATE_STATUS or LOGIN_STATUS_RES. While it is
     * true, requestLoginStatus sends nothing.
     */
    private boolean mIsRequestLoginStatus = false;
    /**
     * Time in milliseconds of the last LOGIN_STATUS_REQ, or -1 when none has been sent since
     * initialize.
     */
    private long mIsCalledLoginStatusTime = -1;

    /**
     * These three are replaced by broadcast handlers, so readers copy them to a local before
     * testing and using them.
     */
    private ExtraAccount mAccount = null;
    private ExtraStatus mStatus = null;
    private ExtraToken mToken = null;

    private void clearAccount() {
        mAccount = null;
    }

    private void clearStatus() {
        mStatus = null;
    }

    private void clearToken() {
        mToken = null;
    }

    /**
     * Derived from isLogin, so it may also send a status request.
     */
    private AccountStatus getAccountStatus() {
        if (isLogin()) {
            return AccountStatus.LOGIN;
        }
        return AccountStatus.LOGOUT;
    }

    /**
     * Stores all three values as given and always notifies the listener, unlike the update
     * handlers below, which skip unchanged values.
     */
    private void onAccountAdded(ExtraAccount account, ExtraStatus status, ExtraToken token) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onAccountAdded");

        mAccount = account;
        mStatus = status;
        mToken = token;

        if (mIAccountListener != null) {
            mIAccountListener.onLoginStatusChanged(AccountType.SOLNOLIA, getAccountStatus());
        }
    }

    private void onAccountRemoved() {
        if (CLog.sIsEnabled) CLog.d(TAG, "onAccountRemoved");

        // Fields are cleared before the listener runs, so a listener that calls isLogin already
        // sees a logout.
        clearStatus();
        clearToken();
        clearAccount();

        if (mIAccountListener != null) {
            mIAccountListener.onLoginStatusChanged(AccountType.SOLNOLIA, getAccountStatus());
        }
    }

    private void onRefreshResult(ExtraResult result) {
        // A null result leaves the flag and the waiting thread untouched, so refreshToken waits
        // out its full timeout.
        if (result == null) return;

        // Only the SUCCESS code counts; any other code makes refreshToken log a failure.
        mRefreshTokenResult = result.code == ExtraResult.SUCCESS;

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onRefreshResult result code: "+result.code+", message: "+result.message+", result: "+mRefreshTokenResult);
        }

        try {
            if (mRefreshTokenThread != null) {
                // notifyAll must hold the monitor of the same object that refreshToken waits on,
                // otherwise it throws IllegalMonitorStateException.
                synchronized(mRefreshTokenThread) {
                    mRefreshTokenThread.notifyAll();
                }
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    private void onStatusUpdated(ExtraStatus status) {
        // Only the status value is compared. When it is equal, the new object is still stored but
        // the listener is not told. When either side is null, as on the first update after
        // initialize, the listener is notified.
        if (mStatus != null && status != null) {
            if (mStatus.status == status.status) {
                if (CLog.sIsEnabled) CLog.d(TAG, "onStatusUpdated skipped same value");
                mStatus = status;
                return;
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "onStatusUpdated");

        mStatus = status;

        if (mIAccountListener != null) {
            mIAccountListener.onLoginStatusChanged(AccountType.SOLNOLIA, getAccountStatus());
        }
    }

    private void onTokenUpdated(ExtraToken token) {
        // Tokens are compared by string. A same-string update still replaces mToken, so its newer
        // expiredTime is kept without telling the listener.
        if (mToken != null && token != null) {
            String heldToken = mToken.token;
            if (heldToken != null) {
                if (heldToken.equals(token.token)) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onTokenUpdated skipped same value");
                    mToken = token;
                    return;
                }
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "onTokenUpdated");

        mToken = token;

        if (mIAccountListener != null) {
            mIAccountListener.onTokenUpdated(AccountType.SOLNOLIA);
        }
    }

    private void onUserInfoChanged(ExtraAccount account) {
        // Users are compared by userNo. Other field changes with the same userNo update mAccount
        // silently.
        if (mAccount != null && account != null) {
            String heldUserNo = mAccount.userNo;
            if (heldUserNo != null) {
                if (heldUserNo.equals(account.userNo)) {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onUserInfoChanged skipped same value");
                    mAccount = account;
                    return;
                }
            }
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "onUserInfoChanged");

        mAccount = account;

        if (mIAccountListener != null) {
            mIAccountListener.onAccountInfoChanged(AccountType.SOLNOLIA);
        }
    }

    /**
     * Blocks the caller for up to 10000 ms waiting for REFRESH_TOKEN_RES. The result is only
     * logged; callers read mToken again afterwards, which an UPDATE_TOKEN broadcast may have
     * replaced.
     */
    private void refreshToken() {
        {
            Intent intent = new Intent(Action.REFRESH_TOKEN_REQ);
            intent.setPackage(SolnoliaAccountIF.PACKAGE);
            ExternalUtils.sendBroadcastAll(mContext, intent);
        }

        mRefreshTokenThread = Thread.currentThread();
        // Cleared so that a wait ending by timeout is reported as a failure.
        mRefreshTokenResult = false;

        // Wait until the refresh result arrives or the timeout passes
        if (mRefreshTokenThread != null) {
            try {
                synchronized(mRefreshTokenThread) {
                    // Returns when onRefreshResult calls notifyAll or after 10000 ms.
                    mRefreshTokenThread.wait(10000);
                }
            } catch (Exception e) {
                CLog.h(TAG, e);
            }
        }

        // Cleared so that a reply arriving later finds no thread to notify.
        mRefreshTokenThread = null;

        if (mRefreshTokenResult == false) {
            if (CLog.sIsEnabled) CLog.d(TAG, "refreshToken fail");
        }
    }

    private void registerReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerReceiver");

        IntentFilter filter = new IntentFilter();

        // The seven actions handled by mReceiver; any other action is ignored there.
        filter.addAction(Action.LOGIN);
        filter.addAction(Action.LOGOUT);
        filter.addAction(Action.UPDATE_STATUS);
        filter.addAction(Action.UPDATE_ACCOUNT);
        filter.addAction(Action.UPDATE_TOKEN);
        filter.addAction(Action.REFRESH_TOKEN_RES);
        filter.addAction(Action.LOGIN_STATUS_RES);

        try {
            // Android 13 (TIRAMISU) and later require an export flag when registering at runtime;
            // older releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Sends LOGIN_STATUS_REQ at most once per 15000 ms, and only until a status reply has been
     * seen. For example, a request at t=0 and a call at t=9000 is skipped. A call at t=16000 with
     * no reply yet sends again and stores 16000.
     */
    private void requestLoginStatus() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "requestLoginStatus mIsRequestLoginStatus: "+mIsRequestLoginStatus
                    +", mIsCalledLoginStatusTime: "+mIsCalledLoginStatusTime
                    +", delay: "+(System.currentTimeMillis()-mIsCalledLoginStatusTime));
        }

        // The initial -1 fails the first test, so the first call after initialize always reaches
        // the flag check.
        if (mIsCalledLoginStatusTime > 0 && System.currentTimeMillis()-mIsCalledLoginStatusTime < 15000) {
            if (CLog.sIsEnabled) CLog.d(TAG, "requestLoginStatus called skipped");
            return;
        }

        if (mIsRequestLoginStatus == false) {
            // The timestamp is set before sending, so calls inside the window are suppressed even
            // if nobody receives the broadcast.
            mIsCalledLoginStatusTime = System.currentTimeMillis();
            Intent intent = new Intent(Action.LOGIN_STATUS_REQ);
            intent.setPackage(SolnoliaAccountIF.PACKAGE);
            ExternalUtils.sendBroadcastAll(mContext, intent);
            if (CLog.sIsEnabled) CLog.d(TAG, "requestLoginStatus LOGIN_STATUS_REQ");
        }
    }

    private void unregisterReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterReceiver");

        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is only logged.
        try {
            mContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /*
        AccountService
     */
    @Override
    public String getAccessToken() {
        // Returns null when logged out or when no token is held. When the token expires within
        // 300000 ms (five minutes), it refreshes first.
        requestLoginStatus();

        if (!isLogin()) return null;

        // The local copy drives the expiry check. The returned string is read from mToken after
        // any refresh, so a replacement delivered during the wait is returned.
        ExtraToken token = mToken;
        if (token == null) {
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        if (token != null) {
            // expiredTime is an epoch time in milliseconds. For example, 200000 ms left is under
            // 300000, so refreshToken blocks first. An already expired token gives a negative
            // difference and also refreshes.
            if (token.expiredTime-System.currentTimeMillis() < 300000) {
                refreshToken();
            }

            if (mToken != null) {
                return mToken.token;
            }
        }

        return null;
    }

    @Override
    public ThingsAccount getAccount() {
        // Never returns null. When logged out or when no account is held, it returns a LOGOUT
        // account with every field null.
        if (isLogin()) {
            ExtraAccount account = mAccount;
            if (account == null) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    CLog.exception(TAG, e);
                }
            }

            if (account != null) {
                String userName = account.displayEmail;
                // The display name prefers displayEmail and falls back to displayName when the
                // email is null or empty.
                if (TextUtils.isEmpty(userName)) {
                    userName = account.displayName;
                }

                return new ThingsAccount(AccountType.SOLNOLIA, getAccountStatus(), account.userNo,
                                            account.userId, userName, account.userName, account.countryCode, account.userType);
            }
        }

        return new ThingsAccount(AccountType.SOLNOLIA, AccountStatus.LOGOUT, null, null, null, null, null, null);
    }

    @Override
    public void initialize(Context context, IAccountListener listener) {
        mContext = context;
        mIAccountListener = listener;

        // Cached state is cleared first, so isLogin reports logout until the other app broadcasts
        // again.
        clearToken();
        clearStatus();
        clearAccount();

        // Registered before the first request so that the LOGIN_STATUS_RES reply can be received.
        registerReceiver();

        // The flags are reset so that the request just below is sent regardless of an earlier
        // session.
        mIsRequestLoginStatus = false;
        mIsCalledLoginStatusTime = -1;

        requestLoginStatus();

        PackageChecker.getInstance().registerListener(SolnoliaAccountIF.PACKAGE, new PackageChecker.ICheckPackageChanged() {
            @Override
            public void onChangedPackage(String packageName) {
                if (SolnoliaAccountIF.PACKAGE.equals(packageName)) {
                    // When the package changes and checkPackage does not return 1, the reply flag
                    // is cleared. The next read then sends a status request again, subject to the
                    // 15000 ms window.
                    if (LmsUtil.checkPackage(mContext, SolnoliaAccountIF.PACKAGE) != 1) {
                        mIsRequestLoginStatus = false;
                    }
                }
            }

            @Override
            public void onDataClearedPackage(String packageName) {

            }
        });
    }

    @Override
    public boolean isLogin() {
        requestLoginStatus();
        ExtraStatus status = mStatus;
        // Only an ExtraStatus.LOGIN value counts. A null status, before any broadcast or after
        // LOGOUT, means logged out.
        return status != null && status.status == ExtraStatus.LOGIN;
    }

    @Override
    public void login(Activity activity, int reqCode) {
        CLog.w(TAG, "login not supported");
    }

    @Override
    public void login(ControlHandler controlHandler) {
        CLog.w(TAG, "login not supported");

        // Still asks for the login status, then always finishes a non-null handler with
        // NOT_SUPPORTED_CONTROL.
        requestLoginStatus();

        if (controlHandler != null) controlHandler.finish(ControlReason.NOT_SUPPORTED_CONTROL);
    }

    @Override
    public void logout(Activity activity, int reqCode) {
        CLog.w(TAG, "logout not supported");
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        CLog.w(TAG, "logout not supported");
        // A non-null handler is finished at once with NOT_SUPPORTED_CONTROL.
        if (controlHandler != null) controlHandler.finish(ControlReason.NOT_SUPPORTED_CONTROL);
    }

    @Override
    public void revokeToken() {
        CLog.w(TAG, "revokeToken not supported");
    }

    @Override
    public void setExpiredToken() {
        CLog.w(TAG, "setExpiredToken not supported");
    }

    @Override
    public void setUpdatedTerm() {
        CLog.w(TAG, "setUpdatedTerm not supported");
    }

    @Override
    public void terminate() {
        // Only the receiver, context and listener are dropped. The cached account, status and
        // token stay until initialize clears them.
        unregisterReceiver();

        mContext = null;
        mIAccountListener = null;
    }

    /*
        Receiver
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Dispatches on the action. A null intent or action is ignored.
            if (intent == null) return;

            String action = intent.getAction();

            if (action != null) {
                if (Action.LOGIN.equals(action)) {
                    // A LOGIN broadcast carries account, status and token together, and all three
                    // are stored at once.
                    ExtraAccount account = ExtraAccount.getExtra(intent);
                    ExtraStatus status = ExtraStatus.getExtra(intent);
                    ExtraToken token = ExtraToken.getExtra(intent);

                    // backendMode maps case-insensitively: "QA" becomes qa, "ST" becomes st, and
                    // anything else becomes op. The config is written before onAccountAdded
                    // notifies the listener.
                    String mode = "st";
                    if ("QA".equalsIgnoreCase(account.backendMode)) {
                        mode = "qa";
                    } else if ("ST".equalsIgnoreCase(account.backendMode)) {
                        mode = "st";
                    } else {
                        mode = "op";
                    }
                    ConfigManager.getInstance().updateConfig("solnolia.use.mode", mode);

                    Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
                    if (currentLocale != null) {
                        // A locale of en_US gives "en-US"; a locale with an empty country gives
                        // "en-".
                        String strLanguage = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
                        ConfigManager.getInstance().updateConfig("solnolia.language", strLanguage);
                    }

                    onAccountAdded(account, status, token);

                } else if (Action.LOGOUT.equals(action)) {
                    onAccountRemoved();

                } else if (Action.UPDATE_STATUS.equals(action)) {
                    ExtraStatus status = ExtraStatus.getExtra(intent);

                    onStatusUpdated(status);

                    // The flag is set after the status is handled, which stops further status
                    // requests.
                    mIsRequestLoginStatus = true;

                } else if (Action.UPDATE_ACCOUNT.equals(action)) {
                    ExtraAccount account = ExtraAccount.getExtra(intent);

                    // Same backendMode mapping as for LOGIN, applied before onUserInfoChanged
                    // notifies the listener.
                    String mode = "st";
                    if ("QA".equalsIgnoreCase(account.backendMode)) {
                        mode = "qa";
                    } else if ("ST".equalsIgnoreCase(account.backendMode)) {
                        mode = "st";
                    } else {
                        mode = "op";
                    }
                    ConfigManager.getInstance().updateConfig("solnolia.use.mode", mode);

                    Locale currentLocale = LanguageManager.getInstance().getCurrentLocale();
                    if (currentLocale != null) {
                        String strLanguage = currentLocale.getLanguage() + "-" + currentLocale.getCountry();
                        ConfigManager.getInstance().updateConfig("solnolia.language", strLanguage);
                    }

                    onUserInfoChanged(account);

                } else if (Action.UPDATE_TOKEN.equals(action)) {
                    ExtraToken token = ExtraToken.getExtra(intent);

                    onTokenUpdated(token);

                } else if (Action.REFRESH_TOKEN_RES.equals(action)) {
                    ExtraResult result = ExtraResult.getExtra(intent);

                    onRefreshResult(result);

                } else if (Action.LOGIN_STATUS_RES.equals(action)) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "LOGIN_STATUS_RES isLogin: "+intent.getBooleanExtra("isLogin", false));
                    }

                    // The isLogin extra is only logged. This reply only stops further requests;
                    // the status itself arrives through LOGIN, LOGOUT or UPDATE_STATUS.
                    mIsRequestLoginStatus = true;

                }
            }
        }
    };
}
