package com.lge.lms.connectivity.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lge.common.CBuild;
import com.lge.common.CLog;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.model.LmsModel.ScanNetworkType;
import com.lge.lms.util.LmsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

public class WifiScanner implements IScanner {

	public static final String TAG = "WifiScanner";

	private Context mContext = null;
	private IScannerListener mIScannerListener = null;
	private Handler mHandler = null;
	private Looper mLooper = null;
	private DeviceRemoveRunnable mDeviceRemoveRunnable = null;
	private WifiManager mWifiManager = null;
	private Hashtable<String, ScanResult> mDevices = new Hashtable<String, ScanResult>();
	private boolean mIsScanning = false;
	private long mLastScanTime = -1;
	private Hashtable<String, TagInfo> mTagInfos = new Hashtable<String, TagInfo>();
	private List<String> mHoldTags = new ArrayList<String>();
	private long mScanResultReceiveTime = -1;

	/**
	 * endTime is taken from uptimeMillis at creation, so it is compared against Handler uptime and
	 * not against wall-clock time.
	 */
	private class TagInfo {
		public String tag;
		public long timeout;
		public long endTime;
		public Object[] objects;
		public TagInfo(String tag, long timeout, Object[] objects) {
			this.tag = tag;
			this.timeout = timeout;
			this.objects = objects;
			this.endTime = SystemClock.uptimeMillis() + timeout;
		}
	}

	private class DeviceRemoveRunnable implements Runnable {
		public DeviceRemoveRunnable() {
		}
		@Override
		public void run() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "DeviceRemoveRunnable running");
			}
			clearDevices();
		}
	}

	private class ScanRunnable implements Runnable {
		String mTag;
		public ScanRunnable(String tag) {
			this.mTag = tag;
		}
		@Override
		public void run() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "ScanRunnable running tag: " + this.mTag);
			}
			TagInfo tagInfo = mTagInfos.get(mTag);
			if (tagInfo != null && tagInfo.endTime > SystemClock.uptimeMillis()) {
				return;
			}
			stopScan(mTag);
		}
	}

	private void clearDevices() {
		try {
			// Every removal is reported to the listener before the map is emptied.
			Set<String> removeMacSet = mDevices.keySet();
			for (String removeMac : removeMacSet) {
				if (mIScannerListener != null) {
					mIScannerListener.onRemovedScanInfo(ScanNetworkType.WIFI, removeMac);
				}
			}
			synchronized(mDevices) {
				mDevices.clear();
			}
		} catch (Exception e) {
			CLog.h(TAG, e);
		}
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (context == null || intent == null || intent.getAction() == null) {
				CLog.e(TAG, "onReceive null parameter");
				return;
			}
			try {
				if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
					mScanResultReceiveTime = System.currentTimeMillis();
					List<ScanResult> scanResultList = mWifiManager.getScanResults();
					ArrayList<String> deviceBssids = new ArrayList<String>();
					// This starts as every known key. Each key seen in this result is removed,
					// leaving only the networks that were not reported this time.
					deviceBssids.addAll(mDevices.keySet());
					if (scanResultList != null) {
						for (ScanResult scanResult : scanResultList) {
							// The timestamp is overwritten with wall-clock time so the age check
							// below compares values taken from the same clock.
							scanResult.timestamp = System.currentTimeMillis();
							if (TextUtils.isEmpty(scanResult.SSID) == false
									// ignore IBSS (adhoc network)
									&& scanResult.capabilities.contains("[IBSS]") == false) {
								// Devices are keyed by SSID, so a later result with the same SSID
								// replaces an earlier one. Reading before the put decides whether
								// listeners get an added or an updated callback.
								ScanResult prevResult = mDevices.get(scanResult.SSID);
								synchronized(mDevices) {
									mDevices.put(scanResult.SSID, scanResult);
								}
								deviceBssids.remove(scanResult.SSID);
								if (prevResult != null) {
									if (mIScannerListener != null) {
										mIScannerListener.onUpdatedScanInfo(ScanNetworkType.WIFI, scanResult.SSID,
												scanResult);
									}
								} else {
									if (mIScannerListener != null) {
										mIScannerListener.onAddedScanInfo(ScanNetworkType.WIFI, scanResult.SSID,
												scanResult);
									}
								}
							}
						}
					}
					// check non scan device
					for (String deviceBssid : deviceBssids) {
						ScanResult device = mDevices.get(deviceBssid);
						// 55 * 1000 / 10 is 5500 ms, so a network missing from the latest result
						// is dropped only if it was last seen more than 5.5 s ago.
						if (device == null || System.currentTimeMillis() - device.timestamp > 55 * 1000 / 10) {
							synchronized (mDevices) {
								mDevices.remove(deviceBssid);
							}
							if (mIScannerListener != null) {
								mIScannerListener.onRemovedScanInfo(ScanNetworkType.WIFI, deviceBssid);
							}
						}
					}
					if (mIsScanning && mWifiManager != null) {
						if (mHandler != null) {
							// Rescans are spaced at least 5 s apart, measured from the last start.
							// For example, a result arriving 2 s after a start gives a 3 s delay,
							// and one arriving 7 s after gives the full 5 s.
							long delay = 5 * 1000;
							if (mLastScanTime > 0) {
								final long elapsedTime = System.currentTimeMillis() - mLastScanTime;
								if (elapsedTime < 5 * 1000) {
									delay = 5 * 1000 - elapsedTime;
								}
							}
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mLastScanTime = System.currentTimeMillis();
									// While any hold tag exists, the rescan is skipped and the
									// scan loop stops. releaseScan restarts it once the last tag
									// is released.
									if (mHoldTags.size() > 0) {
										if (CLog.sIsEnabled) {
											CLog.d(TAG, "SCAN_RESULTS_AVAILABLE_ACTION startScan skipped for hold scan");
										}
										return;
									}
									try {
										mWifiManager.startScan();
									} catch (Exception e) {
										CLog.h(TAG, e);
									}
								}
							}, delay);
							if (CLog.sIsEnabled) {
								CLog.d(TAG, "SCAN_RESULTS_AVAILABLE_ACTION startScan delay: " + delay);
							}
						}
					} else {
						if (mIScannerListener != null) {
							mIScannerListener.onScanStatusChanged(ScanNetworkType.WIFI, OnOffStatus.OFF);
						}
					}
				} else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
					int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
					// A missing extra counts as disabled, which clears the devices.
					if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
						clearDevices();
					}
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	};

	@Override
	public Object getScanInfo(String key) {
		return mDevices.get(key);
	}

	@Override
	public List<Object> getScanInfos() {
		List<Object> devices = new ArrayList<Object>();
		synchronized (mDevices) {
			for (ScanResult device : mDevices.values()) {
				devices.add(device);
			}
		}
		return devices;
	}

	public long getScanResultReceiveTime() {
		return mScanResultReceiveTime;
	}

	@Override
	public void holdScan(String tag) {
		if (tag == null) {
			CLog.w(TAG, "holdScan invalid parameter");
			return;
		}
		// Each tag is held at most once, so one releaseScan per tag is enough.
		if (mHoldTags.contains(tag)) {
			CLog.w(TAG, "holdScan already holding tag: " + tag);
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "holdScan tag: " + tag);
		}
		mHoldTags.add(tag);
	}

	@Override
	public void initialize(Context context, IScannerListener iScannerListener) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}
		mContext = context;
		mIScannerListener = iScannerListener;
		mIsScanning = false;
		mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// The Handler binds to the calling thread's looper, so initialize must run on a thread
		// that has one.
		mHandler = new Handler();
		registerReceiver();
	}

	@Override
	public boolean isScanning(String tag) {
		boolean result = false;
		if (tag == null) {
			CLog.w(TAG, "isScanning invalid parameter");
		} else {
			result = mTagInfos.containsKey(tag);
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "isScanning: " + mTagInfos.keySet() + ", tag: " + tag);
			}
		}
		return result;
	}

	@Override
	public void releaseScan(String tag) {
		// Below Lollipop the tag stays held, so rescans remain suppressed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "releaseScan not supported sdk: " + Build.VERSION.SDK_INT);
			return;
		}
		if (tag == null) {
			CLog.w(TAG, "releaseScan invalid parameter");
			return;
		}
		if (!mHoldTags.contains(tag)) {
			CLog.w(TAG, "releaseScan not holding tag: " + tag);
			return;
		}
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "holdScan tag: " + tag);
		}
		mHoldTags.remove(tag);
		// The scan restarts only when the last hold is released and scanning is still active.
		if (mHoldTags.size() == 0) {
			try {
				if (!mIsScanning) {
					CLog.w(TAG, "releaseScan not scanning tag: " + tag);
					return;
				}
				mWifiManager.startScan();
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	}

	@Override
	public synchronized void startScan(String tag, long timeout, Object[] objects) {
		if (mWifiManager == null || tag == null) {
			CLog.w(TAG, "startScan not ready");
			return;
		}
		// This only warns. The scan still starts even though results may not arrive.
		if (!CBuild.isLGE() || Build.VERSION.SDK_INT < Build.VERSION_CODES.P
				|| !LmsUtil.isLocationEnabled(mContext)) {
			CLog.w(TAG, "startScan can not receive scan result");
		}
		// This cancels any removal still pending from a previous stopScan, so devices survive a
		// quick restart.
		if (mDeviceRemoveRunnable != null) {
			if (mHandler != null) {
				try {
					mHandler.removeCallbacks(mDeviceRemoveRunnable);
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
			mDeviceRemoveRunnable = null;
		}

		// A repeated tag replaces its earlier entry, so its timeout restarts from now.
		TagInfo tagInfo = new TagInfo(tag, timeout, objects);
		synchronized (mTagInfos) {
			mTagInfos.put(tag, tagInfo);
		}
		TagInfo uptimeTagInfo = getTagUptimeTagInfo();
		if (uptimeTagInfo == null) {
			CLog.w(TAG, "startScan scanner not found tag");
			return;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "startScan isScanning: " + mIsScanning + ", tag: " + tag + ", tags: " + mTagInfos.keySet() + ", timeout: " + timeout);
		}
		if (mHandler != null) {
			// postAtTime uses the uptime clock, which matches how TagInfo computes endTime. Only
			// the tag that expires first is scheduled.
			mHandler.postAtTime(new ScanRunnable(uptimeTagInfo.tag), uptimeTagInfo.endTime);
		}
		// The platform scan is started only on the transition into scanning. Later tags just add
		// timers.
		if (!mIsScanning) {
			mIsScanning = true;
			mLastScanTime = System.currentTimeMillis();
			mWifiManager.startScan();

			if (mIScannerListener != null) {
				mIScannerListener.onScanStatusChanged(ScanNetworkType.WIFI, OnOffStatus.ON);
			}
		}
	}

	@Override
	public synchronized void stopScan(String tag) {
		if (mWifiManager == null) {
			CLog.w(TAG, "stopScan not ready");
			return;
		}
		synchronized (mTagInfos) {
			if (tag != null) {
				mTagInfos.remove(tag);
			}
			// If other tags remain, scanning continues and a timer is posted for the next tag to
			// expire. Only the last tag to go sets mIsScanning to false.
			if (!mTagInfos.isEmpty()) {
				TagInfo uptimeTagInfo = getTagUptimeTagInfo();
				if (uptimeTagInfo != null && mHandler != null) {
					mHandler.postAtTime(new ScanRunnable(uptimeTagInfo.tag), uptimeTagInfo.endTime);
				}
				return;
			}
			mIsScanning = false;
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "stopScan isScanning: " + mIsScanning + ", tag: " + tag + ", tags: " + mTagInfos.keySet());
		}

		if (mDeviceRemoveRunnable != null) {
			if (mHandler != null) {
				try {
					mHandler.removeCallbacks(mDeviceRemoveRunnable);
				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}
			mDeviceRemoveRunnable = null;
		}
		// Do not call clear devices here; they are removed after a delay.
		mDeviceRemoveRunnable = new DeviceRemoveRunnable();

		if (mHandler != null) {
			try {
				mHandler.postDelayed(mDeviceRemoveRunnable, 150 * 1000);
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	}

	@Override
	public void terminate() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}
		synchronized (mTagInfos) {
			mTagInfos.clear();
		}
		// Tags are cleared first so that stopScan(null) reaches the full stop path instead of
		// rescheduling.
		stopScan(null);
		unregisterReceiver();
		clearDevices();
		// Fields are nulled after the receiver is unregistered and the devices are cleared,
		// because both of those steps still use mContext and the listener.
		mHandler = null;
		mWifiManager = null;
		mIScannerListener = null;
		mContext = null;
		mIsScanning = false;
	}

	@Override
	public boolean isScanning() {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "isScanning isScanning: " + mIsScanning);
		}
		return mIsScanning;
	}

	private void registerReceiver() {
		try {
			IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
			intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			mContext.registerReceiver(mReceiver, intentFilter);
		} catch (Exception e) {
			CLog.h(TAG, e);
		}
	}

	private void unregisterReceiver() {
		try {
			mContext.unregisterReceiver(mReceiver);
		} catch (Exception e) {
			CLog.h(TAG, e);
		}
	}

	/**
	 * Returns the tag with the earliest endTime, or null if there are no tags. On a tie, the first
	 * one found is kept.
	 */
	private TagInfo getTagUptimeTagInfo() {
		synchronized (mTagInfos) {
			TagInfo uptimeTagInfo = null;
			long endTime = Long.MAX_VALUE;
			for (TagInfo tagInfo : mTagInfos.values()) {
				if (tagInfo.endTime < endTime) {
					endTime = tagInfo.endTime;
					uptimeTagInfo = tagInfo;
				}
			}
			return uptimeTagInfo;
		}
	}
}
