package com.misalor.nuts.network;

import com.google.gson.JsonObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's API, version 1 ("lgedmRoot" bodies, "returnCd" result).
 */
public interface INetworkModule_1 {
    @POST("v1/service/hiddenmenu/auth")
    Call<ResponseBody> postHiddenMenuAuth(@Body JsonObject body);

    /**
     * These are the same actions as the v2 product-order and push-setting calls, on the v1 IoT
     * paths. Their answers are read as raw bodies.
     */
    @PUT("v1/service/iot/rooms/{roomId}/products/order")
    Call<ResponseBody> putProductOrderIoT(@Path("roomId") String roomId, @Body JsonObject body);

    @GET("v1/service/iot/products/{productId}/push-settings")
    Call<ResponseBody> getProductPushSettingIoT(@Path("productId") String productId, @Query("groupCodes") String groupCodes);

    @PUT("v1/service/iot/products/{productId}/push-settings")
    Call<ResponseBody> putProductPushSettingIoT(@Path("productId") String productId, @Body JsonObject body);
}
