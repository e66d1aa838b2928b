package com.lge.lms.things.ui.activity.seamless;

import android.net.wifi.ScanResult;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.LmsModel;

/**
 * Scans Wi-Fi for mSsid on the calling thread, blocks up to 10 seconds for a matching scan result,
 * then reports it, or null, to the listener.
 */
public class GetWifiScanDataTask implements Runnable, ScannerManager.IScannerManager {
    private static final String TAG = "GetWifiScanDataTask";

    private final String mSsid;
    private final Listener mListener;
    private Thread mThread = null;
    private WifiScanData mResult = null;

    interface Listener {
        void onFinish(WifiScanData result);
    }

    GetWifiScanDataTask(String ssid, Listener listener) {
        mSsid = ssid;
        mListener = listener;
    }

    private void finish() {
        Listener listener = mListener;
        if (listener != null)
            listener.onFinish(mResult);
    }

    /**
     * Scanner callbacks reach this from another thread; mResult is set under the run thread's
     * monitor, then notifyAll wakes the wait in run.
     */
    private void notifyData(ScanResult result) {
        Thread thread = mThread;
        if (thread == null)
            return;

        synchronized(thread) {
            try {
                WifiScanData data = new WifiScanData();
                data.mId = mSsid;
                data.mBssid = result.BSSID;
                data.mSecurity = LmsModel.ApInfo.getSecurity(result);
                mResult = data;
                if (CLog.sIsEnabled) CLog.d(TAG, "notifyData ssid: " + mSsid + ", security: " + data.mSecurity);
                thread.notifyAll();
            } catch (Exception e) {
                CLog.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void onAddedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id, Object object) {
        if (LmsModel.ScanNetworkType.WIFI.equals(scanNetworkType) &&
                id != null &&
                id.equals(mSsid) &&
                object instanceof ScanResult) {
            notifyData((ScanResult)object);
        }
    }

    @Override
    public void onRemovedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id) {

    }

    /**
     * Wi-Fi scanning turning off wakes the waiting thread early, so run finishes with whatever
     * result it has, often null.
     */
    @Override
    public void onScanStatusChanged(LmsModel.ScanNetworkType scanNetworkType, LmsModel.OnOffStatus onOffStatus) {
        if (LmsModel.ScanNetworkType.WIFI.equals(scanNetworkType) && 
                LmsModel.OnOffStatus.OFF.equals(onOffStatus)) {
            Thread thread = mThread;
            if (thread == null)
                return;

            synchronized(thread) {
                try {
                    if (CLog.sIsEnabled) CLog.d(TAG, "onScanStatusChanged wifi off");
                    thread.notifyAll();
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    @Override
    public void onUpdatedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id, Object object) {
        if (LmsModel.ScanNetworkType.WIFI.equals(scanNetworkType) &&
                id != null &&
                id.equals(mSsid) &&
                object instanceof ScanResult) {
            notifyData((ScanResult)object);
        }
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(mSsid)) {
            CLog.w(TAG, "run ssid is empty");
            finish();
            return;
        }

        // Set before registering the listener so callbacks that arrive during startScan can find
        // the monitor.
        mThread = Thread.currentThread();
        if (CLog.sIsEnabled) CLog.d(TAG, "start");

        try {
            mResult = null;
            ScannerManager.getInstance().registerListener(this);
            ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG, 10000L);
            // A result may already have arrived during startScan; skipping the wait then avoids
            // blocking a full 10 seconds on a notify that already happened.
            if (mResult == null) {
                Thread thread = mThread;
                if (thread != null) {
                    synchronized (thread) {
                        try {
                            thread.wait(10000L);
                        } catch (InterruptedException e) {
                            CLog.exception(TAG, e);
                        }
                    }
                }
            }
            if (CLog.sIsEnabled) CLog.d(TAG, "end result: " + mResult);
        } catch (Exception e) {
            CLog.exception(TAG, e);
            // After an exception the listener is called here and again after the finally block, so
            // onFinish can run twice.
            finish();
        } finally {
            // Always unregisters and stops the scan, even after an exception, so the scanner keeps
            // no reference to this task.
            ScannerManager.getInstance().unregisterListener(this);
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG);
        }

        finish();
    }
}
