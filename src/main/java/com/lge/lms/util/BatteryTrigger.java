package com.lge.lms.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;

import java.util.Hashtable;
import java.util.Map;

/**
 * Notifies listeners when wireless charging begins. initialize and terminate only log, so the
 * receiver and worker are never set up here.
 */
public class BatteryTrigger {
	public static final String TAG = BatteryTrigger.class.getSimpleName();
	
	public static final int BATTERY_PLUGGED_AC = 1;
	public static final int BATTERY_PLUGGED_USB = 2;
	public static final int BATTERY_PLUGGED_WIRELESS = 4;
	
	private static BatteryTrigger sInstance = new BatteryTrigger();
	
	/**
	 * Keyed by listener hashCode; two listeners with the same hash replace each other.
	 */
	private Hashtable<Integer, IBatteryTrigger> mListenerTable = 
			new Hashtable<Integer, IBatteryTrigger>();

	private Context mContext = null;
	
	Handler mWorkerHandler = null;
	Looper mWorkerLooper = null;
	
	
	public static BatteryTrigger getInstance() {
		return sInstance;
	}
	
	private BatteryTrigger() {
		// Do nothing
	}
	
	public interface IBatteryTrigger {
		void onConnected(int chargePlug);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) {
				return;
			}

			String action = intent.getAction();
			if(action == null) {
				return;
			}
		
			try {
				if(Intent.ACTION_POWER_CONNECTED.equals(action)) {
					if(mWorkerHandler != null) {
						// Plug type is read 50 ms after the connect broadcast, through the sticky
						// ACTION_BATTERY_CHANGED intent, presumably so EXTRA_PLUGGED is current.
						mWorkerHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try {
									IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
								    // Passing a null receiver only returns the sticky intent and
								    // registers nothing.
								    Intent batteryStatus = mContext.registerReceiver(null, ifilter);
								    int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

								    if(CLog.sIsEnabled) {
								    	CLog.d(TAG, "onReceive ACTION_POWER_CONNECTED chargePlug: " + chargePlug);
								    }

								    synchronized(mListenerTable) {
										for(Map.Entry<Integer, IBatteryTrigger> listener : mListenerTable.entrySet()) {
											IBatteryTrigger iListener = listener.getValue();
											if(iListener != null) {
												// Only wireless charging reaches listeners; AC and
												// USB connects, and -1 when the extra is missing,
												// are ignored.
												if(chargePlug == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
													iListener.onConnected(chargePlug);
												}
											}
										}
									}
								} catch (Exception e) {
									CLog.h(TAG, e);
								}
							}
						}, 50);
					}
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	};
	
	private void registerReceiver() {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "registerReceiver");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_POWER_CONNECTED);

		try {
			mContext.registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			CLog.h(TAG, e);
		}
	}

	private void unregisterReceiver() {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "unregisterReceiver");
		}
		
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			CLog.h(TAG, e);
		}
	}
		

	public void initialize(final Context context) {
		CLog.w(TAG, "initialize not support: " + context);
	}
	
	public void registerListener(IBatteryTrigger listener) {
		if(listener == null) {
			CLog.w(TAG, "registerListener null parameter");
			return;
		}

		if(CLog.sIsEnabled) {
			CLog.d(TAG, "registerListener: " + listener.hashCode());
		}

		synchronized(mListenerTable) {
			mListenerTable.put(listener.hashCode(), listener);
		}
	}

	public void terminate() {
		CLog.w(TAG, "terminate not support");
	}

	public void unregisterListener(IBatteryTrigger listener) {
		if(listener == null) {
			CLog.e(TAG, "unregisterListener null parameter");
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "unregisterListener: " + listener.hashCode());
		}

		synchronized(mListenerTable) {
			// Removed by hashCode, so any object with an equal hash removes the entry.
			IBatteryTrigger iListener = 
					mListenerTable.remove(Integer.valueOf(listener.hashCode()));
			
			if(iListener == null) {
				CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
			}
		}
	}
}
