package com.misalor.nuts.network;

import android.content.Context;

import com.misalor.nuts.model.css.ChangeItemRequest;
import com.misalor.nuts.model.css.ChildItem;
import com.misalor.nuts.model.css.ItemList;
import com.misalor.nuts.model.css.QnaItem;
import com.misalor.nuts.model.css.QnaItemRequest;
import com.misalor.nuts.utils.ServerType;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The customer-service (CSS) server's Q&A API (ServerType.CSS_SERVER).
 */
public interface CssQnaApi {
    /**
     * Like CssContentsApi.create, this builds a fresh client on every call.
     */
    static CssQnaApi create(Context context) {
        return NetworkModule.getInstance(context).create(CssQnaApi.class, ServerType.CSS_SERVER);
    }

    @GET("v1/css/qna/items")
    Call<ItemList> getItemList(@Query("limit") int limit, @Query("lastKey") String lastKey);

    @POST("v1/css/qna/items")
    Call<QnaItem> postItem(@Body QnaItemRequest request);

    @GET("v1/css/qna/items/{id}/children")
    Call<ChildItem> getChildItem(@Path("id") String id, @Query("limit") int limit, @Query("lastKey") String lastKey);

    @POST("v1/css/qna/items/{id}/children")
    Call<QnaItem> postChildItem(@Path("id") String id, @Body ChangeItemRequest request);

    @DELETE("v1/css/qna/items/{id}")
    Call<QnaItem> deleteItem(@Path("id") String id);
}
