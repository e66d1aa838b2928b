package com.lge.lms.util;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.awareness.AwarenessManager;

import java.util.ArrayList;
import java.util.List;

public class WifiLockHelper {
	public final static String TAG = WifiLockHelper.class.getSimpleName();

	private static WifiLockHelper sInstance = new WifiLockHelper();

	public static WifiLockHelper getInstance() {
		return sInstance;
	}

	private Context mContext = null;
	private WifiManager mWifiManager = null;
	private WifiManager.WifiLock mWifiLock = null;

	private List<String> mLockTags = new ArrayList<String>();

	/**
	 * While any tag holds the lock, it is held only while the screen is on; screen off releases it
	 * and screen on takes it back.
	 */
	private AwarenessListener mAwarenessListener = new AwarenessListener() {
		public void onScreenStateChanged() {
			if (AwarenessManager.getInstance().isScreenOn()) {
				resume();
			} else {
				pause();
			}
		}
	};

	private WifiLockHelper() {
	}

    private void pause() {
    	if (CLog.sIsEnabled) {
    		CLog.d(TAG, "pause tags: " + mLockTags);
    	}

    	// With no tags, nothing holds the lock, so there is nothing to pause.
    	if (mLockTags.isEmpty() == true) return;

    	try {
    		if (mWifiLock.isHeld() == true) {
    	        mWifiLock.release();
    		}
        } catch (Exception e) {
 		   CLog.exception(TAG, e);
        }
    }

    private void resume() {
    	if (CLog.sIsEnabled) {
    		CLog.d(TAG, "resume tags: " + mLockTags);
    	}

    	if (mLockTags.isEmpty() == true) return;

    	try {
    		if (mWifiLock.isHeld() == false) {
    			mWifiLock.acquire();
    		}
        } catch (Exception e) {
 		   CLog.exception(TAG, e);
        }
    }

	public void acquire(String tag) {
    	if (mWifiLock == null) {
    		CLog.w(TAG, "acquire invalid state");
    		return;
    	}

    	// Tags are counted once each, so several acquire calls with the same tag are undone by a
    	// single release.
    	if (mLockTags.contains(tag) == false) {
    		mLockTags.add(tag);
    	}

    	if (CLog.sIsEnabled) {
    		CLog.d(TAG, "acquire tag: " + tag + ", tags: " + mLockTags);
    	}

    	try {
    		if (mWifiLock.isHeld() == false) {
    			mWifiLock.acquire();
    		}
        } catch (Exception e) {
 		   CLog.exception(TAG, e);
        }
    }

	public void initialize(Context context) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize: " + context);
		}

		mContext = context;

		// If the Wi-Fi service is missing, mWifiLock stays null and acquire and release only log a
		// warning.
		mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		if (mWifiManager != null) {
			mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
		}

		mLockTags.clear();

		AwarenessManager.getInstance().registerListener(mAwarenessListener);
	}

	public void release(String tag) {
    	if (mWifiLock == null) {
    		CLog.w(TAG, "release invalid state");
    		return;
    	}

    	mLockTags.remove(tag);

    	if (CLog.sIsEnabled) {
    		CLog.d(TAG, "release tag: " + tag + ", tags: " + mLockTags);
    	}

    	try {
        	// The shared lock is freed only when the last tag is released.
        	if (mLockTags.isEmpty() == true && mWifiLock.isHeld() == true) {
        		mWifiLock.release();
        	}
        } catch (Exception e) {
 		   CLog.exception(TAG, e);
        }
	}

	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}
		
		AwarenessManager.getInstance().unregisterListener(mAwarenessListener);

		mLockTags.clear();

		try {
			// Throws if initialize never created a lock; the exception is caught and logged.
			if (mWifiLock.isHeld() == true) {
				mWifiLock.release();
			}
		} catch (Exception e) {
 		   CLog.exception(TAG, e);
        }

		mWifiLock = null;

		mWifiManager = null;

		mContext = null;
	}
}
