package com.lge.lms.things.service.smarttv.remote;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit service for the TV device endpoints; every call returns the raw JSON body, so callers
 * parse and check fields themselves.
 */
public interface TvCommonServiceApi {

    @GET("/v2.0/device/list")
    Call<JsonObject> getDevices(
            @Header("x-user-no") String userNo,
            @Header("x-emp-token") String empToken,
            @Header("x-requester")String requester
    );

    @GET("/v2.0/device/info")
    Call<JsonObject> getDeviceInfo( @Header("x-user-no") String userNo, @Header("x-device-id") String deviceId);

    /**
     * Every parameter travels as a header, so the int fck value is sent as its decimal text.
     */
    @GET("/v2.0/device/can_control")
    Call<JsonObject> getEnableControl(
            @Header("x-country-code") String countryCode,
            @Header("x-version") String version,
            @Header("x-requester") String requester,
            @Header("x-device-product") String deviceProduct,
            @Header("x-device-platform") String devicePlatform,
            @Header("x-device-model") String deviceModel,
            @Header("x-device-fck") int deviceFck,
            @Header("x-device-brand")String deviceBrand
    );

    /**
     * The body is sent as given; this interface does not check its fields.
     */
    @POST("/v2.0/device/change")
    Call<JsonObject> renameDevice(@Body JsonObject changeDeviceName);

    @POST("/v2.0/device/reset")
    Call<JsonObject> resetDevice(@Body JsonObject resetDevice);

    @POST("/v2.0/device/unregister")
    Call<JsonObject> deleteDevice(@Body JsonObject deletedeviceId);
}
