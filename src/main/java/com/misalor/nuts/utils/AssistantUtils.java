package com.misalor.nuts.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.misalor.nuts.R;
import com.misalor.nuts.dialog.SolnoLiaDialog;

/**
 * The voice assistant (Google Assistant) link of the app.
 */
public final class AssistantUtils {
    static final String ASSISTANT_PACKAGE = "com.google.android.apps.googleassistant";

    private AssistantUtils() {
    }

    /** Offered where the hidden menu forces it, or else where the configuration offers the assistant. */
    public static boolean isSupportVoiceAssistant(Context context) {
        // In forced mode the "forceGoogleAssistant" preference alone decides, and it is false if
        // never set. The configuration is not consulted then.
        if (FeatureUtils.forceFeaturing(context)) {
            return InjectorUtils.getPublicSharedPreference(context).getBoolean("forceGoogleAssistant", false);
        }
        return InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().googleAssistantYn();
    }

    public static boolean isAssistantInstalled(Context context) {
        // Flag 0 asks for basic package info only. NameNotFoundException means the assistant is
        // not installed.
        try {
            context.getPackageManager().getPackageInfo(ASSISTANT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A dialog that offers the store page of the assistant app (shown by the caller). */
    public static SolnoLiaDialog showInstallGuideDialog(Context context) {
        // The install button opens the store page of ASSISTANT_PACKAGE; cancel only dismisses.
        return new SolnoLiaDialog.Builder(context)
                .setTitle(R.string.data_assistant_install_title)
                .setMessage(R.string.data_assistant_install_message)
                .setPositiveButton(R.string.data_assistant_install_button, (dialog, which) ->
                        IntentUtils.goIntentUrl(context, "https://play.google.com/store/apps/details?id=" + ASSISTANT_PACKAGE))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create();
    }
}
