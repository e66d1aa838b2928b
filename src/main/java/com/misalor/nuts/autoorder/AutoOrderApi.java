package com.misalor.nuts.autoorder;

import android.content.Context;

import com.misalor.nuts.model.css.autoorder.AutoOrderList;
import com.misalor.nuts.model.css.autoorder.AvailableProductList;
import com.misalor.nuts.model.css.autoorder.Items;
import com.misalor.nuts.model.css.autoorder.ModelInfoItems;
import com.misalor.nuts.model.css.autoorder.SearchModelItemsList;
import com.misalor.nuts.model.css.autoorder.ServiceProfiles;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.ServerType;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The auto-order (consumables) API of the customer service (CSS) server.
 */
public interface AutoOrderApi {

    /**
     * Paths below are resolved against the CSS server type's base, through NetworkModule.
     */
    static AutoOrderApi create(Context context) {
        return NetworkModule.getInstance(context).create(AutoOrderApi.class, ServerType.CSS_SERVER);
    }

    /** Profiles of the devices given as "deviceId__deviceType" joined with ",". */
    @GET("autoorder/profiles")
    Call<ServiceProfiles> getAutoOrderServiceProfiles(@Query("devices") String devices);

    /**
     * Supplies of one disposable type for a device, decoded as AutoOrderList.
     */
    @GET("autoorder/devices/{deviceId}/supplies")
    Call<AutoOrderList> getAutoOrderSuppliesDetails(@Path("deviceId") String deviceId,
                                                    @Query("deviceType") String deviceType,
                                                    @Query("disposableType") String disposableType);

    /**
     * Same parameters as the details call, on the list path; also decodes to AutoOrderList.
     */
    @GET("autoorder/devices/{deviceId}/supplies/list")
    Call<AutoOrderList> getAutoOrderSuppliesList(@Path("deviceId") String deviceId,
                                                 @Query("deviceType") String deviceType,
                                                 @Query("disposableType") String disposableType);

    @GET("autoorder/products")
    Call<AvailableProductList> getAvailableProductList();

    /**
     * Searches sales models by name within a sales agency.
     */
    @GET("autoorder/sales-models")
    Call<SearchModelItemsList> getSearchSalesModel(@Query("salesModelName") String salesModelName,
                                                   @Query("salesAgencyName") String salesAgencyName);

    /**
     * Returns the raw response body; no model is decoded.
     */
    @PUT("autoorder/devices/{deviceId}")
    Call<ResponseBody> putChangeDetails(@Path("deviceId") String deviceId, @Body Items items);

    /**
     * Raw response body, as with putChangeDetails.
     */
    @PUT("autoorder/model-info")
    Call<ResponseBody> updateModelInfo(@Body ModelInfoItems modelInfoItems);
}
