package com.misalor.nuts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.misalor.nuts.database.entities.AppConfiguration;

/**
 * Which services the app offers: what the backend's configuration says, unless the hidden menu
 * forces its own choice ("forceFeaturing" and the force... switches of the public preferences).
 */
public final class FeatureUtils {
    private FeatureUtils() {
    }

    public static boolean forceFeaturing(Context context) {
        return InjectorUtils.getPublicSharedPreference(context).getBoolean("forceFeaturing", false);
    }

    /**
     * When forceFeaturing is on, only the force key decides and the backend value is ignored. An
     * unset key reads as false, so forcing with no switch set turns every forced feature off.
     */
    private static boolean feature(Context context, String forceKey, boolean configured) {
        SharedPreferences preferences = InjectorUtils.getPublicSharedPreference(context);
        return forceFeaturing(context) ? preferences.getBoolean(forceKey, false) : configured;
    }

    private static AppConfiguration configuration(Context context) {
        return InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault();
    }

    /** The home-based service: the user's homes are set up. */
    public static boolean isNextSolnoLia(Context context) {
        // A null or empty current home id means no home is set up.
        return !TextUtils.isEmpty(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeId());
    }

    /** LINE sign-in is offered only when the hidden menu forces it. */
    public static boolean isSupportLineLogin(Context context) {
        // Passing false as the configured value means LINE sign-in is off unless both
        // forceFeaturing and forceLineLogin are on.
        return feature(context, "forceLineLogin", false);
    }

    public static boolean isSupportAmazonDRS(Context context) {
        return feature(context, "forceAmazonDrs", configuration(context).amazonDrsYn());
    }

    public static boolean isSupportSmartWorld(Context context) {
        return feature(context, "forceSmartWorld", configuration(context).solnoliaMallYn());
    }

    /** The CRM (warranty) card, which the hidden menu forces as "forceCrmCard". */
    public static boolean isSupportWarrantyService(Context context) {
        return feature(context, "forceCrmCard", configuration(context).careServiceYn());
    }

    public static boolean isSupportAnnouncement(Context context) {
        // No force key here, so the hidden menu cannot change announcements.
        return configuration(context).solnoliaAnnouncementYn();
    }

    public static boolean isSupportGooglePlayServices(Context context) {
        // Any status other than SUCCESS counts as unavailable, including services that are present
        // but outdated or disabled.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
