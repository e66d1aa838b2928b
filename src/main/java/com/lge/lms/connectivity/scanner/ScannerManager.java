package com.lge.lms.connectivity.scanner;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.model.LmsModel.OnOffStatus;
import com.lge.lms.model.LmsModel.ScanNetworkType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * device scanner manager.
 */
public class ScannerManager {
    public static final String TAG = "ScannerManager";

    /**
     * Created eagerly when the class loads, so getInstance() never returns null and the scanner
     * table is filled before any caller can reach it.
     */
    private static ScannerManager sInstance = new ScannerManager();

    private Context mContext = null;
    private Handler mHandler = null;
    private Looper mLooper = null;

    /**
     * Listeners are keyed by hashCode(), so two distinct listeners with equal hash codes replace
     * each other, and registering the same listener twice keeps a single entry.
     */
    private Hashtable<Integer, IScannerManager> mListenerTable = new Hashtable<Integer, IScannerManager>();
    private Hashtable<ScanNetworkType, IScanner> mScannerTable = new Hashtable<ScanNetworkType, IScanner>();

    private ScannerManager() {
        initServiceTable();
    }

    public static ScannerManager getInstance() {
        return sInstance;
    }

    private void initServiceTable() {
        // The table is filled only in the constructor. Every public method below treats a missing
        // type as a no-op and returns its default instead of throwing.
        mScannerTable.put(ScanNetworkType.WIFI, new WifiScanner());
        // BLE is registered only on LOLLIPOP or later. On older releases every BLE request finds
        // no scanner and falls through to the default result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScannerTable.put(ScanNetworkType.BLE, new BleScanner());
        }
    }

    /**
     * get scan info.
     * @param scanNetworkType type of network.
     * @param model device id
     */
    public Object getScanInfo(ScanNetworkType scanNetworkType, String model) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getScanInfo scanNetworkType: " + scanNetworkType + ", id: " + model);
        }
        Object scanInfo = null;
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            scanInfo = scanner.getScanInfo(model);
        }
        return scanInfo;
    }

    /**
     * get scan infos.
     */
    public List<Object> getScanInfos(ScanNetworkType scanNetworkType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getScanInfo getScanInfos: " + scanNetworkType);
        }
        // Stays null when no scanner exists for the type, so callers must handle null as well as
        // an empty list.
        List<Object> scanInfos = null;
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            scanInfos = scanner.getScanInfos();
        }
        return scanInfos;
    }

    public long getScanResultReceiveTime(ScanNetworkType scanNetworkType) {
        // -1 is returned when no scanner is registered for the type, or when the type is neither
        // WIFI nor BLE.
        long receivedTime = -1;
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            // The casts rely on initServiceTable() mapping WIFI to WifiScanner and BLE to
            // BleScanner. Registering another implementation under either key would throw
            // ClassCastException here.
            if (scanNetworkType == ScanNetworkType.WIFI) {
                receivedTime = ((WifiScanner) scanner).getScanResultReceiveTime();
            } else if (scanNetworkType == ScanNetworkType.BLE) {
                receivedTime = ((BleScanner) scanner).getScanResultReceiveTime();
            }
        }
        return receivedTime;
    }

    /**
     * get scanner.
     * @param scanNetworkType type of network.
     */
    public IScanner getScanner(ScanNetworkType scanNetworkType) {
        return  mScannerTable.get(scanNetworkType);
    }

    /**
     * BLE, Wi-Fi, etc. All devices can be turned off.
     * later to turn on the holdScan() process or resume continuously after the release process
     * @param scanNetworkType type of network.
     * @param tag caller tag
     */
    public void holdScan(ScanNetworkType scanNetworkType, String tag) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "holdScan getScanInfos: " + scanNetworkType + ", tag: " + tag);
        }
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            scanner.holdScan(tag);
        }
    }

    /**
     * Initialize the object when starting with AAL.
     * @param c context: application importance
     */
    public void initialize(Context c) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize context: " + c);
        }
        // The context is stored before the scanners are initialized. Each scanner gets the shared
        // mIScannerListener, which is how scanner events reach the registered IScannerManager
        // listeners.
        mContext = c;
        for (Map.Entry<ScanNetworkType, IScanner> entry : mScannerTable.entrySet()) {
            entry.getValue().initialize(c, mIScannerListener);
        }
    }

    /**
     * check whether the scan progress is available based on the tag.
     * @param scanNetworkType type of network.
     * @param tag caller tag
     */
    public boolean isScanning(ScanNetworkType scanNetworkType, String tag) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isScanning scanNetworkType: " + scanNetworkType + ", tag: " + tag);
        }
        boolean isScan =false;
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            isScan = scanner.isScanning(tag);
        }
        return isScan;
    }

    /**
     * register the receive listener.
     * @param listener IScannerManager
     */
    public void registerListener(IScannerManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerListener: " + listener.hashCode());
        }
        // This lock is the one the dispatch callbacks hold while iterating, so registration never
        // overlaps a delivery in progress.
        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    /**
     * if there is no unused tag in the holding queue,
     * it can immediately receive a new tag.
     * @param scanNetworkType type of network.
     * @param tag caller tag
     */
    public void releaseScan(ScanNetworkType scanNetworkType, String tag) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "releaseScan getScanInfos: " + scanNetworkType + ", tag: " + tag);
        }
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            scanner.releaseScan(tag);
        }
    }


    /**
     * if a tag does not exist, a new tag is created in the scan queue.
     * if a tag exists, the caller is identified as a tag and cancelled before starting scanning.
     * @param scanNetworkType type of network.
     * @param tag caller tag
     * @param timeout scanning time
     * @param opt relative params
     */
    public void startScan(ScanNetworkType scanNetworkType, String tag, long timeout, Object... opt) {
        // opt is a varargs array, so the log prints the array reference, not its elements.
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startScan scanNetworkType: " + scanNetworkType + ", tag: " + tag + ", timeout: " + timeout + ", objList: " + opt);
        }
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            scanner.startScan(tag, timeout, opt);
        }
    }

    /**
     * can not excuted in the interrupted state of holding scans.
     * @param scanNetworkType type of network.
     * @param tag caller tag
     */
    public void stopScan(ScanNetworkType scanNetworkType, String tag) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopScan scanNetworkType: " + scanNetworkType + ", tag: " + tag);
        }
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            scanner.stopScan(tag);
        }
    }


    /**
     * when terminating the scan device, all schedules and resources are released and the tag queue is emptied.
     */
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }
        // Every scanner is terminated but stays in the table. A later initialize() reuses the same
        // scanner instances.
        for (IScanner scanner : mScannerTable.values()) {
            scanner.terminate();
        }
        // Registered listeners are kept across terminate() and keep receiving events if the
        // scanners are initialized again.
        mContext = null;
    }

    /**
     * unregister the receive listener.
     * @param listener IScannerManager
     */
    public void unregisterListener(IScannerManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        }
        synchronized (mListenerTable) {
            // Removal is by hashCode(), so any registered listener with an equal hash code is
            // removed, even if it is not the object passed in.
            IScannerManager prev = mListenerTable.remove(listener.hashCode());
            if (prev == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    public boolean isScanning(ScanNetworkType scanNetworkType) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "isScanning scanNetworkType: " + scanNetworkType);
        }
        boolean isScan =false;
        IScanner scanner = getScanner(scanNetworkType);
        if (scanner != null) {
            isScan = scanner.isScanning();
        }
        return isScan;
    }

    /**
     * Fans every scanner event out to all registered listeners. Each listener is called on the
     * scanner's calling thread, one after another, while mListenerTable is locked. A slow listener
     * delays the rest, and a listener that registers or unregisters from another thread during
     * delivery blocks until delivery ends. An exception thrown by one listener stops delivery to
     * the ones after it.
     */
    private IScannerListener mIScannerListener = new IScannerListener() {
        @Override
        public void onAddedScanInfo(ScanNetworkType scanNetworkType, String key, Object object) {
            // Holding the lock keeps the iteration from seeing a table changed by registerListener
            // or unregisterListener on another thread.
            synchronized (mListenerTable) {
                for (IScannerManager manager : new ArrayList<IScannerManager>(mListenerTable.values())) {
                    manager.onAddedScanInfo(scanNetworkType, key, object);
                }
            }
        }

        @Override
        public void onRemovedScanInfo(ScanNetworkType scanNetworkType, String key) {
            synchronized (mListenerTable) {
                for (IScannerManager manager : new ArrayList<IScannerManager>(mListenerTable.values())) {
                    manager.onRemovedScanInfo(scanNetworkType, key);
                }
            }
        }

        @Override
        public void onScanStatusChanged(ScanNetworkType scanNetworkType, OnOffStatus status) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onScanStatusChanged scanNetworkType: " + scanNetworkType);
            }
            synchronized (mListenerTable) {
                for (IScannerManager manager : new ArrayList<IScannerManager>(mListenerTable.values())) {
                    manager.onScanStatusChanged(scanNetworkType, status);
                }
            }
        }

        @Override
        public void onUpdatedScanInfo(ScanNetworkType scanNetworkType, String key, Object object) {
            synchronized (mListenerTable) {
                for (IScannerManager manager : new ArrayList<IScannerManager>(mListenerTable.values())) {
                    manager.onUpdatedScanInfo(scanNetworkType, key, object);
                }
            }
        }
    };

    /**
     * scan result event listener.
     */
    public static interface IScannerManager {
        /**
         * a new device detects an event that has been added that was not previously detected device list.
         * @param scanNetworkType    type of network.
         * @param key                device id(must be unique)
         * @param object             scan info
         */
        void    onAddedScanInfo(ScanNetworkType scanNetworkType, String key, Object object);
        /**
         * a previously added device list is removed by the device that has not detected the specified time.
         * @param scanNetworkType    type of network.
         * @param key                device id(not unique)
         */
        void    onRemovedScanInfo(ScanNetworkType scanNetworkType, String key);
        /**
         * on network scan status changed
         * @param scanNetworkType    type of network.
         * @param onOff                on/off status
         */
        void    onScanStatusChanged(ScanNetworkType scanNetworkType, OnOffStatus onOff);
        /**
         * scan information is updated as it is device sensed. it is called only when different data is detected
         * from previous one.
         * @param scanNetworkType    type of network.
         * @param key                device id(must be unique)
         * @param object             scan info
         */
        void    onUpdatedScanInfo(ScanNetworkType scanNetworkType, String key, Object object);
    }
}
