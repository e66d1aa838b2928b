package com.lge.lms.things.service.solnolia.lss.remote;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Retrofit interface for the LSS server. Every call sends the country code header and all but the
 * route lookup also send the OAuth token header. Each returns an unexecuted Call, so callers
 * choose sync or async execution.
 */
public interface LssServiceApi {
    @POST("/client")
    Call<JsonObject> registerClient(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Body JsonObject body
    );

    @HTTP(method = "DELETE", path = "/client", hasBody = true)
    Call<JsonObject> deleteClient(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Body JsonObject body
    );

    /**
     * The only call with no token; it sends the service phase header instead and returns the
     * gateway URIs.
     */
    @GET("/route/")
    Call<JsonObject> getGatewayUri(
            @Header("x-country") String countryCode,
            @Header("x-service-phase") String servicePhase
    );

    @POST("/push/endpoint")
    Call<JsonObject> pushEndpoint(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Body JsonObject body
    );

    @GET("/devices/")
    Call<JsonObject> getDevices(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode
    );

    /**
     * deviceId is placed into the path and URL-encoded by Retrofit, so a slash inside it does not
     * add a path segment.
     */
    @GET("/devices/{deviceId}/profile/")
    Call<JsonObject> getDeviceProfile(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId
    );

    @GET("/devices/{deviceId}/state/")
    Call<JsonObject> getDeviceState(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId
    );

    @POST("/devices/{deviceId}/control/")
    Call<JsonObject> controlDevice(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId,
            @Body JsonObject body
    );

    @POST("/event/{deviceId}/subscribe/")
    Call<JsonObject> subscribeEvent(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId,
            @Body JsonObject body
    );

    @DELETE("/event/{deviceId}/unsubscribe/")
    Call<JsonObject> unsubscribeEvent(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId
    );

    @GET("/push/")
    Call<JsonObject> push(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode
    );

    @POST("/push/{deviceId}/subscribe/")
    Call<JsonObject> subscribePush(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId
    );

    @DELETE("/push/{deviceId}/unsubscribe/")
    Call<JsonObject> unsubscribePush(
            @Header("x-oauth-token") String token,
            @Header("x-country") String countryCode,
            @Path("deviceId") String deviceId
    );
}
