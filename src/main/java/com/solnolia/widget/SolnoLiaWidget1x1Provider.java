package com.solnolia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.ImageUtil;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.widget.SolnoLiaWidget1x1ConfigureActivity;
import com.misalor.nuts.widget.WidgetUtils;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * The 1x1 shortcut widget: one product's icon and name; a tap opens the product. The product of
 * each widget is kept in the "widget_products_generated" map (widget id to product id) that
 * SolnoLiaWidget1x1ConfigureActivity writes.
 */
public class SolnoLiaWidget1x1Provider extends SolnoLiaWidgetBaseProvider {
    static final String PREF_WIDGET_PRODUCTS = "widget_products_generated";
    private static final int ALIAS_STRING_BYTE_LIMIT = 16;
    private static final int ICON_SIZE_DP = 40;

    private static Map<String, String> readWidgetProducts(SharedPreferences prefs) {
        Map<String, String> map = new Gson().fromJson(prefs.getString(PREF_WIDGET_PRODUCTS, "{}"),
                new TypeToken<HashMap<String, String>>() {}.getType());
        // A missing key reads as "{}". A stored JSON null makes Gson return null, which becomes an
        // empty map.
        return map != null ? map : new HashMap<>();
    }

    private static PendingIntent generateSettingPendingIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, SolnoLiaWidget1x1ConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Together these start the setup screen in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_IMMUTABLE is required for pending intents on recent Android versions. The unique
        // request code stops this intent from replacing another pending intent of the widget.
        return PendingIntent.getActivity(context, WidgetUtils.generateUniqueRequestCode(widgetId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Timber.d("[1x1]updateAppWidget");
        // Runs in the background because the database read and the icon load block until done.
        AsyncTask.execute(() -> {
            Map<String, String> widgetProducts = readWidgetProducts(InjectorUtils.getPrivateSharedPreference(context));
            for (int widgetId : appWidgetIds) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.solnolia_widget_1x1);
                // Keys are widget ids written as decimal strings.
                String productId = widgetProducts.get(String.valueOf(widgetId));
                // While logged out, the database is not read and the widget shows the setup state.
                Product product = productId == null || !LoginUtils.loginCompleted(context) ? null
                        : InjectorUtils.getProductsRepository(context).getProductData(productId);

                if (product == null) {
                    // Logged out, or the product is gone: a tap leads to the widget's setup.
                    rv.setImageViewResource(R.id.solnolia_widget_1x1_icon, R.drawable.home_ic_device_add);
                    rv.setTextViewText(R.id.solnolia_widget_1x1_alias,
                            context.getString(R.string.CP_UX30_NOT_AVAILABLE_WIDGET));
                    rv.setOnClickPendingIntent(R.id.solnolia_widget_1x1_layout,
                            generateSettingPendingIntent(context, widgetId));
                } else {
                    int iconPx = ImageUtil.dpToPx(context, ICON_SIZE_DP);
                    // The icon fills the whole bitmap because rect covers the full size.
                    setProductIconBitmap(context, rv, R.id.solnolia_widget_1x1_icon, appWidgetManager,
                            product.iconUrl, widgetId, iconPx, iconPx, new Rect(0, 0, iconPx, iconPx));
                    rv.setTextViewText(R.id.solnolia_widget_1x1_alias,
                            WidgetUtils.truncateText(product.alias, ALIAS_STRING_BYTE_LIMIT));
                    rv.setOnClickPendingIntent(R.id.solnolia_widget_1x1_layout, PendingIntent.getActivity(context,
                            WidgetUtils.generateUniqueRequestCode(widgetId),
                            getProductPageIntent(context, product.productId),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                // The alias line is shown in both states.
                rv.setViewVisibility(R.id.solnolia_widget_1x1_alias, View.VISIBLE);
                // Each widget gets its own RemoteViews, so one widget's state never carries over
                // to the next.
                appWidgetManager.updateAppWidget(widgetId, rv);
            }
        });
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateAppWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void deleteWidgetPreference(Context context, int widgetId) {
        SharedPreferences prefs = InjectorUtils.getPrivateSharedPreference(context);
        Map<String, String> widgetProducts = readWidgetProducts(prefs);
        // Writes only when the widget had an entry, so deleting an unconfigured widget leaves the
        // preferences untouched.
        if (widgetProducts.remove(String.valueOf(widgetId)) != null) {
            prefs.edit().putString(PREF_WIDGET_PRODUCTS, new Gson().toJson(widgetProducts)).apply();
        }
    }

    @Override
    public void receiveBroadcast(Context context, Intent intent) {
        // Standard widget actions are already handled by the superclass in onReceive. Here only
        // the app's own update action is acted on.
        if (WidgetUtils.ACTION_SOLNOLIA_WIDGET_UPDATE.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Redraws every placed 1x1 widget, since the broadcast carries no widget ids.
            updateAppWidget(context, appWidgetManager, appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, SolnoLiaWidget1x1Provider.class)));
        }
    }
}
