/*
 * Runs HTTP downloads and JSON fetches, either synchronously on the caller's thread or queued on
 * one worker Looper thread with a callback. initialize creates the worker and blocks until its
 * Handler exists. The asynchronous getFile and getJsonObject then post runnables to that Handler
 * and track them by generated request id in mWorkerRunnables; cancel and isRunning use the same
 * table. Each worker task calls the synchronous method of the same name, reports the outcome
 * through IResult on the worker thread, and then drops its id. Connections are wrapped by
 * FirebasePerfUrlConnection.instrument before use.
 */
package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.connectsdk.service.webos.WebOSTVTrustManager;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CLog;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

public class DownloadHelper {
	private Context mContext = null;
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;
	/**
	 * Maps request id to its pending runnable; Hashtable is synchronized because callers add
	 * entries and the worker thread removes them.
	 */
	private Hashtable<String, Runnable> mWorkerRunnables = new Hashtable<String, Runnable>();
	private long mRequestId = 1;
	
	public static final String TAG = DownloadHelper.class.getSimpleName();
	private static DownloadHelper sInstance = new DownloadHelper();
	
	/**
	 * Called on the worker thread; result is true when data is non-null, and data is the dest path
	 * or the parsed JsonObject.
	 */
	public interface IResult {
		void onResult(boolean result, Object data);
	}
	
	private DownloadHelper() {
	}

	/**
	 * Non-HTTP connections, for example file URLs, are left open; a failure while disconnecting is
	 * only logged.
	 */
	private static void disconnect(URLConnection urlConnection) {
		try
		{
			if (urlConnection instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;
				httpsConnection.disconnect();
			}
			else if (urlConnection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection) urlConnection;
				httpConnection.disconnect();
			}
		}
		catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
	}
	
	public static DownloadHelper getInstance() {
		return sInstance;
	}

	/**
	 * Concatenates TAG, the current time in milliseconds and a running counter, so time 5000 and
	 * counter 1 give "DownloadHelper50001". The counter keeps ids distinct within the same
	 * millisecond.
	 */
	private String getRequestId() {
		return TAG + System.currentTimeMillis() + (mRequestId++);
	}

	/**
	 * Applies only to HTTPS connections whose dest contains "webostrust_". It installs a TLS
	 * context built on WebOSTVTrustManager and a hostname check that accepts only the connection
	 * URL's own host, compared ignoring case. A null dest throws inside the try, which is logged,
	 * and the defaults remain.
	 */
	private void setSslConnectionInfo(final URLConnection urlConnection, String dest) {
		try
		{
			if (urlConnection instanceof HttpsURLConnection && dest.contains("webostrust_")) {
				HttpsURLConnection httpsConnection = (HttpsURLConnection) urlConnection;

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[]{new WebOSTVTrustManager()}, null);

				httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
				httpsConnection.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						if (TextUtils.isEmpty(hostname)) {
							return false;
						}

						URL url = urlConnection.getURL();
						return hostname.equalsIgnoreCase(url != null ? url.getHost() : null);
					}
				});
			}
		}
		catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
	}

	/**
	 * Removes the runnable only if it is still queued; a download that has already started runs to
	 * completion and still calls its callback.
	 */
	public void cancel(String requestId) {{
			if(requestId == null) {
				CLog.e(TAG, "cancel invalid parameter");
				return;
			}
			Runnable runnable = mWorkerRunnables.get(requestId);
			if(runnable != null && mWorkerHandler != null) {
				mWorkerHandler.removeCallbacks(runnable);
			}
		}
	}

	/**
	 * Returns null, and never calls the callback, when url or callback is null or when initialize
	 * has not run. Otherwise it returns the id right after posting.
	 */
	public String getFile(final String url, final String dest, final IResult callback) {
		String requestId = null;

		if(url == null || callback == null) {
			CLog.e(TAG, "getFile invalid parameter");
			return requestId;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "getFile url: " + url + ", dest: " + dest + ", callback: " + callback);
		}
		if(mWorkerHandler != null) {
			requestId = getRequestId();
			final String id = requestId;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					String result = getFile(url, dest);
					callback.onResult(result != null, result);
					// Removed only after the callback returns, so isRunning stays true while
					// onResult runs.
					mWorkerRunnables.remove(id);
				}
			};
			// Registered before posting so the worker's remove cannot run before the put.
			mWorkerRunnables.put(requestId, runnable);
			mWorkerHandler.post(runnable);
		}
		return requestId;
	}

	public String getJsonObject(final String url, final IResult callback) {
		String requestId = null;
		
		if(url == null || callback == null) {
			CLog.e(TAG, "getJsonObject invalid parameter");
			return requestId;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "getJsonObject url: " + url + ", callback: " + callback);
		}
		if(mWorkerHandler != null) {
			requestId = getRequestId();
			final String id = requestId;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					JsonObject result = getJsonObject(url);
					callback.onResult(result != null, result);
					mWorkerRunnables.remove(id);
				}
			};
			mWorkerRunnables.put(requestId, runnable);
			mWorkerHandler.post(runnable);
		}
		return requestId;
	}

	/**
	 * Blocking call with no proxy and no TLS customisation. The caller owns the returned stream
	 * and must close it, and the connection is never disconnected here.
	 */
	public InputStream getStream(String url) {
		if(url == null) {
			CLog.e(TAG, "getStream invalid parameter");
			return null;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "getStream url: " + url);
		}
		try {
			URLConnection urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection(Proxy.NO_PROXY));
			urlConnection.connect();
			return urlConnection.getInputStream();
		}
		catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
		return null;
	}
	
	/**
	 * A second call is ignored while mContext is set, and terminate clears it. Waiting on the
	 * latch guarantees that mWorkerHandler is set before this returns, so a request posted right
	 * after initialize is not dropped.
	 */
	public void initialize(final Context context) {
		if(mContext != null) {
			CLog.w(TAG, "initialize already initialized");
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize: " + context);
		}
		mContext = context;
		final CountDownLatch readyLatch = new CountDownLatch(1);
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mWorkerHandler = new Handler();
				mWorkerLooper = Looper.myLooper();
				readyLatch.countDown();
				Looper.loop();
			}
		};
		thread.setName(TAG + "Thread");
		thread.start();
		try {
			readyLatch.await();
		} catch (InterruptedException ex) {
			// Restores the interrupt flag; in this case the method may return before the worker
			// Handler exists.
			Thread.currentThread().interrupt();
		}
	}

	public boolean isRunning(String requestId) {
		return mWorkerRunnables.containsKey(requestId);
	}

	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}
		if(mWorkerHandler != null) {
			if(mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}
		mContext = null;
	}
	
	/**
	 * Blocking download that bypasses any proxy and streams the response body to dest, at most
	 * 1024 bytes per read. It returns dest on success and null on any exception, including a null
	 * dest, which FileOutputStream rejects. The finally block closes both streams and disconnects
	 * even after the return value is chosen.
	 */
	public String getFile(String url, String dest) {
		if(url == null) {
			CLog.e(TAG, "getFile invalid parameter");
			return null;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "getFile url: " + url + ", dest: " + dest);
		}
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		URLConnection urlConnection = null;
		try {
			urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection(Proxy.NO_PROXY));
			setSslConnectionInfo(urlConnection, dest);
			urlConnection.connect();
			inputStream = urlConnection.getInputStream();
			int length = 0;
			byte[] buffer = new byte[1024];
			outputStream = new FileOutputStream(dest);
			while((length = inputStream.read(buffer, 0, buffer.length)) != -1) {
				outputStream.write(buffer, 0, length);
			}
			return dest;
		}
		catch(Exception ex) {
			CLog.exception(TAG, ex);
		}
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception ex) {
					CLog.exception(TAG, ex);
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (Exception ex) {
					CLog.exception(TAG, ex);
				}
			}
			if (urlConnection != null) {
				disconnect(urlConnection);
			}
		}
		return null;
	}
	
	/**
	 * Blocking fetch. Unlike getFile and getStream, it opens the connection without
	 * Proxy.NO_PROXY, so the system proxy settings apply. A body that is not a JSON object makes
	 * getAsJsonObject throw, and null is returned.
	 */
	public JsonObject getJsonObject(String url) {
		if(url == null) {
			CLog.e(TAG, "getJsonObject invalid parameter");
			return null;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "getJsonObject url: " + url);
		}
		URLConnection urlConnection = null;
		BufferedInputStream inputStream = null;
		InputStreamReader reader = null;
		try {
			urlConnection = (URLConnection) FirebasePerfUrlConnection.instrument(new URL(url).openConnection());
			urlConnection.connect();
			inputStream = new BufferedInputStream(urlConnection.getInputStream());
			reader = new InputStreamReader(inputStream);
			JsonParser parser = new JsonParser();
			return parser.parse(reader).getAsJsonObject();
		}
		catch(Exception ex) {
			CLog.exception(TAG, ex);
		}
		finally {
			if(reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					CLog.exception(TAG, e);
				}
			}
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException ex) {
					CLog.exception(TAG, ex);
				}
			}
			if (urlConnection != null) {
				disconnect(urlConnection);
			}
		}

		return null;
	}
}
