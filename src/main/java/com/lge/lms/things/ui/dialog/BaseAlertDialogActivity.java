package com.lge.lms.things.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.lge.common.CLog;

/**
 * The window of DialogManager.startBasePopup: an alert with the title, message and buttons of the
 * intent's extras, and with TYPE_CHECKBOX a check box. Each answer goes back to DialogManager
 * under the popup's id, and the activity ends with the dialog.
 */
public class BaseAlertDialogActivity extends Activity {
    private static final String TAG = "BaseAlertDialogActivity";

    private String mId = null;
    private AlertDialog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mId = intent.getStringExtra(DialogManager.EXTRA_ID);
        // Without a type extra the popup is TYPE_BASE.
        int type = intent.getIntExtra(DialogManager.EXTRA_TYPE, DialogManager.TYPE_BASE);
        if (CLog.sIsEnabled) CLog.d(TAG, "onCreate id: " + mId + ", type: " + type);

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(intent.getStringExtra(DialogManager.EXTRA_TITLE))
                .setMessage(intent.getStringExtra(DialogManager.EXTRA_MESSAGE));

        final CheckBox checkBox;
        String checkboxText = intent.getStringExtra(DialogManager.EXTRA_CHECKBOX);
        // A check box is shown only for TYPE_CHECKBOX with a text. Without the text, the popup and
        // its results are those of a plain popup.
        if (type == DialogManager.TYPE_CHECKBOX && checkboxText != null) {
            checkBox = new CheckBox(this);
            checkBox.setText(checkboxText);
            builder.setView(checkBox);
        } else {
            checkBox = null;
        }

        String ok = intent.getStringExtra(DialogManager.EXTRA_OK);
        // A button whose text extra is missing is left out. With neither text, the popup closes
        // only by back or an outside tap.
        if (ok != null) {
            builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // When there is a check box, its state goes back with the answer.
                    if (checkBox != null) DialogManager.getInstance().onResultOkWithChecked(mId, checkBox.isChecked());
                    else DialogManager.getInstance().onResultOk(mId);
                }
            });
        }
        String cancel = intent.getStringExtra(DialogManager.EXTRA_CANCEL);
        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (checkBox != null) DialogManager.getInstance().onResultCancelWithChecked(mId, checkBox.isChecked());
                    else DialogManager.getInstance().onResultCancel(mId);
                }
            });
        }
        // A button press also dismisses the dialog. DialogManager then hears
        // onResultOk/onResultCancel first and onDismiss after it.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                DialogManager.getInstance().onDismiss(mId);
                finish();
            }
        });

        mDialog = builder.create();
        mDialog.show();
        // DialogManager is handed the dialog only after show, so the dialog it holds is already on
        // screen.
        DialogManager.getInstance().onShow(mId, mDialog);
    }

    @Override
    protected void onDestroy() {
        // The dialog's window belongs to this activity, so it is closed here if the activity ends
        // first. That dismissal still runs the dismiss listener.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
