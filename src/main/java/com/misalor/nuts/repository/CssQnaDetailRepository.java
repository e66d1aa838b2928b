package com.misalor.nuts.repository;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.text.TextUtils;

import com.misalor.nuts.model.css.ChangeItemRequest;
import com.misalor.nuts.model.css.ChildItem;
import com.misalor.nuts.model.css.ChildItemResult;
import com.misalor.nuts.model.css.QnaItem;
import com.misalor.nuts.network.CssQnaApi;
import com.misalor.nuts.network.NetworkError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class CssQnaDetailRepository {

    private static CssQnaApi cssQnaApi;
    private MediatorLiveData<ChildItemResult> childListLiveData;
    private MutableLiveData<NetworkError> networkStatusLiveData;
    private MutableLiveData<NetworkError> postResultLiveData;
    private MutableLiveData<NetworkError> deleteResultLiveData;
    private ChildItemResult childResult;
    private String pageKey;

    public CssQnaDetailRepository(Context context) {
        childListLiveData = new MediatorLiveData<>();
        networkStatusLiveData = new MutableLiveData<>();
        postResultLiveData = new MutableLiveData<>();
        deleteResultLiveData = new MutableLiveData<>();
        cssQnaApi = CssQnaApi.create(context);
    }

    /**
     * Fetches one page of 8 child items. A clear call resets the page key to empty and drops the
     * accumulated result before the request.
     */
    public void getChildList(String id, boolean clear) {
        Timber.d("getChildList id:%s", id);
        if (clear) {
            pageKey = "";
            childResult = null;
        }
        cssQnaApi.getChildItem(id, 8, pageKey).enqueue(new Callback<ChildItem>() {
            @Override
            public void onResponse(Call<ChildItem> call, Response<ChildItem> response) {
                if (response.isSuccessful() && response.body() != null) {
                    ChildItemResult childResultTemp = response.body().getResult();
                    // An unchanged lastKey is treated as "no new page": nothing is merged, but
                    // success is still reported. A null pageKey also skips the merge.
                    if (pageKey != null && !pageKey.equals(childResultTemp.lastKey)) {
                        pageKey = childResultTemp.lastKey;
                        // Appends to the previous result in place, so the object already posted to
                        // observers is mutated and then posted again.
                        childResult = mergeChildResults(childResult, childResultTemp);
                        childListLiveData.setValue(childResult);
                        networkStatusLiveData.setValue(NetworkError.CODE_SUCCESS);
                    } else {
                        networkStatusLiveData.setValue(NetworkError.CODE_SUCCESS);
                    }
                } else {
                    networkStatusLiveData.setValue(NetworkError.CODE_FAIL);
                }
            }

            @Override
            public void onFailure(Call<ChildItem> call, Throwable t) {
                networkStatusLiveData.setValue(NetworkError.CODE_FAIL);
            }
        });
    }

    /**
     * Every call returns the same shared LiveData, so an observer may first see the outcome of an
     * earlier post.
     */
    public MutableLiveData<NetworkError> postChildItem(String id, ChangeItemRequest changeItemRequest) {
        cssQnaApi.postChildItem(id, changeItemRequest).enqueue(new Callback<QnaItem>() {
            @Override
            public void onResponse(Call<QnaItem> call, Response<QnaItem> response) {
                // Success needs HTTP success, result code "0000" and a non-empty id in the
                // returned item; anything else counts as failure.
                if (response.isSuccessful() && response.body() != null
                        && "0000".equals(response.body().resultCode)
                        && !TextUtils.isEmpty(response.body().result.getId())) {
                    postResultLiveData.setValue(NetworkError.CODE_SUCCESS);
                } else {
                    postResultLiveData.setValue(NetworkError.CODE_FAIL);
                }
            }

            @Override
            public void onFailure(Call<QnaItem> call, Throwable t) {
                postResultLiveData.setValue(NetworkError.CODE_FAIL);
            }
        });
        return postResultLiveData;
    }

    /**
     * Like postChildItem, the returned LiveData is shared across calls. Success only needs HTTP
     * success and result code "0000".
     */
    public MutableLiveData<NetworkError> deleteItem(String id) {
        cssQnaApi.deleteItem(id).enqueue(new Callback<QnaItem>() {
            @Override
            public void onResponse(Call<QnaItem> call, Response<QnaItem> response) {
                if (response.isSuccessful() && response.body() != null
                        && "0000".equals(response.body().resultCode)) {
                    deleteResultLiveData.setValue(NetworkError.CODE_SUCCESS);
                } else {
                    deleteResultLiveData.setValue(NetworkError.CODE_FAIL);
                }
            }

            @Override
            public void onFailure(Call<QnaItem> call, Throwable t) {
                deleteResultLiveData.setValue(NetworkError.CODE_FAIL);
            }
        });
        return deleteResultLiveData;
    }

    public LiveData<ChildItemResult> getList() {
        return childListLiveData;
    }

    public LiveData<NetworkError> getNetworkStatusData() {
        return networkStatusLiveData;
    }

    /**
     * Merges into the first result when both exist; otherwise the second is returned as is, which
     * may be null.
     */
    private ChildItemResult mergeChildResults(ChildItemResult childResult1, ChildItemResult childResult2) {
        if (childResult1 != null && childResult2 != null) {
            childResult1.items.addAll(childResult2.items);
            childResult1.lastKey = childResult2.lastKey;
            return childResult1;
        } else {
            return childResult2;
        }
    }

}
