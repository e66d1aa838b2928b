/*
 * Loads one JSON configuration on a dedicated worker thread and exposes it through a process-wide
 * singleton as a mutable Config object. initialize starts a Looper thread whose first task is
 * restore, which reads the device copy under SHARED_PATH or else the bundled asset, parses it and
 * copies the "Data" entries into mConfig through setConfig. Callers read values with getConfig,
 * which waits briefly if the worker has not finished yet, and may override single fields in memory
 * with updateConfig. terminate stops the worker thread and clears the ready flag, so getConfig
 * waits again until a new restore completes.
 */
package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CFile;
import com.lge.common.CLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigManager {
	private Context mContext = null;
	private Handler mHandler = null;
	private Looper mLooper = null;
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;

	/**
	 * Relative path joined with FILE_NAME; restore checks it with CFile.exist before opening it,
	 * and FILE_NAME is also the asset name used as fallback.
	 */
	private static final String SHARED_PATH = "data/shared/lgthings/";
	private static final String FILE_NAME = "lgthings_config";

	/**
	 * Last parsed document; stays null until restore runs and is null again if parsing fails.
	 */
	private JsonObject mCurrentJson = null;
	private Config mConfig = new Config();

	/**
	 * Keys inside the "Data" object; updateConfig accepts the same strings, each bound to one
	 * Config field and one value type, Boolean or String.
	 */
	public static final String KEY_USE_DUMMY = "use.dummy";
	public static final String KEY_ACCOUNT_USE_EMP = "account.use.emp";
	public static final String KEY_SOLNOLIA_USE_MODE = "solnolia.use.mode";
	public static final String KEY_SOLNOLIA_COUNTRY = "solnolia.country";
	public static final String KEY_SOLNOLIA_LANGUAGE = "solnolia.language";
	public static final String KEY_SOLNOLIA_TIMEZONE = "solnolia.timezone";
	public static final String KEY_USE_MYPLACE = "use.myplace";
	public static final String KEY_ENABLED_ANDON = "enalbed.andon";

	public static final String SOLNOLIA_MODE_QA = "qa";
	public static final String SOLNOLIA_MODE_ST = "st";
	public static final String SOLNOLIA_MODE_OP = "op";

	public static final String TAG = ConfigManager.class.getSimpleName();
	private static ConfigManager sInstance = new ConfigManager();

	/**
	 * The initializers are the defaults that stay in effect for any key the file lacks. getConfig
	 * always hands out this one shared instance, so a change made through updateConfig is seen by
	 * every holder.
	 */
	public static class Config {
		boolean mIsInitialize = false;
		public boolean useDummy = false;
		public boolean accountUseEmp = false;
		public String solnoliaUseMode = SOLNOLIA_MODE_OP;
		public String solnoliaCountry = null;
		public String solnoliaLanguage = null;
		public String solnoliaTimezone = null;
		public boolean useMyPlace = false;
		public boolean enabledAndon = false;
	}
	
	private ConfigManager() {
	}
	
	/**
	 * Returns defValue when nothing is parsed, when there is no "Data" object or when the lookup
	 * throws; once "Data" exists the result comes straight from JsonHelper.getBoolean, and
	 * defValue is not used even for an absent key.
	 */
	private boolean getBooleanConfig(String name, boolean defValue) {
		if(mCurrentJson == null) {
			return defValue;
		}
		try {
			JsonObject dataObj = JsonHelper.getJsonObject(mCurrentJson, "Data");
			if(dataObj != null) {
				return JsonHelper.getBoolean(dataObj, name);
			}
		}
		catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
		return defValue;
	}
	
	public static ConfigManager getInstance() {
		return sInstance;
	}

	/**
	 * Takes ownership of the stream and closes it on every path, together with the wrappers. A
	 * document whose top level is not an object makes getAsJsonObject throw, which is logged, and
	 * null is returned.
	 */
	private JsonObject getJsonObject(InputStream inputStream) {
		if(inputStream == null) {
			CLog.e(TAG, "getJsonObject invalid parameter");
			return null;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "getJsonObject inputStream: " + inputStream);
		}
		BufferedInputStream bufferedInputStream = null;
		InputStreamReader inputStreamReader = null;
		try {
			bufferedInputStream = new BufferedInputStream(inputStream);
			inputStreamReader = new InputStreamReader(bufferedInputStream);
			JsonParser parser = new JsonParser();
			return parser.parse(inputStreamReader).getAsJsonObject();
		}
		catch(Exception ex) {
			CLog.exception(TAG, ex);
		}
		finally {
			if(inputStreamReader != null) {
				try {
					inputStreamReader.close();
				}
				catch (Exception ex) {
					CLog.exception(TAG, ex);
				}
			}
			if(bufferedInputStream != null) {
				try {
					bufferedInputStream.close();
				}
				catch (Exception ex) {
					CLog.exception(TAG, ex);
				}
			}
			try {
				inputStream.close();
			}
			catch (Exception ex) {
				CLog.exception(TAG, ex);
			}
		}
		return null;
	}
	
	private String getStringConfig(String name, String defValue) {
		if(mCurrentJson == null) {
			return defValue;
		}
		try {
			JsonObject dataObj = JsonHelper.getJsonObject(mCurrentJson, "Data");
			if(dataObj != null) {
				return JsonHelper.getString(dataObj, name);
			}
		}
		catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
		return defValue;
	}
	
	/**
	 * Synchronized so two restore calls cannot interleave their writes to mCurrentJson and
	 * mConfig.
	 */
	private synchronized void restore() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "restore start");
		}
		FileInputStream device = null;
		try {
			// The device copy takes priority; the asset is read only when that file does not
			// exist.
			if(CFile.exist(SHARED_PATH + FILE_NAME)) {
				device = new FileInputStream(SHARED_PATH + FILE_NAME);
				mCurrentJson = getJsonObject(device);
			}
			else {
				// If the asset cannot be opened, open throws, setConfig is skipped and
				// mIsInitialize stays false.
				mCurrentJson = getJsonObject(mContext.getResources().getAssets().open(FILE_NAME));
			}
			setConfig();
		}
		catch(Exception ex) {
			CLog.exception(TAG, ex);
		}
	}
	
	/**
	 * Each key overrides its default only when JsonHelper.isNull reports it as present, so a
	 * partial file such as one holding only "use.dummy" changes that field alone. With a null
	 * document or no "Data" object, every default stays as it is.
	 */
	private void setConfig() {
		try {
 			JsonObject dataObj = JsonHelper.getJsonObject(mCurrentJson, "Data");
			if(dataObj != null) {
				if(!JsonHelper.isNull(dataObj, KEY_USE_DUMMY)) {
					mConfig.useDummy = JsonHelper.getBoolean(dataObj, KEY_USE_DUMMY);
				}
				if(!JsonHelper.isNull(dataObj, KEY_ACCOUNT_USE_EMP)) {
					mConfig.accountUseEmp = JsonHelper.getBoolean(dataObj, KEY_ACCOUNT_USE_EMP);
				}
				if(!JsonHelper.isNull(dataObj, KEY_SOLNOLIA_USE_MODE)) {
					mConfig.solnoliaUseMode = JsonHelper.getString(dataObj, KEY_SOLNOLIA_USE_MODE);
				}
				if(!JsonHelper.isNull(dataObj, KEY_SOLNOLIA_COUNTRY)) {
					mConfig.solnoliaCountry = JsonHelper.getString(dataObj, KEY_SOLNOLIA_COUNTRY);
				}
				if(!JsonHelper.isNull(dataObj, KEY_SOLNOLIA_LANGUAGE)) {
					mConfig.solnoliaLanguage = JsonHelper.getString(dataObj, KEY_SOLNOLIA_LANGUAGE);
				}
				if(!JsonHelper.isNull(dataObj, KEY_SOLNOLIA_TIMEZONE)) {
					mConfig.solnoliaTimezone = JsonHelper.getString(dataObj, KEY_SOLNOLIA_TIMEZONE);
				}
				if(!JsonHelper.isNull(dataObj, KEY_USE_MYPLACE)) {
					mConfig.useMyPlace = JsonHelper.getBoolean(dataObj, KEY_USE_MYPLACE);
				}
				if(!JsonHelper.isNull(dataObj, KEY_ENABLED_ANDON)) {
					mConfig.enabledAndon = JsonHelper.getBoolean(dataObj, KEY_ENABLED_ANDON);
				}
			}
		}
		catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
		// Set even after an exception, so readers stop waiting and see whatever fields were
		// applied before the failure.
		mConfig.mIsInitialize = true;
	}

	/**
	 * Sleeps at most once, for 100 ms, and then returns mConfig whether or not restore has
	 * finished, so an early caller may get defaults.
	 */
	public Config getConfig() {
		if(!mConfig.mIsInitialize) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		return mConfig;
	}
	
	/**
	 * Returns at once without waiting for the worker; restore runs later on the thread named TAG +
	 * "Thread", which is why getConfig has its short wait.
	 */
	public void initialize(final Context context) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}
		mContext = context;
		Thread thread = new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				mWorkerHandler = new Handler();
				mWorkerLooper = Looper.myLooper();
				// Posted before Looper.loop so restore is the first message the new loop handles.
				mWorkerHandler.post(new Runnable() {
					@Override
					public void run() {
						restore();
					}
				});
				Looper.loop();
			}
		};
		thread.setName(TAG + "Thread");
		thread.start();
	}
	
	/**
	 * Quits the worker loop and clears only the ready flag; the field values in mConfig are kept
	 * until the next restore overwrites them.
	 */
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
		mConfig.mIsInitialize = false;
		mContext = null;
	}
	
	/**
	 * Changes only the in-memory mConfig, never mCurrentJson or the file. The key and the value
	 * type must match: ("use.dummy", Boolean.TRUE) returns true, while ("use.dummy", "true") falls
	 * through every branch and returns false.
	 */
	public boolean updateConfig(String key, Object value) {
		if(key == null || value == null) {
			CLog.e(TAG, "updateConfig invalid parameter key: " + key + ", value: " + value);
			return false;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "updateConfig key: " + key + ", value: " + value);
		}
		if(KEY_USE_DUMMY.equals(key) && value instanceof Boolean) {
			mConfig.useDummy = (Boolean)value;
			return true;
		}
		else if(KEY_ACCOUNT_USE_EMP.equals(key) && value instanceof Boolean) {
			mConfig.accountUseEmp = (Boolean)value;
			return true;
		}
		else if(KEY_SOLNOLIA_USE_MODE.equals(key) && value instanceof String) {
			mConfig.solnoliaUseMode = (String)value;
			return true;
		}
		else if(KEY_SOLNOLIA_COUNTRY.equals(key) && value instanceof String) {
			mConfig.solnoliaCountry = (String)value;
			return true;
		}
		else if(KEY_SOLNOLIA_LANGUAGE.equals(key) && value instanceof String) {
			mConfig.solnoliaLanguage = (String)value;
			return true;
		}
		else if(KEY_SOLNOLIA_TIMEZONE.equals(key) && value instanceof String) {
			mConfig.solnoliaTimezone = (String)value;
			return true;
		}
		else if(KEY_USE_MYPLACE.equals(key) && value instanceof Boolean) {
			mConfig.useMyPlace = (Boolean)value;
			return true;
		}
		else if(KEY_ENABLED_ANDON.equals(key) && value instanceof Boolean) {
			mConfig.enabledAndon = (Boolean)value;
			return true;
		}			
		return false;
	}
}
