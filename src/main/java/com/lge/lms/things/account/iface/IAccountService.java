package com.lge.lms.things.account.iface;

import android.app.Activity;
import android.content.Context;

import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;

/**
 * Account back end; initialize must run before other calls, since the handler reads its context
 * from it.
 */
public abstract interface IAccountService
{
    public abstract String getAccessToken();

    public abstract ThingsAccount getAccount();

    public abstract void initialize(Context context, IAccountListener accountListener);

    public abstract boolean isLogin();

    public abstract void login(Activity activity, int requestCode);

    public abstract void login(ControlHandler controlHandler);

    public abstract void logout(Activity activity, int requestCode);

    public abstract void logout(ControlHandler controlHandler);

    public abstract void revokeToken();

    /**
     * Only marks the state; the listener hears LOGIN turn into EXPIRED_TOKEN, and a later login
     * starts a token update.
     */
    public abstract void setExpiredToken();

    public abstract void setUpdatedTerm();

    public abstract void terminate();
}
