package com.misalor.nuts.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URISyntaxException;

/**
 * Intents the app sends and receives.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /** False for a missing intent or one whose extras cannot be read (a foreign or broken parcel). */
    public static boolean validateIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        try {
            intent.hasExtra("");
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Broadcasts inside this app only. */
    public static void sendBrodcast(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Opens web (http, https) and intent: links; true when it took the link, false for other links
     * (the app's own schemes) and for links nothing can open.
     */
    public static boolean goIntentUrl(Context context, String url) {
        if (url == null) {
            return false;
        }
        Intent intent;
        try {
            if (url.startsWith("intent:")) {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } else if (url.startsWith("http://") || url.startsWith("https://")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            } else {
                return false;
            }
        } catch (URISyntaxException e) {
            return false;
        }
        return start(context, intent);
    }

    /** Starts the voice assistant; false when it is not there. */
    public static boolean actionGoogleAssistant(Context context) {
        return start(context, new Intent(Intent.ACTION_VOICE_COMMAND));
    }

    private static boolean start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
