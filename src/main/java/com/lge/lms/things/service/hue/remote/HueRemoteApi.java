package com.lge.lms.things.service.hue.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Retrofit calls through the Hue cloud, paths relative to a base URL; each one sends the access
 * token in the Authorization header.
 */
public interface HueRemoteApi {

    //
    // Authentication
    //

    @GET("bridges")
    Call<JsonArray> getBridges(@Header("Authorization") String accessToken);

    /**
     * Creates a bridge username remotely; prepareCreateUserName sends its body to the config path.
     */
    @Headers("Content-Type: application/json")
    @POST("bridges/{bridge-id}/")
    Call<JsonArray> createUserName(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Body JsonObject body);

    //
    // Bridge Management
    //

    @GET("bridges/{bridge-id}/{username}")
    Call<JsonObject> getBridgeInfo(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username);

    /**
     * Reads the same config path that modifyBridgeConfig and prepareCreateUserName write.
     */
    @GET("bridges/{bridge-id}/{username}/config")
    Call<JsonObject> getBridgeConfig(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username);

    /**
     * Writes the given config values with a JSON body and reads the answer as an array.
     */
    @PUT("bridges/{bridge-id}/{username}/config")
    Call<JsonArray> modifyBridgeConfig(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Body JsonObject body);

    /**
     * Writes the bridge config with a JSON body and reads the answer as an array.
     */
    @Headers("Content-Type: application/json")
    @PUT("bridges/{bridge-id}/{username}/config")
    Call<JsonArray> prepareCreateUserName(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Body JsonObject body);

    //
    // Light Management
    //

    @GET("bridges/{bridge-id}/{username}/lights/new")
    Call<JsonObject> getNewLights(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username);

    /**
     * POST starts a light scan; getNewLights reads what it found.
     */
    @POST("bridges/{bridge-id}/{username}/lights/new")
    Call<JsonObject> searchNewLights(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username);

    /**
     * Reads one light's info.
     */
    @GET("bridges/{bridge-id}/{username}/lights/{id}")
    Call<JsonObject> getLightInfo(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Path("id") String id);

    /**
     * Lists every light on the bridge that the username can see.
     */
    @GET("bridges/{bridge-id}/{username}/lights")
    Call<JsonObject> getAllLights(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username);

    //
    // Light Control
    //

    @PUT("bridges/{bridge-id}/{username}/lights/{id}/state")
    Call<JsonArray> setLightState(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Path("id") String id, @Body JsonObject params);

    /**
     * Group state is set through "action", not "state".
     */
    @PUT("bridges/{bridge-id}/{username}/groups/{id}/action")
    Call<JsonArray> setGroupState(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Path("id") String id, @Body JsonObject params);

    //
    // Light Attribute Management
    //

    @DELETE("bridges/{bridge-id}/{username}/lights/{id}")
    Call<JsonArray> deleteLight(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Path("id") String id);

    /**
     * Writes a light's attributes such as its name, not its state.
     */
    @PUT("bridges/{bridge-id}/{username}/lights/{id}")
    Call<JsonArray> setLightAttributes(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Path("id") String id, @Body JsonObject params);

    /**
     * Writes a group's attributes such as its name or lights, not its state.
     */
    @PUT("bridges/{bridge-id}/{username}/groups/{id}")
    Call<JsonArray> setGroupAttributes(@Header("Authorization") String accessToken, @Path("bridge-id") String bridgeId, @Path("username") String username, @Path("id") String id, @Body JsonObject params);
}
