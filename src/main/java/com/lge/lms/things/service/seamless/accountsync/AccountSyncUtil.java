package com.lge.lms.things.service.seamless.accountsync;

import android.net.Uri;
import android.util.Base64;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.JsonObject;
import com.lge.common.CLog;
import com.lge.lms.util.ConfigManager;
import com.lge.lms.util.JsonHelper;

import java.io.IOException;
import java.io.Serializable;
import java.security.Key;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

/**
 * Helpers for the signed OAuth calls that turn an access token and device id into country code,
 * account type and uid.
 */
public class AccountSyncUtil {
	public static final String TAG = AccountSyncUtil.class.getSimpleName();

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	private static final String QA_APP_KEY = "YOUR_QA_APP_KEY";
	private static final String QA_APP_SECRET = "YOUR_QA_APP_SECRET";

	private static final String OP_APP_KEY = "YOUR_OP_APP_KEY";
	private static final String OP_APP_SECRET = "YOUR_OP_APP_SECRET";

	private static OkHttpClient sHttpClient;

	private static final String OAUTH_URL_DATETIME = "/oauth/1.0/datetime";
	private static final String OAUTH_URL_UID = "/oauth/1.0/uid";

	static {
		HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
			@Override
			public void log(String message) {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, message);
				}
			}
		});
		loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

		sHttpClient = new OkHttpClient()
				.newBuilder()
				.readTimeout(60, TimeUnit.SECONDS)
				.connectTimeout(60, TimeUnit.SECONDS)
				.addInterceptor(loggingInterceptor)
				.addInterceptor(new Interceptor() {
							@Override
							public Response intercept(Chain chain) throws IOException {
								Request original = chain.request();

								if (CLog.sIsEnabled) {
									CLog.d(TAG, "intercept original: " + original);
								}

								// Rebuilds the request with the same method and body, so the
								// request sent matches the one logged above.
								Request request = original.newBuilder()
										.method(original.method(), original.body())
										.build();

								return chain.proceed(request);
							}
						})
				.build();
	}

	public static class UidInfo implements Serializable {
		public String countryCode;
		public String accountType;
		public String uid;

		UidInfo(String countryCode, String accountType, String uid) {
			this.countryCode = countryCode;
			this.accountType = accountType;
			this.uid = uid;
		}
	}

	private static class EmpUrl {
		static String getDatetimeUrl(String serviceCode, boolean isOp) {
			if (serviceCode == null) {
				return null;
			}

			return getUrl(serviceCode, isOp) + OAUTH_URL_DATETIME;
		}

		static String getUidUrl(String serviceCode, boolean isOp) {
			if (serviceCode == null) {
				return null;
			}

			return getUrl(serviceCode, isOp) + OAUTH_URL_UID;
		}

		static String getUrl(String serviceCode, boolean isOp) {
			if (serviceCode == null) {
				return null;
			}

			String url;

			if (isOp) {
				url = "https://" + serviceCode + ".lgeapi.com";
			} else {
				url = "https://qa-" + serviceCode + ".lgeapi.com";
			}

			// the setting (system property) lms.oauth.url points it elsewhere
			return System.getProperty("lms.oauth.url", url);
		}
	}

	private static class EmpAppInfo {
		static String getAppKey(boolean isOp) {
			return isOp ? OP_APP_KEY : QA_APP_KEY;
		}

		static String getAppSecret(boolean isOp) {
			return isOp ? OP_APP_SECRET : QA_APP_SECRET;
		}
	}

	/**
	 * Asks the server for its current time, which both the signature and the uid request must
	 * carry.
	 */
	private static String getDatetime(String oauthApiUrl, boolean isOp) throws IOException {
		Request request = new Request.Builder()
				.url(oauthApiUrl)
				.header("Accept", "application/json")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.header("x-lge-appkey", EmpAppInfo.getAppKey(isOp))
				.build();

		JsonObject responseJson = JsonHelper.parse(FirebasePerfOkHttpClient.execute(sHttpClient.newCall(request)).body().string());
		return JsonHelper.getString(responseJson, "date");
	}

	/**
	 * Signs "uri\ndatetime" with HMAC-SHA1 under the app secret for the current mode, Base64
	 * without line breaks so it fits in one header. Crypto errors are rethrown unchecked.
	 */
	private static String getSignature(String uri, String datetime, boolean isOp) throws IOException {
		String macString = String.format("%s\n%s", uri, datetime);

		try {
			Key key = new SecretKeySpec(EmpAppInfo.getAppSecret(isOp).getBytes(), HMAC_SHA1_ALGORITHM);
			Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(key);

			return Base64.encodeToString(mac.doFinal(macString.getBytes()), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null on any failure, including network errors, bad JSON or a null service code,
	 * since every exception is caught and logged.
	 */
	public static UidInfo getUidInfo(String serviceCode, String oAuthToken, String deviceId) {
		String arguments = String.format("access_token=%s&device_id=%s"
				, Uri.encode(oAuthToken), Uri.encode(deviceId));
		// The signed string must be exactly the path and query sent below, with the same encoded
		// arguments, or the signature will not match.
		String signArguments = "/oauth/1.0/uid?" + arguments;

		// Any mode other than "op" selects the QA host and credentials.
		boolean isOp = "op".equals(ConfigManager.getInstance().getConfig().solnoliaUseMode);

		try {
			// The same datetime value goes into the signature and the x-lge-oauth-date header; the
			// two must match.
			String datetime = getDatetime(EmpUrl.getDatetimeUrl(serviceCode, isOp), isOp);
			String signature = getSignature(signArguments, datetime, isOp);
			Request request = new Request.Builder()
					.url(EmpUrl.getUidUrl(serviceCode, isOp) + "?" + arguments)
					.header("Accept", "application/json")
					.header("x-lge-oauth-date", datetime)
					.header("x-lge-appkey", EmpAppInfo.getAppKey(isOp))
					.header("x-lge-oauth-signature", signature)
					.get()
					.build();
			Response response = FirebasePerfOkHttpClient.execute(sHttpClient.newCall(request));
			if (!response.isSuccessful()) {
				response.close();
				return null;
			}
			JsonObject responseJson = JsonHelper.parse(response.body().string());

			String countryCode = JsonHelper.getString(responseJson, "country_code");
			String accountType = JsonHelper.getString(responseJson, "account_type");
			String uid = JsonHelper.getString(responseJson, "uid");
			return new UidInfo(countryCode, accountType, uid);
		} catch (Exception e) {
			CLog.exception(TAG, e);
		}

		return null;
	}
}
