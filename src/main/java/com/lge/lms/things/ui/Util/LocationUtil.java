package com.lge.lms.things.ui.Util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lge.common.CBuild;
import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.util.LmsUtil;

/**
 * Shows at most one "turn on location" prompt at a time, tracked in a static field shared across
 * all callers.
 */
public class LocationUtil {

    public static final String TAG = LocationUtil.class.getSimpleName();

    private static AlertDialog sLocationEnableDialog = null;

    /**
     * A null listener makes cancel and Back only dismiss the dialog; a given listener replaces
     * that dismissal and then has to dismiss the dialog itself.
     */
    public static void checkAndShowLocationEnable(final Context context, DialogInterface.OnClickListener listener) {
        if (context == null) {
            CLog.w(TAG, "checkAndShowLocationEnable context is null");
            return;
        }

        // Any earlier prompt is closed first, even when this call then shows nothing, so two
        // prompts never stack.
        if (sLocationEnableDialog != null) {
            sLocationEnableDialog.dismiss();
            sLocationEnableDialog = null;
        }

        // LGE builds on Android P or later skip the check and never show the prompt.
        if (CBuild.isLGE() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        if (!LmsUtil.isLocationEnabled(context)) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkAndShowLocationEnable show dialog");
            }

            try {
                View view = LayoutInflater.from(context).inflate(R.layout.common_dialog, null);
                LinearLayout cmdTitle = view.findViewById(R.id.cmd_ll_title);
                // Title area is fixed at 20 dp wide and fills the parent's height.
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams((int) ResourceUtil.dpToPx(context, 20.0f), ViewGroup.LayoutParams.MATCH_PARENT);
                cmdTitle.setLayoutParams(params);

                TextView messageTextView = view.findViewById(R.id.cmd_tv_message);
                String messageText = context.getString(R.string.sp_tv_register_location_agree_NORMAL);
                messageTextView.setText(messageText);
                messageTextView.setContentDescription(messageText);

                final DialogInterface.OnClickListener clickListener = (listener == null) ? new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } : listener;

                sLocationEnableDialog =
                        new AlertDialog.Builder(context, R.style.LGThingsDialog).setView(view).setOnKeyListener(new DialogInterface.OnKeyListener() {
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Search key is consumed so it cannot act on the dialog.
                                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                    return true;
                                }
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    // Back runs the cancel action with which = 0; returning false
                                    // still lets the default Back handling cancel the dialog.
                                    clickListener.onClick(dialog, 0);
                                }
                                return false;
                            }
                        }).setPositiveButton(R.string.sp_com_register_setting_NORMAL, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            }
                        }).setNegativeButton(R.string.sp_com_register_cancel_NORMAL, clickListener).create();

                Window window = sLocationEnableDialog.getWindow();
                if (window != null) {
                    // Transparent window background so only the custom layout's own drawing shows.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                }
                sLocationEnableDialog.setCanceledOnTouchOutside(false);
                sLocationEnableDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears the static reference on every dismissal path so a later call does
                        // not dismiss a dialog that is already gone.
                        sLocationEnableDialog = null;
                    }
                });
                sLocationEnableDialog.show();
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        } else {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "checkAndShowLocationEnable locationEnabled");
            }
        }
    }
}
