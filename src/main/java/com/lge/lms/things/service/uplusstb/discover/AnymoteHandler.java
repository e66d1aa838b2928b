package com.lge.lms.things.service.uplusstb.discover;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.entertailion.anymote.connection.TvDevice;
import com.entertailion.anymote.connection.TvDiscoveryService;
import com.entertailion.anymote.util.AndroidPlatform;
import com.lge.common.CLog;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Discovers set-top boxes by polling Anymote TV discovery on a dedicated looper thread and reports
 * adds and removals to the listener.
 */
public class AnymoteHandler implements IDiscover
{
    public static final String TAG = "AnymoteHandler";

    private Context mContext = null;
    private Handler mMainHandler = null;
    private Handler mWorkerHandler = null;
    private Looper mWorkerLooper = null;
    private IDiscoverListener mListener = null;
    private TvDiscoveryService mTvDiscoveryService = null;
    private boolean mIsDiscovery = false;
    private long mScanTime = -1;
    private ScannerRunnable mScannerRunnable = null;
    /**
     * Keyed by device name plus host address; the scan loop relies on this exact key format to
     * match found devices against known ones.
     */
    private Hashtable<String, StbDevice> mDeviceTable = new Hashtable<String, StbDevice>();
    private NetworkManager.INetworkManager mINetworkManager = new NetworkManager.INetworkManager()
    {
        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType networkType, LmsModel.ConnectionState connectionState)
        {
            if (networkType == LmsModel.NetworkType.WIFI && connectionState == LmsModel.ConnectionState.DISCONNECTED)
            {
                removeDevices();
            }
        }

        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType networkType, LmsModel.OnOffStatus onOffStatus)
        {
        }
    };

    private void addDevice(TvDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Duplicate check: a device already in the table is not re-added or re-announced, so
        // repeated scans produce no duplicate callbacks.
        final StbDevice oriDevice = mDeviceTable.get(device.getName() + "_" + device.getAddress().getHostAddress());
        if (oriDevice != null)
        {
            CLog.w(TAG, "addDevice already added: " + oriDevice.id);
            return;
        }

        StbDevice newDevice = new StbDevice();
        newDevice.id = device.getName() + "_" + device.getAddress().getHostAddress();
        // Every discovered device gets the same fixed display name and model name, whatever the
        // Anymote device reports.
        newDevice.name = "U+ tvG";
        newDevice.modelName = "TI320-DU";
        newDevice.ipAddress = device.getAddress().getHostAddress();
        newDevice.port = device.getPort();

        mDeviceTable.put(newDevice.id, newDevice);

        if (mListener != null)
        {
            // Listener should implement thread safe
            mListener.onDeviceAdded(newDevice);
        }
    }

    private void removeDevice(String id)
    {
        if (id == null)
        {
            return;
        }

        StbDevice target = null;
        // Only the table update is locked; the listener is called outside the lock.
        synchronized (mDeviceTable)
        {
            target = mDeviceTable.remove(id);
        }

        if (target != null)
        {
            if (mListener != null)
            {
                // Listener should implement thread safe
                mListener.onDeviceRemoved(target.id);
            }
        }
    }

    private void removeDevices()
    {
        if (CLog.sIsEnabled)
        {
            CLog.d(TAG, "removeDevices");
        }
        ArrayList<String> targets = null;
        synchronized (mDeviceTable)
        {
            // The keys are copied before clearing, so the listener is notified for every device
            // that was present, even after the table is empty.
            targets = new ArrayList<String>(mDeviceTable.keySet());
            mDeviceTable.clear();
        }

        if (mListener != null)
        {
            for (String target : targets)
            {
                // Listener should implement thread safe
                mListener.onDeviceRemoved(target);
            }
        }
    }

    @Override
    public void initialize(Context context, IDiscoverListener listener)
    {
        if (CLog.sIsEnabled)
        {
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        mListener = listener;

        // The worker handler only exists once this thread has run, so a startLocalDiscovery call
        // made before then only records its scan, which the thread posts once the handler exists.
        Thread thread = new Thread()
        {
            @Override
            public void run()
            {
                Looper.prepare();
                ScannerRunnable pending = mScannerRunnable;
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                if (pending != null && mIsDiscovery)
                {
                    mWorkerHandler.post(pending);
                }
                // Runs on the worker thread after the handler is set, so the first scan is posted;
                // with no WIFI connection it returns and no scan runs.
                startLocalDiscovery(5000);
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();

        NetworkManager.getInstance().registerListener(mINetworkManager);
    }

    @Override
    public boolean isLocalDiscovery()
    {
        return mIsDiscovery;
    }

    @Override
    public void setMainHandler(Handler handler)
    {
        mMainHandler = handler;
    }

    @Override
    public void startLocalDiscovery(long timeout)
    {
        // Discovery runs only on a connected WIFI network; otherwise the call is ignored and the
        // discovery state stays unchanged.
        if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) != LmsModel.ConnectionState.CONNECTED)
        {
            return;
        }

        if (CLog.sIsEnabled)
        {
            CLog.d(TAG, "startLocalDiscovery timeout: " + timeout + ", mIsDiscovery: " + mIsDiscovery);
        }

        if (mIsDiscovery)
        {
            if (CLog.sIsEnabled)
            {
                CLog.d(TAG, "startLocalDiscovery gap: " + (mScanTime - System.currentTimeMillis()));
            }

            // A running scan is restarted only if its remaining time is shorter than the new
            // timeout; for example, with 2000 ms left and a 5000 ms request, it restarts, but with
            // 8000 ms left the request is ignored.
            if ((mScanTime - System.currentTimeMillis()) < timeout)
            {
                if (mWorkerHandler != null && mScannerRunnable != null)
                {
                    mWorkerHandler.removeCallbacks(mScannerRunnable);
                    // exit() also clears mIsDiscovery, so the flag is set again for the new scan.
                    mScannerRunnable.exit();
                    mScannerRunnable = null;
                    mIsDiscovery = true;
                }
            }
            else
            {
                return;
            }
        }
        else
        {
            mIsDiscovery = true;
        }

        // Absolute end time used to compare remaining time on the next start request.
        mScanTime = System.currentTimeMillis() + timeout;
        mScannerRunnable = new ScannerRunnable(timeout);

        if (mWorkerHandler != null)
        {
            mWorkerHandler.post(mScannerRunnable);
        }
    }

    @Override
    public void stopLocalDiscovery()
    {
        if (CLog.sIsEnabled)
        {
            CLog.d(TAG, "stopLocalDiscovery");
        }

        if (mWorkerHandler != null && mScannerRunnable != null)
        {
            mWorkerHandler.removeCallbacks(mScannerRunnable);
            mScannerRunnable.exit();
            mScannerRunnable = null;
        }

        mIsDiscovery = false;
    }

    @Override
    public void terminate()
    {
        if (CLog.sIsEnabled)
        {
            CLog.d(TAG, "terminate");
        }

        NetworkManager.getInstance().unregisterListener(mINetworkManager);

        removeDevices();

        // Quitting the looper ends the worker thread; any pending scan is dropped with it.
        if (mWorkerHandler != null)
        {
            if (mWorkerLooper != null)
            {
                mWorkerLooper.quit();
                mWorkerLooper = null;
            }
            mWorkerHandler = null;
        }

        mIsDiscovery = false;
    }

    /**
     * One scan pass per run, repeated every 3000 ms until exit() is called or the timeout since
     * construction has passed.
     */
    private class ScannerRunnable implements Runnable
    {
        private boolean mIsExit = false;
        private long mCurrentTime = -1;
        private long mTimeout = -1;

        public ScannerRunnable(long timeout)
        {
            mTimeout = timeout;
            mCurrentTime = System.currentTimeMillis();
        }

        public void exit()
        {
            mIsExit = true;
            mIsDiscovery = false;
        }

        public void run()
        {
            try
            {
                if (CLog.sIsEnabled)
                {
                    CLog.d(TAG, "ScannerRunnable start isExit: " + mIsExit + ", timeout: " + mTimeout + ", gap: " + (System.currentTimeMillis() - mCurrentTime));
                }

                if (mIsExit)
                {
                    return;
                }

                // The timeout is measured from construction, so a timeout of 5000 ms allows
                // roughly two repeats after the first pass.
                if ((System.currentTimeMillis() - mCurrentTime) > mTimeout)
                {
                    CLog.w(TAG, "ScannerRunnable time over");
                    mIsDiscovery = false;
                    return;
                }

                ArrayList<String> removeList = new ArrayList<String>();
                // Starts by assuming every known device is gone; anything found by this scan is
                // taken off the list, and whatever remains is removed.
                ArrayList<StbDevice> curDevices = new ArrayList<StbDevice>(mDeviceTable.values());

                for (StbDevice device : curDevices)
                {
                    removeList.add(device.id);
                }

                // This call blocks the worker thread for the length of the discovery.
                List<TvDevice> tvDeviceList = TvDiscoveryService.getInstance(new AndroidPlatform(mContext.getApplicationContext())).discoverTvs();

                if (tvDeviceList != null)
                {
                    for (TvDevice device : tvDeviceList)
                    {
                        removeList.remove(device.getName() + "_" + device.getAddress().getHostAddress());
                        addDevice(device);
                    }
                }

                for (String target : removeList)
                {
                    removeDevice(target);
                }

                // This is checked again after the blocking discovery, so an exit() call made
                // during it stops the loop from being rescheduled.
                if (mIsExit)
                {
                    return;
                }

                if (mWorkerHandler != null)
                {
                    mWorkerHandler.postDelayed(this, 3000);
                }
            }
            catch (Exception e)
            {
                CLog.exception(TAG, e);
            }
        }
    }
}
