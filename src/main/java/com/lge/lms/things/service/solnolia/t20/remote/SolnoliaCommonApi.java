package com.lge.lms.things.service.solnolia.t20.remote;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

/**
 * Retrofit interface for the common host; its relative path resolves against
 * SolnoliaApi.Common.BASE_URL.
 */
public interface SolnoliaCommonApi {
    /**
     * 접속 정보 조회
     * 조회 단말의 접속 정보를 조회하는 기능을 제공합니다.
     */

    @GET(SolnoliaApi.Common.ROUTE)
    Call<JsonObject> route(
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode
    );
}
