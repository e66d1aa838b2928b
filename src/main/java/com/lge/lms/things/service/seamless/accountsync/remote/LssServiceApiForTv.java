package com.lge.lms.things.service.seamless.accountsync.remote;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * The country code is sent as the x-country header, not in the path.
 */
public interface LssServiceApiForTv {
    @GET("/route/enable/")
    Call<JsonObject> enable(
            @Header("x-country") String countryCode
    );
}
