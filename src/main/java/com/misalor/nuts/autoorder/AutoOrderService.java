package com.misalor.nuts.autoorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.model.css.autoorder.AvailableProduct;
import com.misalor.nuts.model.css.autoorder.Profiles;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Entry to the auto-order screens and what they share: the auto-order devices of the current
 * home (loaded into AutoOrderListRepository), the cached list of products that support auto
 * order, and the names of the supply types.
 */
public class AutoOrderService {
    /**
     * Static, so the cached product list is shared by all callers and lasts as long as the
     * process; its contents are replaced only through setAvailableProductList.
     */
    private static final List<AvailableProduct> availableProductList = new ArrayList<>();

    /**
     * Holds no state; the context is not used.
     */
    public AutoOrderService(Context context) {
    }

    /**
     * Asks the server for the auto-order profiles of the current home's devices; the result
     * arrives through AutoOrderListViewModel.getAutoOrderList(). Must be called on the main thread.
     */
    public static void getProfiles(Context context) {
        LiveData<List<DashboardView>> devices = InjectorUtils.getDashboardViewRepository(context).getDashboardViewDataByHomeId();
        // observeForever, as there is no lifecycle owner here; the observer removes itself, so
        // only the first value is used.
        devices.observeForever(new Observer<List<DashboardView>>() {
            @Override
            public void onChanged(List<DashboardView> dashboardViews) {
                devices.removeObserver(this);
                AutoOrderListRepository.getInstance(context)
                        .getAutoOrderList(dashboardViews != null ? dashboardViews : new ArrayList<>());
            }
        });
    }

    /**
     * Opens the supplies of the first auto-order device, or, when the home has none, the list of
     * products that support auto order.
     */
    public static void startNextAutoOrderActivity(Activity activity) {
        // Observation starts before getProfiles below starts the request, so its result reaches
        // this observer.
        LiveData<android.util.Pair<ResultCodeType, ArrayList<Profiles>>> list = new AutoOrderListViewModel(activity).getAutoOrderList();
        list.observeForever(new Observer<android.util.Pair<ResultCodeType, ArrayList<Profiles>>>() {
            @Override
            public void onChanged(android.util.Pair<ResultCodeType, ArrayList<Profiles>> result) {
                list.removeObserver(this);
                // The activity may have closed while the request ran; nothing is started then.
                if (activity.isFinishing()) {
                    return;
                }
                Intent intent;
                // Any failure or empty list falls back to the products that support auto order.
                if (result.first == ResultCodeType.SUCCESS_OK && result.second != null && !result.second.isEmpty()) {
                    intent = new Intent(activity, SuppliesListActivity.class);
                    // Position 0 is the first device of the loaded list.
                    intent.putExtra("devicePosition", 0);
                } else {
                    intent = new Intent(activity, AvailableProductListActivity.class);
                }
                activity.startActivity(intent);
            }
        });
        getProfiles(activity);
    }

    public static List<AvailableProduct> getAvailableProductList() {
        // Returns the cached list itself, not a copy; changes show through to every reader.
        return availableProductList;
    }

    public static void setAvailableProductList(List<AvailableProduct> list) {
        // Cleared first, so a null list throws after the cache is already empty.
        availableProductList.clear();
        availableProductList.addAll(list);
    }

    /** The name of a supply type, or the type itself for one without a name. */
    public static String getTranslateString(Context context, String disposalType) {
        if (disposalType == null) {
            return "";
        }
        switch (disposalType) {
            case "FILTER":
                return context.getString(R.string.CP_UX30_AI_SUPPLY_FILTER);
            case "DETERGENT":
                return context.getString(R.string.CP_UX30_AI_SUPPLY_DETERGENT);
            case "SOFTENER":
                return context.getString(R.string.CP_UX30_AI_SUPPLY_SOFTENER);
            default:
                return disposalType;
        }
    }

    /**
     * True when the device at devicePosition has no sales model yet: the sales model search is
     * opened for it, and the caller waits for its return.
     */
    public static boolean isEmptySalesModelName(Activity activity, int devicePosition) {
        Profiles profile = AutoOrderListRepository.getInstance(activity).getProfile(devicePosition);
        // A missing profile counts as having a name, so no search opens.
        if (profile == null || !TextUtils.isEmpty(profile.getSalesModelName())) {
            return false;
        }
        Intent intent = new Intent(activity, SalesModelSearchActivity.class);
        // The extras identify the device for the search screen.
        intent.putExtra("deviceNickName", profile.getNickName());
        intent.putExtra("deviceId", profile.getDeviceId());
        intent.putExtra("devicePosition", devicePosition);
        activity.startActivity(intent);
        return true;
    }

    /** True when the device is no longer among the user's products. */
    public static boolean isDeviceRemoved(Context context, String deviceId) {
        // A device with no product data counts as removed.
        return InjectorUtils.getProductsRepository(context).getProductData(deviceId) == null;
    }
}
