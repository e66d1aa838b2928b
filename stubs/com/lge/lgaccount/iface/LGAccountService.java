package com.lge.lgaccount.iface;

import android.app.IntentService;
import android.content.Intent;

/**
 * Stand-in for the LG account app's client library (a sign-in service, not served by any
 * registry): the service that the account app calls when the account changes. With no account
 * app nothing calls it.
 */
public abstract class LGAccountService extends IntentService {
    public LGAccountService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
