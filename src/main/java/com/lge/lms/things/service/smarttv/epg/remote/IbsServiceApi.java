package com.lge.lms.things.service.smarttv.epg.remote;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Retrofit interface for the IBS v3.0 endpoints. Paths are relative to the base URL that IbsProxy
 * selects for each country. Device identity goes in X-Device-* headers.
 */
public interface IbsServiceApi {
    @GET("ibs/v3.0/auth/authentication.json")
    Call<JsonObject> authentication(@Header("X-Device-ID")          String deviceId,
                                    @Header("X-Device-Platform")    String devicePlatform,
                                    @Header("X-Device-Model")       String deviceModel,
                                    @Header("X-Device-Country")     String deviceCountry);

    /**
     * Form-encoded POST; IbsProxy's interceptor URL-decodes the body before it is sent. All fields
     * are Strings, and numbers are converted by the caller.
     */
    @FormUrlEncoded
    @POST("ibs/v3.0/service/getEPGTimeSegmentFileMobile.json")
    Call<JsonObject> getEPGTimeSegmentFile(@Header("Cookie")               String cookie,
                                           @Header("X-Device-ID")            String deviceId,
                                           @Header("X-Device-Platform")      String devicePlatform,
                                           @Header("X-Device-Model")         String deviceModel,
                                           @Header("X-Device-Country")       String deviceCountry,
                                           @Header("X-Authentication")       String authentication,
                                           @Field("timeStamp")            String timeStamp,
                                           @Field("fileName")             String fileName,
                                           @Field("retryCount")           String retryCount,
                                           @Field("requestStartTime")    String requestStartTime,
                                           @Field("epgRequestTerm")      String epgRequestTerm,
                                           @Field("dvcSrcType")          String dvcSrcType,
                                           @Field("msoCode")              String msoCode,
                                           @Field("chanCodeList")     String chanCodeList);

    /**
     * inputList holds a JSON array as text and count must equal its length. Without the decoding
     * interceptor the server would receive it percent-escaped.
     */
    @FormUrlEncoded
    @POST("ibs/v3.0/service/getNownNextEventListMobile.json")
    Call<JsonObject> getNownNextEventList(@Header("Cookie")         String cookie,
                                          @Header("X-Device-ID")      String deviceId,
                                          @Header("X-Device-Platform")    String devicePlatform,
                                          @Header("X-Device-Model")       String deviceModel,
                                          @Header("X-Device-Country")     String deviceCountry,
                                          @Header("X-Authentication")        String authentication,
                                          @Field("count")           String count,
                                          @Field("inputList")      String inputList,
                                          @Field("returnType")     String returnType,
                                          @Field("includePersistance") String includePersistance);

    // TOKEN_AUTH
    @GET("ibs/v3.0/auth/tokenAuth.json")
    Call<JsonObject> tokenAuth(@Header("X-Device-ID")          String deviceId,
                               @Header("X-Device-Platform")    String devicePlatform,
                               @Header("X-Device-Model")       String deviceModel,
                               @Header("X-Device-Country")     String deviceCountry,
                               @Query("token")           String token);
}
