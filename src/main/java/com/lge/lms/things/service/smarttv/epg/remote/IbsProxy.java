package com.lge.lms.things.service.smarttv.epg.remote;

import androidx.annotation.NonNull;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.util.ConfigManager;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton Retrofit client for the IBS EPG endpoints. Every public call returns a Result and
 * never throws; failures come back as a null payload with the result code.
 */
public class IbsProxy {
    public static final String TAG = IbsProxy.class.getSimpleName();

    public static final int TIMEOUT_READ = 30;
    public static final int TIMEOUT_CONNECT = 30;

    /**
     * Pairs a payload with the server result code. "0" means success, and only then is the payload
     * non-null.
     */
    public static class Result<T> {
        private final T mResultData;
        private final String mResultCode;

        public Result(T data, String code) {
            mResultData = data;
            mResultCode = code;
        }

        public T get() {
            return mResultData;
        }

        public String getResultCode() {
            return mResultCode;
        }

        /**
         * Shared success result. The same instance is reused, so callers must not rely on its
         * identity.
         */
        public static final Result<Boolean> RESULT_TRUE = new Result<>(true, "0");
    }

    private Retrofit.Builder mBuilder = null;
    private String mBaseUrl = null;
    private IbsServiceApi mServiceApi = null;

    private HttpLoggingInterceptor mLoggingInterceptor = null;

    private static IbsProxy sInstance = new IbsProxy();

    private static final boolean USE_HIDDEN = false;

    /**
     * The logger only forwards when CLog is enabled, but the BODY level still buffers whole
     * bodies. The base URL starts at the "KR" entry until a call passes a country.
     */
    private IbsProxy() {
        mLoggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                if (CLog.sIsEnabled) {
                    CLog.full(TAG, message);
                }
            }
        });

        mLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        mBaseUrl = IbsApi.BaseUrl.getUri("KR");
        mBuilder = createServiceAdapter();
        mServiceApi = mBuilder.build().create(IbsServiceApi.class);
    }

    /**
     * Rebuilds the service only when the country's base URL changes. A null or unchanged URL keeps
     * the current mServiceApi, so repeat calls for one country cost nothing.
     */
    private synchronized void changeBaseUrl(String baseUrl) {
        if (baseUrl == null) {
            return;
        }

        if (baseUrl.equals(mBaseUrl)) {
            return;
        }

        mBaseUrl = baseUrl;

        // The same Builder is mutated and rebuilt, so the OkHttp client and its interceptors carry
        // over to the new base URL.
        mBuilder.baseUrl(mBaseUrl);
        mServiceApi = mBuilder.build().create(IbsServiceApi.class);
    }

    private Retrofit.Builder createServiceAdapter() {
        OkHttpClient client = new OkHttpClient().newBuilder()
            .readTimeout(TIMEOUT_READ, TimeUnit.SECONDS)
            .connectTimeout(TIMEOUT_CONNECT, TimeUnit.SECONDS)
            .addInterceptor(new Interceptor() {
                // Reads the whole request body as UTF-8 text. Returns "" for no body and the
                // literal text "did not work" when writing fails, and that text is then sent as
                // the body.
                public String bodyToString(final RequestBody request){
                    try {
                        final Buffer buffer = new Buffer();
                        if(request != null)
                            request.writeTo(buffer);
                        else
                            return "";
                        return buffer.readUtf8();
                    } catch (final IOException e) {
                        return "did not work";
                    }
                }

                // Re-sends the request with its body URL-decoded
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();

                    // The form converter percent-encodes each field. Decoding here sends the raw
                    // values, so the JSON in inputList reaches the server unescaped. A body with a
                    // malformed % sequence makes decode throw, which the callers' catch turns into
                    // a null Result.
                    String encodedParam = URLDecoder.decode(bodyToString(request.body()));

                    RequestBody body = null;
                    // GET requests have no body, so body stays null and only POST and PUT get the
                    // rebuilt body.
                    if(request.body() != null) {
                        body = RequestBody.create(request.body().contentType(), encodedParam);
                    }

                    if (request.method().equals("POST")) {
                        // method() is replaced right away by post(body); only the decoded body is
                        // sent.
                        request = request.newBuilder()
                            .method(request.method(), request.body())
                            .post(body)
                            .build();
                    } else if (request.method().equals("PUT")) {
                        request = request.newBuilder()
                            .method(request.method(), request.body())
                            .put(body)
                            .build();
                    } else {
                        request = request.newBuilder()
                            .method(request.method(), request.body())
                            .build();
                    }

                    return chain.proceed(request);
                }
            })
            .addInterceptor(mLoggingInterceptor)
            .build();

        return new Retrofit.Builder()
            .baseUrl(mBaseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client);
    }

    public static IbsProxy getInstance() {
        return sInstance;
    }

    /**
     * Maps an HTTP status and JSON body to a result code. A null body gives "600". Otherwise the
     * body's resultCode is used if present. If it is missing, status below 500 gives "0" and 500
     * or above gives "600". So a 4xx with a non-null body and no resultCode counts as success.
     */
    private String getResultCode(int code, JsonObject body) {
        if(body == null) {
            CLog.w(TAG, "getResultCode body is null code: " + code);
            return "600";
        }

        IbsApi.Response.ResultCode response = IbsApi.Response.ResultCode.create(body);
        if ((response != null && response.resultCode != null) || code < 500) {
            if (response != null && response.resultCode != null) {
                return response.resultCode;
            } else {
                return "0";
            }
        } else {
            return "600";
        }
    }

    public Result<IbsApi.Authentication.Response> authentication(String deviceId, String devicePlatform, String deviceModel, String deviceCountry) {
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "authentication deviceId: " + deviceId +
                ", devicePlatform: " + devicePlatform +
                ", deviceModel: " + deviceModel +
                ", deviceCountry: " + deviceCountry);
        }

        // Stays null if an exception is thrown before the response is parsed. Callers then get a
        // Result whose code is null, not "600".
        String resultCode = null;
        try {
            // Runs before each call so the request goes to the host for deviceCountry.
            changeBaseUrl(IbsApi.BaseUrl.getUri(deviceCountry));

            Call<JsonObject> response = mServiceApi.authentication(deviceId, devicePlatform, deviceModel, deviceCountry);
            retrofit2.Response<JsonObject> rawRes = response.execute();
            resultCode = getResultCode(rawRes.code(), rawRes.body());
            if (resultCode.equals("0")) {
                if(CLog.sIsEnabled) {
                    CLog.d(TAG, "authentication success");
                }
                return new Result<>(IbsApi.Authentication.Response.create(rawRes.body()), "0");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "authentication resultCode: " + resultCode);
        }
        return new Result<>(null, resultCode);
    }

    public Result<IbsApi.GetEPGTimeSegmentFile.Response> getEPGTimeSegmentFile(String deviceId,
                                                                               String devicePlatform,
                                                                               String deviceModel,
                                                                               String deviceCountry,
                                                                               String authentication,
                                                                               String cookie,
                                                                               @NonNull IbsApi.GetEPGTimeSegmentFile.Request.Params params) {
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "getEPGTimeSegmentFile deviceId: " + deviceId +
                ", devicePlatform: " + devicePlatform +
                ", deviceModel: " + deviceModel +
                ", deviceCountry: " + deviceCountry +
                ", authentication: " + (authentication != null ? "***" : null) +
                ", params: " + params);
        }

        String resultCode = null;
        try {
            changeBaseUrl(IbsApi.BaseUrl.getUri(deviceCountry));

            // Numeric params are turned into strings with + "" because every form field is
            // declared as a String.
            Call<JsonObject> response =  mServiceApi.getEPGTimeSegmentFile(cookie,
                deviceId,
                devicePlatform,
                deviceModel,
                deviceCountry,
                authentication,
                params.timeStamp,
                params.fileName,
                params.retryCount + "",
                params.requestStartTime,
                params.epgRequestTerm + "",
                params.dvcSrcType + "",
                params.msoCode,
                params.chanCodeList);

            retrofit2.Response<JsonObject> rawRes = response.execute();
            resultCode = getResultCode(rawRes.code(), rawRes.body());
            if (resultCode.equals("0")) {
                if(CLog.sIsEnabled) {
                    CLog.d(TAG, "getEPGTimeSegmentFile success");
                }
                return new Result<>(IbsApi.GetEPGTimeSegmentFile.Response.create(rawRes.body()), "0");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "getEPGTimeSegmentFile status resultCode: " + resultCode);
        }
        return new Result<>(null, resultCode);
    }

    public Result<JsonObject> getNownNextEventList(String deviceId,
                                                   String devicePlatform,
                                                   String deviceModel,
                                                   String deviceCountry,
                                                   String authentication,
                                                   String cookie,
                                                   @NonNull List<IbsApi.GetNownNextEventList.Request.DeviceSource> makeParamDeviceSources) {
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "getNownNextEventList deviceId: " + deviceId +
                ", devicePlatform: " + devicePlatform +
                ", deviceModel: " + deviceModel +
                ", deviceCountry: " + deviceCountry +
                ", authentication: " + (authentication != null ? "***" : null) +
                ", deviceSources: " + makeParamDeviceSources);
        }
        String resultCode = null;
        try {
            changeBaseUrl(IbsApi.BaseUrl.getUri(deviceCountry));

            // Builds the inputList JSON array; dataTime is added only when set. Example: two
            // sources give count "2" and an array of two objects.
            JsonArray jsonArray = new JsonArray();
            for (IbsApi.GetNownNextEventList.Request.DeviceSource deviceSource : makeParamDeviceSources) {
                JsonObject object = new JsonObject();
                object.addProperty("dvcSrcType", deviceSource.dvcSrcType);
                object.addProperty("msoCode", deviceSource.msoCode);
                object.addProperty("chanCodeList", deviceSource.chanCodeList);
                if (deviceSource.dataTime != null) {
                    object.addProperty("dataTime", deviceSource.dataTime);
                }
                jsonArray.add(object);
            }

            // "normal" and "true" are fixed values for returnType and includePersistance.
            Call<JsonObject> response =  mServiceApi.getNownNextEventList(cookie,
                deviceId,
                devicePlatform,
                deviceModel,
                deviceCountry,
                authentication,
                makeParamDeviceSources.size() + "",
                jsonArray.toString(),
                "normal",
                "true");

            retrofit2.Response<JsonObject> rawRes = response.execute();
            resultCode = getResultCode(rawRes.code(), rawRes.body());
            if (resultCode.equals("0")) {
                if(CLog.sIsEnabled) {
                    CLog.d(TAG, "getNownNextEventList success");
                }
                return new Result<>(rawRes.body(), "0");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "getNownNextEventList resultCode: " + resultCode);
        }
        return new Result<>(null, resultCode);
    }

    public Result<IbsApi.TokenAuth.Response> tokenAuth(String deviceId, String devicePlatform, String deviceModel, String deviceCountry, String token) {
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "tokenAuth deviceId: " + deviceId +
                ", devicePlatform: " + devicePlatform +
                ", deviceModel: " + deviceModel +
                ", deviceCountry: " + deviceCountry +
                ", token: " + (token != null ? "***" : null));
        }
        String resultCode = null;
        try {
            changeBaseUrl(IbsApi.BaseUrl.getUri(deviceCountry));

            // Only "op" mode sends the real device id
            String pairedDeviceId;
            // Any mode other than "op", including a null config value, sends the fixed placeholder
            // "MOBILE_MAC".
            if("op".equals(ConfigManager.getInstance().getConfig().solnoliaUseMode)) {
                pairedDeviceId = deviceId;
            } else {
                pairedDeviceId = "MOBILE_MAC";
            }

            Call<JsonObject> response = mServiceApi.tokenAuth(pairedDeviceId, devicePlatform, deviceModel, deviceCountry, token);
            retrofit2.Response<JsonObject> rawRes = response.execute();
            resultCode = getResultCode(rawRes.code(), rawRes.body());
            if (resultCode.equals("0")) {
                if(CLog.sIsEnabled) {
                    CLog.d(TAG, "tokenAuth success");
                }
                // The Set-Cookie header is kept with the response. The EPG calls take it back as
                // their Cookie header. Only the first Set-Cookie value is read.
                return new Result<>(IbsApi.TokenAuth.Response.create(rawRes.body(), rawRes.headers().get("Set-Cookie")), "0");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        if(CLog.sIsEnabled) {
            CLog.d(TAG, "tokenAuth resultCode: " + resultCode);
        }
        return new Result<>(null, resultCode);
    }
}
