package com.misalor.nuts.autoorder;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.content.Context;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.model.css.autoorder.AutoOrderList;
import com.misalor.nuts.model.css.autoorder.Details;
import com.misalor.nuts.repository.ServerModeRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

/**
 * Holds the supplies list and exposes it as LiveData for observers.
 */
public class SuppliesListRepository {

  private static SuppliesListRepository instance;
  private static AutoOrderApi autoOrderApi;
  Context context;
  AppDatabase database;
  private AutoOrderService autoOrderService;
  private ServerModeRepository serverModeRepository;
  private MediatorLiveData<List<Details>> suppliesLiveData;
  private List<Details> supplies;

  public SuppliesListRepository(Context context) {
    this.context = context;
    this.database = AppDatabase.getInstance(context);
    autoOrderService = new AutoOrderService(context);
    serverModeRepository = InjectorUtils.getServerModeRepository(context);

    suppliesLiveData = new MediatorLiveData<>();
    supplies = new ArrayList<>();
  }

  /**
   * The instance is created once with the first context, but the API client is recreated on every
   * call.
   */
  public static SuppliesListRepository getInstance(Context context) {
    if (instance == null) {
      instance = new SuppliesListRepository(context);
    }
    SuppliesListRepository.autoOrderApi = AutoOrderApi.create(context);
    return instance;
  }

  /**
   * refresh empties the cached list before the current list is posted to observers.
   */
  public void updateSuppliesList(boolean refresh) {
    if (refresh) {
      supplies.clear();
    }

    // postValue is used so observers are updated on the main thread whatever thread calls this.
    suppliesLiveData.postValue(supplies);
  }

  public LiveData<List<Details>> getList() {


    return suppliesLiveData;
  }

  /**
   * Requests the supplies list for one device; failed or empty responses are dropped without
   * notifying observers.
   */
  public void updateSuppliesList(String deviceId, String type, String details_disposableType) {

    Timber.d("[getAutoOrderList] deviceId" + deviceId);
    Timber.d("[getAutoOrderList] type" + type);
    Timber.d("[getAutoOrderList] details_disposableType" + details_disposableType);

    autoOrderApi.getAutoOrderSuppliesList(deviceId, type, details_disposableType)
        .enqueue(new Callback<AutoOrderList>() {
          @Override
          public void onResponse(Call<AutoOrderList> call, Response<AutoOrderList> response) {
            if (response.isSuccessful() == false || response.body() == null) {
              return;
            }

            Timber.d("[getAutoOrderList] response.body().getResult():%s", response.body().getResult());
            Timber.d("[getAutoOrderList] response.body().getResultCode():%s", response.body().getResultCode());
            response.body().getResult();

            // Observers receive the cached list; the response body is not copied into it.
            suppliesLiveData.postValue(supplies);
          }

          @Override
          public void onFailure(Call<AutoOrderList> call, Throwable t) {
            Timber.e("getAutoOrderList onFailure error");
            t.printStackTrace();
          }
        });
  }

}
