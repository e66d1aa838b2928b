package com.lge.lms.connectivity.scanner;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.network.NetworkManager.INetworkManager;
import com.lge.lms.external.util.LGBluetoothLeScanner;
import com.lge.lms.external.util.QuietModeManager;
import com.lge.lms.model.BleModel.BleService;
import com.lge.lms.model.BleModel.LeccpRegistInfo.LeccpAdvertisingInfo;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModel.ConnectionState;
import com.lge.lms.model.LmsModel.NetworkType;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.model.LmsModel.ScanNetworkType;
import com.lge.lms.util.LmsUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class BleScanner implements IScanner {
    public static final String TAG = "BleScanner";

    public static final int SCAN_MODE_LOW_POWER = ScanSettings.SCAN_MODE_LOW_POWER;
    public static final int SCAN_MODE_BALANCED = ScanSettings.SCAN_MODE_BALANCED;
    public static final int SCAN_MODE_LOW_LATENCY = ScanSettings.SCAN_MODE_LOW_LATENCY;
    public static final int SCAN_MODE_OPPORTUNISTIC = ScanSettings.SCAN_MODE_OPPORTUNISTIC;

    /**
     * Computed in int arithmetic, which fits: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms (7 days),
     * below Integer.MAX_VALUE. It is the timeout for the opportunistic scan held under TAG, so
     * that scan effectively never expires on its own.
     */
    private static final long OPPORTUNISTIC_TIMEOUT = 7 * 24 * 60 * 60 * 1000;

    /**
     * The current scan callback
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        public void onScanFailed(int callbackType) {
            CLog.e(TAG, "onScanFailed callbackType: " + callbackType);
        }

        public void onScanResult(int callbackType, ScanResult result) {
            if (mIsScanning) {
                updateDevice(result, false);
            } else {
                CLog.w(TAG, "onScanResult called in invalid state");
            }
        }
    };

    /**
     * The network manager callback
     */
    private INetworkManager mINetworkManager = new INetworkManager() {

        public void onNetworkConnectionStatusChanged(NetworkType networkType,
                ConnectionState connectionState) {
        }

        public void onNetworkOnOffStatusChanged(NetworkType networkType, OnOffStatus onOffStatus) {
            if (networkType == NetworkType.BT) {
                if (onOffStatus == OnOffStatus.OFF) {
                    // Bluetooth off ends only the opportunistic TAG request; devices are cleared
                    // unless quiet mode allows scanning with Bluetooth off.
                    if (mUseOpportunityMode) {
                        stopScan(TAG);
                    }
                    if (!QuietModeManager.getInstance().isSupportScan()) {
                        clearDevices();
                    }
                } else if (onOffStatus == OnOffStatus.ON) {
                    // Bluetooth back on re-requests the 7-day opportunistic scan under TAG.
                    if (mUseOpportunityMode == true) {
                        startScan(TAG, OPPORTUNISTIC_TIMEOUT, new Integer[] {
                            SCAN_MODE_OPPORTUNISTIC
                        });
                    }
                }
            }
        }
    };

    /**
     * The Android context
     */
    private Context mContext = null;
    /**
     * The bluetooth manager
     */
    private BluetoothManager mBluetoothManager = null;
    /**
     * The bluetooth adapter
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * The scanner listener to listen to the scanner requests
     */
    private IScannerListener mListener = null;
    /**
     * The current scanning status
     */
    private boolean mIsScanning = false;
    /**
     * The handler
     */
    private Handler mHandler = null;
    /**
     * The quite mode handler
     */
    private Handler mQuiteModeHandler = null;
    /**
     * The quite mode looper
     */
    private Looper mQuiteModeLooper = null;
    /**
     * The quite mode stop runnable class
     */
    private QuietModeStopRunnable mQuietModeStopRunnable = null;
    /**
     * The device remove runnable class
     */
    private DeviceRemoveRunnable mDeviceRemoveRunnable = null;
    /**
     * The current scanned devices list
     */
    private ArrayList<BleDeviceInfo> mCurrentDevices = new ArrayList<BleScanner.BleDeviceInfo>();
    /**
     * The last scanning start time
     */
    private long mLastScanTime = -1;
    /**
     * The initialized status
     */
    private boolean mIsReady = false;
    /**
     * The kind of initialized status
     */
    private boolean mIsInitialized = false;

    private boolean mUseOpportunityMode = true;

    private Hashtable<String, TagInfo> mTagInfos = new Hashtable<String, TagInfo>();

    private int mLastScanMode = SCAN_MODE_BALANCED;

    private List<String> mHoldTags = new ArrayList<String>();

    private long mScanResultReceiveTime = -1;

    private QuietModeManager.IQuietModeManager mIQuietModeManager = new QuietModeManager.IQuietModeManager() {

        @Override
        public void onChanged(Boolean isEnabled) {
            // When quiet mode turns off while Bluetooth is off, no scan can keep the list current,
            // so all devices are dropped.
            if (isEnabled == false) {
                OnOffStatus btStatus = NetworkManager.getInstance().getOnOffStatus(
                        LmsModel.NetworkType.BT);
                if (OnOffStatus.OFF.equals(btStatus)) {
                    clearDevices();
                }
            }
        }
    };

    /**
     * Constructor
     */
    public BleScanner() {
    }

    /**
     * The TagInfo class
     */
    private class TagInfo {
        public String tag;
        public long timeout;
        public int scanMode;
        public long endTime;

        public TagInfo(String tag, long timeout, Object[] options) {
            this.tag = tag;
            this.timeout = timeout;
            if (options != null && options.length > 0) {
                // Only options[0] is read, and it must be an Integer scan mode or the cast throws.
                // Null or empty options default to BALANCED.
                this.scanMode = (Integer) options[0];
            } else {
                this.scanMode = SCAN_MODE_BALANCED;
            }
            // endTime is on the uptimeMillis clock, the same base Handler.postAtTime uses, so
            // ScanRunnable fires when this tag expires. Example: uptime 10,000 with timeout 5,000
            // gives endTime 15,000. A huge timeout such as Long.MAX_VALUE would overflow this sum.
            this.endTime = SystemClock.uptimeMillis() + timeout;
        }

    }

    /**
     * The ble device flag class
     */
    private class BleDeviceInfo {
        public boolean willBeRemoved = false;
        public String address = null;
        public BluetoothDevice device = null;
    }

    /**
     * The runnable class to stop the scan
     */
    private class ScanRunnable implements Runnable {
        String mTag;

        public ScanRunnable(String tag) {
            mTag = tag;
        }

        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "ScanRunnable running tag: " + mTag);
            }
            TagInfo tagInfo = mTagInfos.get(mTag);
            if (tagInfo != null && tagInfo.endTime > SystemClock.uptimeMillis()) {
                return;
            }
            stopScan(mTag);
        }
    }

    /**
     * The runnable class to remove devices
     */
    private class DeviceRemoveRunnable implements Runnable {
        @Override
        public void run() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "DeviceRemoveRunnable running");
            }
            clearDevices();
        }
    }

    /**
     * The runnable class to turn off QuietMode by force
     */
    private class QuietModeStopRunnable implements Runnable {

        private boolean mIsExit = false;

        public void exit() {
            mIsExit = true;
        }

        @Override
        public void run() {
            long currentTime = 0;
            long interval = 5000;
            long limitTime = 60000;
            // Polls every 5 s while the screen is on, for up to about 60 s. currentTime runs 0,
            // 5000, ... 60000 (13 sleeps, about 65 s). If the screen goes off or the limit passes
            // and exit() was not called, quiet mode is forced off. This blocks the quiet-mode
            // looper thread for the whole wait.
            while (isScreenOn() && currentTime <= limitTime) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "QuietModeStopRunnable wait  " + currentTime);
                }
                if (mIsExit) {
                    return;
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                }

                currentTime += interval;
            }

            if (mIsExit) {
                return;
            }

            if (QuietModeManager.getInstance().isSupportScan()) {
                QuietModeManager.getInstance().disableQuietMode(TAG);
            }
        }
    }

    /**
     * This method is called to make device scanResult to ble device info.
     */
    private BleDeviceInfo convertToDeviceInfo(String address, ScanResult result) {
        BleDeviceInfo deviceInfo = new BleDeviceInfo();
        deviceInfo.address = address;
        deviceInfo.willBeRemoved = false;
        deviceInfo.device = result.getDevice();
        return deviceInfo;
    }

    /**
     * This method is called to make old scan result clear
     */
    private void doRemoveDevices() {
        ArrayList<BleDeviceInfo> removedList = new ArrayList<BleDeviceInfo>();
        synchronized (mCurrentDevices) {
            // Listeners are notified while the mCurrentDevices lock is held.
            for (BleDeviceInfo device : mCurrentDevices) {
                if (device.willBeRemoved) {
                    removedList.add(device);
                    if (mListener != null) {
                        mListener.onRemovedScanInfo(ScanNetworkType.BLE, device.address);
                    }
                }
            }
            mCurrentDevices.removeAll(removedList);
        }
    }

    /**
     * This method is called to know if screen is on, or not
     */
    private boolean isScreenOn() {
        boolean screenOn = false;
        try {
            // isInteractive replaced isScreenOn from API 20. Any failure reports the screen as
            // off, which ends the quiet-mode wait at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                screenOn = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                        .isScreenOn();
            } else {
                screenOn = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                        .isInteractive();
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
        return screenOn;
    }

    /**
     * This method is called to get the highest scan mode requested by the tags
     */
    private int getTagScanMode() {
        // The Android scan mode constants are ordered OPPORTUNISTIC (-1) < LOW_POWER (0) <
        // BALANCED (1) < LOW_LATENCY (2), so the numerically largest mode requested by any tag
        // wins. With opportunity mode on and no tags, the floor is OPPORTUNISTIC instead of
        // LOW_POWER.
        int scanMode = SCAN_MODE_LOW_POWER;
        if (mUseOpportunityMode) {
            scanMode = SCAN_MODE_OPPORTUNISTIC;
        }
        synchronized (mTagInfos) {
            for (TagInfo tagInfo : mTagInfos.values()) {
                if (scanMode < tagInfo.scanMode) {
                    scanMode = tagInfo.scanMode;
                }
            }
        }
        return scanMode;
    }

    /**
     * This method is called to get the tag info that ends first
     */
    private TagInfo getTagUptimeTagInfo() {
        TagInfo uptimeTagInfo = null;
        // Returns the tag with the smallest endTime, or null when no tags exist. Because the test
        // is >=, a tie goes to whichever entry the Hashtable iterates last.
        long earliestEndTime = Long.MAX_VALUE;
        synchronized (mTagInfos) {
            for (TagInfo tagInfo : mTagInfos.values()) {
                if (earliestEndTime >= tagInfo.endTime) {
                    uptimeTagInfo = tagInfo;
                    earliestEndTime = tagInfo.endTime;
                }
            }
        }
        return uptimeTagInfo;
    }

    /**
     * This method is called to register to receive intent broadcasts
     */
    private void registerBroadcast() {
        // Register to receive intent broadcasts
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);

        try {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * This method is called to set all devices as will be removed ones
     */
    private void setRemoveDevices() {
        synchronized (mCurrentDevices) {
            for (BleDeviceInfo deviceInfo : mCurrentDevices) {
                deviceInfo.willBeRemoved = true;
            }
        }
    }

    /**
     * This method is called to unregister from receiving intent broadcasts
     */
    private void unregisterBroadcast() {
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * This method is called to update the scan device
     */
    private void updateDevice(ScanResult result, boolean removed) {
        if (result == null || result.getDevice() == null) {
            return;
        }

        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return;
        }

        boolean found = false;
        List<ParcelUuid> scannedServiceUuids = scanRecord.getServiceUuids();
        if (scannedServiceUuids != null) {
            for (ParcelUuid scannedServiceUuid : scannedServiceUuids) {
                if (BleService.UUID_LECCP_SERVICE.compareTo(scannedServiceUuid.getUuid()) == 0) {
                    found = true;
                    break;
                }
            }
        }

        if (!found) {
            return;
        }

        // The reported key is the address parsed from the advertising payload, not
        // BluetoothDevice.getAddress(). Results without a LECCP service UUID or without a parsable
        // address are ignored.
        String address = LeccpAdvertisingInfo.getAddress(scanRecord.getBytes());
        if (address == null) {
            return;
        }

        // Wall-clock time of the last accepted result; it stays -1 until one arrives.
        mScanResultReceiveTime = System.currentTimeMillis();

        BleDeviceInfo updatedDeviceInfo = null;
        synchronized (mCurrentDevices) {
            for (BleDeviceInfo deviceInfo : mCurrentDevices) {
                if (deviceInfo.address.equals(address)) {
                    updatedDeviceInfo = deviceInfo;
                    break;
                }
            }
        }

        if (updatedDeviceInfo == null) {
            BleDeviceInfo deviceInfo = convertToDeviceInfo(address, result);
            mCurrentDevices.add(deviceInfo);
            if (mListener != null) {
                mListener.onAddedScanInfo(ScanNetworkType.BLE, address, result);
            }
        } else {
            // A re-sighting keeps the entry and clears its removal mark. A new address is appended
            // and reported as added.
            updatedDeviceInfo.willBeRemoved = false;
            updatedDeviceInfo.device = result.getDevice();
            if (mListener != null) {
                mListener.onUpdatedScanInfo(ScanNetworkType.BLE, address, result);
            }
        }
    }

    /**
     * The current broadcast receiver
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null) {
                CLog.e(TAG, "onReceive null parameter");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                CLog.e(TAG, "invalid onReceive action");
                return;
            }

            if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                try {
                    // Fires on every airplane-mode change, but acts only when airplane mode has
                    // turned off. It then drops every tag and fully stops scanning.
                    if (!LmsUtil.isAirPlaneMode(context)) {
                        synchronized (mTagInfos) {
                            mTagInfos.clear();
                        }
                        stopScan(null);
                    }
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }
    };

    @Override
    public void initialize(Context context, IScannerListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "initialize not supported sdk: " + Build.VERSION.SDK_INT);
            return;
        }

        // Re-read on every call, even when already initialized, so this flag can change after
        // setup.
        mUseOpportunityMode = LGBluetoothLeScanner.hasSetEnforceScanFilterLGE();

        if (mIsInitialized) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }
        mIsInitialized = true;
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize");
        }
        mContext = context;
        mListener = listener;
        // Bound to the caller's looper, so initialize must run on a thread that has one.
        // ScanRunnable and DeviceRemoveRunnable run there.
        mHandler = new Handler();
        // A dedicated looper thread hosts the quiet-mode handler, so QuietModeStopRunnable's
        // blocking wait does not hold up the main handler. The initial opportunistic scan is
        // posted from it only when Bluetooth is already on.
        Thread t = new Thread() {
            public void run() {
                Looper.prepare();
                mQuiteModeHandler = new Handler();
                mQuiteModeLooper = Looper.myLooper();
                if (mUseOpportunityMode) {
                    mQuiteModeHandler.post(new Runnable() {
                        public void run() {
                            if (NetworkManager.getInstance().getOnOffStatus(
                                    LmsModel.NetworkType.BT) == LmsModel.OnOffStatus.ON) {
                                startScan(TAG, OPPORTUNISTIC_TIMEOUT, new Integer[] {
                                    SCAN_MODE_OPPORTUNISTIC
                                });
                            }
                        }
                    });
                }
                Looper.loop();
            }
        };
        t.setName(TAG + "Thread");
        t.start();
        mBluetoothManager = (BluetoothManager) mContext
                .getSystemService(Context.BLUETOOTH_SERVICE);

        // Returning here leaves mIsInitialized true without listeners or the receiver registered;
        // startScan and stopScan then do nothing because the adapter is null.
        if (mBluetoothManager == null) {
            CLog.e(TAG, "initialize " + "Unable to initialize BluetoothManager.");
            return;
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();

        if (mBluetoothAdapter == null) {
            CLog.e(TAG, "initialize " + "Unable to obtain a BluetoothAdapter.");
            return;
        }

        // Network callback
        NetworkManager.getInstance().registerListener(mINetworkManager);
        QuietModeManager.getInstance().registerListener(mIQuietModeManager);

        mCurrentDevices.clear();
        mIsScanning = false;

        registerBroadcast();
    }

    @Override
    public synchronized void terminate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "terminate not supported sdk: " + Build.VERSION.SDK_INT);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        unregisterBroadcast();

        // Tags are cleared before stopScan(null) so the scan really stops instead of continuing
        // for the remaining tags.
        synchronized (mTagInfos) {
            mTagInfos.clear();
        }

        stopScan(null);

        mIsInitialized = false;

        if (QuietModeManager.getInstance().isSupportScan()) {
            QuietModeManager.getInstance().disableQuietMode(TAG);
        }
        QuietModeManager.getInstance().unregisterListener(mIQuietModeManager);
        // Network callback
        NetworkManager.getInstance().unregisterListener(mINetworkManager);

        clearDevices();
        mCurrentDevices.clear();
        mIsScanning = false;
        mBluetoothManager = null;
        mBluetoothAdapter = null;

        mContext = null;
        mListener = null;

        // Quits the quiet-mode thread's loop; the handler is then dropped so no further posts are
        // attempted.
        if (mQuiteModeLooper != null) {
            mQuiteModeLooper.quit();
            mQuiteModeLooper = null;
        }
        mQuiteModeHandler = null;
    }

    @Override
    public void startScan(String tag, long timeout, Object[] options) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "startScan not supported sdk: " + sdkVersion);
            return;
        }

        if (mBluetoothAdapter == null || tag == null) {
            CLog.w(TAG, "startScan not ready");
            return;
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

        // When Bluetooth is off but quiet mode supports scanning, quiet mode is enabled so the
        // scan can run. A pending forced-disable watcher is cancelled first so it cannot turn
        // quiet mode off under this scan.
        if (QuietModeManager.getInstance().isSupportScan()) {
            OnOffStatus btStatus = NetworkManager.getInstance().getOnOffStatus(NetworkType.BT);
            if (OnOffStatus.OFF.equals(btStatus)) {
                if (mQuietModeStopRunnable != null) {
                    if (mQuiteModeHandler != null) {
                        try {
                            mQuiteModeHandler.removeCallbacks(mQuietModeStopRunnable);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }
                    mQuietModeStopRunnable.exit();
                    mQuietModeStopRunnable = null;
                }
                QuietModeManager.getInstance().enableQuietMode(TAG);
            }
        }

        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            CLog.w(TAG, "startScan scanner not ready");
            return;
        }

        TagInfo tagInfo = new TagInfo(tag, timeout, options);
        synchronized (mTagInfos) {
            // Re-registering an existing tag replaces its entry and restarts its timeout and mode.
            mTagInfos.put(tag, tagInfo);
        }
        TagInfo upTimeTagInfo = getTagUptimeTagInfo();
        if (upTimeTagInfo == null) {
            CLog.w(TAG, "startScan scanner not found tag");
            return;
        }

        int scanMode = getTagScanMode();
        if (CLog.sIsEnabled) {
            StringBuilder sb = new StringBuilder();
            sb.append("startScan isScanning: ").append(mIsScanning).append(", tag: ").append(tag);
            sb.append(", tags: ").append(mTagInfos.keySet());
            sb.append(", timeout: ").append(timeout);
            sb.append(", scanMode: ").append(scanMode);
            sb.append(", uptimeTagInfo.tag: ").append(upTimeTagInfo.tag);
            sb.append(", uptimeTagInfo.endTime: ").append(upTimeTagInfo.endTime);
            CLog.d(TAG, sb.toString());
        }
        if (mHandler != null) {
            mHandler.postAtTime(new ScanRunnable(upTimeTagInfo.tag), upTimeTagInfo.endTime);
        }

        // With the radio already running, only a mode change restarts it, and devices are marked
        // so that unseen ones can be swept later.
        if (mIsScanning) {
            if (mLastScanMode != scanMode && mHoldTags.isEmpty()) {
                setRemoveDevices();
                changeScanMode(bluetoothLeScanner, scanMode);
                return;
            }

            CLog.w(TAG, "startScan already scanning");
            return;
        }

        ArrayList<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BleService.UUID_LECCP_SERVICE)).build());
        ScanSettings.Builder builder = new ScanSettings.Builder();
        builder.setScanMode(scanMode);
        // Opportunistic scans also set the enforce-scan-filter option through LGBluetoothLeScanner
        // so the service UUID filter applies.
        if (scanMode == ScanSettings.SCAN_MODE_OPPORTUNISTIC) {
            LGBluetoothLeScanner.setEnforceScanFilterLGE(builder, true);
        }
        ScanSettings scanSettings = builder.build();
        // Recorded before the platform call, so the scan counts as running even if startScan
        // throws; the exception is only logged.
        mLastScanMode = scanMode;
        mIsScanning = true;

        try {
            // Mark-and-sweep: every known device is flagged here, updateDevice clears the flag on
            // each re-sighting, and doRemoveDevices drops whatever is still flagged.
            setRemoveDevices();
            mLastScanTime = System.currentTimeMillis();
            bluetoothLeScanner.startScan(filters, scanSettings, mScanCallback);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (mListener != null) {
            mListener.onScanStatusChanged(ScanNetworkType.BLE, OnOffStatus.ON);
        }
    }

    @Override
    public void stopScan(String tag) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "stopScan not supported sdk: " + sdkVersion);
            return;
        }
        if (mBluetoothAdapter == null) {
            CLog.w(TAG, "stopScan mBluetoothAdapter not ready");
            return;
        }
        BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null) {
            CLog.e(TAG, "stopScan bluetoothLeScanner not ready");
            return;
        }

        TagInfo tagInfo = null;
        synchronized (mTagInfos) {
            if (tag != null) {
                // A null tag removes nothing. Callers that want a full stop, such as terminate and
                // the airplane-mode handler, clear mTagInfos first so the empty-map branch below
                // stops the scan.
                tagInfo = mTagInfos.remove(tag);
            }
        }
        if (CLog.sIsEnabled) {
            StringBuilder sb = new StringBuilder();
            sb.append("stopScan isScanning: ").append(mIsScanning).append(", tag: ").append(tag);
            sb.append(", tags: ").append(mTagInfos.keySet());
            CLog.d(TAG, sb.toString());
        }

        synchronized (this) {
            try {
                if (mIsScanning) {
                    // Other tags are still active, so the radio keeps running. The mode may drop
                    // to the next-highest request, and a ScanRunnable is posted for the new
                    // earliest expiry. Runnables posted earlier stay queued; one whose tag is
                    // already gone removes nothing and only re-evaluates.
                    if (!mTagInfos.isEmpty()) {
                        int scanMode = getTagScanMode();
                        if (mLastScanMode != scanMode && mHoldTags.isEmpty()) {
                            changeScanMode(bluetoothLeScanner, scanMode);
                        }
                        TagInfo upTimeTagInfo = getTagUptimeTagInfo();
                        if (upTimeTagInfo != null && mHandler != null) {
                            mHandler.postAtTime(
                                    new ScanRunnable(upTimeTagInfo.tag), upTimeTagInfo.endTime);
                        }
                        if (tagInfo != null) {
                            // endTime - timeout is the uptime at which this tag started. Devices
                            // are swept only if the tag ran for more than 4.9 s. Example: start
                            // 10,000 gives expectTime 14,900, so stopping at 15,000 sweeps and
                            // stopping at 12,000 keeps the list.
                            long expectTime = tagInfo.endTime - tagInfo.timeout + 4900;
                            if (SystemClock.uptimeMillis() - expectTime > 0) {
                                doRemoveDevices();
                            }
                        }
                        return;
                    }
                    mIsScanning = false;

                    try {
                        bluetoothLeScanner.stopScan(mScanCallback);
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }

                    // Same 4.9 s rule (5000 - 100), measured on the wall clock from the last real
                    // scan start. A shorter scan may not have re-seen every device yet, so
                    // unconfirmed entries are kept rather than reported as removed.
                    if (System.currentTimeMillis() >= mLastScanTime + 5000 - 100) {
                        doRemoveDevices();
                    }

                    if (mListener != null) {
                        mListener.onScanStatusChanged(ScanNetworkType.BLE, OnOffStatus.OFF);
                    }

                    if (QuietModeManager.getInstance().isSupportScan()) {
                        if (mQuietModeStopRunnable != null) {
                            if (mQuiteModeHandler != null) {
                                try {
                                    mQuiteModeHandler.removeCallbacks(mQuietModeStopRunnable);
                                } catch (Exception e) {
                                    CLog.exception(TAG, e);
                                }
                            }
                            mQuietModeStopRunnable.exit();
                            mQuietModeStopRunnable = null;
                        }

                        // Any previous watcher is told to exit before a new one is queued, so at
                        // most one QuietModeStopRunnable is active at a time.
                        mQuietModeStopRunnable = new QuietModeStopRunnable();
                        if (mQuiteModeHandler != null) {
                            try {
                                mQuiteModeHandler.post(mQuietModeStopRunnable);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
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

                    // A stopped scan leaves its last results visible for 5 * 60 * 1000 = 300,000
                    // ms (5 minutes), after which all devices are cleared. startScan cancels this
                    // runnable so results survive a restart.
                    mDeviceRemoveRunnable = new DeviceRemoveRunnable();
                    if (mHandler != null) {
                        try {
                            mHandler.postDelayed(mDeviceRemoveRunnable, 5 * 60 * 1000);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                    }

                } else {
                    CLog.w(TAG, "stopScan not scanning");
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    @Override
    public boolean isScanning() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isScanning: " + mIsScanning);
        }
        return mIsScanning;
    }

    @Override
    public boolean isScanning(String tag) {
        if (tag == null) {
            CLog.w(TAG, "isScanning invalid parameter");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isScanning: " + mTagInfos.keySet() + ", tag: " + tag);
        }
        // True while the tag is registered, including while the scan is held.
        return mTagInfos.containsKey(tag);
    }

    @Override
    public Object getScanInfo(String key) {
        synchronized (mCurrentDevices) {
            for (BleDeviceInfo device : mCurrentDevices) {
                if (device.address.equals(key)) {
                    return device.device;
                }
            }
        }

        return null;
    }

    @Override
    public List<Object> getScanInfos() {
        ArrayList<Object> list = new ArrayList<Object>();
        synchronized (mCurrentDevices) {
            for (BleDeviceInfo device : mCurrentDevices) {
                list.add(device.device);
            }
        }
        return list;
    }

    @Override
    public void holdScan(String tag) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "holdScan not supported sdk: " + sdkVersion);
            return;
        }

        if (tag == null) {
            CLog.w(TAG, "holdScan invalid parameter");
            return;
        }

        // Holds are counted by distinct tag. Only the first hold stops the radio, and mIsScanning
        // stays true, so tag bookkeeping continues while the scan is paused.
        if (mHoldTags.contains(tag)) {
            CLog.w(TAG, "holdScan already holding tag: " + tag);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "holdScan tag: " + tag);
        }

        mHoldTags.add(tag);

        if (mHoldTags.size() == 1) {
            try {
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner == null) {
                    CLog.w(TAG, "holdScan scanner not ready");
                    return;
                }
                bluetoothLeScanner.stopScan(mScanCallback);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    @Override
    public void releaseScan(String tag) {
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "releaseScan not supported sdk: " + sdkVersion);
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

        // Only the last release restarts the radio, and only if a scan is logically active. The
        // mode is recomputed from the current tags, since tags may have changed during the hold.
        if (mHoldTags.size() == 0) {
            try {
                if (!mIsScanning) {
                    CLog.w(TAG, "releaseScan not scanning tag: " + tag);
                    return;
                }
                BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (bluetoothLeScanner == null) {
                    CLog.w(TAG, "holdScan scanner not ready");
                    return;
                }

                int scanMode = getTagScanMode();

                ArrayList<ScanFilter> filters = new ArrayList<>();
                filters.add(
                        new ScanFilter.Builder()
                                .setServiceUuid(new ParcelUuid(BleService.UUID_LECCP_SERVICE))
                                .build());
                ScanSettings.Builder builder = new ScanSettings.Builder();
                builder.setScanMode(scanMode);
                if (scanMode == ScanSettings.SCAN_MODE_OPPORTUNISTIC) {
                    LGBluetoothLeScanner.setEnforceScanFilterLGE(builder, true);
                }
                bluetoothLeScanner.startScan(filters, builder.build(), mScanCallback);
                mLastScanMode = scanMode;
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    public long getScanResultReceiveTime() {
        return mScanResultReceiveTime;
    }

    public void clearDevices() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "clearDevices");
        }

        setRemoveDevices();
        doRemoveDevices();
    }

    private void changeScanMode(BluetoothLeScanner bluetoothLeScanner, int scanMode) {
        CLog.d(TAG, "changeScanMode scanMode: " + scanMode);
        try {
            // Stops and restarts the scan with a 200 ms gap, sleeping on the calling thread.
            // Failures are only logged, and mLastScanMode changes only if the restart call returns
            // normally.
            bluetoothLeScanner.stopScan(mScanCallback);
            try {
                Thread.sleep(200);
            } catch (Exception e) {
                CLog.h(TAG, e);
            }

            ArrayList<ScanFilter> filters = new ArrayList<>();
            filters.add(
                    new ScanFilter.Builder()
                            .setServiceUuid(new ParcelUuid(BleService.UUID_LECCP_SERVICE))
                            .build());
            ScanSettings.Builder builder = new ScanSettings.Builder();
            builder.setScanMode(scanMode);
            if (scanMode == ScanSettings.SCAN_MODE_OPPORTUNISTIC) {
                LGBluetoothLeScanner.setEnforceScanFilterLGE(builder, true);
            }
            bluetoothLeScanner.startScan(filters, builder.build(), mScanCallback);
            mLastScanMode = scanMode;
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
