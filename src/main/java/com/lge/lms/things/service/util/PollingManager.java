package com.lge.lms.things.service.util;

import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

import java.util.Hashtable;

/**
 * Calls onDoPolling for each registered id that has not been updated for over 30 s. The check runs
 * every 60 s, so one id can go up to about 90 s between polls.
 */
public class PollingManager {
	
	private static final long DO_POLLING_TIME		= 30000;
	private static final long IS_UPDATE_DELAY		= 5000;
	private static final long POLLING_TIME			= 60000;
	public static final String TAG 					= PollingManager.class.getSimpleName();
	
	private static PollingManager sInstance = new PollingManager();
	
	public static PollingManager getInstance()
	{
		return sInstance;
	}
	
	public interface IPollingManager {
		void onDoPolling(String id, Object userData);
	}
	
	private class PollingData {
		public String id;
		public IPollingManager listener;
		public Object data;
		public long lastUpdatedTime;
	}
	
	private class PollingRunnable implements Runnable {
		
		@Override
		public void run() {
			try {
				if (mIsPolling) {
					synchronized (mListenerTable) {
						for (PollingData data : mListenerTable.values()) {
							if (System.currentTimeMillis() - data.lastUpdatedTime > DO_POLLING_TIME) {
								// The listener runs on the worker thread while the table lock is
								// held, so calling startPolling or stopPolling from it on another
								// thread would deadlock.
								data.listener.onDoPolling(data.id, data.data);
								data.lastUpdatedTime = System.currentTimeMillis();
							}
						}
					}
					
					if (mWorkerHandler != null)
						mWorkerHandler.postDelayed(mPollingRunnable, POLLING_TIME);
				}
			}
			catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	}
	
	private Hashtable<String, PollingData> 	mListenerTable		= new Hashtable<String, PollingData>();
	private Handler 						mWorkerHandler 		= null;
	private Looper	 						mWorkerLooper 		= null;
	private boolean 						mIsPolling			= false;
	private PollingRunnable 				mPollingRunnable 	= new PollingRunnable();
	
	private PollingManager() {
	}

	// Starts the polling loop with the first listener and stops it when none are left
	private void checkPolling() {
		
		try {
			if (mListenerTable.size() == 1) {
				mIsPolling = true;
				if (mWorkerHandler != null) {
					mWorkerHandler.removeCallbacks(mPollingRunnable);
					mWorkerHandler.postDelayed(mPollingRunnable, POLLING_TIME);
				}
			}
			else if (mListenerTable.isEmpty()) {
				mIsPolling = false;
				if (mWorkerHandler != null) {
					mWorkerHandler.removeCallbacks(mPollingRunnable);
				}
			}
			else {
				mIsPolling = true;
			}
		}
		catch (Exception e) {
			CLog.exception(TAG, e);
		}
	}
	
	public void initialize() {
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "initialize");
		
        Thread worker = new Thread() {
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                Looper.loop();
            }
        };
        
        worker.setName(TAG + "Thread");
        worker.start();
	}

	public void terminate() {
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "terminate");
		
		mIsPolling = false;
		
		if (mWorkerHandler != null) {
			mWorkerHandler.removeCallbacks(mPollingRunnable);
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}
	}

	public boolean isPolling(String id) {
		
		if (id == null) {
			CLog.e(TAG, "isPolling null parameter");
			return false;
		}
		
		return mListenerTable.containsKey(id);
	}
	
	public void startPolling(String id, IPollingManager listener, Object userData) {
		
		if (id == null || listener == null) {
			CLog.w(TAG, "startPolling null parameter");
			return;
		}
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "startPolling id: " + id + ", listener: " + listener);
		
		synchronized (mListenerTable) {
			PollingData data = new PollingData();
			data.id = id;
			data.listener = listener;
			data.data = userData;
			// Starting or restarting counts as fresh, so the first onDoPolling comes no earlier
			// than 30 s later. Putting an existing id again replaces its listener and data.
			data.lastUpdatedTime = System.currentTimeMillis();
			mListenerTable.put(id, data);
		}
		
		checkPolling();
	}
	
	public void stopPolling(String id) {
		
		if (id == null) {
			CLog.e(TAG, "stopPolling null parameter");
			return;
		}
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "stopPolling id: " + id);
		
		synchronized (mListenerTable) {
			PollingData data = mListenerTable.remove(id);
			if (data == null) {
				CLog.w(TAG, "unregisterListener invalid id: " + id);
			}
		}
		
		checkPolling();
	}
	
	/**
	 * Report a poll or update from outside so the next timer check skips this id.
	 */
	public void didPoll(String id) {
		
		if (id == null) {
			CLog.e(TAG, "didPoll null parameter");
			return;
		}
		
		if (CLog.sIsEnabled)
			CLog.d(TAG, "didPoll id: " + id);
		
		synchronized (mListenerTable) {
			PollingData data = mListenerTable.get(id);
			if (data != null) {
				data.lastUpdatedTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * True only within 5 s of the last update. An unregistered id is never updated.
	 */
	public boolean isUpdated(String id) {
		
		if (id == null) {
			CLog.e(TAG, "isUpdated null parameter");
			return false;
		}
		
		synchronized (mListenerTable) {
			PollingData data = mListenerTable.get(id);
			if (data != null) {
				return System.currentTimeMillis() - data.lastUpdatedTime < IS_UPDATE_DELAY;
			}
		}
		
		return false;
	}
	
}
