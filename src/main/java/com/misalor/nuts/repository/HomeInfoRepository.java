package com.misalor.nuts.repository;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Pair;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.HomeInfoDao;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.Product;
import com.misalor.nuts.home.IHomeComplete;
import com.misalor.nuts.home.IMigrationProductComplete;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The user's homes and which one is current. Calls that return no LiveData touch the database or
 * the backend and must run off the main thread.
 */
public class HomeInfoRepository {
    private static final String CURRENT_HOME_ID = "currentHomeId";

    private final Context context;
    private final AppDatabase database;
    private final HomeInfoDao homeInfoDao;
    private final SharedPreferences preferences;
    private final MutableLiveData<String> currentHomeId;
    private final Gson gson = new Gson();

    public HomeInfoRepository(Context context) {
        this.context = context;
        database = InjectorUtils.getDatabase(context);
        homeInfoDao = database.homeInfoDao();
        preferences = InjectorUtils.getPrivateSharedPreference(context);
        // An empty string, not null, means no current home, and the TextUtils.isEmpty checks below
        // rely on that.
        currentHomeId = new MutableLiveData<>(preferences.getString(CURRENT_HOME_ID, ""));
    }

    public String getCurrentHomeId() {
        // The preferences are read on each call rather than the LiveData. Because apply updates
        // memory at once, a value set by setCurrentHomeId is seen immediately.
        return preferences.getString(CURRENT_HOME_ID, "");
    }

    public LiveData<String> getCurrentHomeIdLiveData() {
        return currentHomeId;
    }

    public void setCurrentHomeId(String homeId) {
        preferences.edit().putString(CURRENT_HOME_ID, homeId).apply();
        // Observers get the new id later, on the main thread, while the preference already holds
        // it.
        currentHomeId.postValue(homeId);
    }

    public HomeInfo getCurrentHomeInfo() {
        return homeInfoDao.getHomeInfo(getCurrentHomeId());
    }

    public HomeInfo getHomeInfo(String homeId) {
        return homeInfoDao.getHomeInfo(homeId);
    }

    public LiveData<List<HomeInfo>> getHomeInfoListLiveData() {
        return new ArchToXLiveData<>(homeInfoDao.getHomeInfoListLiveData());
    }

    /** The highest home order so far (0 without homes). */
    public int getHomeOrder() {
        Integer order = homeInfoDao.getMaxHomeOrder();
        // A null maximum means there are no homes yet.
        return order == null ? 0 : order;
    }

    /** Saves a home; the first home saved becomes the current one. */
    public void addHomeInfo(HomeInfo home) {
        homeInfoDao.insertOrReplace(home);
        // The current home is set only when none is, so adding further homes never switches it.
        if (TextUtils.isEmpty(getCurrentHomeId())) {
            setCurrentHomeId(home.homeId);
        }
    }

    /** True when another home has the current home's name. */
    public Boolean getDuplicateHomeNameByCurrentHome() {
        HomeInfo current = getCurrentHomeInfo();
        // When there is no current home, that counts as no duplicate.
        return current != null && homeInfoDao.countsOfName(current.homeName, current.homeId) > 0;
    }

    /** A new home of the user (not saved yet). */
    public HomeInfo makeNewHome(String homeName, int homeOrder) {
        HomeInfo home = new HomeInfo();
        // The id is a random UUID made on the device. After createHome, the home the backend
        // returns is what gets saved.
        home.homeId = UUID.randomUUID().toString();
        home.homeName = homeName;
        home.homeOrder = homeOrder;
        return home;
    }

    /** Registers the home at the backend; on success the home the backend returns is saved. */
    public void createHome(HomeInfo home, IHomeComplete callback) {
        enqueue(NetworkModule.getInstance(context).communicateSolnolia2()
                .postHome(gson.toJsonTree(home).getAsJsonObject()), callback);
    }

    /** Changes a home at the backend (what: the part changed, e.g. "area"); on success the answer is saved. */
    public void modifyHome(HomeInfo home, String what, IHomeComplete callback) {
        enqueue(NetworkModule.getInstance(context).communicateSolnolia2()
                .putHome(home.homeId, what, gson.toJsonTree(home).getAsJsonObject()), callback);
    }

    /** Reads a home from the backend and saves it. */
    public void inquiryHomeInfo(String homeId) {
        enqueue(NetworkModule.getInstance(context).communicateSolnolia2().getHomeInfo(homeId), null);
    }

    /** Reads the current home again from the backend, reporting whether its location came with it. */
    public void checkHomeLocationUpdate(Activity activity, IHomeComplete callback) {
        // The home read is also saved, as with every call through enqueue.
        enqueue(NetworkModule.getInstance(context).communicateSolnolia2().getHomeInfo(getCurrentHomeId()),
                (success, result) -> callback.homesComplete(success && result.homeInfo != null
                        && !TextUtils.isEmpty(result.homeInfo.homeLatLng), result));
    }

    /** The products registered before homes existed (no home yet): count and list. */
    public Pair<Integer, IMigrationProductComplete.MigrationProductResult> getProductForMigration() {
        List<Product> products = new ArrayList<>();
        for (Product product : database.productDao().getProductsList()) {
            // An empty homeId means the product belongs to no home yet.
            if (TextUtils.isEmpty(product.homeId)) {
                products.add(product);
            }
        }
        return Pair.create(products.size(), new IMigrationProductComplete.MigrationProductResult(products));
    }

    /** Like getProductForMigration, for the products of the IoT server. */
    public Pair<Integer, IMigrationProductComplete.MigrationProductResult> getProductForMigrationIoT() {
        List<Product> products = new ArrayList<>();
        for (Product product : getProductForMigration().second.products) {
            // serverType must equal "iot" exactly, and case matters.
            if ("iot".equals(product.serverType)) {
                products.add(product);
            }
        }
        return Pair.create(products.size(), new IMigrationProductComplete.MigrationProductResult(products));
    }

    /** The products already in another member's home, which the new home cannot take over. */
    public LiveData<List<Product>> getPreemptedProduct() {
        MutableLiveData<List<Product>> preempted = new MutableLiveData<>();
        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            List<Product> products = new ArrayList<>();
            for (Product product : database.productDao().getProductsList()) {
                // This picks products whose home id is set but not among the homes saved on this
                // device.
                if (!TextUtils.isEmpty(product.homeId) && homeInfoDao.getHomeInfo(product.homeId) == null) {
                    products.add(product);
                }
            }
            preempted.postValue(products);
        });
        return preempted;
    }

    /**
     * The callback may be null. On success it runs on a background thread after the home is saved,
     * and otherwise it runs on Retrofit's callback thread.
     */
    private void enqueue(Call<ResponseBody> call, IHomeComplete callback) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String body = null;
                try {
                    body = response.body() == null ? null : response.body().string();
                } catch (IOException e) {
                    body = null;
                }
                JsonObject result = body == null ? null : ResponseParser.result(body);
                HomeInfo home = result == null ? null : gson.fromJson(result, HomeInfo.class);
                // An answer without a homeId counts as failure, and nothing is saved.
                if (home != null && !TextUtils.isEmpty(home.homeId)) {
                    // Saving touches the database, so it leaves the callback thread, and the
                    // callback hears of success only once the home is stored.
                    android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                        addHomeInfo(home);
                        if (callback != null) {
                            callback.homesComplete(true, new IHomeComplete.HomeInfoResult("0000", home));
                        }
                    });
                } else if (callback != null) {
                    callback.homesComplete(false, new IHomeComplete.HomeInfoResult(
                            body == null ? null : ResponseParser.resultCode(body), null));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (callback != null) {
                    // A transport failure passes a null result, not a HomeInfoResult.
                    callback.homesComplete(false, null);
                }
            }
        });
    }
}
