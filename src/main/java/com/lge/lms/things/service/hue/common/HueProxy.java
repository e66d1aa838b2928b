package com.lge.lms.things.service.hue.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class HueProxy {

    public static final String TAG = HueProxy.class.getSimpleName();

    /**
     * Eagerly created, stateless singleton. Every method works only on the Call it is given.
     */
    private static HueProxy sInstance = new HueProxy();

    private HueProxy() {
    }

    public static HueProxy getInstance() {
        return sInstance;
    }

    /**
     * Executes the call on the calling thread and blocks for at least five seconds. Returns the
     * user name from the first array element when the status is 200, and null otherwise.
     */
    public Result<String> createUserName(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "createUserName");

        int httpStatus;
        String resultData = null;

        try {

            Response<JsonArray> response = call.execute();

            // wait 5 seconds before handling the response
            try {
                // The sleep runs after execute() has already returned, so it delays the caller by
                // five seconds on every outcome, including non-200 replies. It does not delay the
                // request itself. An interrupt only cuts the wait short and is logged, and the
                // response is still handled.
                Thread.sleep(5000);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }

            httpStatus = response.code();
            if (httpStatus == 200) {
                HueDeviceInfo.Bridges.CreateUser createUser = null;
                JsonArray responseArray = response.body();
                if (responseArray != null) {
                    if (responseArray.size() > 1) {
                        CLog.w(TAG, "createUserName unexpected size response: " + responseArray.toString());
                    }
                    // Only the first element is used; any extra elements were only logged above.
                    // An empty array makes get(0) throw, so the catch returns status 0 instead of
                    // the 200 just read.
                    JsonElement jsonElement = responseArray.get(0);
                    if (!jsonElement.isJsonNull()) {
                        createUser = HueDeviceInfo.Bridges.CreateUser.create(jsonElement.getAsJsonObject());
                    }
                }
                // A 200 reply whose element is null or has no parseable user leaves resultData
                // null while the status stays 200.
                if (createUser != null) {
                    resultData = createUser.userName;
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "createUserName code: " + httpStatus);

            } else {
                CLog.w(TAG, "createUserName code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            // Status 0 marks a failure before any HTTP status was read, such as a network error or
            // an exception while parsing. Callers can tell this apart from a real non-200 reply.
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, -1);
    }

    public Result<HueDeviceInfo.Bridges.GetBridgeInfo> getBridgeInfos(Call<JsonObject> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "getBridgeInfos");

        int httpStatus;
        HueDeviceInfo.Bridges.GetBridgeInfo resultData;

        try {
            Response<JsonObject> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                // Only a 200 is parsed. Any other status returns null data with the real status,
                // so callers can read the code.
                resultData = HueDeviceInfo.Bridges.GetBridgeInfo.create(response.body());

                if (CLog.sIsEnabled) CLog.d(TAG, "getBridgeInfos code: " + httpStatus);

            } else {
                resultData = null;

                CLog.w(TAG, "getBridgeInfos code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, -1);
    }

    public Result<List<HueDeviceInfo.Bridges.GetBridges>> getBridges(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "getBridges");

        int httpStatus;
        List<HueDeviceInfo.Bridges.GetBridges> resultData;

        try {
            Response<JsonArray> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                // On 200 the list is never null, only possibly empty. On any other status it is
                // null.
                resultData = new ArrayList<>();
                JsonArray responseArray = response.body();
                if (responseArray != null) {
                    for (JsonElement jsonElement : responseArray) {
                        if (jsonElement.isJsonNull()) {
                            // A JSON null ends the scan, so bridges after it are dropped, not just
                            // skipped. Entries that create() rejects are skipped one by one.
                            break;
                        }
                        HueDeviceInfo.Bridges.GetBridges bridge = HueDeviceInfo.Bridges.GetBridges.create(jsonElement.getAsJsonObject());
                        if (bridge != null) {
                            resultData.add(bridge);
                        }
                    }
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "getBridges code: " + httpStatus);

            } else {
                resultData = null;

                CLog.w(TAG, "getBridges code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, -1);
    }

    public Result<List<HueDeviceInfo.Groups.GetAllGroups>> getGroups(Call<JsonObject> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "getGroups");

        int httpStatus;
        List<HueDeviceInfo.Groups.GetAllGroups> resultData;

        try {
            Response<JsonObject> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                if (CLog.sIsEnabled) CLog.d(TAG, "getGroups success");

                // Whatever create() returns is passed through, so null or empty handling depends
                // on create().
                resultData = HueDeviceInfo.Groups.GetAllGroups.create(response.body());
            } else {
                resultData = null;

                CLog.w(TAG, "getGroups code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, -1);
    }

    public Result<List<HueDeviceInfo.Lights.GetAllLights>> getLights(Call<JsonObject> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "getLights");

        int httpStatus;
        List<HueDeviceInfo.Lights.GetAllLights> resultData;

        try {
            Response<JsonObject> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                // Whatever create() returns is passed through, as in getGroups.
                resultData = HueDeviceInfo.Lights.GetAllLights.create(response.body());

                if (CLog.sIsEnabled) CLog.d(TAG, "getLights code: " + httpStatus);

            } else {
                resultData = null;

                CLog.w(TAG, "getLights code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, -1);
    }

    /**
     * Returns the bridge's success flag and error type from the first array element. Non-200
     * replies return false with -1.
     */
    public Result<Boolean> prepareCreateUserName(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "prepareCreateUserName");

        int httpStatus;
        boolean resultData = false;
        int errorType = -1;

        try {
            Response<JsonArray> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                HueDeviceInfo.Bridges.PrepareCreateUser prepareCreateUser = null;
                JsonArray responseArray = response.body();
                if (responseArray != null) {
                    if (responseArray.size() > 1) {
                        CLog.w(TAG, "prepareCreateUserName unexpected size response: " + responseArray.toString());
                    }
                    // Same first-element rule as createUserName. An empty array throws and is
                    // reported as status 0 with false.
                    JsonElement jsonElement = responseArray.get(0);
                    if (!jsonElement.isJsonNull()) {
                        prepareCreateUser = HueDeviceInfo.Bridges.PrepareCreateUser.create(jsonElement.getAsJsonObject());
                    }
                }

                // Success and error type come from the bridge payload, not the HTTP status. A 200
                // whose payload carries an error yields false with that type, and
                // Result.isSuccess() is then false as well.
                if (prepareCreateUser != null) {
                    HueDeviceInfo.ApiResult apiResult = prepareCreateUser.apiResult;
                    // Only a non-null prepareCreateUser changes these values. Otherwise the 200 is
                    // returned with false and -1, which Result.isSuccess() treats as success.
                    resultData = apiResult.isSuccess;
                    errorType = apiResult.errorType;
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "prepareCreateUserName code: " + httpStatus + ", isSuccess: " + resultData + ", errorType: " + errorType);

            } else {
                CLog.w(TAG, "prepareCreateUserName code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            // Exceptions yield false rather than null, so callers of the boolean results can unbox
            // get() without a null check.
            return new Result<>(false, 0, -1);
        }
        return new Result<>(resultData, httpStatus, errorType);
    }

    public Result<Boolean> setGroupAttributes(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "setGroupAttributes");

        int httpStatus;
        boolean resultData = false;
        int errorCode = -1;

        try {
            Response<JsonArray> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                // The whole body array is passed to create(), unlike the state setters that take
                // only element 0. Null handling for the body is up to create().
                HueDeviceInfo.Groups.SetGroupAttributes groupAttributes = HueDeviceInfo.Groups.SetGroupAttributes.create(response.body());
                if (groupAttributes != null) {
                    HueDeviceInfo.ApiResult apiResult = groupAttributes.apiResult;
                    resultData = apiResult.isSuccess;
                    // The error type is copied even when isSuccess is true. A payload that reports
                    // success with an error type other than -1 therefore fails Result.isSuccess().
                    errorCode = apiResult.errorType;
                }

                if (CLog.sIsEnabled)
                    CLog.d(TAG, "setGroupAttributes code: " + httpStatus + ", isSuccess: " + resultData + ", errorCode: " + errorCode);

            } else {
                CLog.w(TAG, "setGroupAttributes code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            // Exceptions yield false rather than null, so get() can be unboxed without a null
            // check.
            return new Result<Boolean>(false, 0, -1);
        }
        return new Result<>(resultData, httpStatus, errorCode);
    }

    public Result<HueDeviceInfo.Groups.SetGroupState> setGroupState(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "setGroupState");

        int httpStatus;
        HueDeviceInfo.Groups.SetGroupState resultData;
        int errorType = -1;

        try {
            Response<JsonArray> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {

                JsonArray responseArray = response.body();
                if (responseArray != null) {
                    if (responseArray.size() > 1) {
                        CLog.w(TAG, "setGroupState unexpected size response: " + responseArray.toString());
                    }
                    // Empty arrays throw here and come back as null data with status 0.
                    JsonElement jsonElement = responseArray.get(0);
                    if (!jsonElement.isJsonNull()) {
                        resultData = HueDeviceInfo.Groups.SetGroupState.create(jsonElement.getAsJsonObject());
                    } else {
                        resultData = null;
                    }
                } else {
                    resultData = null;
                }

                // Only a failed ApiResult sets errorType, so a successful state change keeps -1
                // and passes Result.isSuccess(). The parsed object is returned either way, so
                // callers can inspect the details.
                if (resultData != null) {
                    HueDeviceInfo.ApiResult apiResult = resultData.apiResult;
                    if (!apiResult.isSuccess) {
                        errorType = apiResult.errorType;
                    }
                }
                if (CLog.sIsEnabled) CLog.d(TAG, "setGroupState code: " + httpStatus + ", errorType: " + errorType);
            } else {
                CLog.w(TAG, "setGroupState code: " + httpStatus);

                resultData = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, errorType);
    }

    public Result<Boolean> setLightAttributes(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "setLightAttributes");

        int httpStatus;
        boolean resultData = false;
        int errorCode = -1;

        try {
            Response<JsonArray> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {
                HueDeviceInfo.Lights.SetLightAttributes lightAttributes = HueDeviceInfo.Lights.SetLightAttributes.create(response.body());
                if (lightAttributes != null) {
                    HueDeviceInfo.ApiResult apiResult = lightAttributes.apiResult;
                    resultData = apiResult.isSuccess;
                    // Copied whether or not the call succeeded, as in setGroupAttributes.
                    errorCode = apiResult.errorType;
                }

                if (CLog.sIsEnabled)
                    CLog.d(TAG, "setLightAttributes code: " + httpStatus + ", isSuccess: " + resultData + ", errorCode: " + errorCode);

            } else {
                CLog.w(TAG, "setLightAttributes code: " + httpStatus);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            // Exceptions yield false rather than null, so get() can be unboxed without a null
            // check.
            return new Result<Boolean>(false, 0, -1);
        }
        return new Result<>(resultData, httpStatus, errorCode);
    }

    public Result<HueDeviceInfo.Lights.SetLightState> setLightState(Call<JsonArray> call) {

        if (CLog.sIsEnabled) CLog.d(TAG, "setLightState");

        int httpStatus;
        HueDeviceInfo.Lights.SetLightState resultData;
        int errorType = -1;

        try {
            Response<JsonArray> response = call.execute();

            httpStatus = response.code();
            if (httpStatus == 200) {

                JsonArray responseArray = response.body();
                if (responseArray != null) {
                    if (responseArray.size() > 1) {
                        CLog.w(TAG, "setLightState unexpected size response: " + responseArray.toString());
                    }
                    // Empty arrays throw here and come back as null data with status 0.
                    JsonElement jsonElement = responseArray.get(0);
                    if (!jsonElement.isJsonNull()) {
                        resultData = HueDeviceInfo.Lights.SetLightState.create(jsonElement.getAsJsonObject());
                    } else {
                        resultData = null;
                    }
                } else {
                    resultData = null;
                }

                // Same rule as setGroupState: errorType is set only when the bridge reports
                // failure.
                if (resultData != null) {
                    HueDeviceInfo.ApiResult apiResult = resultData.apiResult;
                    if (!apiResult.isSuccess) {
                        errorType = apiResult.errorType;
                    }
                }
                if (CLog.sIsEnabled) CLog.d(TAG, "setLightState code: " + httpStatus + ", errorType: " + errorType);
            } else {
                CLog.w(TAG, "setLightState code: " + httpStatus);

                resultData = null;
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return new Result<>(null, 0, -1);
        }
        return new Result<>(resultData, httpStatus, errorType);
    }

    /**
     * Immutable holder of parsed data, HTTP status and bridge error type. -1 means no error type
     * was reported.
     */
    public static class Result<T> {

        private final T mResultData;
        private final int mHttpStatus;
        private final int mErrorCode;

        public Result(T resultData, int httpStatus, int errorCode) {
            mResultData = resultData;
            mHttpStatus = httpStatus;
            mErrorCode = errorCode;
        }

        public T get() {
            return mResultData;
        }

        public int getErrorCode() {
            return mErrorCode;
        }

        public int getHttpStatus() {
            return mHttpStatus;
        }

        /**
         * Success means HTTP 200 with the error code still at -1. For createUserName and the
         * getters the code is always -1, so a 200 with null data still counts as success; check
         * get() separately.
         */
        public boolean isSuccess() {
            return mHttpStatus == 200 && mErrorCode == -1;
        }
    }
}
