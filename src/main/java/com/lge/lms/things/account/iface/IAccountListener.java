package com.lge.lms.things.account.iface;

import com.lge.lms.things.model.ThingsModel;

/**
 * Receives account events for one account type; the handler calls it from service callbacks and
 * from the expired-token and updated-terms setters.
 */
public abstract interface IAccountListener
{
    public abstract void onAccountInfoChanged(ThingsModel.AccountType accountType);

    public abstract void onLoginStatusChanged(ThingsModel.AccountType accountType, ThingsModel.AccountStatus accountStatus);

    public abstract void onTokenExpired(ThingsModel.AccountType accountType);

    public abstract void onTokenUpdated(ThingsModel.AccountType accountType);
}
