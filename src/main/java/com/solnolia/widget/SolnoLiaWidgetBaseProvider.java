package com.solnolia.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;
import com.misalor.nuts.widget.DeviceDetailIntentActivity;

import timber.log.Timber;

/**
 * Common part of the app's home-screen widgets: the intents their taps open, product icons, and
 * the clean-up of a removed widget's settings.
 */
public abstract class SolnoLiaWidgetBaseProvider extends AppWidgetProvider {

    /** Removes what a configure screen saved for the widget. */
    public abstract void deleteWidgetPreference(Context context, int widgetId);

    /** Handles the broadcasts that AppWidgetProvider does not know. */
    public abstract void receiveBroadcast(Context context, Intent intent);

    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard actions to onUpdate, onDeleted and the rest. Every intent,
        // including those, still reaches receiveBroadcast, which must ignore what it does not
        // handle.
        super.onReceive(context, intent);
        receiveBroadcast(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int widgetId : appWidgetIds) {
            // Saved settings are removed for each deleted widget, so an id the launcher later
            // reuses starts without them.
            deleteWidgetPreference(context, widgetId);
        }
    }

    /** Opens the product's page through DeviceDetailIntentActivity. */
    public static Intent getProductPageIntent(Context context, String productId) {
        Intent intent = new Intent(context, DeviceDetailIntentActivity.class);
        intent.setAction(DeviceDetailIntentActivity.DEVICE_DETAIL_ACTION_PRODUCT);
        intent.putExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_DEVICE_ID, productId);
        // With CLEAR_TOP, an instance already in the task is reused, and activities above it are
        // closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /** Opens the dashboard of the home through DeviceDetailIntentActivity. */
    public static Intent getDashboardIntent(Context context, String homeId) {
        Intent intent = new Intent(context, DeviceDetailIntentActivity.class);
        intent.setAction(DeviceDetailIntentActivity.DEVICE_DETAIL_ACTION_DASHBOARD);
        intent.putExtra(DeviceDetailIntentActivity.DEVICE_DETAIL_HOME_ID, homeId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Loads the icon at url (on the calling background thread) and draws it into rect of a
     * width x height bitmap shown in viewId; the add-product icon stands in when it cannot be
     * loaded.
     */
    public static void setProductIconBitmap(Context context, RemoteViews rv, int viewId,
                                            AppWidgetManager appWidgetManager, String url, int widgetId,
                                            int width, int height, Rect rect) {
        try {
            // get() blocks until the load ends, so this must run off the main thread. The
            // application context keeps the load from being tied to a screen's lifecycle.
            Bitmap icon = Glide.with(context.getApplicationContext()).asBitmap().load(url)
                    .submit(rect.width(), rect.height()).get();
            // The icon is scaled into rect, and the rest of the bitmap stays transparent.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawBitmap(icon, null, rect, null);
            rv.setImageViewBitmap(viewId, bitmap);
        } catch (Exception e) {
            // Every failure, including an interrupted wait, falls back to the add-product icon.
            Timber.d(e, "widget %d: icon %s not loaded", widgetId, url);
            rv.setImageViewResource(viewId, R.drawable.home_ic_device_add);
        }
    }
}
