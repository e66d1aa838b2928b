package com.lge.lms.things.account.lgaccount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lge.common.CLog;
import com.lge.lgaccount.client.LGAccountClientIF;
import com.lge.lms.R;
import com.lge.lms.things.account.iface.IAccountListener;
import com.lge.lms.things.account.iface.IAccountService;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.util.ConfigManager;

public class LGAccountHandler
        implements IAccountService
{
    /**
     * Placeholders until initialize reads the real values from string resources; they are static,
     * so a second handler instance overwrites them.
     */
    public static String sApplicationId = "YOUR_APP_ID";
    public static String sApplicationKey = "YOUR_APP_KEY";
    public static String sApplicationSecret = "YOUR_APP_SECRET";
    public static final String SERVICE_CODE = "SVC202";
    public static final String TAG = LGAccountHandler.class.getSimpleName();
    private Context mContext = null;
    private IAccountListener mIAccountListener = null;
    private boolean mIsExpiredToken = false;
    private boolean mIsUpdatedTerm = false;

    /**
     * Bridges service callbacks into this handler; each clears the matching flags before
     * refreshing so getAccountStatus reports fresh state.
     */
    private LGAccountService.ILGAccountService mILGAccountService = new LGAccountService.ILGAccountService()
    {
        public void onLGAccountAdded()
        {
            if (CLog.sIsEnabled) {
                CLog.d(LGAccountHandler.TAG, "onLGAccountAdded");
            }
            LGAccountHandler.this.mIsExpiredToken = false;
            LGAccountHandler.this.mIsUpdatedTerm = false;

            // Status must be refreshed first, because the status reported below is read through
            // isLogin.
            LGAccountHandler.this.updateStatusInternal();
            LGAccountHandler.this.updateUserInternal();
            LGAccountHandler.this.updateTokenInternal();
            if (LGAccountHandler.this.mIAccountListener != null) {
                LGAccountHandler.this.mIAccountListener.onLoginStatusChanged(ThingsModel.AccountType.LGACCOUNT, LGAccountHandler.this.getAccountStatus());
            }
        }

        public void onLGAccountRemoved()
        {
            if (CLog.sIsEnabled) {
                CLog.d(LGAccountHandler.TAG, "onLGAccountRemoved");
            }
            LGAccountHandler.this.mIsExpiredToken = false;
            LGAccountHandler.this.mIsUpdatedTerm = false;

            // Only the cache is dropped; the next getStatus call queries the client again, so the
            // status reported below comes from the client, not from null.
            LGAccountHandler.this.clearStatus();
            LGAccountHandler.this.clearToken();
            LGAccountHandler.this.clearUser();
            if (LGAccountHandler.this.mIAccountListener != null) {
                LGAccountHandler.this.mIAccountListener.onLoginStatusChanged(ThingsModel.AccountType.LGACCOUNT, LGAccountHandler.this.getAccountStatus());
            }
        }

        public void onTokenUpdated()
        {
            if (CLog.sIsEnabled) {
                CLog.d(LGAccountHandler.TAG, "onTokenUpdated");
            }
            LGAccountHandler.this.mIsExpiredToken = false;

            LGAccountHandler.this.updateTokenInternal();
            if (LGAccountHandler.this.mIAccountListener != null) {
                LGAccountHandler.this.mIAccountListener.onTokenUpdated(ThingsModel.AccountType.LGACCOUNT);
            }
        }

        public void onTosUpdated()
        {
            if (CLog.sIsEnabled) {
                CLog.d(LGAccountHandler.TAG, "onTosUpdated");
            }
            // Terms were accepted, so the updated-terms flag clears, but no listener event is
            // sent.
            LGAccountHandler.this.mIsUpdatedTerm = false;
        }

        public void onUserInfoChanged()
        {
            if (CLog.sIsEnabled) {
                CLog.d(LGAccountHandler.TAG, "onUserInfoChanged");
            }
            LGAccountHandler.this.mIsExpiredToken = false;
            LGAccountHandler.this.mIsUpdatedTerm = false;

            // The token is refreshed before the user info, the reverse of onLGAccountAdded;
            // neither refresh touches the cached status.
            LGAccountHandler.this.updateTokenInternal();
            LGAccountHandler.this.updateUserInternal();
            if (LGAccountHandler.this.mIAccountListener != null) {
                LGAccountHandler.this.mIAccountListener.onAccountInfoChanged(ThingsModel.AccountType.LGACCOUNT);
            }
        }
    };
    private LGAccountClientIF.Status mStatus = null;
    private LGAccountClientIF.User mUser = null;
    LGAccountClientIF.Token mToken = null;

    private void addAccount(Activity activity, int requestCode)
    {
        try
        {
            Intent intent = new Intent("com.lge.lgaccount.client.action.ADD_ACCOUNT");
            intent.setPackage(this.mContext.getPackageName());
            intent.putExtra("com.lge.lgaccount.client.extra.app_id", sApplicationId);
            // Access point is 1 only when the configured mode is exactly "qa"; any other value,
            // null included, gives 0.
            intent.putExtra("com.lge.lgaccount.client.extra.access_point", "qa".equals(ConfigManager.getInstance().getConfig().solnoliaUseMode) ? 1 : 0);
            if (activity != null)
                activity.startActivityForResult(intent, requestCode);
            else {
                // With no activity there is no result callback; the call starts from the
                // application context, which needs the new-task flag.
                intent.setFlags(268435456);
                this.mContext.startActivity(intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void clearStatus()
    {
        this.mStatus = null;
    }

    private void clearToken()
    {
        this.mToken = null;
    }

    private void clearUser()
    {
        this.mUser = null;
    }

    /**
     * Expired token outranks updated terms when both flags are set; with no sign-in, both flags
     * are ignored and LOGOUT is returned.
     */
    private ThingsModel.AccountStatus getAccountStatus()
    {
        if (isLogin()) { if (this.mIsExpiredToken) return ThingsModel.AccountStatus.EXPIRED_TOKEN;
        if (this.mIsUpdatedTerm) return ThingsModel.AccountStatus.UPDATED_TERM;

        return ThingsModel.AccountStatus.LOGIN; }

        return ThingsModel.AccountStatus.LOGOUT;
    }

    /**
     * Lazy cache: a null field means "query the client again", so a failing client is retried on
     * every call and may still return null.
     */
    private LGAccountClientIF.Status getStatus()
    {
        if (this.mStatus == null) {
            updateStatusInternal();
        }
        return this.mStatus;
    }

    private LGAccountClientIF.Token getToken()
    {
        if (this.mToken == null) {
            updateTokenInternal();
        }
        return this.mToken;
    }

    private LGAccountClientIF.User getUser()
    {
        if (this.mUser == null) {
            updateUserInternal();
        }
        return this.mUser;
    }

    private void removeAccount(Activity activity, int requestCode)
    {
        try
        {
            Intent intent = new Intent("com.lge.lgaccount.client.action.REMOVE_ACCOUNT");
            intent.setPackage(this.mContext.getPackageName());
            intent.putExtra("com.lge.lgaccount.client.extra.app_id", sApplicationId);
            if (activity != null)
                activity.startActivityForResult(intent, requestCode);
            else {
                intent.setFlags(268435456);
                this.mContext.startActivity(intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void showTos()
    {
        try
        {
            Intent intent = new Intent("com.lge.lgaccount.client.action.SHOW_TOS");
            intent.setPackage(this.mContext.getPackageName());
            intent.putExtra("com.lge.lgaccount.client.extra.SERVICE_CODE", "SVC202");
            // Unlike the other launchers, this gets no new-task flag and has no activity path, and
            // it takes the service code from a string literal, not from SERVICE_CODE.
            this.mContext.startActivity(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Exceptions are only logged and the previous value stays, so a failed refresh leaves stale
     * status rather than null.
     */
    private void updateStatusInternal()
    {
        try
        {
            this.mStatus = LGAccountClientIF.getStatus(this.mContext, sApplicationId);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void updateToken(Activity activity, int requestCode)
    {
        try
        {
            Intent intent = new Intent("com.lge.lgaccount.client.action.UPDATE_TOKEN");
            intent.setPackage(this.mContext.getPackageName());
            intent.putExtra("com.lge.lgaccount.client.extra.app_id", sApplicationId);
            if (activity != null)
                activity.startActivityForResult(intent, requestCode);
            else {
                intent.setFlags(268435456);
                this.mContext.startActivity(intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void updateTokenInternal()
    {
        try
        {
            // Only the token lookup passes the secret; the status and user lookups take the app id
            // alone.
            this.mToken = LGAccountClientIF.getToken(this.mContext, sApplicationId,
                    sApplicationSecret);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void updateTos(Activity activity, int requestCode)
    {
        try
        {
            Intent intent = new Intent("com.lge.lgaccount.client.action.UPDATE_TOS");
            intent.setPackage(this.mContext.getPackageName());
            intent.putExtra("com.lge.lgaccount.client.extra.app_id", sApplicationId);
            if (activity != null)
                activity.startActivityForResult(intent, requestCode);
            else {
                intent.setFlags(268435456);
                this.mContext.startActivity(intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    private void updateUserInternal()
    {
        try
        {
            this.mUser = LGAccountClientIF.getUser(this.mContext, sApplicationId);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Returns null when signed out or when no token can be read; it does not check
     * mIsExpiredToken, so an expired token may still be returned.
     */
    public String getAccessToken()
    {
        if (!isLogin()) {
            return null;
        }
        LGAccountClientIF.Token token = getToken();
        if (token != null) return token.token;
        return null;
    }

    /**
     * A signed-in account whose user info cannot be read is reported as LOGOUT with all fields
     * null.
     */
    public ThingsAccount getAccount()
    {
        if (isLogin()) {
            LGAccountClientIF.User user = getUser();
            if (user != null)
                return new ThingsAccount(ThingsModel.AccountType.LGACCOUNT, getAccountStatus(), user.userNo, user.userId, user.displayName, user.userName, user.countryCode, user.userType);
        }

        return new ThingsAccount(ThingsModel.AccountType.LGACCOUNT, ThingsModel.AccountStatus.LOGOUT, null, null, null, null, null, null);
    }

    /**
     * Reset the flags and caches so state from a previous session is not reused; the listener is
     * installed last, once the fields are ready.
     */
    public synchronized void initialize(Context context, IAccountListener accountListener)
    {
        sApplicationId = context.getString(R.string.lgaccount_app_id);
        sApplicationKey = context.getString(R.string.lgaccount_app_key);
        sApplicationSecret = context.getString(R.string.lgaccount_app_secret);

        this.mContext = context;
        this.mIAccountListener = accountListener;
        this.mIsExpiredToken = false;
        this.mIsUpdatedTerm = false;
        clearToken();
        clearStatus();
        clearUser();
        LGAccountService.setListener(this.mILGAccountService);
    }

    public boolean isLogin()
    {
        LGAccountClientIF.Status status = getStatus();
        // The null check is redundant with the equality test but makes it plain that an unread
        // status counts as signed out.
        return (status != null) && (status == LGAccountClientIF.Status.SIGNED_IN);
    }

    /**
     * Signed in and neither flag set, this still starts the add-account flow.
     */
    public void login(Activity activity, int requestCode)
    {
        if (isLogin()) {
            if (this.mIsExpiredToken) { updateToken(activity, requestCode); return; }
            if (this.mIsUpdatedTerm) { updateTos(activity, requestCode); return; }
        }
        addAccount(activity, requestCode);
    }

    /**
     * Same decision as the activity overload, started without an activity, so no request code is
     * delivered (-1).
     */
    public void login(ControlHandler controlHandler)
    {
        try
        {
            // 1: add account, 3: update token, 4: update terms of service
            int action = 1;
            if (isLogin()) {
                if (this.mIsExpiredToken) { action = 3; }
                else if (this.mIsUpdatedTerm) { action = 4; }
            }
            if (action == 1) addAccount(null, -1);
            else if (action == 3) updateToken(null, -1);
            else if (action == 4) updateTos(null, -1);
        }
        finally {
            // Reports SUCCESS even if launching failed, because the launch helpers swallow their
            // exceptions.
            if (controlHandler != null)
                controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
        }
    }

    public void logout(Activity activity, int requestCode)
    {
        removeAccount(activity, requestCode);
    }

    public void logout(ControlHandler controlHandler)
    {
        removeAccount(null, -1);
        if (controlHandler != null)
            controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
    }

    /**
     * Runs the token-update flow rather than revoking anything locally; cached token and flags are
     * left unchanged.
     */
    public void revokeToken()
    {
        if (!isLogin()) return;

        updateToken(null, -1);
    }

    public void setExpiredToken()
    {
        // Idempotent: repeated calls notify the listener once, and calls while signed out are
        // ignored.
        if ((!isLogin()) || (this.mIsExpiredToken)) return;

        this.mIsExpiredToken = true;
        if (this.mIAccountListener != null)
            this.mIAccountListener.onLoginStatusChanged(ThingsModel.AccountType.LGACCOUNT, getAccountStatus());
    }

    public void setUpdatedTerm()
    {
        if ((!isLogin()) || (this.mIsUpdatedTerm)) return;

        this.mIsUpdatedTerm = true;
        if (this.mIAccountListener != null)
            this.mIAccountListener.onLoginStatusChanged(ThingsModel.AccountType.LGACCOUNT, getAccountStatus());
    }

    /**
     * Detaching the static listener first stops callbacks from reaching a handler whose context is
     * already null; the cached fields are kept.
     */
    public synchronized void terminate()
    {
        LGAccountService.setListener(null);

        this.mContext = null;
        this.mIAccountListener = null;
    }
}
