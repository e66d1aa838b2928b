package com.solnolia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.database.entities.ProductGroup;
import com.misalor.nuts.login.LoginUtils;
import com.misalor.nuts.utils.ImageUtil;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.widget.SolnoLiaWidget4x1ConfigureActivity;
import com.misalor.nuts.widget.WidgetUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SolnoLiaWidget4x1Provider extends SolnoLiaWidgetBaseProvider {

    private static final int WIDGET_CARD_INDEX_1 = 0;
    private static final int WIDGET_CARD_INDEX_2 = 1;
    private static final int WIDGET_CARD_INDEX_3 = 2;
    private static final int WIDGET_CARD_MAX_COUNT = 3;
    /**
     * Layout math treats the card area as twice as wide as tall; the constant also multiplies
     * height into width.
     */
    private static final float WIDTH_BY_HEIGHT = 2.0f;
    private static final float HALF_DIVIDER = 2.0f;
    private static final float PADDINGS= 40.0f;
    private static final float IMAGE_RATIO = 0.35f;
    /**
     * Byte limits passed to WidgetUtils.truncateText for subtitle and alias text.
     */
    private static final int ALERT_STRING_BYTE_LIMIT = 132;
    private static final int ALIAS_STRING_BYTE_LIMIT = 16;
    private static final String EMPTY_STRING = "";

    private static PendingIntent generateSettingPendingIntent(Context context, int widgetId) {
        Intent intent = new Intent(context, SolnoLiaWidget4x1ConfigureActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The request code comes from widgetId so each widget gets its own PendingIntent;
        // FLAG_UPDATE_CURRENT then overwrites its extras.
        return PendingIntent.getActivity(context, WidgetUtils.generateUniqueRequestCode(widgetId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getCardAction(Context context, String productId, String homeId, int widgetId) {
        Intent intent = getProductPageIntent(context, productId);
        intent.putExtra("device_detail_home_id", homeId);
        // Uses the same widget-based request code as the settings intent, so an intent that
        // differs only in extras would replace it under FLAG_UPDATE_CURRENT.
        return PendingIntent.getActivity(context,
                WidgetUtils.generateUniqueRequestCode(widgetId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent getDashboardAction(Context context, String homeId, int widgetId) {
        Intent intent = getDashboardIntent(context, homeId);
        return PendingIntent.getActivity(context,
                WidgetUtils.generateUniqueRequestCode(widgetId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Utility function for get product alias name by product id.
     */
    private static String getProductAliasById(Context context, String productId){
        // Looks up a single product first, then a product group with the same id; returns "" when
        // neither exists.
        Product product = InjectorUtils.getProductsRepository(context).getProductData(productId);
        if(product != null) {
            return product.alias;
        } else {
            ProductGroup group = InjectorUtils.getProductGroupRepository(context).getProductGroupData(productId);
            if (group != null) {
                return group.alias;
            }
        }
        return "";
    }

    /**
     * Utility function for creating a json object of widget data for 4x1.
     */
    private static JsonObject getWidgetDataJson(String homeId, List<String> productIds) {
        JsonObject jsonObjectRoot = new JsonObject();
        JsonObject jsonObjectRootDetail = new JsonObject();
        jsonObjectRootDetail.addProperty("homeId", homeId);
        jsonObjectRoot.add("homeTitle", jsonObjectRootDetail);

        JsonArray jsonArrayProductIds = new JsonArray();
        for (String productId: productIds) {
            JsonObject jsonObjectProductId = new JsonObject();
            jsonObjectProductId.addProperty("productId", productId);
            jsonArrayProductIds.add(jsonObjectProductId);
        }
        jsonObjectRoot.add("homeProductIds", jsonArrayProductIds);

        return jsonObjectRoot;
    }

    /**
     * Utility function for checking if user is login after logout/enable session.
     */
    private static boolean isLoginAfterLogout(Context context, int widgetId) {
        SharedPreferences sharedPreferences = InjectorUtils.getPrivateSharedPreference(context);
        // The preference key is the widget id as a string; no entry means no home was chosen since
        // the last logout.
        return !sharedPreferences.contains(String.valueOf(widgetId));
    }

    /**
     * Utility function for drawing default layout.
     */
    private static void setEmptyLayout(Context ctx, AppWidgetManager appWidgetManager,
                                       RemoteViews rv, int widgetId) {
        // Title
        rv.setTextViewText(R.id.solnolia_widget_4x1_home_title,
                ctx.getString(R.string.CP_CSS_QNA_SOLNOLIA));
        rv.setTextViewText(R.id.solnolia_widget_4x1_subtitle_text,
                WidgetUtils.truncateText(ctx.getString(R.string.CP_UX30_NO_PRODUCT_IN_WIDGET), ALERT_STRING_BYTE_LIMIT));
        rv.setViewVisibility(R.id.solnolia_widget_4x1_list_view, View.GONE);
        rv.setViewVisibility(R.id.solnolia_widget_4x1_subtitle_view, View.VISIBLE);

        // Setting Button.
        rv.setOnClickPendingIntent(R.id.solnolia_widget_4x1_setting,
                generateSettingPendingIntent(ctx, widgetId));

        // Register an onClickListener
        rv.setOnClickPendingIntent(R.id.solnolia_widget_4x1_layout,
                getDashboardAction(ctx, EMPTY_STRING, widgetId));

        // Pushes the whole RemoteViews, so every field the empty state needs must be set above.
        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * Utility function for drawing logout state.
     */
    private static void setLogoutLayout(Context ctx, AppWidgetManager appWidgetManager,
                                       RemoteViews rv, int widgetId) {
        // Title
        rv.setTextViewText(R.id.solnolia_widget_4x1_home_title,
                ctx.getString(R.string.CP_CSS_QNA_SOLNOLIA));
        rv.setTextViewText(R.id.solnolia_widget_4x1_subtitle_text,
                WidgetUtils.truncateText(ctx.getString(R.string.CP_UX30_NOT_AVAILABLE_WIDGET), ALERT_STRING_BYTE_LIMIT));
        rv.setViewVisibility(R.id.solnolia_widget_4x1_list_view, View.GONE);
        rv.setViewVisibility(R.id.solnolia_widget_4x1_subtitle_view, View.VISIBLE);

        // Setting Button.
        rv.setOnClickPendingIntent(R.id.solnolia_widget_4x1_setting,
                generateSettingPendingIntent(ctx, widgetId));

        // Register an onClickListener
        rv.setOnClickPendingIntent(R.id.solnolia_widget_4x1_layout,
                getDashboardAction(ctx, EMPTY_STRING, widgetId));

        appWidgetManager.updateAppWidget(widgetId, rv);
    }

    /**
     * General card selection.
     */
    private static int getProductIconImageView(int index) {
        // Maps card slots 0 to 2 to view ids; any other index gives 0, which is not a valid view
        // id.
        switch (index) {
            case WIDGET_CARD_INDEX_1:
                return R.id.thinq_widget_4x1_1st_icon;
            case WIDGET_CARD_INDEX_2:
                return R.id.thinq_widget_4x1_2nd_icon;
            case WIDGET_CARD_INDEX_3:
                return R.id.thinq_widget_4x1_3rd_icon;
            default:
                return 0;
        }
    }

    private static int getProductAliasTextView(int index) {
        switch (index) {
            case WIDGET_CARD_INDEX_1:
                return R.id.thinq_widget_4x1_1st_alias;
            case WIDGET_CARD_INDEX_2:
                return R.id.thinq_widget_4x1_2nd_alias;
            case WIDGET_CARD_INDEX_3:
                return R.id.thinq_widget_4x1_3rd_alias;
            default:
                return 0;
        }
    }

    private static int getProductCardView(int index) {
        switch (index) {
            case WIDGET_CARD_INDEX_1:
                return R.id.solnolia_widget_4x1_lst;
            case WIDGET_CARD_INDEX_2:
                return R.id.solnolia_widget_4x1_2nd;
            case WIDGET_CARD_INDEX_3:
                return R.id.solnolia_widget_4x1_3rd;
            default:
                return 0;
        }
    }

    /**
     * Utility function for sync widget data with product repository(db).
     */
    private static void syncWidgetData(Context context) {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int[] widgetIds = widgetManager.getAppWidgetIds(
                new ComponentName(context.getPackageName(), SolnoLiaWidget4x1Provider.class.getName()));
        SharedPreferences privateSharedPreference = InjectorUtils.getPrivateSharedPreference(context);
        // Runs on a background thread because it reads repositories and writes preferences.
        AsyncTask.execute(() -> {
            for (int widgetId : widgetIds) {
                if (privateSharedPreference.contains(String.valueOf(widgetId))) {
                    // A missing key reads as "", which Gson parses to null.
                    JsonObject jsonObject = new Gson().fromJson(
                            privateSharedPreference.getString(String.valueOf(widgetId), EMPTY_STRING),
                            JsonObject.class);
                    if (jsonObject == null) {
                        // Stops the whole pass, including the final redraw, on the first widget
                        // with unreadable data.
                        return;
                    }
                    JsonObject summaryObject = jsonObject.getAsJsonObject("homeTitle");
                    JsonPrimitive idObject = summaryObject.getAsJsonPrimitive("homeId");
                    String homeId = idObject.getAsString();

                    // There's no valid home, do nothing
                    if (InjectorUtils.getHomeInfoRepository(context).getHomeInfo(homeId) == null) {
                        // Skips a widget whose home is gone; later widgets are still pruned and
                        // redrawn.
                        continue;
                    }
                    List<String> products = InjectorUtils.getProductsRepository(context).getProductByHomeId(homeId);
                    List<String> productIds = new ArrayList<>();
                    JsonArray jsonArrayProductIds = jsonObject.getAsJsonArray("homeProductIds");
                    if (jsonArrayProductIds != null && jsonArrayProductIds.size() > 0) {
                        for (int i = 0; i < jsonArrayProductIds.size(); i++) {
                            JsonElement jsonElement = jsonArrayProductIds.get(i);
                            JsonObject jsonObjectProductId = jsonElement.getAsJsonObject();
                            JsonPrimitive jsonPrimitiveProductId = jsonObjectProductId.getAsJsonPrimitive("productId");
                            String productId = jsonPrimitiveProductId.getAsString();
                            // Keeps only saved product ids still attached to this home, in their
                            // saved order.
                            if (products.contains(productId)) {
                                productIds.add(productId);
                            }
                        }
                    }
                    // apply writes asynchronously; the updateAppWidget call below also runs
                    // asynchronously and reads the preferences later.
                    privateSharedPreference.edit().putString(String.valueOf(widgetId),
                            new Gson().toJson(getWidgetDataJson(homeId, productIds))).apply();
                }
            }

            updateAppWidget(context, widgetManager, widgetIds);
        });
    }

    public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Timber.d("[4x1]updateAppWidget");

        // All drawing runs off the caller's thread because it reads the database.
        AsyncTask.execute(() -> {
            // Construct the RemoteViews object
            for (int widgetId : appWidgetIds) {
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.solnolia_widget_4x1);

                int  widgetMinWidthDp = appWidgetManager.getAppWidgetOptions(widgetId).getInt(
                        AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int  widgetMaxHeightDp = appWidgetManager.getAppWidgetOptions(widgetId).getInt(
                        AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                // Zero size options (not yet set by the host) show the logout layout and move
                // on to the remaining widgets in this call.
                if (widgetMinWidthDp == 0 || widgetMaxHeightDp == 0) {
                    setLogoutLayout(context, appWidgetManager, rv, widgetId);
                    continue;
                }
                int imageSize = widgetMinWidthDp;
                int face = widgetMaxHeightDp;
                int padding_width = 0;
                int padding_height = 0;

                // Paddings are in pixels
                if (widgetMaxHeightDp * WIDTH_BY_HEIGHT > widgetMinWidthDp) {
                    padding_width = 0;
                    padding_height = ImageUtil.dpToPx(context,
                            (int) ((face - (widgetMinWidthDp / HALF_DIVIDER)) / HALF_DIVIDER));
                } else {
                    // Width limited: the area is twice the height and horizontal padding centers
                    // it. For width 300 and height 100: imageSize = 200, padding = (300 - 200) / 2
                    // = 50 dp.
                    imageSize = (int) (face * WIDTH_BY_HEIGHT);
                    padding_width = ImageUtil.dpToPx(context,
                            (int) ((widgetMinWidthDp - (face * WIDTH_BY_HEIGHT)) / HALF_DIVIDER));
                    padding_height = 0;
                }

                // Splits the area into three cards after 40 dp of fixed padding, e.g. (200 - 40) /
                // 3 = 53.3 dp per card.
                float imageIndividualWidthDp = (imageSize - PADDINGS) / WIDGET_CARD_MAX_COUNT;

                //padding
                rv.setViewPadding(R.id.solnolia_widget_4x1_layout,
                        padding_width,
                        padding_height,
                        padding_width,
                        padding_height);

                // The icon is 35% of a card width, converted to pixels, e.g. 53.3 * 0.35 truncates
                // to 18 dp.
                int controlDp = ImageUtil.dpToPx(context, (int) (imageIndividualWidthDp * IMAGE_RATIO));

                // Order matters: the logged-out state wins over the no-home state, which wins over
                // drawing saved data.
                if (!LoginUtils.loginCompleted(context)) {
                    setLogoutLayout(context, appWidgetManager, rv, widgetId);
                } else if (isLoginAfterLogout(context, widgetId)) {
                    setEmptyLayout(context, appWidgetManager, rv, widgetId);
                } else {
                    SharedPreferences privateSharedPreference = InjectorUtils.getPrivateSharedPreference(context);
                    JsonObject jsonObject = new Gson().fromJson(
                            privateSharedPreference.getString(String.valueOf(widgetId), EMPTY_STRING),
                            JsonObject.class);
                    if (jsonObject == null) {
                        // Ends the background task, so widgets later in the array are not drawn.
                        return;
                    }
                    JsonObject summaryObject = jsonObject.getAsJsonObject("homeTitle");
                    String homeId = summaryObject.getAsJsonPrimitive("homeId").getAsString();

                    if (TextUtils.isEmpty(homeId) || InjectorUtils.getHomeInfoRepository(context)
                            .getHomeInfo(homeId) == null) {
                        setEmptyLayout(context, appWidgetManager, rv, widgetId);
                    } else {
                        rv.setTextViewText(R.id.solnolia_widget_4x1_home_title,
                                InjectorUtils.getHomeInfoRepository(context).getHomeInfo(homeId).homeName);
                        // Setting Button.
                        rv.setOnClickPendingIntent(R.id.solnolia_widget_4x1_setting,
                                generateSettingPendingIntent(context, widgetId));

                        JsonArray jsonArrayProductInfo = jsonObject.getAsJsonArray("homeProductIds");

                        if (jsonArrayProductInfo != null && jsonArrayProductInfo.size() > 0) {
                            rv.setViewVisibility(R.id.solnolia_widget_4x1_list_view, View.VISIBLE);
                            rv.setViewVisibility(R.id.solnolia_widget_4x1_subtitle_view, View.GONE);

                            for (int i = 0; i < WIDGET_CARD_MAX_COUNT; i++) {
                                final PendingIntent action;

                                // Slots beyond the saved products show the add-device placeholder
                                // that opens settings.
                                if (i < jsonArrayProductInfo.size()) {
                                    JsonElement jsonElement = jsonArrayProductInfo.get(i);
                                    JsonObject jsonObjectProductId = jsonElement.getAsJsonObject();
                                    JsonPrimitive jsonPrimitiveProductId = jsonObjectProductId.getAsJsonPrimitive("productId");
                                    String productId = jsonPrimitiveProductId.getAsString();
                                    Product p = InjectorUtils.getProductsRepository(context)
                                            .getProductData(productId);

                                    // A saved id with no product row is shown as an empty slot and
                                    // triggers a sync to prune the stored list.
                                    if (p != null) {
                                        String alias = getProductAliasById(context, productId);
                                        setProductIconBitmap(context, rv,
                                                getProductIconImageView(i),
                                                appWidgetManager, InjectorUtils.getModelTypeInfoRepository(context)
                                                        .getModelTypeInfo(p.deviceCode, p.type).getIconUrl(), widgetId,
                                                controlDp, controlDp, new Rect(0, 0, controlDp, controlDp));
                                        action = getCardAction(context, productId, homeId, widgetId);
                                        rv.setViewVisibility(getProductAliasTextView(i), View.VISIBLE);
                                        rv.setTextViewText(getProductAliasTextView(i),
                                                WidgetUtils.truncateText(alias, ALIAS_STRING_BYTE_LIMIT));
                                        rv.setInt(getProductCardView(i),
                                                "setBackgroundResource", R.drawable.solnolia_widget_product_background_4x2);
                                    } else {
                                        rv.setImageViewResource(getProductIconImageView(i),
                                                R.drawable.home_ic_device_add);
                                        action = generateSettingPendingIntent(context, widgetId);
                                        rv.setViewVisibility(getProductAliasTextView(i), View.GONE);
                                        rv.setTextViewText(getProductAliasTextView(i), EMPTY_STRING);
                                        rv.setInt(getProductCardView(i),
                                                "setBackgroundResource", R.drawable.solnolia_widget_product_background_noproduct_4x2);
                                        // The sync rewrites the stored list and redraws all 4x1
                                        // widgets again on another background task.
                                        syncWidgetData(context);
                                    }
                                } else {
                                    rv.setImageViewResource(getProductIconImageView(i),
                                            R.drawable.home_ic_device_add);
                                    action = generateSettingPendingIntent(context, widgetId);
                                    rv.setViewVisibility(getProductAliasTextView(i), View.GONE);
                                    rv.setTextViewText(getProductAliasTextView(i), EMPTY_STRING);
                                    rv.setInt(getProductCardView(i),
                                            "setBackgroundResource", R.drawable.solnolia_widget_product_background_noproduct_4x2);
                                }

                                // Every slot gets a click action, either the product page or
                                // settings.
                                rv.setOnClickPendingIntent(getProductCardView(i), action);
                            }
                        } else {
                            rv.setTextViewText(R.id.solnolia_widget_4x1_subtitle_text,
                                    WidgetUtils.truncateText(context.getResources().getString(R.string.CP_UX30_NO_PRODUCT_IN_WIDGET), ALERT_STRING_BYTE_LIMIT));
                            rv.setViewVisibility(R.id.solnolia_widget_4x1_list_view, View.GONE);
                            rv.setViewVisibility(R.id.solnolia_widget_4x1_subtitle_view, View.VISIBLE);
                        }

                        // This dashboard click and the update below run only when a valid home is
                        // found; on the empty path setEmptyLayout already updated the widget.
                        rv.setOnClickPendingIntent(R.id.solnolia_widget_4x1_layout,
                                getDashboardAction(context, homeId, widgetId));

                        // Instruct the widget manager to update the widget
                        appWidgetManager.updateAppWidget(widgetId, rv);
                    }
                }
            }
        });
    }

    @Override
    public void deleteWidgetPreference(Context context, int widgetId) {
        SharedPreferences sharedPreferences = InjectorUtils.getPrivateSharedPreference(context);
        // Deleting the entry makes isLoginAfterLogout true for this id, so it would show the empty
        // layout.
        if (sharedPreferences.contains(String.valueOf(widgetId))) {
            sharedPreferences.edit().remove(String.valueOf(widgetId)).apply();
        }
    }

    @Override
    public void onAppWidgetOptionsChanged (Context context, AppWidgetManager appWidgetManager,
                                           int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        // Redraws on resize because padding and icon sizes depend on the new dimensions.
        updateAppWidget(context, appWidgetManager, new int[] {appWidgetId});
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Timber.v("onUpdate");
        // There may be multiple widgets active, so update all of them
        updateAppWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void receiveBroadcast(Context context, Intent intent) {
        if (intent.getAction() != null) {
            // This custom action prunes stale products and then redraws every 4x1 widget.
            if ("android.appwidget.action.SOLNOLIA_WIDGET_UPDATE".equals(intent.getAction())) {
                syncWidgetData(context);
            }
        }
    }
}
