package com.lge.lms.things.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.lge.common.CLog;
import com.lge.lms.external.util.ActivityManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.things.ui.notification.NotificationManager;

import java.util.Hashtable;
import java.util.List;

/**
 * Process-wide singleton that tracks open alert dialogs by caller-chosen id and routes their
 * results back to the registered IAlertDialogResult.
 */
public class DialogManager {
    public static final String TAG = DialogManager.class.getSimpleName();
    private static DialogManager sInstance = new DialogManager();

    private Context mContext = null;
    private Hashtable<String, AlertDialogManagerInfo> mInfoTable = new Hashtable<>();
    private Hashtable<String, AlertDialogManagerInfo> mDismissingTable = new Hashtable<>();

    static final String EXTRA_ID = "_id";
    static final String EXTRA_TYPE = "_type";
    static final String EXTRA_TITLE = "_title";
    static final String EXTRA_MESSAGE = "_message";
    static final String EXTRA_OK = "_ok";
    static final String EXTRA_CANCEL = "_cancel";
    static final String EXTRA_CHECKBOX = "_checkbox";
    static final String EXTRA_PERMISSION = "_permission";

    public static final int TYPE_BASE = 1;
    public static final int TYPE_CHECKBOX = 2;
    public static final int TYPE_PERMISSION = 3;

    /**
     * Packages whose resumed state lets isMakeDialog return true for a non-system caller.
     */
    private static final String[] SOLNOLIA_PACKAGES = {
            "com.misalor.nuts"
            ,"com.lge.lms.testapp"
    };

    public class AlertDialogManagerInfo {
        public String id = null;
        public IAlertDialogResult iResult = null;
        public AlertDialog dialog = null;
    }

    public interface IAlertDialogResult {
        void onResultOk(boolean checked);
        void onResultCancel(boolean checked);
        void onDismiss();
    }

    public static DialogManager getInstance() {
        return sInstance;
    }

    private DialogManager() {}

    /**
     * True when running as the system uid, or when any listed package is currently resumed; the
     * first match wins.
     */
    private boolean isMakeDialog() {
        if (ExternalUtils.isSystemUid(mContext)) {
            return true;
        }

        List<String> resumePkgs = ActivityManager.getInstance().getResumedPackages();

        for (String pkg : SOLNOLIA_PACKAGES) {
            if (resumePkgs.contains(pkg)) {
                if (CLog.sIsEnabled) CLog.d(TAG, "isMakeDialog: " + pkg);
                return true;
            }
        }

        return false;
    }

    public synchronized void cancelBasePopup(String id) {
        if (CLog.sIsEnabled) CLog.d(TAG, "cancelBasePopup id: " + id);

        AlertDialogManagerInfo info = mInfoTable.get(id);

        if (info != null) {
            AlertDialog dialog = info.dialog;

            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    public synchronized void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
        mContext = context;
        mInfoTable.clear();
        mDismissingTable.clear();
    }

    /**
     * Removes the entry before notifying, so later result calls for the same id find nothing and
     * do nothing. A dialog replaced by a popup with the same id is dismissed from its own entry.
     */
    void onDismiss(String id) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onDismiss id: " + id);

        AlertDialogManagerInfo info = mDismissingTable.remove(id);
        if (info == null) {
            info = mInfoTable.remove(id);
        }

        if (info != null) {
            IAlertDialogResult iResult = info.iResult;
            if (iResult != null) {
                iResult.onDismiss();
            }
        }
    }

    /**
     * Not synchronized, unlike the public methods; these rely on the Hashtable's own per-call
     * locking.
     */
    void onResultCancel(String id) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onResultCancel id: " + id);

        AlertDialogManagerInfo info = mInfoTable.get(id);

        if (info != null) {
            IAlertDialogResult iResult = info.iResult;

            if (iResult != null) {
                iResult.onResultCancel(false);
            }
        }
    }

    void onResultCancelWithChecked(String id, boolean isChecked) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onResultCancelWithChecked id: " + id);

        AlertDialogManagerInfo info = mInfoTable.get(id);

        if (info != null) {
            IAlertDialogResult iResult = info.iResult;

            if (iResult != null) {
                iResult.onResultCancel(isChecked);
            }
        }
    }

    void onResultOk(String id) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onResultOk id: " + id);

        AlertDialogManagerInfo info = mInfoTable.get(id);

        if (info != null) {
            IAlertDialogResult iResult = info.iResult;

            if (iResult != null) {
                iResult.onResultOk(false);
            }
        }
    }

    void onResultOkWithChecked(String id, boolean isChecked) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onResultOkWithChecked id: " + id);

        AlertDialogManagerInfo info = mInfoTable.get(id);

        if (info != null) {
            IAlertDialogResult iResult = info.iResult;

            if (iResult != null) {
                iResult.onResultOk(isChecked);
            }
        }
    }

    /**
     * The dialog is stored only when a result listener was registered, so cancelBasePopup cannot
     * dismiss a popup started with a null iResult.
     */
    void onShow(String id, AlertDialog dialog) {
        if (CLog.sIsEnabled) CLog.d(TAG, "onShow id: " + id);

        AlertDialogManagerInfo info  = mInfoTable.get(id);

        if (info != null) {
            IAlertDialogResult iResult = info.iResult;

            if (iResult != null) {
                info.dialog = dialog;
            }
        }
    }

    /**
     * A repeated id first dismisses the existing dialog, then the new entry overwrites it in the
     * table; the old entry's onDismiss is routed to the old entry and leaves the new one in place.
     */
    public synchronized void startBasePopup(String id, int type, String title, String message, String onGoingMessage, String ok, String cancel, String checkbox, String survey, Boolean isStatusBar, IAlertDialogResult iResult) {
        AlertDialogManagerInfo exists = mInfoTable.get(id);

        if (exists != null) {
            CLog.w(TAG, "startBasePopup duplicate id: " + id);
            if (exists.dialog != null) {
                mDismissingTable.put(id, exists);
            }
            cancelBasePopup(id);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startBasePopup id: " + id + ", type: " + type + ", title: " + title);
        }

        // Requires initialize to have set mContext; the activity reads the extras below under
        // these keys.
        Intent intent = new Intent(mContext, BaseAlertDialogActivity.class);

        // NEW_TASK is needed because mContext may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TYPE, type);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_OK, ok);
        intent.putExtra(EXTRA_CANCEL, cancel);
        intent.putExtra(EXTRA_CHECKBOX, checkbox);
        intent.putExtra(EXTRA_PERMISSION, survey);

        AlertDialogManagerInfo info = new AlertDialogManagerInfo();
        info.id = id;
        info.iResult = iResult;
        // Registered before the popup is launched so callbacks from the activity always find the
        // entry.
        mInfoTable.put(id, info);

        // Unboxed directly, so a null isStatusBar throws NullPointerException after the entry is
        // already registered.
        if (isStatusBar) {
            NotificationManager.getInstance().makeMediaShareNotification(title, onGoingMessage, intent, null);
        } else {
            try {
                mContext.startActivity(intent);
            } catch (Exception e) {
                // A failed launch leaves the entry in the table until terminate, initialize or a
                // later popup with the same id.
                CLog.exception(TAG, e);
            }
        }
    }

    public synchronized void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        mInfoTable.clear();
        mDismissingTable.clear();
    }
}
