package com.misalor.nuts.suggestion.action;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.misalor.nuts.DashboardActivity;
import com.misalor.nuts.home.HomeManageActivity;
import com.misalor.nuts.home.RoomManageActivity;
import com.misalor.nuts.suggestion.recordData.AppRecord;
import com.misalor.nuts.ui.settings.appsettings.GeoLocationActivity;
import com.misalor.nuts.utils.FragmentIntentUtils;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.functional.Consumer;
import com.misalor.nuts.viewmodels.AddProductCardViewModel;

/**
 * Turns the actions of suggestions (RunAction values) and action URIs into what they do with an
 * activity. Actions whose screen is not part of the app give null (nothing to run).
 */
public class RunActionManager {
    /** Request code of the location permission that ACTION_SET_LOCATION_PERMISSION asks for. */
    public static final int REQUEST_LOCATION_PERMISSION = 276;

    private static RunActionManager instance;

    public static synchronized RunActionManager getInstance() {
        if (instance == null) {
            instance = new RunActionManager();
        }
        return instance;
    }

    /** What a known action does; null when the app has no screen for it. */
    public Consumer<Activity> getRunActionConsumer(RunAction action) {
        // action must not be null: a switch on a null enum throws.
        switch (action) {
            case ACTION_REGISTER:
                return activity -> activity.startActivity(FragmentIntentUtils.getDashboardFragmentIntent(activity,
                        AddProductCardViewModel.REGISTER_SCREEN));
            case ACTION_MANAGE_HOME:
            // These three open the same home management screen, on the current home.
            case ACTION_CHANGE_HOME_NAME:
            case ACTION_MANAGE_MEMBER:
                return activity -> activity.startActivity(new Intent(activity, HomeManageActivity.class)
                        .putExtra("HOME_ID", InjectorUtils.getHomeInfoRepository(activity).getCurrentHomeId()));
            case ACTION_ADD_ROOM:
                return activity -> activity.startActivity(new Intent(activity, RoomManageActivity.class)
                        .putExtra("HOME_ID", InjectorUtils.getHomeInfoRepository(activity).getCurrentHomeId()));
            case ACTION_SET_LOCATION_PERMISSION:
                return activity -> ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            case ACTION_VIEW_LOCATION_DETAILS:
                return activity -> activity.startActivity(new Intent(activity, GeoLocationActivity.class));
            case ACTION_GO_TO_CHATBOT:
                return activity -> {
                    // The record is written before the screen opens. Changes to the records renew
                    // the suggestions (TriggerManager).
                    AppRecord.setChatbotUsed(activity);
                    activity.startActivity(new Intent(activity, DashboardActivity.class)
                            .putExtra(DashboardActivity.EXTRA_FRAGMENT_NAME, "ChatBotWebFragment"));
                };
            case ACTION_GO_TO_CARE:
                // These actions open no screen; they only set their record.
                return AppRecord::setCareEntered;
            case ACTION_GO_TO_TOUR:
                return AppRecord::setEnterTour;
            case ACTION_MANAGE_WALLPAPER:
                return AppRecord::setWallpaperChanged;
            case ACTION_CREATE_AUTOMATE:
                return AppRecord::setAutomateEnabled;
            default:
                return null;
        }
    }

    /**
     * What an action URI does: the dashboard prefix opens the dashboard (on the home given by the
     * "home" parameter), a web address opens it in the browser; anything else gives null.
     */
    public Consumer<Activity> actionHandlerConsumer(String action) {
        if (TextUtils.isEmpty(action)) {
            return null;
        }
        if (action.startsWith(ActionHandlerPrefix.SOLNOLIA_DASHBOARD.getActionPrefix())) {
            // The "home" parameter is read once, when the consumer is made. A missing or empty
            // value keeps the current home.
            String homeId = Uri.parse(action).getQueryParameter("home");
            return activity -> {
                if (!TextUtils.isEmpty(homeId)) {
                    InjectorUtils.getHomeInfoRepository(activity).setCurrentHomeId(homeId);
                }
                activity.startActivity(new Intent(activity, DashboardActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            };
        }
        if (action.startsWith("http://") || action.startsWith("https://")) {
            return activity -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        }
        return null;
    }
}
