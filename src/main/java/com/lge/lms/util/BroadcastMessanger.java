package com.lge.lms.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.external.util.ExternalUtils;

import java.util.Hashtable;
import java.util.Map;

public class BroadcastMessanger {
	public static final String TAG = BroadcastMessanger.class.getSimpleName();
	
	/**
	 * Private action; sendMessage limits it to this package, and from API 33 the receiver is
	 * registered not exported.
	 */
	private static final String ACTION = "com.lge.lms.broadcast";
	
	private static final String EXTRA_KEY = "extra.key";
	private static final String EXTRA_WHAT = "extra.what";
	private static final String EXTRA_ARG1 = "extra.arg1";
	private static final String EXTRA_ARG2 = "extra.arg2";
	private static final String EXTRA_DATA = "extra.data";
	
	private static BroadcastMessanger sInstance = new BroadcastMessanger();
	
	private Hashtable<Integer, IBroadcastMessage> mListenerTable = 
			new Hashtable<Integer, IBroadcastMessage>();
	
	private Context mContext = null;
	
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;
	
	
	public static BroadcastMessanger getInstance() {
		return sInstance;
	}
	
	private BroadcastMessanger() {
		// Do nothing
	}
	
	public interface IBroadcastMessage {
		void onReceiveMessage(String key, int what, int arg1, int arg2, Bundle data);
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
		
			if(ACTION.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				// -1 marks an int extra that was absent.
				final int what = intent.getIntExtra(EXTRA_WHAT, -1);
				final int arg1 = intent.getIntExtra(EXTRA_ARG1, -1);
				final int arg2 = intent.getIntExtra(EXTRA_ARG2, -1);
				// Null when no Bundle was sent.
				final Bundle data = intent.getParcelableExtra(EXTRA_DATA);
				
				if(mWorkerHandler != null) {
					// Delivery runs on the worker thread; a message arriving before the handler is
					// set, or after terminate, is dropped.
					mWorkerHandler.post(new Runnable() {
						@Override
						public void run() {
							// Listeners run while the table lock is held, so registering or
							// unregistering from inside a callback on another thread waits until
							// delivery ends.
							synchronized(mListenerTable) {
								for(Map.Entry<Integer, IBroadcastMessage> listener : mListenerTable.entrySet()) {
									IBroadcastMessage iListener = listener.getValue();
									if(iListener != null) {
										iListener.onReceiveMessage(key, what, arg1, arg2, data);
									}
								}
							}
						}
					});
				}
			}

		}
	};

	private void registerReceiver() {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "registerReceiver");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION);

		try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mReceiver, filter);
			}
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
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "initialize: " + context);
		}

		mContext = context;

		Thread thread = new Thread() {
			// Handler fields are set on the new thread, so a broadcast received before it runs is
			// dropped.
			@Override
			public void run() {
				Looper.prepare();

				mWorkerHandler = new Handler();
				mWorkerLooper = Looper.myLooper();

				Looper.loop();
			}
		};
		thread.setName(TAG + "Thread");
		thread.start();

		// Registered after starting the worker so messages can be handed off to it.
		registerReceiver();
	}

	public void registerListener(IBroadcastMessage listener) {
		if(listener == null) {
			CLog.w(TAG, "registerListener null parameter");
			return;
		}

		if(CLog.sIsEnabled) {
			CLog.d(TAG, "registerListener: " + listener.hashCode());
		}

		synchronized(mListenerTable) {
			// Keyed by hashCode; listeners with equal hashes replace each other.
			mListenerTable.put(listener.hashCode(), listener);
		}
	}
	
	public void sendMessage(String key, int what, int arg1, int arg2, Bundle data) {
		// Does nothing before initialize or after terminate.
		if(mContext == null) {
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "sendMessage key: " + key + ", what: " + what);
		}

		Intent intent = new Intent(ACTION);
		intent.setPackage(mContext.getPackageName());
		intent.putExtra(EXTRA_KEY, key);
		intent.putExtra(EXTRA_WHAT, what);
		intent.putExtra(EXTRA_ARG1, arg1);
		intent.putExtra(EXTRA_ARG2, arg2);
		
		if(data != null) {
			intent.putExtra(EXTRA_DATA, data);
		}
		
		// Sent to all users; only receivers in this package can get it.
		ExternalUtils.sendBroadcastAll(mContext, intent);
	}

	public void terminate() {
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}

		if(mWorkerHandler != null) {
			if(mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}

			mWorkerHandler = null;
		}

		// Unregistered after the Looper quits; broadcasts arriving in between find a null handler
		// and are dropped.
		unregisterReceiver();

		mContext = null;
	}

	public void unregisterListener(IBroadcastMessage listener) {
		if(listener == null) {
			CLog.e(TAG, "unregisterListener null parameter");
			return;
		}
		
		if(CLog.sIsEnabled) {
			CLog.d(TAG, "unregisterListener: " + listener.hashCode());
		}

		synchronized(mListenerTable) {
			IBroadcastMessage iListener = 
					mListenerTable.remove(Integer.valueOf(listener.hashCode()));
			
			if(iListener == null) {
				CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
			}
		}
	}
}
