package com.lge.lms.things.service.seamless.accountsync.remote;

import com.google.gson.JsonObject;
import com.lge.common.CLog;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class LssProxyForTv {
    public static final String TAG = LssProxyForTv.class.getSimpleName();

    /**
     * Both timeouts are in seconds.
     */
    public static final int TIMEOUT_CONNECT = 30;
    public static final int TIMEOUT_READ = 30;

    private static LssProxyForTv sInstance = new LssProxyForTv();
    private HttpLoggingInterceptor mLoggingInterceptor;
    private LssServiceApiForTv mServiceApi;

    private LssProxyForTv() {
        mLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (CLog.sIsEnabled) {
                    CLog.full(TAG, message);
                }
            }
        });
        mLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        Retrofit.Builder builder = createServiceAdapter();

        mServiceApi = builder.build().create(LssServiceApiForTv.class);
    }

    private Retrofit.Builder createServiceAdapter() {
        // Every request gets the JSON headers, client id, a message id from getMessageId() on each
        // call, and the OP service phase.
        OkHttpClient httpClient = new OkHttpClient()
                .newBuilder()
                .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
                .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request original = chain.request();
                        Request request = original.newBuilder()
                                .method(original.method(), original.body())
                                .addHeader("Content-Type", "application/json")
                                .addHeader("Accept", "application/json")
                                .addHeader("x-client-id", LssApiForTv.Header.CLIENT_ID)

                                .addHeader("x-message-id", LssApiForTv.Header.getMessageId())
                                .addHeader("x-service-phase", "OP")
                                .build();

                        return chain.proceed(request);
                    }
                })
                .addInterceptor(mLoggingInterceptor).build();

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(LssApiForTv.BaseUrl.getUri())
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient);

        return builder;
    }


    public static LssProxyForTv getInstance() {
        return sInstance;
    }


    /**
     * Pairs response data with a string result code; "0" means success.
     */
    public static class Result<T> {
        public static final Result<Boolean> RESULT_TRUE = new Result<>(true, "0");
        private final T mResultData;
        private final String mResultCode;

        public Result(T resultData, String resultCode) {
            mResultData = resultData;
            mResultCode = resultCode;
        }

        public T get() {
            return mResultData;
        }

        public String getResultCode() {
            return mResultCode;
        }
    }

    /**
     * Queries the enable route for a country. A null country gives result code "1000"; HTTP 200
     * gives "0" with the parsed response. Any other status or an exception gives a null result
     * code and null data.
     */
    public Result<LssApiForTv.Enable.Response> enable(String countryCode) {
        if (countryCode == null) {
            CLog.w(TAG, "getDevices invalid parameter countryCode: " + countryCode);
            return new Result<>(null, "1000");
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices countryCode: " + countryCode);
        }

        int statusCode = 0;
        String resultCode = null;

        try {
            retrofit2.Response<JsonObject> response = mServiceApi.enable(countryCode).execute();
            statusCode = response.code();

            // Parsed before the status check, so a body that cannot be parsed lands in the catch
            // even for a 200.
            LssApiForTv.Response lssResponse = LssApiForTv.Response.create(response.body());

            if (statusCode == 200) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "getDeviceState success");
                }

                return new Result<>(LssApiForTv.Enable.Response.create(lssResponse.response), "0");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevices status code: " + statusCode + ", resultCode: " + resultCode);
        }

        return new Result<>(null, resultCode);
    }

}
