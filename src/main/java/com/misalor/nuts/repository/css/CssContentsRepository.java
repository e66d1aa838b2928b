package com.misalor.nuts.repository.css;

import android.content.Context;

import androidx.lifecycle.MutableLiveData;

import com.misalor.nuts.network.CssContentsApi;
import com.misalor.nuts.network.NetworkError;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The customer-service contents (notices) of the CSS server.
 */
public class CssContentsRepository {
    /** A contents list with how the call for it went. */
    public static class CssResult {
        /**
         * CODE_SUCCESS, CODE_FAIL or NETWORK_NOT_CONNECTED, as set by updateContentList.
         */
        public final NetworkError status;
        /**
         * Null unless status is CODE_SUCCESS.
         */
        public final List<?> responseList;

        public CssResult(NetworkError status, List<?> responseList) {
            this.status = status;
            this.responseList = responseList;
        }
    }

    private final CssContentsApi api;

    public CssContentsRepository(Context context) {
        api = CssContentsApi.create(context);
    }

    /**
     * Fetches up to limit contents of the type, newest first, into result: CODE_SUCCESS with the
     * list, CODE_FAIL on a refused answer, NETWORK_NOT_CONNECTED when the server is not reached.
     */
    public void updateContentList(String type, int limit, MutableLiveData<CssResult> result) {
        api.getContentList(type, limit).enqueue(new Callback<CssContentsApi.ContentList>() {
            @Override
            public void onResponse(Call<CssContentsApi.ContentList> call, Response<CssContentsApi.ContentList> response) {
                CssContentsApi.ContentList body = response.body();
                // Only an HTTP success with result code "0000" and a result object counts as
                // success. Anything else, including an empty body, is CODE_FAIL.
                if (response.isSuccessful() && body != null && "0000".equals(body.resultCode) && body.result != null) {
                    // postValue works from whichever thread the callback runs on.
                    result.postValue(new CssResult(NetworkError.CODE_SUCCESS, body.result.items));
                } else {
                    result.postValue(new CssResult(NetworkError.CODE_FAIL, null));
                }
            }

            @Override
            public void onFailure(Call<CssContentsApi.ContentList> call, Throwable t) {
                // onFailure gets every throwable of the call, so every such error is reported as
                // NETWORK_NOT_CONNECTED.
                result.postValue(new CssResult(NetworkError.NETWORK_NOT_CONNECTED, null));
            }
        });
    }
}
