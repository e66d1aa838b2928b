package com.misalor.nuts.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-product registration failure counts, kept as one JSON array string in private shared
 * preferences.
 */
public class ProductRegistUtils {

    /**
     * Retry is refused once a product reaches this count. The first failure records 1, the second
     * records 2, and further failures keep it at 2.
     */
    private static final int MAX_FAIL_CNT = 2;

    private static final String PREF_PRODUCTS_REGIST_FAIL_COUNT = "products_regist_fail_count";

    /**
     * create regist fail count info
     */
    private static void createRegistFailCount(SharedPreferences pref, JSONArray jArray, String productId) {

        try {
            JSONObject jObj = new JSONObject();
            jObj.put("productId", productId);
            jObj.put("errorCount", 1);
            // failTime is set only here, so the one-hour window starts at the first failure and
            // later increments do not extend it.
            jObj.put("failTime", System.currentTimeMillis());
            jArray.put(jObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(PREF_PRODUCTS_REGIST_FAIL_COUNT, jArray.toString());
        editor.apply();
    }

    /**
     * increase regist fail count
     */
    public static void increaseRegistFailCount(Context context, String productId) {
        SharedPreferences pref = InjectorUtils.getPrivateSharedPreference(context);
        String registFailCountStr = pref.getString(PREF_PRODUCTS_REGIST_FAIL_COUNT, null);

        if (TextUtils.isEmpty(registFailCountStr)) {
            JSONArray jArray = new JSONArray();
            createRegistFailCount(pref, jArray, productId);
        } else {
            boolean found = false;
            JSONArray jArray = null;
            try {
                // If the stored text is not a JSON array, nothing is recorded.
                jArray = new JSONArray(registFailCountStr);
                int cnt = jArray.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    if (TextUtils.equals(productId, jObj.optString("productId"))) {
                        found = true;
                        int failCnt = jObj.optInt("errorCount");
                        if (failCnt < MAX_FAIL_CNT) {
                            jObj.put("errorCount", ++failCnt);

                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString(PREF_PRODUCTS_REGIST_FAIL_COUNT, jArray.toString());
                            editor.apply();
                        }
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!found && jArray != null) {
                createRegistFailCount(pref, jArray, productId);
            }
        }
    }

    public static boolean isRegistRetry(Context context, String productId) {
        SharedPreferences pref = InjectorUtils.getPrivateSharedPreference(context);
        String registFailCountStr = pref.getString(PREF_PRODUCTS_REGIST_FAIL_COUNT, null);

        if (TextUtils.isEmpty(registFailCountStr)) {
            // No stored failures means retry is allowed.
            return true;
        } else {
            int failCnt = 0;

            try {
                JSONArray jArray = new JSONArray(registFailCountStr);
                int cnt = jArray.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    String id = jObj.optString("productId");
                    long failTime = jObj.optLong("failTime");

                    // Integer minutes: 60 min 59 s gives 60, so the entry is kept. An entry is
                    // dropped from 61 whole minutes on.
                    if ((System.currentTimeMillis() - failTime) / (60 * 1000) > 60) {
                        // 발생 시점으로부터 한시간이 지나가면 카운트 초기화
                        removeRegistFailCount(context, id);
                        continue;
                    }

                    if (TextUtils.equals(productId, id)) {
                        failCnt = jObj.optInt("errorCount");
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A product that is not found, or whose entry has expired, counts as 0 failures and
            // may retry.
            return failCnt < MAX_FAIL_CNT;
        }
    }

    /**
     * remove regist fail count
     */
    public static void removeRegistFailCount(Context context, String productId) {
        SharedPreferences pref = InjectorUtils.getPrivateSharedPreference(context);
        String registFailCountStr = pref.getString(PREF_PRODUCTS_REGIST_FAIL_COUNT, null);

        if (!TextUtils.isEmpty(registFailCountStr)) {
            try {
                JSONArray jArray = new JSONArray(registFailCountStr);
                int cnt = jArray.length();
                for (int i = 0; i < cnt; i++) {
                    JSONObject jObj = jArray.getJSONObject(i);
                    if (TextUtils.equals(productId, jObj.optString("productId"))) {
                        // Only the first matching entry is removed.
                        jArray.remove(i);

                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString(PREF_PRODUCTS_REGIST_FAIL_COUNT, jArray.toString());
                        editor.apply();
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
