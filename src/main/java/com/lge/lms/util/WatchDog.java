package com.lge.lms.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class WatchDog {
	public final static String TAG = WatchDog.class.getSimpleName();

	private static WatchDog sInstance = new WatchDog();

	public static WatchDog getInstance() {
		return sInstance;
	}

	private Context mContext = null;
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;
	private Hashtable<String, Dog> mDogs = new Hashtable<String, Dog>();
	private AliveRunnable mAliveRunnable = null;

	public interface IWatchDog {
		public void onExpired(String id);
		public void onKilled(String id);
	}

	private class Dog {
		String mId;
		long mExpiredTimeTick;
		/**
		 * Time of the last feed or of creation, in milliseconds; the dog expires once this plus
		 * mExpiredTimeTick is in the past.
		 */
		long mCurrentTime;
		IWatchDog mListener;
	}

	private class AliveRunnable implements Runnable {
		private volatile boolean mIsAlive = true;
		private long mMinTimeTick = -1;
		private Thread mThread = null;

		@Override
		public void run() {
			mThread = Thread.currentThread();

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "AliveRunnable start");
			}

			// The wait interval is the smallest timeout among all dogs, so the check runs at least
			// that often; it is not the time until the next expiry.
			setMinExpiredTick();

			while (mIsAlive) {
				synchronized (mThread) {
					try {
						// With no dogs registered, this waits Long.MAX_VALUE ms, in effect until
						// notified.
						mThread.wait(mMinTimeTick);
					} catch (Exception e) {
						CLog.h(TAG, e);
					}
				}

				checkExpired();
			}

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "AliveRunnable stop");
			}
		}

		public void checkExpired() {
			final ArrayList<String> ids = new ArrayList<String>();

			synchronized (mDogs) {
				Iterator<Dog> iter = mDogs.values().iterator();
				while (iter.hasNext()) {
					Dog dog = iter.next();
					if (dog.mCurrentTime + dog.mExpiredTimeTick < System.currentTimeMillis()) {
						// onExpired is called while mDogs is locked; the removal happens after the
						// loop, because kill takes the same map and calls onKilled.
						dog.mListener.onExpired(dog.mId);
						ids.add(dog.mId);
					}
				}
			}

			for (String id : ids) {
				// Each expired dog therefore gets onExpired followed by onKilled.
				WatchDog.this.kill(id);
			}
		}

		public void kill() {
			mIsAlive = false;

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "killed");
			}

			if (mThread != null) {
				synchronized (mThread) {
					try {
						mThread.notifyAll();
					} catch (Exception e) {
						CLog.h(TAG, e);
					}
				}
			}
		}

		public void setMinExpiredTick() {
			mMinTimeTick = Long.MAX_VALUE;

			synchronized (mDogs) {
				Iterator<Dog> iter = mDogs.values().iterator();
				while (iter.hasNext()) {
					Dog dog = iter.next();
					if (dog.mExpiredTimeTick < mMinTimeTick) mMinTimeTick = dog.mExpiredTimeTick;
				}
			}

			// Wakes the wait so the new interval applies right away.
			if (mThread != null) {
				synchronized (mThread) {
					try {
						mThread.notifyAll();
					} catch (Exception e) {
						CLog.h(TAG, e);
					}
				}
			}
		}
	}

	private WatchDog() {
	}

	public boolean feed(String id) {
		if (id == null) {
			CLog.e(TAG, "feed invalid parameter");
			return false;
		}

		Dog dog = mDogs.get(id);
		if (dog == null) {
			CLog.e(TAG, "feed not alive dog:  " + id);
			return false;
		}

		dog.mCurrentTime = System.currentTimeMillis();

		// This throws if no dog has been added with live yet, since mAliveRunnable starts null.
		mAliveRunnable.setMinExpiredTick();

		return true;
	}

	public void initialize(Context context) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}

		mContext = context;

		mDogs.clear();

		Thread workerThread = new Thread() {
			@Override
			public void run() {
		        Looper.prepare();

		        synchronized (WatchDog.this) {
		        	mWorkerHandler = new Handler();
		        	mWorkerLooper = Looper.myLooper();
		        	WatchDog.this.notifyAll();
		        }

		        Looper.loop();
		    }
		};
		workerThread.setName(TAG + "Thread");
		workerThread.start();

		synchronized (this) {
			while (mWorkerHandler == null) {
				try {
					wait();
				} catch (InterruptedException e) {
					CLog.h(TAG, e);
				}
			}
		}
	}

	public boolean isAlive(String id) {
    	if (id == null) {
    		CLog.e(TAG, "isAlive invalid parameter");
    		return false;
    	}

    	if (mDogs.containsKey(id) == true) return true;
    	return false;
	}

	public boolean kill(String id) {
    	if (id == null) {
    		CLog.e(TAG, "kill invalid parameter");
    		return false;
    	}

		Dog dog = null;

		synchronized (mDogs) {
			dog = mDogs.remove(id);
		}

		if (dog == null) {
			CLog.e(TAG, "kill not alive dog:  " + id);
			return false;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "kill mId: " + id);
		}

		// Stops the checking loop once the last dog is gone; live starts a new one.
		if (mDogs.isEmpty() == true) {
			mAliveRunnable.kill();
		}

		dog.mListener.onKilled(id);

		return true;
	}

	public boolean live(String id, long expiredTimeTick, IWatchDog listener) {
    	// Timeouts below 100 ms are rejected, as is a null id or listener.
    	if (id == null || expiredTimeTick < 100 || listener == null) {
    		CLog.e(TAG, "live invalid parameter");
    		return false;
    	}

    	Dog oldDog = mDogs.get(id);
    	if (oldDog != null) {
    		CLog.e(TAG, "live alive dog:  " + id);
    		return false;
    	}

    	if (CLog.sIsEnabled) {
    		CLog.d(TAG, "live mId: " + id + ", mExpiredTimeTick: " + expiredTimeTick + ", mListener: " + listener);
    	}

    	Dog dog = new Dog();
    	dog.mId = id;
    	dog.mExpiredTimeTick = expiredTimeTick;
    	dog.mListener = listener;
    	dog.mCurrentTime = System.currentTimeMillis();

 		synchronized (mDogs) {
 			mDogs.put(id, dog);
 		}

		// Each live replaces the checker: the old one is told to stop and a new one is posted. The
		// worker handler runs them one at a time, so the new one starts after the old loop exits.
		if (mAliveRunnable != null) {
			mAliveRunnable.kill();
		}

		mAliveRunnable = new AliveRunnable();
		if (mWorkerHandler != null) {
			mWorkerHandler.post(mAliveRunnable);
		}

		return true;
	}

	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}
		
		if (mAliveRunnable != null) {
			mAliveRunnable.kill();
			mAliveRunnable = null;
		}

		if (mWorkerHandler != null) {
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}

			mWorkerHandler = null;
		}

		mDogs.clear();

		mContext = null;
	}
}
