package com.misalor.nuts.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.misalor.nuts.model.css.CssContentItemsItem;
import com.misalor.nuts.utils.ServerType;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The customer-service (CSS) server's contents API (ServerType.CSS_SERVER): notices, newest first.
 */
public interface CssContentsApi {
    /**
     * Each call builds a new OkHttp client for the CSS server, so keep the result instead of
     * calling this per request.
     */
    static CssContentsApi create(Context context) {
        return NetworkModule.getInstance(context).create(CssContentsApi.class, ServerType.CSS_SERVER);
    }

    @GET("v1/css/contents/items")
    Call<ContentList> getContentList(@Query("type") String type, @Query("limit") int limit);

    /** The server's answer: {"resultCode": ..., "result": {"items": [...]}}. */
    class ContentList {
        @SerializedName("resultCode")
        public String resultCode;
        @SerializedName("result")
        public Result result;

        public static class Result {
            @SerializedName("items")
            public List<CssContentItemsItem> items = new ArrayList<>();
        }
    }
}
