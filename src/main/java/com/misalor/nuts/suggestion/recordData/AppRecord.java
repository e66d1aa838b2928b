package com.misalor.nuts.suggestion.recordData;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import androidx.core.content.ContextCompat;

import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.InjectorUtils;

/**
 * Suggestion state persisted in the suggestion shared preferences; keys must stay stable or
 * recorded progress is lost.
 */
public class AppRecord {

    /* Key */
    private static final String APP_ENTER_COUNT = "solnolia_app_enter_count";
    private static final String INITIAL_PRODUCT_TIME = "solnolia_app_initial_product_registration_time";
    private static final String REFERENCE_CHATBOT_TIME = "solnolia_app_reference_chatbot_time";
    private static final String REFERENCE_LOCATION_TIME = "solnolia_app_reference_location_time";

    /* Boolean */
    private static final String DO_SUGGESTION_REFRESH = "solnolia_app_do_suggestion_refresh";
    private static final String DO_INVITE_HOME = "solnolia_app_do_invite_home";
    private static final String DO_CHANGE_WALLPAPER = "solnolia_app_do_change_wallpaper";
    /**
     * The key says "do_enable_automate" though the constant says DO_NOT; it is set when automation
     * is enabled.
     */
    private static final String DO_NOT_ENABLE_AUTOMATE = "solnolia_app_do_enable_automate";
    private static final String USED_CHATBOT = "solnolia_app_used_chatbot";
    private static final String ALLOW_LOCATION_PERMISSION = "solnolia_app_allow_location_permission";
    private static final String INITIAL_LOCATION_SUGGESTION = "solnolia_app_initial_location_suggestion";
    private static final String SHOW_LOCATION_SUGGESTION = "solnolia_app_show_location_suggestion";
    private static final String DO_ENTER_CARE = "solnolia_app_do_enter_care";
    private static final String DO_ENTER_TOUR = "solnolia_app_do_enter_tour";
    private static final String INITIAL_CHATBOT_SUGGESTION = "solnolia_app_initial_chatbot_suggestion";
    private static final String SHOW_CHATBOT_SUGGESTION = "solnolia_app_show_chatbot_suggestion";

    /* Conditions */
    private static final long TIME_UNIT_DAY = 1000 * 60 * 60 * 24;
    /**
     * Returned when no product time was recorded; it sits about 11.6 days after the epoch, so any
     * current time is already past the 7-day delay.
     */
    private static final long DEFAULT_PRODUCT_TIME = 999999999;

    private static final long CHATBOT_EXPIRED_TIME = 3;
    private static final long CHATBOT_INITIAL_DELAY_TIME = 7;
    private static final long CHATBOT_HIDDEN_TIME = 90;

    private static final long LOCATION_EXPIRED_TIME = 1;
    private static final long LOCATION_HIDDEN_TIME = 30;

    /**
     * Counts only when login has completed; runs off the main thread, so two quick calls may both
     * read the same count and lose one increment.
     */
    public static void countAppEnter(Context context) {
        AsyncTask.execute(() -> {
            if (LoginUtils.loginCompleted(context)) {
                int count = getCountAppEnter(context);

                SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
                editor.putInt(APP_ENTER_COUNT, ++count);
                editor.apply();
            }
        });
    }

    /**
     * Written only once; later calls keep the first time so the 7-day chatbot delay is not
     * restarted.
     */
    public static void setProductInitialTime(Context context) {
        long currentTime = System.currentTimeMillis();

        if (!InjectorUtils.getSuggestionSharedPreference(context).contains(INITIAL_PRODUCT_TIME)) {
            SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
            editor.putLong(INITIAL_PRODUCT_TIME, currentTime);
            editor.putBoolean(INITIAL_CHATBOT_SUGGESTION, true);
            editor.apply();
        }
    }

    public static void setSuggestionRefreshed(Context context) {
        if (!InjectorUtils.getSuggestionSharedPreference(context).contains(DO_SUGGESTION_REFRESH)) {
            SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
            editor.putBoolean(DO_SUGGESTION_REFRESH, true);
            editor.apply();
        }
    }

    public static void setHomeInvited(Context context) {
        if (!InjectorUtils.getSuggestionSharedPreference(context).contains(DO_INVITE_HOME)) {
            SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
            editor.putBoolean(DO_INVITE_HOME, true);
            editor.apply();
        }
    }

    public static void setWallpaperChanged(Context context) {
        if (!InjectorUtils.getSuggestionSharedPreference(context).contains(DO_CHANGE_WALLPAPER)) {
            SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
            editor.putBoolean(DO_CHANGE_WALLPAPER, true);
            editor.apply();
        }
    }

    public static void setAutomateEnabled(Context context) {
        if (!InjectorUtils.getSuggestionSharedPreference(context).contains(DO_NOT_ENABLE_AUTOMATE)) {
            SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
            editor.putBoolean(DO_NOT_ENABLE_AUTOMATE, true);
            editor.apply();
        }
    }

    /**
     * The following setters overwrite each time, unlike the write-once setters above.
     */
    public static void setChatbotUsed(Context context) {
        SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
        editor.putBoolean(USED_CHATBOT, true);
        editor.apply();
    }

    public static void setLocationHidden(Context context) {
        SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
        editor.putBoolean(SHOW_LOCATION_SUGGESTION, false);
        editor.apply();
    }

    public static void setCareEntered(Context context) {
        SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
        editor.putBoolean(DO_ENTER_CARE, true);
        editor.apply();
    }

    public static void setEnterTour(Context context) {
        SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
        editor.putBoolean(DO_ENTER_TOUR, true);
        editor.apply();
    }

    public static boolean isSuggestionRefreshed(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(DO_SUGGESTION_REFRESH, false);
    }

    public static boolean isHomeInvited(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(DO_INVITE_HOME, false);
    }

    public static boolean isChangeWallpaper(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(DO_CHANGE_WALLPAPER, false);
    }

    public static boolean isChatbotUsed(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(USED_CHATBOT, false);
    }

    public static boolean isLocationAllowed(Context context) {
        // Refreshes the stored permission and suggestion window before reading, so this getter
        // also writes preferences.
        AppRecord.checkLocationAllowed(context);
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(ALLOW_LOCATION_PERMISSION, false);
    }

    /**
     * Defaults to true so that the first check with no stored state starts a new suggestion
     * window.
     */
    public static boolean isLocationInitial(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(INITIAL_LOCATION_SUGGESTION, true);
    }

    public static boolean isLocationVisible(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(SHOW_LOCATION_SUGGESTION, false);
    }

    public static boolean isChatbotInitial(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(INITIAL_CHATBOT_SUGGESTION, true);
    }

    public static boolean isEnableAutomate(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(DO_NOT_ENABLE_AUTOMATE, false);
    }

    public static boolean isEnterCare(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(DO_ENTER_CARE, false);
    }

    public static boolean isEnteredTour(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(DO_ENTER_TOUR, false);
    }

    public static boolean isChatbotVisible(Context context) {
        AppRecord.checkChatbotShow(context);
        return InjectorUtils.getSuggestionSharedPreference(context).getBoolean(SHOW_CHATBOT_SUGGESTION, false);
    }

    /**
     * Moves a count left in the private preferences into the suggestion preferences and deletes
     * the old copy, so the move happens only once.
     */
    public static int getCountAppEnter(Context context) {
        /*
            For MIGRATION
         */
        if (InjectorUtils.getPrivateSharedPreference(context).contains(APP_ENTER_COUNT)) {
            int count = InjectorUtils.getPrivateSharedPreference(context).getInt(APP_ENTER_COUNT, 0);

            SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();
            editor.putInt(APP_ENTER_COUNT, count);
            editor.apply();

            editor = InjectorUtils.getPrivateSharedPreference(context).edit();
            editor.remove(APP_ENTER_COUNT);
            editor.apply();

            return count;
        } else {
            return InjectorUtils.getSuggestionSharedPreference(context).getInt(APP_ENTER_COUNT, 0);
        }

        /*
            END MIGRATION
         */
    }

    public static long getProductInitialTime(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getLong(INITIAL_PRODUCT_TIME, DEFAULT_PRODUCT_TIME);
    }

    public static long getReferenceChatbotTime(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getLong(REFERENCE_CHATBOT_TIME, 0);
    }

    public static long getReferenceLocationTime(Context context) {
        return InjectorUtils.getSuggestionSharedPreference(context).getLong(REFERENCE_LOCATION_TIME, 0);
    }

    /**
     * Chatbot cycle: first shown 7 days after products appear, then reshown only once 90 days pass
     * since it was last shown.
     */
    public static void checkChatbotShow(Context context) {
        long current = System.currentTimeMillis();
        long initial = AppRecord.getProductInitialTime(context);
        long reference = AppRecord.getReferenceChatbotTime(context);
        SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();

        if (!AppRecord.isChatbotUsed(context)) {
            // Still true until the first showing, because setProductInitialTime sets it when
            // products are first seen.
            if (AppRecord.isChatbotInitial(context)) {
                if (current > initial + CHATBOT_INITIAL_DELAY_TIME * TIME_UNIT_DAY) {
                    editor.putBoolean(INITIAL_CHATBOT_SUGGESTION, false);
                    editor.putBoolean(SHOW_CHATBOT_SUGGESTION, true);
                    editor.putLong(REFERENCE_CHATBOT_TIME, current);
                } else {
                    editor.putBoolean(SHOW_CHATBOT_SUGGESTION, false);
                }
            } else {
                // Within 3 days of the last showing the stored flag is left as it was.
                if (current > reference + CHATBOT_EXPIRED_TIME * TIME_UNIT_DAY) {
                    // Between 3 and 90 days the suggestion stays hidden; after 90 it reappears,
                    // e.g. shown on day 0, hidden from day 3, shown again after day 90.
                    if (current > reference + CHATBOT_HIDDEN_TIME * TIME_UNIT_DAY) {
                        editor.putBoolean(SHOW_CHATBOT_SUGGESTION, true);
                        editor.putLong(REFERENCE_CHATBOT_TIME, current);
                    } else {
                        editor.putBoolean(SHOW_CHATBOT_SUGGESTION, false);
                    }
                }
            }
        } else {
            // Once the chatbot is used the suggestion stays hidden for good.
            editor.putBoolean(SHOW_CHATBOT_SUGGESTION, false);
        }

        editor.apply();
    }

    /**
     * Location cycle: granting coarse location hides the suggestion and resets it to initial, so
     * it shows at once if permission is later revoked.
     */
    private static void checkLocationAllowed(Context context) {
        long current = System.currentTimeMillis();
        long reference = AppRecord.getReferenceLocationTime(context);
        SharedPreferences.Editor editor = InjectorUtils.getSuggestionSharedPreference(context).edit();

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            editor.putBoolean(ALLOW_LOCATION_PERMISSION, true);
            editor.putBoolean(SHOW_LOCATION_SUGGESTION, false);
            editor.putBoolean(INITIAL_LOCATION_SUGGESTION, true);
        } else {
            editor.putBoolean(ALLOW_LOCATION_PERMISSION, false);
            // The first check without permission shows the suggestion and starts its time window.
            if (AppRecord.isLocationInitial(context)) {
                editor.putBoolean(INITIAL_LOCATION_SUGGESTION, false);
                editor.putBoolean(SHOW_LOCATION_SUGGESTION, true);
                editor.putLong(REFERENCE_LOCATION_TIME, System.currentTimeMillis());
            } else {
                if (current > reference + LOCATION_EXPIRED_TIME * TIME_UNIT_DAY) {
                    // After 30 days only the initial flag is reset, so the suggestion appears
                    // again on the next check, not this one.
                    if (current > reference + LOCATION_HIDDEN_TIME * TIME_UNIT_DAY) {
                        editor.putBoolean(INITIAL_LOCATION_SUGGESTION, true);
                    } else {
                        editor.putBoolean(SHOW_LOCATION_SUGGESTION, false);
                    }
                }
            }
        }
        editor.apply();
    }
}
