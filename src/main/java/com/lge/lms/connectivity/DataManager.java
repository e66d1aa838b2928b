package com.lge.lms.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.lge.common.CLog;
import com.lge.lms.model.LmsModel;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Process-wide singleton reporting changes in the "active" state, meaning a connected WIFI or
 * MOBILE network.
 */
public class DataManager {
    public static final String TAG = DataManager.class.getSimpleName();

    /**
     * Created eagerly; initialize must run before isActive or getActiveNetworkType return real
     * values.
     */
    private static DataManager sInstance = new DataManager();

    public interface IDataManager {
        void onDataStatusChanged(boolean isActive);
    }

    private Context mContext = null;
    /**
     * Created in initialize with the no-argument constructor, so it binds to the calling thread's
     * looper, and the listeners run there.
     */
    private Handler mHandler = null;

    // Listener collection
    private Hashtable<Integer, IDataManager> mListenerTable = new Hashtable<Integer, IDataManager>();

    // Network manager
    private ConnectivityManager mConnectivityManager = null;

    private boolean mIsActive = false;

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if(context==null || intent==null) {
                CLog.e(TAG, "onReceive null parameter");
                return;
            }

            String action = intent.getAction();
            if (action == null) {
                CLog.e(TAG, "invalid onReceive action");
                return;
            }

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                try{
                    if (mHandler != null) {
                        // The 300 ms delay applies only when the network currently reads inactive,
                        // giving a possible reconnect time to settle before reporting loss; a
                        // transition to active is checked at once.
                        long delay = 0;
                        if (!isActive()) {
                            delay = 300;
                        }

                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                boolean isActive = isActive();
                                // Only real transitions reach listeners; repeated broadcasts with
                                // the same state are ignored.
                                if (mIsActive == isActive) {
                                    return;
                                }
                                mIsActive = isActive;

                                if (CLog.sIsEnabled) CLog.d(TAG, "onReceive CONNECTIVITY_ACTION isActive: " + isActive);

                                // Listeners are called while the table lock is held, so
                                // registering or unregistering from inside a callback on another
                                // thread blocks until the loop ends.
                                synchronized(mListenerTable) {
                                    for (IDataManager listener : new ArrayList<IDataManager>(mListenerTable.values())) {
                                        listener.onDataStatusChanged(isActive);
                                    }
                                }
                            }
                        }, delay);
                    }
                }catch(Exception e){
                    CLog.exception(TAG, e);
                }
            }
        }
    };

    private  DataManager() {
    }

    public static DataManager getInstance() {
        return sInstance;
    }

    /**
     * Collapses platform network types: WiMAX and Ethernet count as WIFI, DUN as MOBILE; dummy,
     * HIPRI and unlisted types stay UNKNOWN.
     */
    private LmsModel.NetworkType getNetworkType(int type) {
        LmsModel.NetworkType ret = LmsModel.NetworkType.UNKNOWN;
        switch(type) {
        case ConnectivityManager.TYPE_WIFI:
            ret = LmsModel.NetworkType.WIFI;
            break;
        case ConnectivityManager.TYPE_MOBILE:
            ret = LmsModel.NetworkType.MOBILE;
            break;
        case ConnectivityManager.TYPE_WIMAX:
            ret = LmsModel.NetworkType.WIFI;
            break;
        case ConnectivityManager.TYPE_BLUETOOTH:
            ret = LmsModel.NetworkType.BT;
            break;
        case ConnectivityManager.TYPE_DUMMY:
            break;
        case ConnectivityManager.TYPE_ETHERNET:
            ret = LmsModel.NetworkType.WIFI;
            break;
        case ConnectivityManager.TYPE_MOBILE_DUN:
            ret = LmsModel.NetworkType.MOBILE;
            break;
        case ConnectivityManager.TYPE_MOBILE_HIPRI:
            break;
        default:
            break;
        }
        return ret;
    }


    /**
     * Register broadcast
     */
    private void registerBroadcast() {
        if (mContext == null) {
            CLog.e(TAG, "registerBroadcast context is null");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Unregister broadcast
     */
    private void unregisterBroadcast() {
        if (mContext == null) {
            CLog.e(TAG, "unregisterBroadcast context is null");
            return;
        }

        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    /**
     * Get the type of the active network
     * @return the active network type, or UNKNOWN
     */
    public LmsModel.NetworkType getActiveNetworkType() {
        if (mConnectivityManager == null) {
            CLog.w(TAG, "isActive not ready");
            return LmsModel.NetworkType.UNKNOWN;
        }

        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();

        if (networkInfo != null) {
            // Reports the type even when the network is not connected, unlike isActive.
            return getNetworkType(networkInfo.getType());
        }

        return LmsModel.NetworkType.UNKNOWN;
    }

    /**
     * Initialize data manager
     * @param context Application context
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);

        mContext = context;
        mHandler = new Handler();

        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        registerBroadcast();
    }

    /**
     * Check the network active status
     * @return true if the network is active
     */
    public boolean isActive() {
        if (mConnectivityManager == null) {
            CLog.w(TAG, "isActive not ready");
            return false;
        }

        boolean isActive = false;
        try{
            NetworkInfo activeInfo = mConnectivityManager.getActiveNetworkInfo();

            if (activeInfo != null && activeInfo.isConnected()) {
                // Only WIFI and MOBILE count as active, so a connected Ethernet, Bluetooth or VPN
                // network yields false.
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI || activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    isActive = true;
                }
            }
        }catch(Exception e){
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "isActive: " + isActive);

        return isActive;
    }

    /**
     * Register a listener
     * @param listener
     */
    public void registerListener(IDataManager listener) {
        if (listener==null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerListener: " + listener.hashCode());

        synchronized (mListenerTable) {
            // Listeners are keyed by hashCode, so two listeners with equal hash codes replace each
            // other and registering twice keeps one entry.
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    /**
     * Terminate data manager
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        unregisterBroadcast();

        // mHandler is kept, so a posted check may still run after terminate; it then finds
        // isActive false and may report a change.
        mConnectivityManager = null;
        mContext = null;
    }

    /**
     * Unregister a listener
     * @param listener
     */
    public void unregisterListener(IDataManager listener) {
        if (listener==null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterListener: " + listener.hashCode());

        synchronized (mListenerTable) {
            // Removal is by hashCode, so any object with the same hash code removes the registered
            // listener.
            if (mListenerTable.remove(listener.hashCode()) == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }
}
