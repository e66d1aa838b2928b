package com.lge.lms.things.account;

import android.app.Activity;
import android.content.Context;

import com.lge.common.CLog;
import com.lge.lms.things.account.iface.IAccountListener;
import com.lge.lms.things.account.iface.IAccountService;
import com.lge.lms.things.account.thinqaccount.SolnoliaAccountHandler;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsModel.AccountStatus;
import com.lge.lms.things.model.ThingsModel.AccountType;
import com.lge.lms.things.model.ThingsModel.ControlReason;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map.Entry;

/**
 * Process-wide facade that routes each AccountType to its IAccountService and relays service
 * events to registered IAccountManager listeners.
 */
public class AccountManager {
    public static final String TAG = "AccountManager";
    /**
     * Built eagerly when the class loads, so the service table is already filled before any caller
     * can reach getInstance().
     */
    private static AccountManager sInstance = new AccountManager();
    /**
     * Single listener passed to every service in initialize(). Each callback fans out to all
     * registered listeners while holding the mListenerTable lock. Register and unregister from
     * another thread block until the loop ends. Calls on the same thread re-enter the lock.
     */
    private IAccountListener mIThingsListener = new IAccountListener() {

        @Override
        public void onLoginStatusChanged(AccountType accountType, AccountStatus accountStatus) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType + ", accountStatus: " + accountStatus);
            synchronized (mListenerTable) {
                for (IAccountManager listener : new ArrayList<IAccountManager>(mListenerTable.values())) {
                    listener.onLoginStatusChanged(accountType, accountStatus);
                }
            }
        }

        @Override
        public void onAccountInfoChanged(AccountType accountType) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "onAccountInfoChanged accountType: " + accountType);
            synchronized (mListenerTable) {
                for (IAccountManager listener : new ArrayList<IAccountManager>(mListenerTable.values())) {
                    listener.onAccountInfoChanged(accountType);
                }
            }
        }

        @Override
        public void onTokenUpdated(AccountType accountType) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "onTokenUpdated accountType: " + accountType);
            synchronized (mListenerTable) {
                for (IAccountManager listener : new ArrayList<IAccountManager>(mListenerTable.values())) {
                    listener.onTokenUpdated(accountType);
                }
            }
        }

        @Override
        public void onTokenExpired(AccountType accountType) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "onTokenExpired accountType: " + accountType);
            synchronized (mListenerTable) {
                for (IAccountManager listener : new ArrayList<IAccountManager>(mListenerTable.values())) {
                    listener.onTokenExpired(accountType);
                }
            }
        }
    };

    /**
     * Listeners are keyed by hashCode(). Registering a second listener with an equal hashCode
     * replaces the first. Unregistering removes whatever entry holds that hash.
     */
    private Hashtable<Integer, IAccountManager> mListenerTable = new Hashtable<Integer, IAccountManager>();
    /**
     * Written only by initServiceTable() in the constructor, so later reads and iteration need no
     * extra locking.
     */
    private Hashtable<AccountType, IAccountService> mServiceTable = new Hashtable<AccountType, IAccountService>();

    private AccountManager() {
        initServiceTable();
    }

    public static AccountManager getInstance() {
        return sInstance;
    }

    private IAccountService getService(AccountType accountType) {
        return mServiceTable.get(accountType);
    }

    private void initServiceTable() {
        // SOLNOLIA is the only account type handled; every other AccountType resolves to no service.
        mServiceTable.put(AccountType.SOLNOLIA, new SolnoliaAccountHandler());
    }

    public String getAccessToken(AccountType accountType) {
        IAccountService service = getService(accountType);
        String resultToken = null;
        if (service != null) {
            resultToken = service.getAccessToken();
        }

        if (CLog.sIsEnabled)
            CLog.d(TAG, "getAccessToken accountType: " + accountType + " , result: " + (resultToken != null ? "<token>" : null));

        return resultToken;
    }

    public ThingsAccount getAccount(AccountType accountType) {
        IAccountService service = getService(accountType);
        ThingsAccount resultAccount = null;

        if (service != null) {
            resultAccount = service.getAccount();
        }

        if (CLog.sIsEnabled)
            CLog.d(TAG, "getAccount accountType: " + accountType + ", result: " + resultAccount);

        return resultAccount;
    }

    /**
     * Get account informations from all of accounts
     * @return list of {@link ThingsAccount}
     */
    public List<ThingsAccount> getAccounts() {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "getAccounts");

        List<ThingsAccount> accountList = new ArrayList<ThingsAccount>();

        for (IAccountService service : mServiceTable.values()) {
            accountList.add(service.getAccount());
        }

        return accountList;
    }

    /**
     * Must run before the services can report events, because this is where they receive
     * mIThingsListener.
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "initialize context: " + context);

        for (Entry<AccountType, IAccountService> entry : mServiceTable.entrySet()) {
            entry.getValue().initialize(context, mIThingsListener);
        }
    }

    public boolean isLogin(AccountType accountType) {
        IAccountService service = getService(accountType);
        boolean isLogin = false;

        if (service != null) {
            isLogin = service.isLogin();
        }

        if (CLog.sIsEnabled)
            CLog.d(TAG, "isLogin accountType: " + accountType + ", result: " + isLogin);

        return isLogin;
    }

    /**
     * The handler is always completed. With no service for the type, it finishes at once with
     * ControlReason.UNKNOWN, so the caller never waits forever. A null handler is accepted.
     */
    public void login(ControlHandler controlHandler, AccountType accountType) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "login accountType: " + accountType);

        IAccountService service = getService(accountType);

        if (service != null) {
            service.login(controlHandler);
        } else {
            if (controlHandler != null)
                controlHandler.finish(ControlReason.UNKNOWN);
        }
    }

    /**
     * Same completion rule as login(ControlHandler, AccountType): with no service, the handler
     * finishes with UNKNOWN.
     */
    public void logout(ControlHandler controlHandler, AccountType accountType) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "logout accountType: " + accountType);

        IAccountService service = getService(accountType);

        if (service != null) {
            service.logout(controlHandler);
        } else {
            if (controlHandler != null)
                controlHandler.finish(ControlReason.UNKNOWN);
        }
    }

    /**
     * A null listener is ignored with a warning.
     */
    public void registerListener(IAccountManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled)
            CLog.d(TAG, "registerListener: " + listener.hashCode());

        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void revokeToken(AccountType accountType) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "revokeToken accountType: " + accountType);

        IAccountService service = getService(accountType);

        if (service != null) {
            service.revokeToken();
        }
    }

    public void setExpiredToken(AccountType accountType) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "setExpiredToken accountType: " + accountType);

        IAccountService service = getService(accountType);

        if (service != null) {
            service.setExpiredToken();
        }
    }

    public void setUpdatedTerm(AccountType accountType) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "setUpdatedTerm accountType: " + accountType);


        IAccountService service = getService(accountType);

        if (service != null) {
            service.setUpdatedTerm();
        }
    }

    public void terminate() {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "terminate");

        for (IAccountService service : mServiceTable.values()) {
            service.terminate();
        }
    }

    /**
     * Removal is by hashCode(), the same key used in registerListener. An unknown listener only
     * logs a warning.
     */
    public void unregisterListener(IAccountManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled)
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());

        synchronized (mListenerTable) {
            IAccountManager removedListener = mListenerTable.remove(listener.hashCode());
            if (removedListener == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    /**
     * Activity-based variant. With no service for the type it does nothing and gives no callback,
     * unlike the ControlHandler overload.
     */
    public void login(AccountType accountType, Activity activity , int requestCode) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "login accountType: " + accountType);

        IAccountService service = getService(accountType);

        if (service != null) {
            service.login(activity, requestCode);
        }
    }

    /**
     * Does nothing when the type has no service.
     */
    public void logout(AccountType accountType, Activity activity, int requestCode) {
        if (CLog.sIsEnabled)
            CLog.d(TAG, "logout accountType: " + accountType);

        IAccountService service = getService(accountType);

        if (service != null) {
            service.logout(activity, requestCode);
        }
    }

    /**
     * Callbacks arrive on whichever thread the account service raises the event, while the
     * manager's listener lock is held.
     */
    public interface IAccountManager {
        public void onLoginStatusChanged(AccountType accountType, AccountStatus accountStatus);

        public void onAccountInfoChanged(AccountType accountType);

        public void onTokenUpdated(AccountType accountType);

        public void onTokenExpired(AccountType accountType);
    }

}
