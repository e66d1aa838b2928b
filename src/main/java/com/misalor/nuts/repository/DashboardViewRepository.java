package com.misalor.nuts.repository;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.dao.DashboardViewDao;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Response;

/**
 * The dashboard's cards (products and groups) in their order.
 */
public class DashboardViewRepository {
    private final Context context;
    private final DashboardViewDao dashboardViewDao;

    public DashboardViewRepository(Context context) {
        this.context = context;
        dashboardViewDao = InjectorUtils.getDatabase(context).dashboardViewDao();
    }

    public LiveData<List<DashboardView>> getDashboardViewLiveData(Context context) {
        return new ArchToXLiveData<>(dashboardViewDao.getDashboardViewLiveData());
    }

    public LiveData<List<DashboardView>> getDashboardViewDataByHomeId(String homeId) {
        return new ArchToXLiveData<>(dashboardViewDao.getDashboardViewLiveDataByHomeId(homeId));
    }

    /** The cards of the current home; follows changes of the current home. */
    public LiveData<List<DashboardView>> getDashboardViewDataByHomeId() {
        // switchMap drops the previous home's source whenever the current home id changes, so only
        // the current home's cards are delivered.
        return Transformations.switchMap(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeIdLiveData(),
                this::getDashboardViewDataByHomeId);
    }

    /** The cards of a room in their room order, read once in the background. */
    public LiveData<List<DashboardView>> getDashboardViewDataByRoomId(String roomId) {
        MutableLiveData<List<DashboardView>> data = new MutableLiveData<>();
        // The list is read once, and later database changes are not posted to this LiveData.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> data.postValue(dashboardViewDao.getDashboardViewListByRoomId(roomId)));
        return data;
    }

    public int getDashboardViewCountByCurrentHome() {
        return dashboardViewDao.countsByHomeId(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeId());
    }

    /** Fetches a home's products from the backend in the background and saves them with their cards. */
    public void refreshProductsByHomeId(Context context, String homeId) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> refreshProductsByHomeIdNow(homeId));
    }

    /** refreshProductsByHomeId in the calling thread; false when the backend gave no list. */
    boolean refreshProductsByHomeIdNow(String homeId) {
        try {
            Response<ResponseBody> response = NetworkModule.getInstance(context).communicateSolnolia2()
                    .getProducts(homeId).execute();
            JsonObject result = response.body() == null ? null : ResponseParser.result(response.body().string());
            // An answer without a "products" key counts as no list, and nothing is saved.
            if (result == null || !result.has("products")) {
                return false;
            }
            // An empty array saves nothing but still returns true.
            Product[] products = new Gson().fromJson(result.get("products"), Product[].class);
            for (Product product : products) {
                // Every product is tagged with the home asked for, overwriting any homeId the
                // answer carried.
                product.homeId = homeId;
            }
            InjectorUtils.getProductsRepository(context).insert(products);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** The type of a card; null for an unknown id. */
    public String getType(String id) {
        DashboardView view = dashboardViewDao.getDashboardView(id);
        return view == null ? null : view.type;
    }
}
