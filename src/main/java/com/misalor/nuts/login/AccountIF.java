package com.misalor.nuts.login;

import android.content.Intent;

import com.lge.lms.things.account.thinqaccount.SolnoliaAccountIF;
import com.misalor.nuts.database.entities.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's side of the account broadcasts that the device layer (SolnoliaAccountHandler) reads.
 */
public final class AccountIF {
    private AccountIF() {
    }

    /** The intents that tell the device layer who is signed in: a login with account and token, or a logout. */
    public static List<Intent> createStatusIntent(User user) {
        List<Intent> intents = new ArrayList<>();
        // No user means signed out: a single LOGOUT intent carrying no account data.
        if (user == null) {
            intents.add(new Intent(SolnoliaAccountIF.Action.LOGOUT));
            return intents;
        }
        Intent login = new Intent(SolnoliaAccountIF.Action.LOGIN);
        SolnoliaAccountIF.ExtraAccount.setExtra(login, user.userNo, user.userId, user.displayName, user.userName,
                user.countryCode, user.accountType, null, user.displayEmail);
        SolnoliaAccountIF.ExtraStatus.setExtra(login, SolnoliaAccountIF.ExtraStatus.LOGIN);
        // the handler compares the expiry with System.currentTimeMillis(): epoch milliseconds
        SolnoliaAccountIF.ExtraToken.setExtra(login, user.accessToken, user.tokenExpiredAt);
        intents.add(login);
        return intents;
    }
}
