package com.misalor.nuts.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.text.TextUtils;

import com.misalor.nuts.model.css.ItemList;
import com.misalor.nuts.model.css.ItemListResult;
import com.misalor.nuts.model.css.Items;
import com.misalor.nuts.model.css.QnaItem;
import com.misalor.nuts.model.css.QnaItemRequest;
import com.misalor.nuts.network.CssQnaApi;
import com.misalor.nuts.network.NetworkError;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CssQnaRepository {

    public interface NetworkStatusChangedListener {
        void onChanged(NetworkError status);
    }

    private static CssQnaApi cssQnaApi;
    private static CssQnaRepository instance;

    private String lastKey;

    private MediatorLiveData<List<Items>> listLiveData;
    private MutableLiveData<NetworkError> networkStatusLiveData;
    private MutableLiveData<Integer> newBadgeLiveData;
    private List<Items> itemList;
    private NetworkStatusChangedListener statusListener;

    /**
     * cssQnaApi is rebuilt on every call, even when the singleton already exists, using the latest
     * context.
     */
    public static CssQnaRepository getInstance(Context context) {
        if (instance == null)
            instance = new CssQnaRepository();
        cssQnaApi = CssQnaApi.create(context);
        return instance;
    }

    public CssQnaRepository() {
        listLiveData = new MediatorLiveData<>();
        networkStatusLiveData = new MutableLiveData<>();
        newBadgeLiveData = new MutableLiveData<>();
        itemList = new ArrayList<>();
    }

    /**
     * Loads 20 items per page from lastKey. Clearing resets the key to empty and empties the
     * accumulated list.
     */
    public void updateList(boolean clear) {
        if (clear) {
            lastKey = "";
            itemList.clear();
        }

        cssQnaApi.getItemList(20, lastKey).enqueue(new Callback<ItemList>() {
            @Override
            public void onResponse(Call<ItemList> call, Response<ItemList> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ItemListResult listResultTemp = response.body().getResult();

                    // When the returned lastKey equals the current one, the response is ignored
                    // and no status is posted at all.
                    if (lastKey != null && !lastKey.equals(listResultTemp.lastKey)) {
                        itemList.addAll(listResultTemp.items);
                        lastKey = listResultTemp.lastKey;
                        // The same mutable list instance is posted every time, and it grows in
                        // place.
                        listLiveData.postValue(itemList);
                        networkStatusLiveData.setValue(NetworkError.CODE_SUCCESS);
                        newBadgeLiveData.postValue(listResultTemp.unreadCount);
                    }
                } else {
                    networkStatusLiveData.setValue(NetworkError.CODE_FAIL);
                }
            }

            @Override
            public void onFailure(Call<ItemList> call, Throwable t) {
                networkStatusLiveData.setValue(NetworkError.CODE_FAIL);
            }
        });
    }

    public void postItem(QnaItemRequest itemRequest, NetworkStatusChangedListener listener) {
        // Only one listener is kept. A second postItem before the first completes sends both
        // outcomes to the newer listener.
        statusListener = listener;
        cssQnaApi.postItem(itemRequest).enqueue(new Callback<QnaItem>() {
            @Override
            public void onResponse(Call<QnaItem> call, Response<QnaItem> response) {
                if (response.isSuccessful() && response.body() != null
                        && "0000".equals(response.body().resultCode)
                        && !TextUtils.isEmpty(response.body().result.getId())) {
                    statusListener.onChanged(NetworkError.CODE_SUCCESS);
                } else {
                    statusListener.onChanged(NetworkError.CODE_FAIL);
                }
            }

            @Override
            public void onFailure(Call<QnaItem> call, Throwable t) {
                statusListener.onChanged(NetworkError.CODE_FAIL);
            }
        });
    }

    /**
     * Each call replaces the LiveData, so observers of an earlier instance stop getting list
     * updates.
     */
    public LiveData<List<Items>> getList() {
        listLiveData = new MediatorLiveData<>();
        return listLiveData;
    }

    /**
     * This also replaces its LiveData, so only the most recent caller's observer gets status
     * values.
     */
    public LiveData<NetworkError> getNetworkStatusData() {
        networkStatusLiveData = new MutableLiveData<>();
        return networkStatusLiveData;
    }

    public LiveData<Integer> getNewBadgeValue() {
        return newBadgeLiveData;
    }

}
