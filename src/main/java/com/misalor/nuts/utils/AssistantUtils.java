package com.misalor.nuts.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The voice assistant (Google Assistant) link of the app.
 */
public final class AssistantUtils {
    static final String ASSISTANT_PACKAGE = "com.google.android.apps.googleassistant";

    private AssistantUtils() {
    }

    /** Offered where the hidden menu forces it, or else where the configuration offers the assistant. */
    public static boolean isSupportVoiceAssistant(Context context) {
        if (FeatureUtils.forceFeaturing(context)) {
            return InjectorUtils.getPublicSharedPreference(context).getBoolean("forceGoogleAssistant", false);
        }
        return InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().googleAssistantYn();
    }

    public static boolean isAssistantInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(ASSISTANT_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the store page of the assistant app. */
    public static void showInstallGuideDialog(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ASSISTANT_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
