package com.lge.lms.things.account.lgaccount;

import com.lge.common.CLog;

/**
 * Receives the account client's events and forwards them to one static listener, which the handler
 * registers in initialize.
 */
public class LGAccountService extends com.lge.lgaccount.iface.LGAccountService
{
    public static final String TAG = LGAccountService.class.getSimpleName();
    /**
     * Static because the system creates instances of this service class; only the most recent
     * setListener call takes effect.
     */
    private static ILGAccountService sILGAccountService = null;

    public LGAccountService() {
        super("LMS LGAccountService");
    }

    public static void setListener(ILGAccountService listener) {
        sILGAccountService = listener;
    }

    public boolean onLGAccountAdded() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onLGAccountAdded");
        }
        // Read into a local once so a concurrent setListener(null) cannot null it between the
        // check and the call.
        ILGAccountService listener = sILGAccountService;
        if (listener != null) {
            listener.onLGAccountAdded();
        }
        // Every callback returns false after forwarding; the meaning of the return value is set by
        // the base class.
        return false;
    }

    public boolean onLGAccountRemoved() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onLGAccountRemoved");
        }
        ILGAccountService listener = sILGAccountService;
        if (listener != null) {
            listener.onLGAccountRemoved();
        }
        return false;
    }

    public boolean onTokenUpdated() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onTokenUpdated");
        }
        ILGAccountService listener = sILGAccountService;
        if (listener != null) {
            listener.onTokenUpdated();
        }
        return false;
    }

    public boolean onTosUpdated() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onTosUpdated");
        }
        ILGAccountService listener = sILGAccountService;
        if (listener != null) {
            listener.onTosUpdated();
        }
        return false;
    }

    public boolean onUserInfoChanged() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onUserInfoChanged");
        }
        ILGAccountService listener = sILGAccountService;
        if (listener != null) {
            listener.onUserInfoChanged();
        }
        return false;
    }

    public static abstract interface ILGAccountService
    {
        public abstract void onLGAccountAdded();

        public abstract void onLGAccountRemoved();

        public abstract void onTokenUpdated();

        public abstract void onTosUpdated();

        public abstract void onUserInfoChanged();
    }
}
