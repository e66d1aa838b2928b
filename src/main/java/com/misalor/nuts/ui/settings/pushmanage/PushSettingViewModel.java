package com.misalor.nuts.ui.settings.pushmanage;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.repository.RepositoryResultCallback;
import com.misalor.nuts.repository.ResponseParser;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.List;


/**
 * The rows of the push settings screen and their changes. The products come from the database;
 * whether each one pushes, and the services' pushes, from the backend. A TV keeps its setting on the
 * device (the reminder flag of its TV notification row). Every method but getSettingsList and
 * refresh blocks on the network: the screen calls them from worker threads.
 */
public class PushSettingViewModel extends AndroidViewModel {
    /**
     * Observers get copies of items. items is the working list and is guarded by this.
     */
    private final MutableLiveData<List<PushSettingItem>> settingsList = new MutableLiveData<>();
    private final List<PushSettingItem> items = new ArrayList<>();
    private final List<Integer> borderIndices = new ArrayList<>();
    private int productCount;

    public PushSettingViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<List<PushSettingItem>> getSettingsList(Context context) {
        return settingsList;
    }

    /** Builds the rows again in the background and posts them. */
    public void refresh(Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> load(context));
    }

    public synchronized int getProductCount() {
        return productCount;
    }

    /** The rows under which a group ends: the all-items switch, and the last product when services follow. */
    public synchronized List<Integer> getBorderIndices() {
        // A copy, so the caller never sees the list change under it.
        return new ArrayList<>(borderIndices);
    }

    private void load(Context context) {
        // A null result means the backend gave no settings. The all-items switch then falls back
        // to the stored preference, products keep their defaults, and no services are listed.
        JsonObject settings = ResponseParser.result(ResponseParser.text(NetworkModule.getInstance(context).communicateSolnolia2().getPushSettings()));
        List<PushSettingItem> rows = new ArrayList<>();
        PushSettingItem all = new PushSettingItem(PushSettingItem.ITEM_TYPE_COMMON);
        all.itemId = PushSettingAdapter.ITEM_PUSH_ALL_CHECK;
        all.pushOn = settings != null ? bool(settings, "pushYn")
                : InjectorUtils.getPrivateSharedPreference(context).getBoolean("push_setting_local_value", false);
        rows.add(all);

        PushSettingItem productTitle = new PushSettingItem(PushSettingItem.ITEM_TYPE_TITLE);
        productTitle.itemTitle = context.getString(R.string.CP_UX30_SETTING_DEVICE_ALARM_W);
        rows.add(productTitle);
        // Counts every product row, TVs included.
        int products = 0;
        for (Product product : InjectorUtils.getProductsRepository(context).getProductsList()) {
            PushSettingItem row = new PushSettingItem(PushSettingItem.ITEM_TYPE_PRODUCT);
            row.productId = product.productId;
            row.productAlias = text(product.alias);
            row.iconUrl = text(product.iconUrl);
            row.moduleName = text(product.moduleName);
            row.deviceCode = text(product.deviceCode);
            row.productType = text(product.type);
            row.serverType = text(product.serverType);
            HomeInfo home = InjectorUtils.getHomeInfoRepository(context).getHomeInfo(product.homeId);
            // A product whose home is not found shows an empty home name.
            row.homeName = home == null ? "" : text(home.homeName);
            // A TV's setting comes from the device's TV notification data, never from the backend.
            if (DeviceType.PRODUCT_TYPE_TV.getType().equals(product.type)) {
                row.pushOn = AppDatabase.getInstance(context).tvNotiDao().getTVReminderNotiByDeviceId(product.productId);
            } else {
                // A product with no entry in the backend's list keeps the row's defaults.
                apply(row, find(settings, "products", "productId", product.productId));
            }
            rows.add(row);
            products++;
        }

        JsonArray services = settings != null && settings.has("services") ? settings.getAsJsonArray("services") : new JsonArray();
        // The services title is added only when services follow.
        if (services.size() > 0) {
            PushSettingItem serviceTitle = new PushSettingItem(PushSettingItem.ITEM_TYPE_TITLE);
            serviceTitle.itemTitle = context.getString(R.string.push_setting_services);
            rows.add(serviceTitle);
        }
        for (JsonElement element : services) {
            JsonObject service = element.getAsJsonObject();
            PushSettingItem row = new PushSettingItem(PushSettingItem.ITEM_TYPE_SERVICE);
            row.serviceType = string(service, "serviceType");
            row.itemId = row.serviceType;
            row.itemTitle = string(service, "title");
            row.itemSubTitle = string(service, "subTitle");
            row.stateName = string(service, "stateName");
            row.pushOn = bool(service, "pushYn");
            rows.add(row);
        }

        // Rows are built outside the lock and swapped in at once, so readers never see a
        // half-built list.
        synchronized (this) {
            items.clear();
            items.addAll(rows);
            productCount = products;
            borderIndices.clear();
            // Row 0 is the all-items switch, row 1 the product title, and products fill rows 2 to
            // 1 + products. For example, 3 products take rows 2–4 and the border is 4.
            borderIndices.add(0);
            if (services.size() > 0) {
                borderIndices.add(1 + products);
            }
        }
        post();
    }

    /** Turns every product's push, and the all-items switch, on or off. */
    public void updateAllItem(boolean pushOn, RepositoryResultCallback<ResultCodeType> callback) {
        Context context = getApplication();
        // Blocks on the network. No group codes are sent for the all-items change.
        ResultCodeType result = code(ResponseParser.text(NetworkModule.getInstance(context).communicateSolnolia2()
                .putPushSettings(pushBody(pushOn, null))));
        if (result == ResultCodeType.SUCCESS_OK) {
            // The device's TV settings follow the switch only after the backend has accepted it.
            AppDatabase.getInstance(context).tvNotiDao().setCheckedAll(pushOn);
            synchronized (this) {
                // Service rows are left as they are.
                for (PushSettingItem item : items) {
                    if (item.getViewType() == PushSettingItem.ITEM_TYPE_PRODUCT
                            || item.getViewType() == PushSettingItem.ITEM_TYPE_COMMON) {
                        item.pushOn = pushOn;
                    }
                }
            }
        } else {
            // On refusal only the all-items row goes back. The product rows were not changed.
            setPushOn(PushSettingItem.ITEM_TYPE_COMMON, null, !pushOn);
        }
        // Posted in both cases, so the flipped switch is redrawn with its real state.
        post();
        callback.onResult(result);
    }

    public void updateServicePushSetting(String serviceType, boolean pushOn, RepositoryResultCallback<ResultCodeType> callback) {
        ResultCodeType result = code(ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia2()
                .putServicePushSetting(serviceType, pushBody(pushOn, null))));
        finishUpdate(PushSettingItem.ITEM_TYPE_SERVICE, serviceType, pushOn, result, callback);
    }

    /** A TV's push is its TV notification setting on the device. */
    public void updateNativeProductPushSetting(String productId, boolean pushOn) {
        // No network call here, so there is no result or callback.
        AppDatabase.getInstance(getApplication()).tvNotiDao().setReminderNotiChecked(productId, pushOn);
        setPushOn(PushSettingItem.ITEM_TYPE_PRODUCT, productId, pushOn);
        post();
    }

    public void updateProductPushInfo(String productId, boolean pushOn, String groupCodes, RepositoryResultCallback<ResultCodeType> callback) {
        ResultCodeType result = code(ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia2()
                .putProductPushSetting(productId, pushBody(pushOn, groupCodes))));
        finishUpdate(PushSettingItem.ITEM_TYPE_PRODUCT, productId, pushOn, result, callback);
    }

    public void updateIOTPushInfo(String productId, boolean pushOn, String groupCodes, RepositoryResultCallback<ResultCodeType> callback) {
        // IoT products go through communicateSolnolia1. The row is updated the same way as through
        // communicateSolnolia2.
        ResultCodeType result = code(ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia1()
                .putProductPushSettingIoT(productId, pushBody(pushOn, groupCodes))));
        finishUpdate(PushSettingItem.ITEM_TYPE_PRODUCT, productId, pushOn, result, callback);
    }

    /** Reads one product's setting again, e.g. after its own screen changed it. */
    public void refreshPushSettingInfo(String productId, String groupCodes, RepositoryResultCallback<ResultCodeType> callback) {
        finishRefresh(productId, ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia2()
                .getProductPushSetting(productId, groupCodes)), callback);
    }

    public void refreshIOTSettingInfo(String productId, String groupCodes, RepositoryResultCallback<ResultCodeType> callback) {
        finishRefresh(productId, ResponseParser.text(NetworkModule.getInstance(getApplication()).communicateSolnolia1()
                .getProductPushSettingIoT(productId, groupCodes)), callback);
    }

    /**
     * Assumes the row already shows pushOn, so a refusal sets it to !pushOn.
     */
    private void finishUpdate(int viewType, String id, boolean pushOn, ResultCodeType result,
                              RepositoryResultCallback<ResultCodeType> callback) {
        // A refused change puts the row back as it was.
        setPushOn(viewType, id, result == ResultCodeType.SUCCESS_OK ? pushOn : !pushOn);
        post();
        callback.onResult(result);
    }

    private void finishRefresh(String productId, String answer, RepositoryResultCallback<ResultCodeType> callback) {
        // The result is reported either way. Rows change only when the answer carries a result.
        ResultCodeType result = code(answer);
        JsonObject setting = ResponseParser.result(answer);
        if (setting != null) {
            synchronized (this) {
                for (PushSettingItem item : items) {
                    if (item.getViewType() == PushSettingItem.ITEM_TYPE_PRODUCT && item.productId.equals(productId)) {
                        apply(item, setting);
                    }
                }
            }
            post();
        }
        callback.onResult(result);
    }

    private synchronized void setPushOn(int viewType, String id, boolean pushOn) {
        for (PushSettingItem item : items) {
            // A null id matches every row of the type. Service rows match on serviceType, all
            // others on productId.
            if (item.getViewType() == viewType && (id == null
                    || id.equals(viewType == PushSettingItem.ITEM_TYPE_SERVICE ? item.serviceType : item.productId))) {
                item.pushOn = pushOn;
            }
        }
    }

    private synchronized void post() {
        // The list is copied, but the rows are the same objects, so a row that has been posted
        // still changes when it is changed here.
        settingsList.postValue(new ArrayList<>(items));
    }

    private static void apply(PushSettingItem row, JsonObject setting) {
        // No setting leaves the row as built.
        if (setting == null) {
            return;
        }
        // Missing keys read as false and "".
        row.pushOn = bool(setting, "pushYn");
        row.groupCode = string(setting, "groupCode");
        row.stateName = string(setting, "stateName");
        row.drServiceYn = bool(setting, "drServiceYn");
    }

    private static JsonObject pushBody(boolean pushOn, String groupCodes) {
        JsonObject body = new JsonObject();
        body.addProperty("pushYn", pushOn);
        // groupCodes is sent only when given.
        if (groupCodes != null) {
            body.addProperty("groupCodes", groupCodes);
        }
        return body;
    }

    private static ResultCodeType code(String text) {
        return ResultCodeType.getType(ResponseParser.resultCode(text));
    }

    private static JsonObject find(JsonObject settings, String list, String key, String value) {
        if (settings == null || !settings.has(list)) {
            return null;
        }
        for (JsonElement element : settings.getAsJsonArray(list)) {
            // The first entry whose key equals the value wins.
            if (value.equals(string(element.getAsJsonObject(), key))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String string(JsonObject object, String key) {
        // A missing key or JSON null gives "".
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static boolean bool(JsonObject object, String key) {
        // A missing key or JSON null gives false.
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
