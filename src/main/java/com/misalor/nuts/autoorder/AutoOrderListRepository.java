package com.misalor.nuts.autoorder;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DeviceType;
import com.misalor.nuts.model.css.autoorder.AutoOrderList;
import com.misalor.nuts.model.css.autoorder.AutoOrderListResult;
import com.misalor.nuts.model.css.autoorder.AvailableProduct;
import com.misalor.nuts.model.css.autoorder.AvailableProductList;
import com.misalor.nuts.model.css.autoorder.AvailableProductListResult;
import com.misalor.nuts.model.css.autoorder.Details;
import com.misalor.nuts.model.css.autoorder.Disposables;
import com.misalor.nuts.model.css.autoorder.Items;
import com.misalor.nuts.model.css.autoorder.ModelInfoItems;
import com.misalor.nuts.model.css.autoorder.Profiles;
import com.misalor.nuts.model.css.autoorder.SearchModelItemsList;
import com.misalor.nuts.model.css.autoorder.SearchModelItemsListResult;
import com.misalor.nuts.model.css.autoorder.ServiceProfiles;
import com.misalor.nuts.model.css.autoorder.ServiceProfilesResult;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.network.ResultCodeType;
import com.misalor.nuts.repository.UserRepository;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.DistinctLiveData;
import com.misalor.nuts.utils.livedata.ZipLiveData;

import io.reactivex.Flowable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Repository for auto-order (auto-replenishment) data. Each public getter replaces its LiveData
 * with a fresh instance, so a caller must fetch the LiveData before starting the request that
 * posts into it; a value posted before that goes to the old instance and is lost.
 */
public class AutoOrderListRepository {

    /**
     * Static and reassigned on every getInstance call, so all requests use the API built from the
     * most recent Context.
     */
    private static AutoOrderApi autoOrderApi;

    private MutableLiveData<Boolean> autoReplenishmentProductRegisteredLiveData;
    private MutableLiveData<Boolean> amazonDRSUsedLiveData;
    private MutableLiveData<List<Profiles>> autoOrderListLiveData;
    private MutableLiveData<List<Items>> suppliesListLiveData;
    private MutableLiveData<Items> suppliesDetailsLiveData;
    private MutableLiveData<Pair<String, List<String>>> salesModelItemsListLiveData;

    private MutableLiveData<ResultCodeType> orderListNetworkStatusData;
    private MutableLiveData<ResultCodeType> suppliesListNetworkStatusData;
    private MutableLiveData<ResultCodeType> suppliesDetailsNetworkStatusData;
    private MutableLiveData<ResultCodeType> mPutItemNetworkStatusData;
    private MutableLiveData<ResultCodeType> mPostModelItemsNetworkStatusData;

    private MutableLiveData<List<AvailableProduct>> availableProductList;

    private final UserRepository mUserRepository;
    private List<Profiles> mAutoOrderList;
    private HashMap<Integer, Items> mSuppliesItemsList;
    private int mSuppliesListSize = 0;

    private static AutoOrderListRepository instance;

    public AutoOrderListRepository(Context context) {
        mUserRepository = InjectorUtils.getUserRepository(context);
        autoReplenishmentProductRegisteredLiveData = new MutableLiveData<>();
        amazonDRSUsedLiveData = new MutableLiveData<>();
        autoOrderListLiveData = new MutableLiveData<>();
        suppliesListLiveData = new MutableLiveData<>();
        suppliesDetailsLiveData = new MutableLiveData<>();
        salesModelItemsListLiveData = new MutableLiveData<>();

        orderListNetworkStatusData = new MutableLiveData<>();
        suppliesListNetworkStatusData = new MutableLiveData<>();
        suppliesDetailsNetworkStatusData = new MutableLiveData<>();
        mPutItemNetworkStatusData = new MutableLiveData<>();
        mPostModelItemsNetworkStatusData = new MutableLiveData<>();
        availableProductList = new MutableLiveData<>();

        mAutoOrderList = new ArrayList<>();
        mSuppliesItemsList = new HashMap<>();
    }

    /**
     * Only the first Context builds the singleton and its UserRepository. Later calls rebuild
     * autoOrderApi only.
     */
    public static AutoOrderListRepository getInstance(Context context) {
        if (instance == null) {
            instance = new AutoOrderListRepository(context);
        }
        autoOrderApi = AutoOrderApi.create(context);
        return instance;
    }

    /**
     * A null list from the dashboard source means no device can use DRS, so false is posted
     * without a network call.
     */
    private void handleDrsDeviceList(Context context, List drsDeviceList) {
        if (null == drsDeviceList) {
            amazonDRSUsedLiveData.postValue(false);
            return;
        }
        checkExistDRSDevice(context, drsDeviceList);
    }

    /**
     * A null list posts nothing, so observers keep their previous value. An empty list posts
     * false.
     */
    private void postProductRegistered(List<?> ownT20ProductList) {
        if (null == ownT20ProductList) {
            return;
        }
        autoReplenishmentProductRegisteredLiveData.postValue(ownT20ProductList.size() != 0);
    }

    private void getProfiles(String queryParams) {
        autoOrderApi.getAutoOrderServiceProfiles(queryParams).enqueue(new Callback<ServiceProfiles>() {
            @Override
            public void onFailure(Call<ServiceProfiles> call, Throwable t) {
                t.printStackTrace();
                // The list is posted with postValue, but the status is set with setValue. This
                // relies on Retrofit delivering callbacks on the main thread.
                autoOrderListLiveData.postValue(Collections.emptyList());
                orderListNetworkStatusData.setValue(ResultCodeType.ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Call<ServiceProfiles> call, Response<ServiceProfiles> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ServiceProfilesResult result = response.body().getResult();
                    List<Profiles> profilesList = result != null ? result.profiles : null;
                    if (profilesList != null) {
                        mAutoOrderList = profilesList;
                        // Profiles with no disposables are dropped, so positions in mAutoOrderList
                        // match the filtered list that was posted.
                        mAutoOrderList = filteringNoSuppliesList(mAutoOrderList);
                        autoOrderListLiveData.postValue(mAutoOrderList);
                        orderListNetworkStatusData.setValue(ResultCodeType.SUCCESS_OK);
                    } else {
                        autoOrderListLiveData.postValue(Collections.emptyList());
                        orderListNetworkStatusData.setValue(ResultCodeType.ERROR_NO_DATA);
                    }
                } else {
                    ResultCodeType resultCode = ResultCodeType.getType(getResultCode(response.errorBody()));
                    orderListNetworkStatusData.setValue(resultCode);
                    autoOrderListLiveData.postValue(Collections.emptyList());
                }
            }
        });
    }

    /**
     * blockingGet is safe to call here because the Flowable is built from an in-memory list and
     * finishes synchronously. getDisposables must not return null.
     */
    private List<Profiles> filteringNoSuppliesList(List<Profiles> autoOrderList) {
        return Flowable.fromIterable(autoOrderList)
                .filter(device -> device.getDisposables().size() > 0).toList().blockingGet();
    }

    /**
     * Reads the error body as JSON and returns its "resultCode" field. Returns null when there is
     * no body, it parses to null, or it is not valid JSON.
     */
    private String getResultCode(ResponseBody errorBody) {
        if (null != errorBody) {
            ResponseErrorBody responseError;
            try {
                responseError = new Gson().fromJson(errorBody.charStream(), ResponseErrorBody.class);
            } catch (JsonParseException e) {
                return null;
            }
            if (responseError != null) {
                Timber.e("RegisterClient fail, resultCode : %s", responseError.getResultCode());
                return responseError.getResultCode();
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    private List<String> getSuppliesTypes(Profiles profile) {
        return Flowable.fromIterable(profile.getDisposables()).map(Disposables::getType).toList().blockingGet();
    }

    /**
     * Refrigerators and air purifiers map to "filterDisposable". Every other device type,
     * including unknown ones, maps to "washerDisposable".
     */
    private String getType(String deviceType) {
        switch (DeviceType.get(deviceType)) {
            case PRODUCT_TYPE_REFRIGERATOR:
            case PRODUCT_TYPE_AIRPURIFIER:
                return "filterDisposable";
            default:
                return "washerDisposable";
        }
    }

    /**
     * Builds a placeholder item that carries only ids and the disposable type. It is posted when
     * the details request fails so the slot at its index is still filled.
     */
    private Items makeSupplyItem(String deviceId, String type, String disposableType) {
        Items items = new Items();
        Details details = new Details();
        details.setDisposableType(disposableType);
        items.setDeviceId(deviceId);
        items.setType(type);
        items.setActualUser(false);
        items.setDetails(details);
        return items;
    }

    private void postItemValue(Items items, ResultCodeType resultCode, int disposeIndex) {
        suppliesDetailsLiveData.postValue(items);
        suppliesDetailsNetworkStatusData.postValue(resultCode);
        setSuppliesList(items, resultCode, disposeIndex);
    }

    /**
     * Collects per-disposable results by index until all mSuppliesListSize answers arrive, then
     * posts them in index order. A size of 0 means no list request is running, so single-detail
     * calls from updateSuppliesDetails are ignored here.
     */
    private void setSuppliesList(Items items, ResultCodeType resultCode, int index) {
        if (mSuppliesListSize == 0) {
            return;
        }
        // Any status other than OK or NO_DATA aborts the whole list with an empty result.
        // mSuppliesListSize is not reset, so later answers can still complete the map and post a
        // second time.
        if (ResultCodeType.SUCCESS_OK != resultCode && ResultCodeType.ERROR_NO_DATA != resultCode) {
            suppliesListLiveData.postValue(Collections.emptyList());
            suppliesListNetworkStatusData.postValue(resultCode);
            return;
        } else {
            mSuppliesItemsList.put(index, items);
            // Example: with three disposables, answers arriving as 2, 0, 1 are posted only after
            // the third one, ordered 0, 1, 2. The read loop assumes the keys are exactly
            // 0..size-1.
            if (mSuppliesItemsList.size() == mSuppliesListSize) {
                // Reset first so answers to a finished batch are ignored.
                mSuppliesListSize = 0;
                List<Items> itemsList = new ArrayList<>();
                for (int i = 0; i < mSuppliesItemsList.size(); i++) {
                    itemsList.add(mSuppliesItemsList.get(i));
                }
                suppliesListLiveData.postValue(itemsList);
                suppliesListNetworkStatusData.postValue(resultCode);
            }
        }
    }

    private void checkExistDRSDevice(Context context, List<DashboardView> ownT20DeviceList) {
        NetworkModule.getInstance(context).communicateSolnolia2().getDRSDeviceListByUser().enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String result = response.body().string();
                        // Expects the body to have the shape
                        // {"result":{"item":[{"deviceId":...}]}}. A different shape throws an
                        // unchecked exception, which the catch below reports as false.
                        JsonArray deviceItems = new JsonParser().parse(result).getAsJsonObject().get("result").getAsJsonObject().get("item").getAsJsonArray();

                        if (deviceItems.size() != 0) {
                            List<String> deviceIdList = Flowable.fromIterable(deviceItems)
                                    .map(element -> element.getAsJsonObject()
                                            .get("deviceId").getAsString())
                                    .toList().blockingGet();
                            for (String deviceId : deviceIdList) {
                                for (DashboardView device : ownT20DeviceList) {
                                    // True as soon as any DRS device id matches an owned device
                                    // id, ignoring case. The early return skips the false post
                                    // below.
                                    if (deviceId.equalsIgnoreCase(device.id)) {
                                        amazonDRSUsedLiveData.postValue(true);
                                        return;
                                    }
                                }
                            }
                        }
                        amazonDRSUsedLiveData.postValue(false);
                    } catch (IOException | RuntimeException e) {
                        amazonDRSUsedLiveData.postValue(false);
                        e.printStackTrace();
                    }
                } else {
                    Timber.e("register error : %s", response.message());
                    amazonDRSUsedLiveData.postValue(false);
                    return;
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                amazonDRSUsedLiveData.postValue(false);
            }
        });

    }

    /**
     * Observes with the Context cast to LifecycleOwner, so the Context must be an Activity or
     * Fragment host that implements it. Each call adds another observer.
     */
    public MutableLiveData<Boolean> checkAmazonDRSUsed(Context context) {
        amazonDRSUsedLiveData = new MutableLiveData<>();

        InjectorUtils.getDashboardViewRepository(context).getDashboardViewDataByHomeId().observe((LifecycleOwner) context,
                drsDeviceList -> handleDrsDeviceList(context, drsDeviceList));

        return amazonDRSUsedLiveData;
    }

    /**
     * Zips the registered-product and DRS-used checks into one Pair, in that order.
     */
    public LiveData<Pair<Boolean, Boolean>> checkAutoReplenishmentMenu(Context context) {
        return new ZipLiveData<>(
                checkAutoReplenishmentProductRegistered(context),
                checkAmazonDRSUsed(context));
    }

    public MutableLiveData<Boolean> checkAutoReplenishmentProductRegistered(Context context) {
        autoReplenishmentProductRegisteredLiveData = new MutableLiveData<>();

        LiveData<? extends List<?>> ownT20ProductList = InjectorUtils.getProductsRepository(context)
                .getOwnT20ProductListLiveDataByCurrentHome();

        // DistinctLiveData wraps the product source. The repeated-value behaviour comes from that
        // wrapper.
        DistinctLiveData<? extends List<?>> ownT20ObserverForeverUntilData = new DistinctLiveData<>(ownT20ProductList);

        ownT20ObserverForeverUntilData.observe((LifecycleOwner) context,
                ownT20DeviceList -> postProductRegistered(ownT20DeviceList));

        return autoReplenishmentProductRegisteredLiveData;
    }

    /**
     * DashboardView model list 를 받아서 deviceId__type 을 ,로 이어서 서버에 profiles 요청
     *
     * @param deviceModelList DB에 저장되어있는 Device list
     */
    public void getAutoOrderList(List<DashboardView> deviceModelList) {
        // An empty list short-circuits with NO_DATA and sends no request. A null list throws.
        if (deviceModelList.size() == 0) {
            autoOrderListLiveData.postValue(Collections.emptyList());
            orderListNetworkStatusData.setValue(ResultCodeType.ERROR_NO_DATA);
            return;
        }
        mAutoOrderList = new ArrayList<>();
        StringBuilder queryBuilder = new StringBuilder();
        for (DashboardView entity : deviceModelList) {
            // Example query: "id1__type1,id2__type2".
            if (queryBuilder.toString().length() != 0) {
                queryBuilder.append(",");
            }
            queryBuilder.append(entity.getId())
                    .append("__")
                    .append(entity.type);
        }
        getProfiles(queryBuilder.toString());
    }

    public void getAutoOrderSuppliesDetails(String deviceId, String deviceType, String supplyType, int disposeIndex) {
        autoOrderApi.getAutoOrderSuppliesDetails(deviceId, deviceType, supplyType).enqueue(new Callback<AutoOrderList>() {
            @Override
            public void onFailure(Call<AutoOrderList> call, Throwable t) {
                t.printStackTrace();
                postItemValue(makeSupplyItem(deviceId, deviceType, supplyType), ResultCodeType.ERROR_UNKNOWN, disposeIndex);
            }

            @Override
            public void onResponse(Call<AutoOrderList> call, Response<AutoOrderList> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AutoOrderListResult result = response.body().getResult();
                    List<Items> itemsList = result != null ? result.items : null;
                    if (itemsList != null && !itemsList.isEmpty()) {
                        // Only the first item is used.
                        Items items = itemsList.get(0);
                        String type = items.getDetails().getDisposableType();
                        items.getDetails().setDisposableType(type);
                        // Runs on a background thread because looking up the user may hit the
                        // database. postItemValue uses postValue, so it can be called from that
                        // thread.
                        AsyncTask.execute(() -> updateActualUser(items, disposeIndex));
                    } else {
                        postItemValue(makeSupplyItem(deviceId, deviceType, supplyType), ResultCodeType.ERROR_UNKNOWN, disposeIndex);
                    }
                } else {
                    ResultCodeType resultCode = ResultCodeType.getType(getResultCode(response.errorBody()));
                    postItemValue(makeSupplyItem(deviceId, deviceType, supplyType), resultCode, disposeIndex);
                }
            }

            private void updateActualUser(Items items, int disposeIndex) {
                String ordererMbrNo = items.getDetails().getOrdererMbrNo();
                String myMbrNo = mUserRepository.getUser().userNo;
                // Marks the item as the current user's own order when the orderer number matches.
                // A null userNo throws.
                items.setActualUser(myMbrNo.equals(ordererMbrNo));
                postItemValue(items, ResultCodeType.SUCCESS_OK, disposeIndex);
            }
        });
    }

    public LiveData<List<AvailableProduct>> getAvailableProductList() {
        availableProductList = new MutableLiveData<>();
        autoOrderApi.getAvailableProductList().enqueue(new Callback<AvailableProductList>() {
            @Override
            public void onResponse(Call<AvailableProductList> call, Response<AvailableProductList> response) {
                if (response.isSuccessful() && response.body() != null) {
                    AvailableProductListResult result = response.body().getResult();
                    List<AvailableProduct> itemsList = result != null ? result.items : null;
                    if (itemsList != null) {
                        availableProductList.setValue(itemsList);
                    } else {
                        availableProductList.setValue(Collections.emptyList());
                    }
                } else {
                    availableProductList.setValue(Collections.emptyList());
                }
            }

            @Override
            public void onFailure(Call<AvailableProductList> call, Throwable t) {
                availableProductList.setValue(Collections.emptyList());
            }
        });

        return availableProductList;
    }

    /**
     * Returns the index of the device in the filtered list, or 0 when the device is not found or
     * the list is empty. This is the same value as a match at index 0.
     */
    public int getDevicesPosition(String deviceId) {
        if (!mAutoOrderList.isEmpty()) {
            int i = 0;
            for (Profiles device : mAutoOrderList) {
                if (deviceId.equals(device.getDeviceId())) {
                    return i;
                }
                ++i;
            }
        }
        return 0;
    }

    public LiveData<List<Profiles>> getList() {
        autoOrderListLiveData = new MutableLiveData<>();
        return autoOrderListLiveData;
    }

    public LiveData<ResultCodeType> getOrderListNetworkStatusData() {
        orderListNetworkStatusData = new MutableLiveData<>();
        return orderListNetworkStatusData;
    }

    /**
     * position is not bounds-checked. An out-of-range index throws.
     */
    public Profiles getProfile(int position) {
        if (!mAutoOrderList.isEmpty()) {
            return mAutoOrderList.get(position);
        } else {
            return null;
        }
    }

    public LiveData<Pair<String, List<String>>> getSalesModelList(String searchModelName, String salesAgencyName) {
        salesModelItemsListLiveData = new MutableLiveData<>();
        // The model name is upper-cased with the default locale before the search. The original
        // name is returned in the Pair so callers can match results to their query.
        autoOrderApi.getSearchSalesModel(searchModelName.toUpperCase(Locale.getDefault()), salesAgencyName).enqueue(new Callback<SearchModelItemsList>() {
            @Override
            public void onFailure(Call<SearchModelItemsList> call, Throwable t) {
                salesModelItemsListLiveData.postValue(new Pair<>(searchModelName, Collections.emptyList()));
            }

            @Override
            public void onResponse(Call<SearchModelItemsList> call, Response<SearchModelItemsList> response) {
                if (response.isSuccessful() && response.body() != null) {
                    SearchModelItemsListResult result = response.body().getResult();
                    if (result != null && result.getSearchModelItems() != null) {
                        salesModelItemsListLiveData.postValue(new Pair<>(searchModelName, result.getSearchModelItems()));
                    } else {
                        salesModelItemsListLiveData.postValue(new Pair<>(searchModelName, Collections.emptyList()));
                    }
                } else {
                    salesModelItemsListLiveData.postValue(new Pair<>(searchModelName, Collections.emptyList()));
                }
            }
        });
        return salesModelItemsListLiveData;
    }

    public LiveData<Items> getSuppliesDetails() {
        suppliesDetailsLiveData = new MutableLiveData<>();
        return suppliesDetailsLiveData;
    }

    public LiveData<ResultCodeType> getSuppliesDetailsNetworkStatusData() {
        suppliesDetailsNetworkStatusData = new MutableLiveData<>();
        return suppliesDetailsNetworkStatusData;
    }

    public LiveData<List<Items>> getSuppliesList() {
        suppliesListLiveData = new MutableLiveData<>();
        return suppliesListLiveData;
    }

    public LiveData<ResultCodeType> getSuppliesListNetworkStatusData() {
        suppliesListNetworkStatusData = new MutableLiveData<>();
        return suppliesListNetworkStatusData;
    }

    /**
     * Returns the shared status LiveData, so results from overlapping calls arrive on the same
     * instance.
     */
    public MutableLiveData<ResultCodeType> putChangeDetails(String deviceId, Items items) {
        autoOrderApi.putChangeDetails(deviceId, items).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                mPutItemNetworkStatusData.setValue(ResultCodeType.ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mPutItemNetworkStatusData.setValue(ResultCodeType.SUCCESS_OK);
                } else {
                    ResultCodeType resultCode = ResultCodeType.getType(getResultCode(response.errorBody()));
                    mPutItemNetworkStatusData.setValue(resultCode);
                }
            }
        });
        return mPutItemNetworkStatusData;
    }

    public MutableLiveData<ResultCodeType> updateModelInfo(ModelInfoItems modelInfoItems) {
        autoOrderApi.updateModelInfo(modelInfoItems).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                mPostModelItemsNetworkStatusData.setValue(ResultCodeType.ERROR_UNKNOWN);
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    mPostModelItemsNetworkStatusData.setValue(ResultCodeType.SUCCESS_OK);
                } else {
                    ResultCodeType resultCode = ResultCodeType.getType(getResultCode(response.errorBody()));
                    mPostModelItemsNetworkStatusData.setValue(resultCode);
                }
            }
        });
        return mPostModelItemsNetworkStatusData;

    }

    /**
     * disposeIndex selects the disposable type in profile order. It must be less than the number
     * of disposables.
     */
    public void updateSuppliesDetails(Profiles profile, int disposeIndex) {
        if (profile == null) {
            suppliesDetailsLiveData.postValue(null);
            suppliesDetailsNetworkStatusData.postValue(ResultCodeType.ERROR_UNKNOWN);
            return;
        }
        String availableDisposeType = getSuppliesTypes(profile).get(disposeIndex);
        getAutoOrderSuppliesDetails(profile.getDeviceId(), getType(profile.getDeviceType()), availableDisposeType, disposeIndex);
    }

    public void updateSuppliesList(Profiles profile) {
        if (profile == null) {
            suppliesListLiveData.postValue(Collections.emptyList());
            suppliesListNetworkStatusData.postValue(ResultCodeType.ERROR_UNKNOWN);
            return;
        }
        // Clearing the map and setting the expected count must happen before any request starts,
        // or early answers would be dropped or counted toward the previous batch.
        mSuppliesItemsList.clear();
        mSuppliesListSize = getSuppliesTypes(profile).size();

        for (int i = 0; i < mSuppliesListSize; i++) {
            // Each request passes its own index so answers can arrive in any order and still be
            // placed correctly.
            getAutoOrderSuppliesDetails(profile.getDeviceId(), getType(profile.getDeviceType()), getSuppliesTypes(profile).get(i), i);
        }
    }

    /**
     * Server response 를 Json으로 parsing하기 위해
     */
    private static class ResponseErrorBody {
        @SerializedName(value = "resultCode")
        @Expose
        private String resultCode;

        public String getResultCode() {
            return resultCode;
        }
    }
}
