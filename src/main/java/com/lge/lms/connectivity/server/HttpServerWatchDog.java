package com.lge.lms.connectivity.server;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Every TIME_OUT (65 s) calls onTimeoutOccured() on each registered listener that did not call
 * tick() during that period.
 */
public class HttpServerWatchDog implements Runnable{
	public static final String TAG = "HttpServerWatchDog";
	private static final int TIME_OUT = 65 * 1000;
	private static HttpServerWatchDog sHttpServerWatchDog = new HttpServerWatchDog();
	private volatile boolean mStopped = false;
	
	private Hashtable<HttpServerWatchDogListener, Boolean> mTickTable = new Hashtable<HttpServerWatchDogListener, Boolean>();
	
	public interface HttpServerWatchDogListener {
		public void onTimeoutOccured();
	}
	
	public static HttpServerWatchDog getInstance() {
		return sHttpServerWatchDog;
	}
	
	private HttpServerWatchDog() {
		
	}
	
	public synchronized void start() {
		mStopped = false;
		final Thread watchDogThread = new Thread(this, TAG);
		watchDogThread.setDaemon(true);
		watchDogThread.start();
	}
	
	public synchronized void stop() {
		mStopped = true;
		notifyAll();
		
		clearListener();
	}
	
	public synchronized void tick(HttpServerWatchDogListener listener) {
		if (listener == null) {
			CLog.e(TAG, "tick invalid parameter");
		} else if (mTickTable.containsKey(listener) && !mTickTable.get(listener)) {
			mTickTable.put(listener, true);
		}
	}
	
	public boolean registerListener(HttpServerWatchDogListener listener) {
		boolean result = false;
		
		if (listener == null) {
			CLog.e(TAG, "error registerListener null");
			return result;
		}
		
		if (mTickTable != null && !mTickTable.containsKey(listener)) {
			synchronized (mTickTable) {
				// New listeners start as ticked, so they are not timed out in the period they
				// register.
				mTickTable.put(listener, true);
			}	
		}		
		result = true;
		return result;
	}
	
	public boolean unregisterListener(HttpServerWatchDogListener listener) {
		boolean result = false;
		
		if (listener == null) {
			CLog.e(TAG, "error unregisterListener null");
			return result;
		}
		
		if (mTickTable != null) {
			try {
				synchronized (mTickTable) {
					mTickTable.remove(listener);
				}
			} catch (NullPointerException e) {
				CLog.exception(TAG, e);
			}            
		}
		result = true;
		return result;
	}
	
	/**
	 * Called while holding this object's lock, so onTimeoutOccured() must not wait on another
	 * thread that calls tick().
	 */
	private synchronized void checkTimeout() {
		final List<Entry<HttpServerWatchDogListener, Boolean>> set;
		synchronized (mTickTable) {
			set = new ArrayList<Entry<HttpServerWatchDogListener, Boolean>>(mTickTable.entrySet());
		}
		final Iterator<Entry<HttpServerWatchDogListener, Boolean>> iter = set.iterator();
		while (iter.hasNext()) {
			final Entry<HttpServerWatchDogListener, Boolean> t = iter.next();
			if (!t.getValue()) {
				t.getKey().onTimeoutOccured();
			}
		}
	}
	
	private synchronized void resetTimeout() {
		final List<Entry<HttpServerWatchDogListener, Boolean>> set;
		synchronized (mTickTable) {
			set = new ArrayList<Entry<HttpServerWatchDogListener, Boolean>>(mTickTable.entrySet());
		}
		final Iterator<Entry<HttpServerWatchDogListener, Boolean>> iter = set.iterator();
		while (iter.hasNext()) {
			final Entry<HttpServerWatchDogListener, Boolean> t = iter.next();
			t.setValue(false);
		}
	}
	
	private void clearListener() {
		if (mTickTable != null) {
			try {
				synchronized (mTickTable) {
					mTickTable.clear();
				}
			} catch (NullPointerException e) {
				CLog.exception(TAG, e);
			}            
		} else {
			mTickTable = new Hashtable<HttpServerWatchDogListener, Boolean>();
		}
	}

	@Override
	public synchronized void run() {
		while (!mStopped) {
			try {
				resetTimeout();
				wait(TIME_OUT);
				checkTimeout();
			} catch (Exception e) {
				CLog.h(TAG, e);
			}
		}
	}
}
