package com.lge.lms.things.service.hue.local;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit calls made straight to a bridge on the local network; username is the key the bridge
 * issued.
 */
public interface HueLocalApi {

    // OB API

    @Headers("Content-Type: application/json")
    @POST("api/")
    Call<JsonArray> createUserName(@Body JsonObject body);

    // Get Device

    @GET("api/{username}/lights/new")
    Call<JsonObject> getNewLights(@Path("username") String username);

    /**
     * POST begins a scan for new lights; the GET on the same path reads what the scan found.
     */
    @POST("api/{username}/lights/new")
    Call<JsonObject> searchNewLights(@Path("username") String username);

    /**
     * This is declared as GET as it only reads one light.
     */
    @GET("api/{username}/lights/{id}")
    Call<JsonObject> getLightInfo(@Path("username") String username, @Path("id") String id);

    @GET("api/{username}/lights")
    Call<JsonObject> getAllLights(@Path("username") String username);

    @GET("api/{username}/groups")
    Call<JsonObject> getAllGroups(@Path("username") String username);

    // Control Device

    @PUT("api/{username}/lights/{id}/state")
    Call<JsonArray> setLightState(
            @Path("username") String username,
            @Path("id") String id,
            @Body JsonObject params
    );

    /**
     * Groups take their state on "action", where single lights use "state".
     */
    @PUT("api/{username}/groups/{id}/action")
    Call<JsonArray> setGroupState(
            @Path("username") String username,
            @Path("id") String id,
            @Body JsonObject params
    );

    /**
     * Removes the light from the bridge, so it drops out of getAllLights.
     */
    @DELETE("api/{username}/lights/{id}")
    Call<JsonArray> deleteLight(
            @Path("username") String username,
            @Path("id") String id
    );

    /**
     * Renaming goes to the light resource itself, not to its state.
     */
    @PUT("api/{username}/lights/{id}")
    Call<JsonArray> setLightName(
            @Path("username") String username,
            @Path("id") String id,
            @Body JsonObject params
    );

    /**
     * Names are set on the group resource, away from its action path.
     */
    @PUT("api/{username}/groups/{id}")
    Call<JsonArray> setGroupName(
            @Path("username") String username,
            @Path("id") String id,
            @Body JsonObject params
    );
}
