package com.lge.lms.things.service.solnolia.t20.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface SolnoliaServiceApi {

    /**
     * 클라이언트 등록
     * 신규 클라이언트 정보를 등록 하는 기능을 제공합니다.
     */

    @POST(SolnoliaApi.Service.CLIENT)
    Call<JsonObject> registerClient(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language
    );

    /**
     * Device 제어(Request Control)
     * Device제어를 하기 위한 기능을 제공합니다.
     */

    @POST(SolnoliaApi.Service.DEVICE_CONTROL)
    Call<JsonObject> controlDevice(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Path("deviceId") String deviceId,
            @Body JsonObject data
    );

    /**
     * 제어 시 결과값 응답받기(Response-Control)
     * 동기방식으로 제어를 하는 시 결과값을 응답받기 위한 기능을 제공합니다.
     */

    @POST(SolnoliaApi.Service.DEVICE_CONTROL_SYNC)
    Call<JsonObject> controlSyncDevice(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Path("deviceId") String deviceId,
            @Body JsonObject data
    );

    /**
     * Device 등록
     * 사용자와 Device와의 관계를 형성하는 기능을 제공합니다.
     */

    @POST(SolnoliaApi.Service.DEVICES)
    Call<JsonObject> registerDevice(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Body JsonObject data
    );

    /**
     * GetDevice List
     * DashBoard가 사용자가 보유한 Device 리스트를 가져오는 기능을 제공합니다.
     */

    @GET(SolnoliaApi.Service.DASHBOARD)
    Call<JsonObject> getDeviceList(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language
    );

    /**
     * 접속정보 얻기
     * 접속정보를 조회하는 기능을 제공합니다.
     */
    @GET(SolnoliaApi.Service.GATEWAY_URI)
    Call<JsonObject> getGatewayUri(
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language
    );

    /**
     * 사용자의 Noti 설정을 변경
     * 사용자의 Noti 설정을 변경하는 기능을 제공합니다.
     */

    @PUT(SolnoliaApi.Service.PUSH_CONFIG)
    Call<JsonObject> changePushConfig(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Body JsonArray arrayData
    );


    /**
     * Push 등록
     * Push 수신을 위한 사용자 등록 기능을 제공합니다.
     */

    @POST(SolnoliaApi.Service.PUSH)
    Call<JsonObject> registerPush(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Body JsonObject data
    );

    /**
     * Has no body; the user is identified only through the token and user-number headers.
     */
    @DELETE(SolnoliaApi.Service.PUSH)
    Call<JsonObject> deregisterPush(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language
    );

    /**
     * Push Config 조회
     * Push Config 를 조회하기 위한 기능을 제공합니다.
     */

    @GET(SolnoliaApi.Service.PUSH_CONFIG)
    Call<JsonObject> getPushConfig(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Query("deviceId") String deviceId
    );

    /**
     * Push에 대한 응답
     */

    @POST(SolnoliaApi.Service.PUSH_ACK)
    Call<JsonObject> responsePush(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Body JsonObject data
    );

    /**
     * Posts to the push send endpoint with a JSON body under the same user headers as the other
     * push calls.
     */
    @POST(SolnoliaApi.Service.PUSH_SEND)
    Call<JsonObject> sendPush(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Body JsonObject data
    );

    /**
     * 클라이언트 인증서 조회
     * 클라이언트 인증서 조회하는 기능을 제공합니다.
     */

    @POST(SolnoliaApi.Service.CLIENT_CERTIFICATE)
    Call<JsonObject> requestCert(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Body JsonObject data
    );


    /**
     * DEVICE OTP 조회
     * DEVICE OTP 를 조회하기 위한 기능을 제공합니다.
     */
    @POST(SolnoliaApi.Service.OTP_CERTIFICATE)
    Call<JsonObject> getOtp(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language
    );

    /**
     * 단말 삭제
     * 기존의 맺어진 관계를 해제하는 기능을 제공합니다.
     */

    @HTTP(method = "DELETE", path = SolnoliaApi.Service.DEVICE_USERS, hasBody = true)
    Call<JsonObject> deleteDevice(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Path("deviceId") String deviceId,
            @Body JsonObject data
    );

    /**
     * 단말 별명 변경
     * 단말의 별명을 변경하는 기능을 제공합니다.
     */

    @PUT(SolnoliaApi.Service.DEVICE_CONFIG)
    Call<JsonObject> renameDevice(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Path("deviceId") String deviceId,
            @Body JsonObject data
    );

    /**
     * 사용 가능한 model type 확인
     * 사용 가능한 model type을 확인 하는 기능을 제공합니다.
     */

    @GET(SolnoliaApi.Service.MODEL_TYPE)
    Call<JsonObject> getModelType(
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Path("modelName") String modelName
    );

    /**
     * 단말의 상태 정보를 조회
     * 단말의 상태 정보를 조회 하는 기능을 제공합니다.
     */
    @GET(SolnoliaApi.Service.DEVICE)
    Call<JsonObject> getDeviceState(
            @Header(SolnoliaApi.Header.X_EMP_TOKEN) String token,
            @Header(SolnoliaApi.Header.X_USER_NO) String userNo,
            @Header(SolnoliaApi.Header.X_COUNTRY_CODE) String countryCode,
            @Header(SolnoliaApi.Header.X_LANGUAGE_CODE) String language,
            @Path("deviceId") String deviceId
    );
}
