package com.misalor.nuts.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.misalor.nuts.database.entities.ModelTypeInfo;
import com.misalor.nuts.ui.webview.SolnoLiaWebAction;

import java.net.URISyntaxException;

/**
 * Intents the app sends and receives.
 */
public final class IntentUtils {
    public static final String EXTRA_INJECT_FUNCTION = "com.misalor.nuts.ui.productmanage.EXTRA_INJECT_FUNCTION";
    public static final String EXTRA_SOLNOLIA_STATE_GO = "com.misalor.nuts.ui.productmanage.EXTRA_SOLNOLIA_STATE_GO";
    public static final String EXTRA_TITLE = "com.misalor.nuts.ui.productmanage.EXTRA_TITLE";
    public static final String EXTRA_PARAMS = "com.misalor.nuts.ui.productmanage.EXTRA_PARAMS";
    public static final String EXTRA_URL = "com.misalor.nuts.ui.productmanage.EXTRA_URL";
    static final String SMART_WORLD_ACTIVITY = "com.misalor.nuts.inappbrowser.smartworld.SmartWorldWebActivity";
    /** SolnoliaWebFragment.EXTRA_DEVICE_TYPE. */
    static final String EXTRA_DEVICE_TYPE = "com.misalor.nuts.ui.productmanage.EXTRA_DEVICE_TYPE";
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
                intent.setComponent(null);
                intent.setSelector(null);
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

    /** Opens the product web page (dashboard host) at a state of the web app. */
    public static void actionWebIntentGoState(Activity activity, String state) {
        Intent intent = FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(activity)
                .putExtra(EXTRA_INJECT_FUNCTION, SolnoLiaWebAction.GO_TO_STATE.getAction())
                .putExtra(EXTRA_SOLNOLIA_STATE_GO, state);
        activity.startActivity(intent);
    }

    /** Opens the web page at a state and has it run jsFunction with params there. */
    public static void actionWebIntentGoStateFactory(Context context, String stateName, String title, String jsFunction,
                                                     String params) {
        Intent intent = FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(context)
                .putExtra(EXTRA_INJECT_FUNCTION, jsFunction)
                .putExtra(EXTRA_SOLNOLIA_STATE_GO, stateName)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_PARAMS, params);
        start(context, intent);
    }

    /** Opens the care module's page (a thinqapp://care link) in the web page host. */
    public static void goCareModule(Activity activity, String url) {
        activity.startActivity(FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(activity).putExtra(EXTRA_URL, url));
    }

    /** Opens the parts mall (SmartWorld store) at a link; from tells where the user came from. */
    public static void goPartMall(Activity activity, String path, String from) {
        Intent intent = new Intent().setClassName(activity, SMART_WORLD_ACTIVITY).putExtra(EXTRA_URL, path).putExtra("from", from);
        activity.startActivity(intent);
    }

    /**
     * The registration of a model type: the page of its web module (the one ModuleDownloadManager
     * checked for), which the dashboard hosts.
     */
    public static Intent getRegisterProductIntent(Context context, ModelTypeInfo info) {
        return FragmentIntentUtils.getDashboardSolnoliaWebFragmentIntent(context)
                .putExtra(EXTRA_DEVICE_TYPE, info.deviceType)
                .putExtra(EXTRA_TITLE, info.getTitle())
                .putExtra("typeCode", info.getTypeCode());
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
