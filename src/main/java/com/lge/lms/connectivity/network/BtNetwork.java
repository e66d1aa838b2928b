package com.lge.lms.connectivity.network;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lge.common.CLog;
import com.lge.lms.database.SettingsDb;
import com.lge.lms.model.LmsModel;

public class BtNetwork implements INetwork {

    public static final String TAG = BtNetwork.class.getSimpleName();

    private static final String KEY_MAC_ADDRESS = TAG + ".macAddress";

    private Context mContext = null;
    private INetworkListener mINetworkListener = null;
    private ConnectivityManager mConnectivityManager = null;
    private BluetoothAdapter mBtAdapter = null;

    /**
     * One receiver handles both connectivity and adapter state broadcasts; it is registered in
     * initialize and unregistered in terminate.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        private void onActionStateChanged(Intent intent) {
            // The reported state is only logged; listeners get the adapter's live on/off status,
            // which may already differ from the broadcast state.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if (CLog.sIsEnabled) CLog.d(TAG, "onReceive ACTION_STATE_CHANGED state: " + state);
            if (mINetworkListener != null) mINetworkListener.onNetworkOnOffStatusChanged(LmsModel.NetworkType.BT, getOnOffStatus());
        }

        private void onConnectivityAction(Intent intent) {
            // The intent extras are not read; the current active network is queried instead, so
            // only a Bluetooth network that is active at that moment produces an event.
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                if (networkInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                    // An unavailable Bluetooth network reports nothing, and a non-Bluetooth or
                    // absent active network reports nothing either, so a switch away from
                    // Bluetooth is never signalled as DISCONNECTED here.
                    if (networkInfo.isAvailable()) {
                        if (!networkInfo.isConnected()) {
                            if (mINetworkListener != null) mINetworkListener.onNetworkConnectionStatusChanged(LmsModel.NetworkType.BT, LmsModel.ConnectionState.DISCONNECTED);
                        } else {
                            if (mINetworkListener != null) mINetworkListener.onNetworkConnectionStatusChanged(LmsModel.NetworkType.BT, LmsModel.ConnectionState.CONNECTED);
                        }
                    }
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ((context != null) && (intent != null)) {
                final String action = intent.getAction();
                if (action == null) {
                    CLog.e(TAG, "invalid onReceive action");
                    return;
                }

                // A connectivity broadcast that arrives after terminate has cleared the
                // connectivity manager is ignored rather than dereferencing null.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) && (mConnectivityManager != null)) {
                    onConnectivityAction(intent);
                } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    onActionStateChanged(intent);
                }
            } else {
                CLog.e(TAG, "onReceive null parameter");
            }
        }
    };

    public BtNetwork() {
    }

    private void registerBroadcast() {
        if (mContext == null) {
            CLog.e(TAG, "registerBroadcast context is null");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        // Registering or unregistering twice, or unregistering a receiver never registered,
        // throws; the exception is logged so initialize and terminate can be called out of order.
        try {
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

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
     * Bluetooth connections are not driven by this class; connect always returns 0 and disconnect
     * always false.
     */
    @Override
    public int connect(Object[] args) {
        CLog.w(TAG, "connect not supported");
        return 0;
    }

    @Override
    public boolean disconnect(Object[] args) {
        CLog.w(TAG, "disconnect not supported");
        return false;
    }

    @Override
    public String getAddress(Object[] args) {
        // The address is generated once and persisted under a per-class key, so later calls and
        // restarts return the same value instead of the hardware address.
        String macAddress = SettingsDb.getString(mContext, KEY_MAC_ADDRESS, null);
        if (macAddress == null) {
            macAddress = NetworkUtil.getOrCreateRandomizedMacAddress();
            SettingsDb.setStringValue(mContext, KEY_MAC_ADDRESS, macAddress);
        }
        return macAddress;
    }

    @Override
    public LmsModel.ApInfo getApInfo() {
        return null;
    }

    @Override
    public LmsModel.ConnectionState getConnectionStatus() {
        return null;
    }

    @Override
    public int getNetworkId() {
        return 0;
    }

    @Override
    public String getIpAddress() {
        return null;
    }

    @Override
    public LmsModel.OnOffStatus getOnOffStatus() {
        // UNKNOWN covers both a device without Bluetooth and use before initialize or after
        // terminate.
        if (mBtAdapter == null) {
            CLog.e(TAG, "getOnOffStatus not ready");
            return LmsModel.OnOffStatus.UNKNOWN;
        }

        boolean isEnabled = mBtAdapter.isEnabled();
        return isEnabled ? LmsModel.OnOffStatus.ON : LmsModel.OnOffStatus.OFF;
    }

    @Override
    public void initialize(Context context, INetworkListener listener) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
        mContext = context;
        mINetworkListener = listener;

        // Context must be non-null here; a null context throws before the receiver is registered.
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null adapter is kept so every adapter call is skipped on devices without Bluetooth,
        // while connectivity broadcasts are still received.
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null) {
            if (CLog.sIsEnabled) CLog.d(TAG, "bluetooth not supported");
        }

        registerBroadcast();
    }

    @Override
    public void setOnOff(boolean isEnable) {
        if (mBtAdapter == null) {
            CLog.e(TAG, "setEnabled not ready");
            return;
        }

        boolean isEnabled = mBtAdapter.isEnabled();
        // enable or disable is requested only when the state differs; the call is asynchronous and
        // the change arrives later as a state broadcast.
        if (isEnabled != isEnable) {
            if (isEnable) {
                mBtAdapter.enable();
            } else {
                mBtAdapter.disable();
            }
        }
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        // The receiver is unregistered before the context is cleared, because unregistering needs
        // the context.
        unregisterBroadcast();
        mContext = null;
        mINetworkListener = null;
        mConnectivityManager = null;
        mBtAdapter = null;
    }
}
