package com.lge.lms.things.service.solnolia.t20.remote;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the SolnoLia service server. init() asks the gateway (SolnoliaApi.Service.sGateWayUrl, or
 * the setting "solnolia.gateway.url") for the service address, then every call runs synchronously on
 * the caller's thread with the user's token and number taken from the ISolnoliaProxy. Replies are
 * {"resultCode": "0000", "result": ...}; a result code other than OK is handed to checkResultCode.
 */
public class SolnoliaProxy {

    public static final String TAG = SolnoliaProxy.class.getSimpleName();

    private static final long TIMEOUT = 30;

    private static SolnoliaProxy sInstance = new SolnoliaProxy();

    public interface ISolnoliaProxy {
        void checkResultCode(String resultCode);

        String onGetAccessToken();

        String onGetUserNumber();
    }

    public static class Result<T> {
        private final T mData;
        private final String mResultCode;

        Result(T data, String resultCode) {
            mData = data;
            mResultCode = resultCode;
        }

        public T get() {
            return mData;
        }

        public String getResultCode() {
            return mResultCode;
        }

        @Override
        public String toString() {
            return "Result{resultCode=" + mResultCode + ", data=" + mData + "}";
        }
    }

    private String mCountryCode = null;
    private String mLanguageCode = null;
    private ISolnoliaProxy mListener = null;
    private SolnoliaServiceApi mServiceApi = null;
    private String mMqttEndpoint = null;
    private boolean mIsBleConfirm = false;

    private SolnoliaProxy() {
    }

    public static SolnoliaProxy getInstance() {
        return sInstance;
    }

    public synchronized void init(String countryCode, String languageCode, ISolnoliaProxy listener) {
        if (CLog.sIsEnabled) CLog.d(TAG, "init countryCode: " + countryCode + ", languageCode: " + languageCode);

        mCountryCode = countryCode;
        mLanguageCode = languageCode;
        mListener = listener;

        String serviceUrl = System.getProperty("solnolia.gateway.url", SolnoliaApi.Service.sGateWayUrl);
        try {
            SolnoliaServiceApi gatewayApi = createApi(serviceUrl);
            JsonObject body = execute(gatewayApi.getGatewayUri(countryCode, languageCode));
            SolnoliaServerInfo.GatewayUri.Response gateway = SolnoliaServerInfo.GatewayUri.Response.create(body);
            if (gateway != null) {
                mIsBleConfirm = gateway.isBleConfirm;
                mMqttEndpoint = JsonHelper.getString(JsonHelper.getJsonObject(body, "result"), "mqttServer");
                if (gateway.solnolia2Uri != null) {
                    serviceUrl = gateway.solnolia2Uri;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        mServiceApi = createApi(serviceUrl);
    }

    private SolnoliaServiceApi createApi(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(chain -> {
                    Request request = chain.request().newBuilder()
                            .header(SolnoliaApi.Header.X_API_KEY, SolnoliaServerInfo.API_KEY)
                            .header(SolnoliaApi.Header.X_CLIENT_ID, SolnoliaServerInfo.CLIENT_ID)
                            .header(SolnoliaApi.Header.X_MESSAGE_ID, SolnoliaServerInfo.getMessageId())
                            .header(SolnoliaApi.Header.X_SERVICE_CODE, SolnoliaServerInfo.sServiceCode)
                            .header(SolnoliaApi.Header.X_SERVICE_PHASE, SolnoliaServerInfo.sServicePhase)
                            .header(SolnoliaApi.Header.X_SOLNOLIA_APP_TYPE, SolnoliaServerInfo.SOLNOLIA_APP_TYPE)
                            .header(SolnoliaApi.Header.X_SOLNOLIA_APP_LEVEL, SolnoliaServerInfo.SOLNOLIA_APP_LEVEL)
                            .header(SolnoliaApi.Header.X_SOLNOLIA_APP_OS, SolnoliaServerInfo.SOLNOLIA_APP_OS)
                            .header(SolnoliaApi.Header.X_SOLNOLIA_APP_VER, SolnoliaServerInfo.SOLNOLIA_APP_VER)
                            .build();
                    return chain.proceed(request);
                })
                .build();

        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(SolnoliaServiceApi.class);
    }

    /* Runs the call and returns the reply body (also for an error status), or null when nothing came back. */
    private JsonObject execute(Call<JsonObject> call) throws Exception {
        Response<JsonObject> response = call.execute();
        if (response.isSuccessful()) {
            return response.body();
        }
        if (response.errorBody() != null) {
            return JsonHelper.parse(response.errorBody().string());
        }
        return null;
    }

    private interface Parser<T> {
        T parse(JsonObject body, JsonElement result);
    }

    private interface ApiCall {
        Call<JsonObject> create(SolnoliaServiceApi api, String token, String userNo);
    }

    private <T> Result<T> request(String name, ApiCall request, Parser<T> parser) {
        if (CLog.sIsEnabled) CLog.d(TAG, name);

        if (mServiceApi == null) {
            CLog.w(TAG, name + " not initialized");
            return new Result<>(null, null);
        }

        String token = mListener != null ? mListener.onGetAccessToken() : null;
        String userNo = mListener != null ? mListener.onGetUserNumber() : null;
        try {
            JsonObject body = execute(request.create(mServiceApi, token, userNo));
            if (body == null) {
                return new Result<>(null, null);
            }
            String resultCode = JsonHelper.getString(body, "resultCode");
            if (!SolnoliaApi.ResultCode.OK.equals(resultCode)) {
                CLog.w(TAG, name + " resultCode: " + resultCode);
                if (mListener != null) {
                    mListener.checkResultCode(resultCode);
                }
                return new Result<>(parser == null ? (T) Boolean.FALSE : null, resultCode);
            }
            T data = parser == null ? (T) Boolean.TRUE : parser.parse(body, body.get("result"));
            return new Result<>(data, resultCode);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return new Result<>(parser == null ? (T) Boolean.FALSE : null, null);
    }

    private static JsonObject object(JsonElement result) {
        return result != null && result.isJsonObject() ? result.getAsJsonObject() : null;
    }

    public Result<Boolean> registerClient() {
        return request("registerClient",
                (api, token, userNo) -> api.registerClient(token, userNo, mCountryCode, mLanguageCode), null);
    }

    public Result<Boolean> registerDevice(ThingsDevice device, String ciphertext, String aliasPrefix) {
        final JsonObject data = SolnoliaServerInfo.RegisterDevice.Request.getJson(device, ciphertext, aliasPrefix);
        return request("registerDevice",
                (api, token, userNo) -> api.registerDevice(token, userNo, mCountryCode, mLanguageCode, data), null);
    }

    public Result<Boolean> registerDevice2(String deviceId, String deviceType, String modelName,
                                           String countryCode, String ciphertext, String aliasPrefix) {
        final JsonObject data = SolnoliaServerInfo.RegisterDevice.Request.getJson(
                deviceId, deviceType, modelName, countryCode, ciphertext, aliasPrefix);
        return request("registerDevice2",
                (api, token, userNo) -> api.registerDevice(token, userNo, mCountryCode, mLanguageCode, data), null);
    }

    /** The dashboard: result {langPackCommonVer, langPackCommonUri, item: [device, ...]}. */
    public Result<List<SolnoliaServerInfo.GetDeviceList.Response>> getDeviceList() {
        return request("getDeviceList",
                (api, token, userNo) -> api.getDeviceList(token, userNo, mCountryCode, mLanguageCode),
                (body, result) -> {
                    JsonObject dashboard = object(result);
                    List<SolnoliaServerInfo.GetDeviceList.Response> list = new ArrayList<>();
                    JsonArray items = JsonHelper.getJsonArray(dashboard, "item");
                    if (items != null) {
                        String langVer = JsonHelper.getString(dashboard, "langPackCommonVer");
                        String langUri = JsonHelper.getString(dashboard, "langPackCommonUri");
                        for (JsonElement item : items) {
                            list.add(SolnoliaServerInfo.GetDeviceList.Response.create(langVer, langUri, object(item)));
                        }
                    }
                    return list;
                });
    }

    public Result<SolnoliaServerInfo.GetDeviceState.Response> getDeviceState(final String deviceId) {
        return request("getDeviceState",
                (api, token, userNo) -> api.getDeviceState(token, userNo, mCountryCode, mLanguageCode, deviceId),
                (body, result) -> SolnoliaServerInfo.GetDeviceState.Response.create(object(result)));
    }

    public Result<SolnoliaServerInfo.ControlSyncDevice.Response> controlSyncDevice(final String deviceId, final JsonObject data) {
        return request("controlSyncDevice",
                (api, token, userNo) -> api.controlSyncDevice(token, userNo, mCountryCode, mLanguageCode, deviceId, data),
                (body, result) -> SolnoliaServerInfo.ControlSyncDevice.Response.create(body));
    }

    public Result<Boolean> deleteDevice(final String deviceId) {
        return request("deleteDevice",
                (api, token, userNo) -> api.deleteDevice(token, userNo, mCountryCode, mLanguageCode, deviceId,
                        SolnoliaServerInfo.DeleteDevice.Request.getJson(userNo)), null);
    }

    public Result<Boolean> renameDevice(final String deviceId, String alias) {
        final JsonObject data = SolnoliaServerInfo.SetDevConfig.Request.getJson(alias);
        return request("renameDevice",
                (api, token, userNo) -> api.renameDevice(token, userNo, mCountryCode, mLanguageCode, deviceId, data), null);
    }

    public Result<SolnoliaServerInfo.RequestCert.Response> requestCert(String csr) {
        final JsonObject data = SolnoliaServerInfo.RequestCert.Request.getJson(csr);
        return request("requestCert",
                (api, token, userNo) -> api.requestCert(token, userNo, mCountryCode, mLanguageCode, data),
                (body, result) -> SolnoliaServerInfo.RequestCert.Response.create(object(result)));
    }

    public Result<SolnoliaServerInfo.GetOtp.Response> getOtp() {
        return request("getOtp",
                (api, token, userNo) -> api.getOtp(token, userNo, mCountryCode, mLanguageCode),
                (body, result) -> SolnoliaServerInfo.GetOtp.Response.create(object(result)));
    }

    public Result<SolnoliaServerInfo.RegisterPush.Response> registerPush(String pushId) {
        final JsonObject data = SolnoliaServerInfo.RegisterPush.Request.getJson(pushId);
        return request("registerPush",
                (api, token, userNo) -> api.registerPush(token, userNo, mCountryCode, mLanguageCode, data),
                (body, result) -> SolnoliaServerInfo.RegisterPush.Response.create(object(result)));
    }

    public Result<Boolean> unregisterPush() {
        return request("unregisterPush",
                (api, token, userNo) -> api.deregisterPush(token, userNo, mCountryCode, mLanguageCode), null);
    }

    /** result: [{deviceId, rejectList}, ...] */
    public Result<List<SolnoliaServerInfo.GetPushConfig.Response>> getPushConfig(final String deviceId) {
        return request("getPushConfig",
                (api, token, userNo) -> api.getPushConfig(token, userNo, mCountryCode, mLanguageCode, deviceId),
                (body, result) -> {
                    List<SolnoliaServerInfo.GetPushConfig.Response> list = new ArrayList<>();
                    if (result != null && result.isJsonArray()) {
                        for (JsonElement config : result.getAsJsonArray()) {
                            list.add(SolnoliaServerInfo.GetPushConfig.Response.create(object(config)));
                        }
                    }
                    return list;
                });
    }

    public Result<Boolean> changePushConfig(final JsonArray configs) {
        return request("changePushConfig",
                (api, token, userNo) -> api.changePushConfig(token, userNo, mCountryCode, mLanguageCode, configs), null);
    }

    public Result<Boolean> sendPush(String deviceId, String messageCode) {
        final JsonObject data = SolnoliaServerInfo.SendPush.Request.getJson(deviceId, messageCode);
        return request("sendPush",
                (api, token, userNo) -> api.sendPush(token, userNo, mCountryCode, mLanguageCode, data), null);
    }

    public Result<SolnoliaServerInfo.GetModelType.Response> getModelType(final String modelName) {
        return request("getModelType",
                (api, token, userNo) -> api.getModelType(mCountryCode, mLanguageCode, modelName),
                (body, result) -> SolnoliaServerInfo.GetModelType.Response.create(object(result)));
    }

    /** The MQTT server that the gateway named at init(). */
    public Result<String> getMqttEndpoint() {
        return new Result<>(mMqttEndpoint, mMqttEndpoint != null ? SolnoliaApi.ResultCode.OK : null);
    }

    /** 1 when the gateway asks for the BLE confirm step at pairing, else 0. */
    public int getBleConfirm() {
        return mIsBleConfirm ? 1 : 0;
    }
}
