/*
 * Reports through an IResultCheck callback whether the signed-in user's account holds CI/DI
 * certification. It checks only when FeatureUtils.isNextSolnoLia holds and the configured country
 * is KR; otherwise it reports true at once. The check gets an access token from NetworkUtils, then
 * runs EmpIF.getCICertForAccount on a single-thread executor through CIDICertValidThread and waits
 * for the JSON. It reports true only when the first userInfoList entry has intgDiFlag equal to Y,
 * ignoring case; a token, lookup or parse failure reports false.
 */
package com.misalor.nuts.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import com.lge.emplogin.EmpIF;
import com.misalor.nuts.database.entities.User;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CIDICheckUtils {

    public static final String JSON_ARRAY_NAME_FOR_CI_CERT = "userInfoList";
    public static final String CI_CERTED_VALUE = "intgDiFlag";

    private String mAccessToken;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * ensures one instance across threads.
     */
    private static class LazyHolder {
        @SuppressLint("StaticFieldLeak")
        private static final CIDICheckUtils INSTANCE = new CIDICheckUtils();
    }

    public static CIDICheckUtils getInstance() {
        return CIDICheckUtils.LazyHolder.INSTANCE;
    }

    /**
     * Reads the key from the first object of userInfoList. A missing array, an empty array or a
     * missing key throws JSONException, which is caught, so each of these returns null, as a null
     * object does.
     */
    private static String getStringFromJsonObject(JSONObject jsonObject, String value) {
        String ret = null;

        if (jsonObject != null) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray(JSON_ARRAY_NAME_FOR_CI_CERT);
                ret = jsonArray.getJSONObject(0).getString(value);
            } catch (JSONException e) {
                Timber.e("json parsing exception occurs");
                e.printStackTrace();
            }
        }

        return ret;
    }

    private boolean isSupportCountryCICert(Context context) {
        boolean ret = true;

        // Compared ignoring case, so a configured "kr" also enables the check.
        if (!"KR".equalsIgnoreCase(InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().country())) {
            ret = false;
        }

        return ret;
    }

    /**
     * Only a flag of Y or y yields true; null, a missing flag or any other value yields false.
     */
    private static boolean parseCIDICert(JSONObject jsonObject) {
        boolean ret = false;

        if (jsonObject == null) {
            Timber.d("jsonObject is NULL, Fail to parse CI/DI Cert");
        } else {
            String ciDiFlag = getStringFromJsonObject(jsonObject, CI_CERTED_VALUE);
            if ("Y".equalsIgnoreCase(ciDiFlag)) {
                ret = true;
            }
        }

        return ret;
    }

    public void isCIDICertValid(Context context, IResultCheck interfaceObj) {
        if (!FeatureUtils.isNextSolnoLia(context)) {
            interfaceObj.result(true);
            return;
        }

        // 1. Check to support the country. (Only KR supports ci cert).
        if (!isSupportCountryCICert(context)) {
            interfaceObj.result(true);
            return;
        }

        checkAuth(context, interfaceObj);
    }

    private void checkAuth(Context context, IResultCheck interfaceObj) {
        NetworkUtils.authorizeTokenMustCalledAsync(context, (success, accessToken) ->
                checkCICertWithToken(context, interfaceObj, success, accessToken));
    }

    /**
     * Waits on the Future until the lookup returns, then reports the parsed result. An exception
     * thrown inside the task arrives as ExecutionException and is reported as false.
     */
    private void checkCICertWithToken(Context context, IResultCheck interfaceObj, boolean success, String accessToken) {
        if (success) {
            mAccessToken = accessToken;
            ExecutorService es = Executors.newSingleThreadExecutor();
            Timber.d("Start...getting..CI validation --------");
            Future<JSONObject> receivedJsonObject = es.submit(new CIDICertValidThread(mAccessToken, context));
            boolean ciValid;
            try {
                ciValid = parseCIDICert(receivedJsonObject.get());
                Timber.d("getStatus ci cert Async task() result %s", ciValid);
                interfaceObj.result(ciValid);
            } catch (ExecutionException | InterruptedException e) {
                Timber.d("getstatus ci cert Exception occurs");
                e.printStackTrace();
                interfaceObj.result(false);
            }
        } else {
            Timber.d("networkUtils.authorizeToken fail");
            interfaceObj.result(false);
        }
    }

    private CIDICheckUtils() {
    }

    private static class CIDICertValidThread implements Callable<JSONObject> {

        private String accessToken;
        private WeakReference<Context> context;

        CIDICertValidThread(String accessToken, Context context) {
            this.accessToken = accessToken;
            this.context = new WeakReference<>(context);
        }

        @Override
        public JSONObject call() throws Exception {
            JSONObject jsonObject = null;
            if (context == null) {
                Timber.d("context is Null");
            } else {
                User user = InjectorUtils.getUserRepository(context.get()).getUser();
                if (user != null && user.userNo != null) {
                    jsonObject = EmpIF.getCICertForAccount(this.context.get(), this.accessToken, user.userNo);
                }
            }

            return jsonObject;
        }
    }
}
