package com.misalor.nuts.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import timber.log.Timber;

/**
 * The app's usage events. No analytics service is built in, so the events go to the log.
 */
public class FirebaseUtils {
    private static FirebaseUtils instance;

    private FirebaseUtils() {
    }

    /**
     * The context is not used. One instance serves the whole process.
     */
    public static synchronized FirebaseUtils getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseUtils();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Every event passes through here, so changing where events go means changing only this
        // method.
        Timber.i("event %s %s", name, params);
    }

    /** A feature was used. */
    public void sendEventUsedFeatureLogEvent(String feature) {
        Bundle params = new Bundle();
        params.putString("feature", feature);
        logEvent("event_used_feature", params);
    }

    /** A service card was shown (true) or touched (false). */
    public void sendScLogEvent(boolean shown, String cardKey) {
        Bundle params = new Bundle();
        params.putString("card", cardKey);
        // One card key yields two event names, one for a view and one for a click.
        logEvent(shown ? "service_card_view" : "service_card_click", params);
    }

    /** A screen of the activity (fragment class) was shown. */
    public void sendScreenLogEvent(Activity activity, Class<?> screen) {
        Bundle params = new Bundle();
        // Simple names only, so same-named classes in different packages log alike.
        params.putString("screen", screen.getSimpleName());
        params.putString("activity", activity.getClass().getSimpleName());
        logEvent("screen_view", params);
    }
}
