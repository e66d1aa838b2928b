package com.misalor.nuts.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that open a screen of the dashboard's host (DashboardActivity) that is a fragment.
 */
public final class FragmentIntentUtils {
    /**
     * The host is named by a string, so renaming or moving DashboardActivity breaks these intents
     * without a compile error.
     */
    static final String DASHBOARD_ACTIVITY = "com.misalor.nuts.DashboardActivity";
    /** DashboardActivity.EXTRA_FRAGMENT_NAME. */
    static final String EXTRA_FRAGMENT_NAME = "com.misalor.nuts.EXTRA_FRAGMENT_NAME";
    static final String SOLNOLIA_WEB_FRAGMENT = "SolnoliaWebFragment";

    private FragmentIntentUtils() {
    }

    /** The dashboard host showing the fragment screen of that name. */
    public static Intent getDashboardFragmentIntent(Context context, String fragmentName) {
        // setClassName with the context targets this app's own package.
        return new Intent().setClassName(context, DASHBOARD_ACTIVITY).putExtra(EXTRA_FRAGMENT_NAME, fragmentName);
    }

    /** The dashboard host showing a product's web page (the caller adds which). */
    public static Intent getDashboardSolnoliaWebFragmentIntent(Context context) {
        return getDashboardFragmentIntent(context, SOLNOLIA_WEB_FRAGMENT);
    }
}
