package com.lge.lms.awareness;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.lge.common.CLog;
import com.lge.lms.awareness.lg.MyPlaceHandler;
import com.lge.lms.awareness.lg.MyPlaceHandler.MyPlaceInfo;
import com.lge.lms.awareness.lg.MyPlaceHandler.Place;
import com.lge.lms.awareness.lg.MyPlaceHandler.Status;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkManager.INetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.database.SettingsDb;
import com.lge.lms.external.connectivity.network.WifiNetwork;
import com.lge.lms.external.util.ActivityManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.model.LmsModel.ApInfo;
import com.lge.lms.model.LmsModel.ConnectionState;
import com.lge.lms.model.LmsModel.InOutStatus;
import com.lge.lms.model.LmsModel.NetworkType;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.model.LmsModel.ScanNetworkType;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AwarenessManager {
	public static final String TAG = "AwarenessManager";

	private static final String ID_MY_AP = "id.my.ap";

	private static final int[] WIFI_SCAN_INTERVAL = new int[] { 5000, 60000,
			120000, 240000, 300000 };
	private static final int[] REQUEST_SCAN_INTERVAL = new int[] { 2000, 60000 };

	private static AwarenessManager sInstance = new AwarenessManager();

	public static AwarenessManager getInstance() {
		return sInstance;
	}

	private Context mContext = null;

	private Hashtable<Integer, AwarenessListener> mListenerTable = new Hashtable<Integer, AwarenessListener>();

	private MyPlaceHandler mMyPlaceHandler = new MyPlaceHandler();

	private PowerManager mPowerManager = null;
	private KeyguardManager mKeyguardManager = null;

	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;

	private Handler mListenerHandler = null;
	private Looper mListenerLooper = null;

	private Hashtable<String, List<String>> mMyApBssids = new Hashtable<String, List<String>>();

	private INetworkManager mINetworkManager = new INetworkManager() {

		@Override
		public void onNetworkOnOffStatusChanged(
				NetworkType networkType, OnOffStatus status) {
		}

		@Override
		public void onNetworkConnectionStatusChanged(
				NetworkType networkType, ConnectionState status) {
			checkMyAp(networkType, status);
		}
	};
	private ApInfo mCurrentApInfo = null;

	private ScanRunnable mScanRunnable = null;
	private RequestScanRunnable mRequestScanRunnable = null;
	private MonitoringRunnable mMonitoringRunnable = new MonitoringRunnable();

	/* awareness triggers */
	private boolean mIsListening = false;

	// screen state receiver
	private BroadcastReceiver mScreenStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			String action = intent.getAction();
			if (action == null) {
				return;
			}

			try {
				if (action.equals(Intent.ACTION_SCREEN_ON)) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "screenStateReceiver ACTION_SCREEN_ON");
					}

					if (mListenerHandler != null) {
						mListenerHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (mListenerTable) {
									for (Iterator<AwarenessListener> i = mListenerTable
											.values().iterator(); i.hasNext();) {
										AwarenessListener listener = i.next();
										listener.onScreenStateChanged();
									}
								}
							}
						});
					}

					// Screen on while the keyguard is still locked notifies listeners but does not
					// start scanning; scanning starts on USER_PRESENT instead.
					if (isUnlock()) {
						triggerListening();
						triggerRequestScan();
						startCheckWiFiScan();
					}
				} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "screenStateReceiver ACTION_SCREEN_OFF");
					}

					if (mListenerHandler != null) {
						mListenerHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (mListenerTable) {
									for (Iterator<AwarenessListener> i = mListenerTable
											.values().iterator(); i.hasNext();) {
										AwarenessListener listener = i.next();
										listener.onScreenStateChanged();
									}
								}
							}
						});
					}

					// Screen off always stops the Wi-Fi check; triggerListening and
					// triggerRequestScan compute a stopped state here, because isScreenOn is now
					// false.
					triggerListening();
					triggerRequestScan();
					stopCheckWiFiScan();
				} else if (action.equals("android.intent.action.USER_PRESENT")) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG,
								"screenStateReceiver ACTION_USER_PRESENT");
					}

					// USER_PRESENT starts scanning only if the screen is still on when it arrives.
					if (isScreenOn()) {
						triggerListening();
						triggerRequestScan();
						startCheckWiFiScan();
					}

					if (mListenerHandler != null) {
						mListenerHandler.post(new Runnable() {
							@Override
							public void run() {
								synchronized (mListenerTable) {
									for (Iterator<AwarenessListener> i = mListenerTable
											.values().iterator(); i.hasNext();) {
										AwarenessListener listener = i.next();
										listener.onUnlock();
									}
								}
							}
						});
					}
				}
			} catch (Exception ex) {
				CLog.exception(TAG, ex);
			}
		}
	};

	// package state receiver
	private List<String> mResumedPackages = new ArrayList<String>();

	private ActivityManager.IActivityManager mIActivityManager = new ActivityManager.IActivityManager() {

		@Override
		public void onTrigger(String className, final List<String> triggers) {
			synchronized (mResumedPackages) {
				mResumedPackages.clear();
				mResumedPackages.addAll(triggers);
			}

			// Copies are passed so that the check does not iterate lists that other threads may be
			// changing.
			final boolean isResume = isAnyInterestedPackageResumed(new ArrayList<String>(
					mResumedPackages), new ArrayList<String>(
					mInterestedPackages));

			// Only a change in the result triggers work and notifications; repeated triggers with
			// the same outcome are logged and dropped.
			if (isResume != mIsInterestedPackageResumed) {
				mIsInterestedPackageResumed = isResume;

				triggerListening();
				triggerRequestScan();

				if (mListenerHandler != null) {
					mListenerHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (mListenerTable) {
								for (Iterator<AwarenessListener> i = mListenerTable
										.values().iterator(); i.hasNext();) {
									AwarenessListener listener = i.next();
									listener.onIsInterestPackageResumed(isResume);
								}
							}
						}
					});
				}
			} else {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "onTrigger skipped isResume: " + isResume);
				}
			}
		}
	};
	private boolean mIsInterestedPackageResumed = false;
	private List<String> mInterestedPackages = new ArrayList<String>();

	// panel state
	private boolean mIsPanelExpended = false;

	private AwarenessManager() {
	}

	private void checkBleScan() {
		try {
			AwarenessManager manager = AwarenessManager.this;
			boolean isOnScreen = manager.isScreenOn();

			long scanResultReceiveTime = ScannerManager.getInstance()
					.getScanResultReceiveTime(ScanNetworkType.BLE);
			long gap = System.currentTimeMillis() - scanResultReceiveTime;

			// Scans only while the screen is on, and only if no BLE result has arrived yet (a
			// negative receive time) or the newest one is at least 10 s old.
			if (isOnScreen
					&& (scanResultReceiveTime < 0 || gap >= 10 * 1000
							/* 10 sec */)) {
				// start BLE scan
				ScannerManager.getInstance().startScan(ScanNetworkType.BLE,
						TAG, 10 * 1000, 0);
			} else {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "checkBleScan , gap: " + gap
							+ ", scanResultReceiveTime: "
							+ scanResultReceiveTime + ", isOnScreen: "
							+ isOnScreen);
				}
			}
		} catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
	}

	private void checkMyAp(final NetworkType networkType,
			final ConnectionState status) {
		if (networkType == NetworkType.WIFI
				&& (status == ConnectionState.CONNECTED || status == ConnectionState.DISCONNECTED)) {
			InOutStatus state = InOutStatus.UNKNOWN;
			if (status == ConnectionState.CONNECTED) {
				state = InOutStatus.IN;
				mCurrentApInfo = NetworkManager.getInstance().getApInfo(
						networkType);
			} else if (status == ConnectionState.DISCONNECTED) {
				state = InOutStatus.OUT;
			}

			// The last known AP is kept across a disconnect, so an OUT event reports the AP that
			// was connected before.
			final ApInfo apInfo = this.mCurrentApInfo;
			final InOutStatus currentStatus = state;
			if (currentStatus != InOutStatus.UNKNOWN && apInfo != null) {
				if (apInfo.getBssid() != null) {
					// Only APs registered through addMyAp produce a notification; others are
					// ignored.
					if (mMyApBssids.containsKey(apInfo.getBssid())) {
						if (mListenerHandler != null) {
							mListenerHandler.post(new Runnable() {
								@Override
								public void run() {
									synchronized (mListenerTable) {
										for (Iterator<AwarenessListener> i = mListenerTable
												.values().iterator(); i
												.hasNext();) {
											AwarenessListener listener = i
													.next();
											listener.onMyApStateChanged(apInfo
													.getSsid(), apInfo
													.getBssid(), currentStatus);
										}
									}
								}
							});
						}
					}
				}
			}
		}
	}

	private void checkWifiScan() {
		try {
			boolean isOnScreen = isScreenOn();
			boolean isMirroring = ExternalUtils.isMirroring(mContext);
			boolean isVoipCall = LmsUtil.isVoipCall(mContext);

			long scanResultReceiveTime = ScannerManager.getInstance()
					.getScanResultReceiveTime(ScanNetworkType.WIFI);
			long gap = System.currentTimeMillis() - scanResultReceiveTime;

			// Requires a connected Wi-Fi network with no mirroring or VoIP call in progress and
			// the screen on, plus no result yet or a result at least 30 s old.
			if (NetworkManager.getInstance().getConnectionStatus(
					NetworkType.WIFI) == ConnectionState.CONNECTED
					&& !isMirroring
					&& !isVoipCall
					&& isOnScreen
					&& (scanResultReceiveTime < 0 || gap >= 30 * 1000/*
																	 * 30 sec
																	 */)) {
				// start 2.4GHz Wi-Fi scan
				WifiNetwork.startScan2Ghz(mContext);
			} else {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "checkWifiScan startScan2Ghz skipped isMirroring: "
							+ isMirroring
							+ ", isVoipCall: "
							+ isVoipCall
							+ ", gap: "
							+ gap
							+ ", scanResultReceiveTime: "
							+ scanResultReceiveTime
							+ ", isOnScreen: " + isOnScreen);
				}
			}
		} catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
	}

	private void initializeMyAp() {
		restoreMyAp();
		NetworkManager.getInstance().registerListener(mINetworkManager);
		mCurrentApInfo = NetworkManager.getInstance().getApInfo(
				NetworkType.WIFI);
	}

	private boolean isAnyInterestedPackageResumed(List<String> resume,
			List<String> interest) {
		if (resume == null || interest == null) {
			return false;
		}
		for (String packageName : resume) {
			if (interest.contains(packageName)) {
				return true;
			}
		}
		return false;
	}

	private void registerBroadcast() {
		// screen state
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("android.intent.action.USER_PRESENT");
		try {
			mContext.registerReceiver(mScreenStateReceiver, filter);
		} catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
	}

	private void restoreMyAp() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "restoreMyAp");
		}
		synchronized (mMyApBssids) {
			mMyApBssids.clear();
			Object obj = SettingsDb.getBlob(mContext, ID_MY_AP, null);
			if (obj != null) {
				// The stored blob is assumed to be the table that addMyAp and removeMyAp write;
				// any other type causes a ClassCastException here.
				mMyApBssids.putAll((Hashtable<String, List<String>>) obj);
			}
		}
	}

	private synchronized void startCheckRequestScan() {
		if (mWorkerHandler == null) {
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startCheckRequestScan");
		}
		// The existing runnable is reused: initialize resets its schedule and removeCallbacks
		// drops any pending delayed run, so only one chain is ever queued.
		if (mRequestScanRunnable != null) {
			mRequestScanRunnable.initialize(System.currentTimeMillis());
			if (mWorkerHandler != null) {
				mWorkerHandler.removeCallbacks(mRequestScanRunnable);

				mWorkerHandler.post(mRequestScanRunnable);
			}
		} else {
			mRequestScanRunnable = new RequestScanRunnable();
			mRequestScanRunnable.initialize(System.currentTimeMillis());

			mWorkerHandler.post(mRequestScanRunnable);
		}
	}

	private synchronized void startCheckWiFiScan() {
		if (mWorkerHandler == null) {
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startCheckWiFiScan");
		}
		// Reusing the runnable with removeCallbacks before posting restarts the schedule from the
		// first interval and keeps a single chain queued.
		if (mScanRunnable != null) {
			mScanRunnable.initialize(System.currentTimeMillis());
			if (mWorkerHandler != null) {
				mWorkerHandler.removeCallbacks(mScanRunnable);

				mWorkerHandler.post(mScanRunnable);
			}
		} else {
			mScanRunnable = new ScanRunnable();
			mScanRunnable.initialize(System.currentTimeMillis());
			if (mWorkerHandler != null) {
				mWorkerHandler.post(mScanRunnable);
			}
		}
	}

	private synchronized void stopCheckRequestScan() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stopCheckRequestScan");
		}
		// exit is set before removeCallbacks so that a run already executing on the worker thread
		// does not repost itself after the pending ones are removed.
		if (mRequestScanRunnable != null) {
			mRequestScanRunnable.exit();

			if (mWorkerHandler != null) {
				mWorkerHandler.removeCallbacks(mRequestScanRunnable);
			}

			mRequestScanRunnable = null;
		}
	}

	private synchronized void stopCheckWiFiScan() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stopCheckWiFiScan");
		}
		// exit is set before removeCallbacks so that a run already executing on the worker thread
		// does not repost itself after the pending ones are removed.
		if (mScanRunnable != null) {
			mScanRunnable.exit();

			if (mWorkerHandler != null) {
				mWorkerHandler.removeCallbacks(mScanRunnable);
			}
			mScanRunnable = null;
		}
	}

	private void terminateMyAp() {
		NetworkManager.getInstance().unregisterListener(mINetworkManager);
	}

	private synchronized void triggerListening() {
		boolean isOnScreen = isScreenOn();
		// Listening requires the screen to be on together with either a resumed interested package
		// or an expanded panel.
		boolean isListening = ((isOnScreen && (mIsInterestedPackageResumed || mIsPanelExpended)));
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "triggerListening package: "
					+ mIsInterestedPackageResumed + ", panel: "
					+ mIsPanelExpended + ", isScreenOn: " + isOnScreen
					+ ", isListening: " + isListening + "/" + mIsListening);
		}
		// Listeners are notified only when the computed state changes. Starting is announced at
		// once; stopping is deferred 10 s by MonitoringRunnable, so turning the state back on
		// within that time cancels the pending stop.
		if (isListening != mIsListening) {
			mIsListening = isListening;
			if (mIsListening) {
				if (mListenerHandler != null) {
					mListenerHandler.removeCallbacks(mMonitoringRunnable);

					mListenerHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (mListenerTable) {
								for (Iterator<AwarenessListener> i = mListenerTable
										.values().iterator(); i.hasNext();) {
									AwarenessListener listener = i.next();
									// mIsListening is read when this runs, not when it was posted,
									// so a later change is reflected in what listeners see.
									if (mIsListening) {
										listener.onStartListening();
									} else {
										listener.onStopListening();
									}
								}
							}
						}
					});
				}
			} else {
				if (mListenerHandler != null) {
					mListenerHandler.removeCallbacks(mMonitoringRunnable);

					mListenerHandler
							.postDelayed(mMonitoringRunnable, 10 * 1000);
				}
			}
		}
	}

	private synchronized void triggerRequestScan() {
		boolean isOnScreen = isScreenOn();
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "triggerRequestScan package: "
					+ mIsInterestedPackageResumed + ", panel: "
					+ mIsPanelExpended + ", isScreenOn: " + isOnScreen);
		}

		// Uses the same condition as triggerListening, so periodic scan requests run exactly while
		// listening is active.
		boolean isRequestScan = isOnScreen
				&& (mIsInterestedPackageResumed || mIsPanelExpended);
		if (isRequestScan) {
			startCheckRequestScan();
		} else {
			stopCheckRequestScan();
		}
	}

	private void unregisterBroadcast() {
		try {
			mContext.unregisterReceiver(mScreenStateReceiver);
		} catch (Exception ex) {
			CLog.exception(TAG, ex);
		}
	}

	public void addMyAp(String bssid, String id) {
		if (bssid == null || id == null) {
			CLog.e(TAG, "addMyAp invalid parameter");
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "addMyAp bssid: " + bssid + ", deviceId: " + id);
		}

		synchronized (mMyApBssids) {
			// A BSSID maps to the list of ids that registered it, and the same id is never stored
			// twice under one BSSID.
			List<String> ids = mMyApBssids.get(bssid);
			if (ids == null) {
				ids = new ArrayList<String>();
			}

			if (!ids.contains(id)) {
				ids.add(id);
			}

			// The whole table is written back on every change so that restoreMyAp can reload it
			// after a restart.
			mMyApBssids.put(bssid, ids);
			SettingsDb.setBlobValue(mContext, ID_MY_AP, mMyApBssids);
		}
	}

	/**
	 * Returns the first BSSID whose list contains the id, or null if none does.
	 */
	public String getMyAp(String id) {
		synchronized (mMyApBssids) {
			for (Iterator<Map.Entry<String, List<String>>> i = mMyApBssids
					.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, List<String>> entry = i.next();
				List<String> items = entry.getValue();
				if (items.contains(id)) {
					return entry.getKey();
				}
			}
		}
		return null;
	}

	public List<String> getMyAps() {
		ArrayList<String> myAps = new ArrayList<String>();
		myAps.addAll(mMyApBssids.keySet());
		return myAps;
	}

	public void initialize(Context context) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}

		mContext = context;

		mPowerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		mKeyguardManager = (KeyguardManager) context
				.getSystemService(Context.KEYGUARD_SERVICE);

		// create listener thread
		Thread t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				mListenerHandler = new Handler();
				mListenerLooper = Looper.myLooper();

				Looper.loop();
			}
		};
		t.setName(TAG + "ListenerThread");
		t.start();

		// create thread
		t = new Thread() {
			@Override
			public void run() {
				Looper.prepare();

				mWorkerHandler = new Handler();
				mWorkerLooper = Looper.myLooper();

				try {
					boolean isOnScreen = isScreenOn();
					
					if (isOnScreen) {
						triggerListening();
						triggerRequestScan();
						startCheckWiFiScan();
					} else {
						triggerListening();
						triggerRequestScan();
						stopCheckWiFiScan();
					}
				} catch (Exception ex) {
					CLog.exception(TAG, ex);
				}

				Looper.loop();
			}
		};
		t.setName(TAG + "Thread");
		t.start();

		// initialize MyAp
		initializeMyAp();

		// initialize MyPlaceHandler
		mMyPlaceHandler.initialize(mContext,
				new MyPlaceHandler.IMyPlaceHandler() {
					@Override
					public void onUpdateMyPlaceInfo(
							final MyPlaceInfo info) {
						if (info != null) {
							if (info.place == Place.HOME) {
								if (mListenerHandler != null) {
									mListenerHandler.post(new Runnable() {
										@Override
										public void run() {
											synchronized (mListenerTable) {
												for (Iterator<AwarenessListener> i = mListenerTable
														.values().iterator(); i
														.hasNext();) {
													AwarenessListener listener = i
															.next();
													listener.onHomeStateChanged(info.status == Status.IN ? InOutStatus.IN
															: InOutStatus.OUT);
												}
											}
										}
									});
								}
							}
						}
					}
				});

		// register broadcast
		ActivityManager.getInstance().registerListener(mIActivityManager);
		registerBroadcast();
	}

	public boolean isHome() {
		List<MyPlaceInfo> list = mMyPlaceHandler.getInfos();
		boolean result = false;
		if (list != null) {
			for (MyPlaceInfo info : list) {
				if (info.place == Place.HOME && info.status == Status.IN) {
					result = true;
					break;
				}
			}
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "isHome result: " + result);
		}
		return result;
	}

	public boolean isInterestedPackageResumed() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "isInterestedPackageResumed : "
					+ mIsInterestedPackageResumed);
		}
		return mIsInterestedPackageResumed;
	}

	public boolean isListening() {
		return mIsListening;
	}

	public boolean isPanelExpended() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "isPanelExpended isExpended: " + mIsPanelExpended);
		}
		return mIsPanelExpended;
	}

	public boolean isScreenOn() {
		try {
			// PowerManager.isInteractive is used from API 20 onward; before that isScreenOn is
			// used. Any failure counts as screen off.
			if (Build.VERSION.SDK_INT < 20) {
				return mPowerManager.isScreenOn();
			} else {
				return mPowerManager.isInteractive();
			}
		} catch (Exception ex) {
			CLog.h(TAG, ex);
		}
		return false;
	}

	public boolean isUnlock() {
		try {
			// A keyguard query that fails counts as locked.
			return !mKeyguardManager.isKeyguardLocked();
		} catch (Exception ex) {
			CLog.h(TAG, ex);
		}
		return false;
	}

	public void registerListener(AwarenessListener listener) {
		if (listener == null) {
			CLog.w(TAG, "registerListener null parameter");
			return;
		}
		// This check is against the stored values; entries are keyed by hashCode, so two listeners
		// with equal hash codes replace each other.
		if (mListenerTable.contains(listener)) {
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "registerListener: " + listener.hashCode());
		}

		synchronized (mListenerTable) {
			mListenerTable.put(listener.hashCode(), listener);
		}
	}

	public void removeMyAp(String bssid, String id) {
		if (bssid == null || id == null) {
			CLog.e(TAG, "removeMyAp invalid parameter");
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "removeMyAp bssid: " + bssid + ", deviceId: " + id);
		}

		synchronized (mMyApBssids) {
			List<String> ids = mMyApBssids.get(bssid);
			if (ids != null) {
				if (ids.contains(id)) {
					ids.remove(id);
				}

				// A BSSID with no remaining ids is dropped, so getMyAps lists only APs that still
				// have an owner.
				if (ids.isEmpty()) {
					mMyApBssids.remove(bssid);
				}
			}

			SettingsDb.setBlobValue(mContext, ID_MY_AP, mMyApBssids);
		}
	}

	public synchronized void setIsPanelExpended(boolean isExpended) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "setIsPanelExpended isExpended: " + isExpended);
		}

		mIsPanelExpended = isExpended;

		triggerListening();
		triggerRequestScan();
	}

	public void setPackageTrigger(List<String> packageNames) {
		synchronized (mInterestedPackages) {
			mInterestedPackages.clear();
			mInterestedPackages.addAll(packageNames);
		}

		boolean isResume = isAnyInterestedPackageResumed(new ArrayList<String>(
				mResumedPackages), new ArrayList<String>(mInterestedPackages));
		if (isResume != mIsInterestedPackageResumed) {
			mIsInterestedPackageResumed = isResume;

			triggerListening();
			triggerRequestScan();
		} else {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "setPackageTrigger skipped isResume: " + isResume);
			}
		}
	}

	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}

		ActivityManager.getInstance().unregisterListener(mIActivityManager);
		unregisterBroadcast();

		// stop check wifi scan
		stopCheckWiFiScan();

		// terminate MyPlaceHandler
		mMyPlaceHandler.terminate();

		// terminate MyAp
		terminateMyAp();

		// terminate looper
		if (mWorkerHandler != null) {
			// Quitting the loopers ends both threads; the handlers are nulled so later calls drop
			// their work instead of posting to a dead queue.
			if (mWorkerLooper != null) {
				mWorkerLooper.quit();
				mWorkerLooper = null;
			}
			mWorkerHandler = null;
		}
		if (mListenerHandler != null) {
			if (mListenerLooper != null) {
				mListenerLooper.quit();
				mListenerLooper = null;
			}
			mListenerHandler = null;
		}
		// The context is cleared last because the steps above still use it to unregister
		// receivers.
		mContext = null;
	}

	public void unregisterListener(AwarenessListener listener) {
		if (listener == null) {
			CLog.e(TAG, "unregisterListener null parameter");
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "unregisterListener: " + listener.hashCode());
		}
		synchronized (mListenerTable) {
			// The entry is removed by hashCode, so any listener with the same hash code is taken
			// out.
			AwarenessListener myListener = mListenerTable
					.remove(listener.hashCode());
			if (myListener == null) {
				CLog.w(TAG, "unregisterListener invalid listener: "
						+ listener.hashCode());
			}
		}
	}

	/**
	 * Tells every listener the listening state current at run time, so a stop posted with a delay
	 * becomes a start if listening resumed in the meantime.
	 */
	private class MonitoringRunnable implements Runnable {

		@Override
		public void run() {
			synchronized (mListenerTable) {
				for (Iterator<AwarenessListener> i = mListenerTable.values()
						.iterator(); i.hasNext();) {
					AwarenessListener listener = i.next();
					if (mIsListening) {
						listener.onStartListening();
					} else {
						listener.onStopListening();
					}
				}
			}
		}
	}

	private class RequestScanRunnable implements Runnable {

		private long mScreenOnTime = -1;
		private boolean mIsFirst = false;
		private int mIntervalIndex = 0;
		private boolean mIsExit = false;

		private void next() {
			long nextTime;
			// Each run consumes one interval and then holds the last: 2 s after the warm-up run,
			// then 60 s for every later request.
			if (mIntervalIndex < REQUEST_SCAN_INTERVAL.length) {
				nextTime = REQUEST_SCAN_INTERVAL[mIntervalIndex++];
			} else {
				nextTime = REQUEST_SCAN_INTERVAL[REQUEST_SCAN_INTERVAL.length - 1];
			}
			mWorkerHandler.postDelayed(mRequestScanRunnable, nextTime);
		}

		public void exit() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "RequestScanRunnable exit");
			}
			mIsExit = true;
		}

		public void initialize(long time) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "RequestScanRunnable initialize: " + time);
			}
			mIsFirst = true;
			mIntervalIndex = 0;
			mScreenOnTime = time;
		}

		@Override
		public void run() {
			try {
				// exit only raises a flag, so a run already queued or executing sees it here and
				// returns without rescheduling, which ends the chain.
				if (mIsExit) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "RequestScanRunnable exited");
					}
					return;
				}
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "RequestScanRunnable start isFirst: "
							+ mIsFirst);
				}

				// The first run after initialize only arms the schedule, so the first
				// onRequestScan arrives one interval after the run was posted, not immediately.
				if (mIsFirst) {
					mIsFirst = false;
					next();
					return;
				}

				if (mListenerHandler != null) {
					mListenerHandler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (mListenerTable) {
								for (Iterator<AwarenessListener> i = mListenerTable
										.values().iterator(); i.hasNext();) {
									AwarenessListener listener = i.next();
									listener.onRequestScan();
								}
							}
						}
					});
				}

				next();
			} catch (Exception ex) {
				CLog.exception(TAG, ex);
			}
		}
	}

	private class ScanRunnable implements Runnable {

		private long mScreenOnTime = -1;
		private boolean mIsFirst = false;
		private int mIntervalIndex = 0;
		private boolean mIsExit = false;

		private void next() {
			long nextTime;
			// Each run consumes one interval and then holds the last, giving delays of 5 s, 60 s,
			// 120 s, 240 s, 300 s, 300 s, and so on.
			if (mIntervalIndex < WIFI_SCAN_INTERVAL.length) {
				nextTime = WIFI_SCAN_INTERVAL[mIntervalIndex++];
			} else {
				nextTime = WIFI_SCAN_INTERVAL[WIFI_SCAN_INTERVAL.length - 1];
			}
			if (mWorkerHandler != null) {
				mWorkerHandler.postDelayed(mScanRunnable, nextTime);
			}
		}

		public void exit() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "ScanRunnable exit");
			}
			mIsExit = true;
		}

		public void initialize(long time) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "ScanRunnable initialize: " + time);
			}
			mIsFirst = true;
			mIntervalIndex = 0;
			mScreenOnTime = time;
		}

		@Override
		public void run() {
			try {
				// exit only raises a flag; a run already queued sees it here and returns without
				// posting again, which ends the chain.
				if (mIsExit) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG, "WifiScanRunnable exited");
					}
					return;
				}
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "WifiScanRunnable start isFirst: " + mIsFirst);
				}

				// The first run after initialize starts only a BLE check and skips the Wi-Fi
				// check; Wi-Fi checks begin on the following run.
				if (mIsFirst) {
					mIsFirst = false;

					/* BLE scan */
					checkBleScan();
					next();
					return;
				}

				if (NotificationSettings.getInstance().isUseRegistration()) {
					checkWifiScan();
				}

				next();
			} catch (Exception ex) {
				CLog.exception(TAG, ex);
			}
		}
	}
}
