package com.misalor.nuts.network;

import com.google.gson.JsonObject;
import com.misalor.nuts.model.BackgroundList;
import com.misalor.nuts.model.CertificateOTP;
import com.misalor.nuts.model.ModelTypeList;
import com.misalor.nuts.model.RuleResult;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The backend's API, version 2. Every answer carries "resultCode" ("0000" on success) and "result".
 */
public interface INetworkModule {
    /**
     * Answers come back as a raw ResponseBody. The caller parses the JSON and checks "resultCode"
     * itself.
     */
    @GET("v2/service/application/configuration")
    Call<ResponseBody> getAppConfiguration();

    /**
     * page picks which page of announcements is returned; the caller reads the entries out of the
     * raw body.
     */
    @GET("v2/service/announcements")
    Call<ResponseBody> getAnnouncementList(@Query("page") int page);

    @GET("v2/service/modules")
    Call<ResponseBody> getModuleList();

    /** The dashboard's suggestion rules: "rules" [{id, content}]. */
    @GET("v2/service/suggestions")
    Call<ResponseBody> getSuggestionRules();

    /** The service cards that the server hands out: "cards" [{id, title, message, link, bgImage, ...}]. */
    @GET("v2/service/service-cards")
    Call<ResponseBody> getServiceCards();

    @GET("v2/service/model-types")
    Call<ModelTypeList> getModelTypesList();

    /**
     * The caller builds the body; the answer is parsed into CertificateOTP.
     */
    @POST("v2/service/certificate/otp")
    Call<CertificateOTP> postCertificateOTP(@Body JsonObject body);

    @GET("v2/service/drs/devices")
    Call<ResponseBody> getDRSDeviceListByUser();

    @GET("v2/service/homes/{homeId}")
    Call<ResponseBody> getHomeInfo(@Path("homeId") String homeId);

    /**
     * Retrofit URL-encodes homeId into the path and throws IllegalArgumentException if it is null.
     */
    @PUT("v2/service/homes/{homeId}/new-badge")
    Call<ResponseBody> putHomeNewBadge(@Path("homeId") String homeId, @Body JsonObject body);

    /**
     * part names which part of the home changes. A null part is left out of the query.
     */
    @PUT("v2/service/homes/{homeId}")
    Call<ResponseBody> putHome(@Path("homeId") String homeId, @Query("part") String part, @Body JsonObject body);

    @GET("v2/service/homes/{homeId}/products")
    Call<ResponseBody> getProducts(@Path("homeId") String homeId);

    /**
     * Both filters are strings, and a null leaves either one out of the query.
     */
    @GET("v2/service/homes/{homeId}/rules")
    Call<RuleResult> getRuleList(@Path("homeId") String homeId, @Query("type") String type, @Query("enabled") String enabled);

    @POST("v2/service/homes")
    Call<ResponseBody> postHome(@Body JsonObject body);

    @DELETE("v2/service/homes/{homeId}")
    Call<ResponseBody> deleteHome(@Path("homeId") String homeId);

    @GET("v2/service/homes/{homeId}/members")
    Call<ResponseBody> getMembers(@Path("homeId") String homeId);

    @DELETE("v2/service/homes/{homeId}/members/{userNo}")
    Call<ResponseBody> deleteMember(@Path("homeId") String homeId, @Path("userNo") String userNo);

    /**
     * The answer is parsed straight into BackgroundList; a null category leaves the filter out.
     */
    @GET("v2/service/backgrounds")
    Call<BackgroundList> getBackgroundList(@Query("category") String category);

    @POST("v2/service/homes/{homeId}/rooms")
    Call<ResponseBody> postRoom(@Path("homeId") String homeId, @Body JsonObject body);

    /**
     * This is the v2 form of the order change; INetworkModule_1 carries the IoT form.
     */
    @PUT("v2/service/rooms/{roomId}/products/order")
    Call<ResponseBody> putProductOrder(@Path("roomId") String roomId, @Body JsonObject body);

    /** The push settings: "pushYn" (all), "products" [{productId, pushYn, groupCode, stateName, drServiceYn}], "services". */
    @GET("v2/service/push-settings")
    Call<ResponseBody> getPushSettings();

    @PUT("v2/service/push-settings")
    Call<ResponseBody> putPushSettings(@Body JsonObject body);

    @PUT("v2/service/push-settings/services/{serviceType}")
    Call<ResponseBody> putServicePushSetting(@Path("serviceType") String serviceType, @Body JsonObject body);

    /**
     * groupCodes is sent as one URL-encoded query value, not as repeated parameters.
     */
    @GET("v2/service/products/{productId}/push-settings")
    Call<ResponseBody> getProductPushSetting(@Path("productId") String productId, @Query("groupCodes") String groupCodes);

    @PUT("v2/service/products/{productId}/push-settings")
    Call<ResponseBody> putProductPushSetting(@Path("productId") String productId, @Body JsonObject body);

    /** The signed-in user's profile: userNickName, userName, userPhoneNum, userImagePath. */
    @GET("v2/service/users/profile")
    Call<ResponseBody> getUserProfile();

    @PUT("v2/service/users/profile")
    Call<ResponseBody> putUserProfile(@Body JsonObject body);

    /**
     * The image is the request's whole body, so its content type must be set on the RequestBody.
     */
    @PUT("v2/service/users/profile/image")
    Call<ResponseBody> putUserImage(@Body RequestBody image);

    @DELETE("v2/service/users/profile/image")
    Call<ResponseBody> deleteUserImage();
}
