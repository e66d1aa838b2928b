package com.lge.lms.things.service.smarttv.remote;

import com.google.gson.JsonObject;
import com.lge.common.CLog;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Calls the TV common server (TvCommonServiceApi) synchronously: the devices an account has, their
 * names, and whether a TV model may be controlled. Calls never throw; a failed call gives a Result
 * with a null payload.
 */
public class TvCommonProxy {
    public static final String TAG = TvCommonProxy.class.getSimpleName();

    private static final int TIMEOUT_SECONDS = 30;
    private static final String REQUESTER = "Things";

    public static class Result<T> {
        private final T mResultData;

        public Result(T data) {
            mResultData = data;
        }

        public T get() {
            return mResultData;
        }
    }

    /**
     * Created eagerly, so the instance exists before any init and getInstance never returns null.
     */
    private static final TvCommonProxy sInstance = new TvCommonProxy();

    private String mRic = null;
    private String mBaseUrl = null;
    private TvCommonServiceApi mServiceApi = null;

    public static TvCommonProxy getInstance() {
        return sInstance;
    }

    /** ric is the TV's region (or server) code; the server's address comes from the setting. */
    public synchronized void init(String ric) {
        // ric is stored even when the client is reused.
        mRic = ric;
        String baseUrl = TvCommonApi.BaseUrl.getUri();
        // The client is rebuilt only when the setting's address has changed since the last build.
        if (mServiceApi != null && baseUrl.equals(mBaseUrl)) {
            return;
        }
        mBaseUrl = baseUrl;
        // Calls block for up to these timeouts, so they must not run on Android's main thread.
        OkHttpClient client = new OkHttpClient.Builder()
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .build();
        mServiceApi = new Retrofit.Builder().baseUrl(mBaseUrl)
                .addConverterFactory(GsonConverterFactory.create()).client(client).build()
                .create(TvCommonServiceApi.class);
    }

    private synchronized TvCommonServiceApi api() {
        // Lazy init uses the last ric given, which is null if init was never called.
        if (mServiceApi == null) init(mRic);
        return mServiceApi;
    }

    /** The body of a successful answer, else null. */
    private static JsonObject execute(Call<JsonObject> call) {
        // Every exception, including network and parse errors, ends here as a logged null. Non-2xx
        // answers are logged with their status code.
        try {
            Response<JsonObject> response = call.execute();
            if (response.isSuccessful()) {
                // A successful answer can still have a null body, which callers treat the same as
                // a failure.
                return response.body();
            }
            CLog.w(TAG, "execute " + call.request().url() + " code: " + response.code());
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return null;
    }

    public Result<TvCommonApi.GetDevices.Response> getDevicesFromServer(String userNo, String token) {
        return new Result<>(TvCommonApi.GetDevices.Response.create(execute(api().getDevices(userNo, token, REQUESTER))));
    }

    /** Whether the server lets this TV model be controlled ("enable" of the answer). */
    public Result<Boolean> getEnableControl(String country, String version, String product, String platform,
            String model, String fck, String brand) {
        int deviceFck;
        try {
            // A null or non-numeric fck is sent as 0.
            deviceFck = Integer.parseInt(fck);
        } catch (NumberFormatException e) {
            deviceFck = 0;
        }
        JsonObject body = execute(api().getEnableControl(country, version, REQUESTER, product, platform, model,
                deviceFck, brand));
        // The payload is never null: false when the call fails or the answer has no "enable".
        return new Result<>(body != null && body.has("enable") && body.get("enable").getAsBoolean());
    }

    private static JsonObject deviceBody(String serviceInfo, String deviceId, String alias) {
        JsonObject body = new JsonObject();
        body.addProperty("serviceInfo", serviceInfo);
        body.addProperty("deviceId", deviceId);
        body.addProperty("alias", alias);
        return body;
    }

    public Result<Boolean> renameDevice(String serviceInfo, String deviceId, String alias) {
        // True for any successful answer with a body; the body's content is not checked.
        return new Result<>(execute(api().renameDevice(deviceBody(serviceInfo, deviceId, alias))) != null);
    }

    public Result<Boolean> resetDevice(String serviceInfo, String deviceId, String alias) {
        return new Result<>(execute(api().resetDevice(deviceBody(serviceInfo, deviceId, alias))) != null);
    }
}
