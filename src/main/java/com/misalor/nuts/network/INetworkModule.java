package com.misalor.nuts.network;

import com.google.gson.JsonObject;
import com.misalor.nuts.model.CertificateOTP;
import com.misalor.nuts.model.ModelTypeList;
import com.misalor.nuts.model.RuleResult;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's API, version 2. Every answer carries "resultCode" ("0000" on success) and "result".
 */
public interface INetworkModule {
    @GET("v2/service/application/configuration")
    Call<ResponseBody> getAppConfiguration();

    @GET("v2/service/announcements")
    Call<ResponseBody> getAnnouncementList(@Query("page") int page);

    @GET("v2/service/modules")
    Call<ResponseBody> getModuleList();

    @GET("v2/service/model-types")
    Call<ModelTypeList> getModelTypesList();

    @POST("v2/service/certificate/otp")
    Call<CertificateOTP> postCertificateOTP(@Body JsonObject body);

    @GET("v2/service/drs/devices")
    Call<ResponseBody> getDRSDeviceListByUser();

    @GET("v2/service/homes/{homeId}")
    Call<ResponseBody> getHomeInfo(@Path("homeId") String homeId);

    @PUT("v2/service/homes/{homeId}/new-badge")
    Call<ResponseBody> putHomeNewBadge(@Path("homeId") String homeId, @Body JsonObject body);

    @PUT("v2/service/homes/{homeId}")
    Call<ResponseBody> putHome(@Path("homeId") String homeId, @Query("part") String part, @Body JsonObject body);

    @GET("v2/service/homes/{homeId}/products")
    Call<ResponseBody> getProducts(@Path("homeId") String homeId);

    @GET("v2/service/homes/{homeId}/rules")
    Call<RuleResult> getRuleList(@Path("homeId") String homeId, @Query("type") String type, @Query("enabled") String enabled);

    @POST("v2/service/homes")
    Call<ResponseBody> postHome(@Body JsonObject body);

    @PUT("v2/service/rooms/{roomId}/products/order")
    Call<ResponseBody> putProductOrder(@Path("roomId") String roomId, @Body JsonObject body);
}
