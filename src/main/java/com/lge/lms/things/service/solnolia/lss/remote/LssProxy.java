package com.lge.lms.things.service.solnolia.lss.remote;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.util.JsonHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client of the LSS server. init() asks the route server (setting "lss.route.url", else the host of the
 * use mode) for the service address; each call then runs synchronously on the caller's thread.
 */
public class LssProxy {

    public static final String TAG = LssProxy.class.getSimpleName();

    /**
     * The resultCode of a successful reply, compared as text.
     */
    public static final String RESULT_OK = "0";

    /**
     * Seconds, for both connect and read, on every client this class builds.
     */
    private static final long TIMEOUT = 30;

    private static LssProxy sInstance = new LssProxy();

    /**
     * The data is null whenever the call failed or the code was not "0". The result code is null
     * when no reply was read: not initialized, or an exception.
     */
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
    }

    /**
     * Null until init() ends. Every request before then returns a Result with both values null.
     */
    private LssServiceApi mServiceApi = null;

    private LssProxy() {
    }

    public static LssProxy getInstance() {
        return sInstance;
    }

    /**
     * Blocks on the route lookup, so call it off the main thread. Any failure of the lookup leaves
     * the route server itself as the service address.
     */
    public synchronized void init(String countryCode, String useMode) {
        if (CLog.sIsEnabled) CLog.d(TAG, "init countryCode: " + countryCode + ", useMode: " + useMode);

        // A null use mode counts as "op", which adds no host prefix. "qa" gives the prefix "qa-",
        // and the server gets the phase upper case, "QA".
        String phase = useMode == null ? "op" : useMode;
        String routeUrl = System.getProperty("lss.route.url",
                "https://" + ("op".equals(phase) ? "" : phase + "-") + "route.lss.home-cloud.example/");
        String serviceUrl = routeUrl;
        try {
            JsonObject body = execute(createApi(routeUrl).getGatewayUri(countryCode, phase.toUpperCase()));
            // Only response.uri is read; a missing one keeps the route URL.
            String uri = JsonHelper.getString(JsonHelper.getJsonObject(body, "response"), "uri");
            if (uri != null) {
                serviceUrl = uri;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        // Outside the try, so a base URL that Retrofit refuses (it must end in "/") throws out of
        // init. It replaces the api on every init.
        mServiceApi = createApi(serviceUrl);
    }

    /**
     * Each call builds a new OkHttp client and Retrofit instance.
     */
    private LssServiceApi createApi(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
                .create(LssServiceApi.class);
    }

    /**
     * An error status still yields its body, parsed with JsonHelper, so its resultCode reaches
     * request(). Null comes back when neither body is present.
     */
    private JsonObject execute(Call<JsonObject> call) throws Exception {
        Response<JsonObject> response = call.execute();
        if (response.isSuccessful()) {
            return response.body();
        }
        return response.errorBody() != null ? JsonHelper.parse(response.errorBody().string()) : null;
    }

    private interface Request {
        Call<JsonObject> create(LssServiceApi api);
    }

    private interface Parser<T> {
        T parse(JsonObject body);
    }

    /* Runs the call; the data is parsed only from a successful reply. */
    private <T> Result<T> request(String name, Request request, Parser<T> parser) {
        if (CLog.sIsEnabled) CLog.d(TAG, name);
        if (mServiceApi == null) {
            CLog.w(TAG, name + " not initialized");
            return new Result<>(null, null);
        }
        try {
            JsonObject body = execute(request.create(mServiceApi));
            String resultCode = JsonHelper.getString(body, "resultCode");
            // Any code but "0", a missing one included, is a failure; the code is still handed
            // out.
            if (!RESULT_OK.equals(resultCode)) {
                CLog.w(TAG, name + " resultCode: " + resultCode);
                return new Result<>(null, resultCode);
            }
            return new Result<>(parser != null ? parser.parse(body) : null, resultCode);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return new Result<>(null, null);
    }

    public Result<List<LssApi.GetDevices.Response>> getDevices(String token, String countryCode) {
        return request("getDevices", api -> api.getDevices(token, countryCode), body -> {
            List<LssApi.GetDevices.Response> list = new ArrayList<>();
            LssApi.Response response = LssApi.Response.create(body);
            // The body carried resultCode "0" here, so create does not return null. A response
            // that is an object rather than an array gives an empty list.
            if (response.responseArray != null) {
                for (JsonElement item : response.responseArray) {
                    // A non-object item throws; request() catches it, and the whole call gives
                    // null data.
                    list.add(LssApi.GetDevices.Response.create(item.getAsJsonObject()));
                }
            }
            return list;
        });
    }

    public Result<LssApi.Response> getDeviceProfile(String token, String countryCode, String deviceId) {
        return request("getDeviceProfile", api -> api.getDeviceProfile(token, countryCode, deviceId), LssApi.Response::create);
    }

    public Result<LssApi.Response> getDeviceState(String token, String countryCode, String deviceId) {
        return request("getDeviceState", api -> api.getDeviceState(token, countryCode, deviceId), LssApi.Response::create);
    }

    /** The data is the server's reply to the command, as text. */
    public Result<String> controlDevice(String token, String countryCode, String deviceId, JsonObject control) {
        // The "response" member as JSON text; when it is absent this is the string "null".
        return request("controlDevice", api -> api.controlDevice(token, countryCode, deviceId, control),
                body -> String.valueOf(body.get("response")));
    }

    /** Subscribes to the device's events for the given hours. */
    public Result<Boolean> subscribeEvent(String token, String countryCode, String deviceId, int hours) {
        // expire is sent as a JSON number of hours.
        JsonObject body = new JsonObject();
        body.addProperty("expire", hours);
        // Data is true only with code "0"; on failure it is null, not false.
        return request("subscribeEvent", api -> api.subscribeEvent(token, countryCode, deviceId, body), reply -> true);
    }

    public Result<Boolean> unsubscribeEvent(String token, String countryCode, String deviceId) {
        return request("unsubscribeEvent", api -> api.unsubscribeEvent(token, countryCode, deviceId), reply -> true);
    }

    /** The devices whose push messages are subscribed: response {deviceIds: [...]}. */
    public Result<LssApi.Push.Response> push(String token, String countryCode) {
        return request("push", api -> api.push(token, countryCode),
                body -> LssApi.Push.Response.create(JsonHelper.getJsonObject(body, "response")));
    }

    public Result<Boolean> subscribePush(String token, String countryCode, String deviceId) {
        return request("subscribePush", api -> api.subscribePush(token, countryCode, deviceId), reply -> true);
    }

    public Result<Boolean> unsubscribePush(String token, String countryCode, String deviceId) {
        return request("unsubscribePush", api -> api.unsubscribePush(token, countryCode, deviceId), reply -> true);
    }
}
