package com.lge.lms.connectivity.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;

import com.lge.common.CLog;
import com.lge.lms.model.LmsModel;

public class P2pNetwork implements INetwork {

    private static final String TAG = "P2pNetwork";

    private Context mContext = null;
    private INetworkListener mINetworkListener = null;
    private boolean mIsP2pSupported = false;
    private WifiManager mWifiManager = null;

    private LmsModel.ConnectionState mConnectionState = LmsModel.ConnectionState.UNKNOWN;

	@Override
	public void initialize(Context context, INetworkListener networkListener) {
		if (CLog.sIsEnabled) {
	        CLog.d(TAG, "initialize context: " + context);
		}

		mContext = context;
		mINetworkListener = networkListener;
		// Without Wi-Fi Direct support, mWifiManager stays null. The receiver is still registered,
		// but getOnOffStatus then reports UNKNOWN and setOnOff does nothing.
		mIsP2pSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);

    	if (CLog.sIsEnabled) {
            CLog.d(TAG, "initialize P2P supported: " + mIsP2pSupported);
		}

    	if (mIsP2pSupported) {
            mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	}

        registerBroadcast();
	}

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "terminate");
        }

        // This must run before mContext is cleared, since unregisterBroadcast needs the context
        // and returns early without it.
        unregisterBroadcast();

        mIsP2pSupported = false;

        mWifiManager = null;

        mINetworkListener = null;
        mContext = null;
    }

    @Override
    public LmsModel.OnOffStatus getOnOffStatus() {
        LmsModel.OnOffStatus onOffStatus = LmsModel.OnOffStatus.UNKNOWN;

        if (mWifiManager == null) {
            CLog.e(TAG, "getOnOffStatus not ready");
            return onOffStatus;
        }

        // The on/off status follows the Wi-Fi radio state, not the P2P state carried in the
        // broadcast.
        int wifiState = mWifiManager.getWifiState();
        switch (wifiState) {
            case WifiManager.WIFI_STATE_ENABLED:
                onOffStatus = LmsModel.OnOffStatus.ON;
                break;
            case WifiManager.WIFI_STATE_ENABLING:
                onOffStatus = LmsModel.OnOffStatus.TURNING_ON;
                break;
            case WifiManager.WIFI_STATE_DISABLING:
                onOffStatus = LmsModel.OnOffStatus.TURNING_OFF;
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                onOffStatus = LmsModel.OnOffStatus.OFF;
                break;
            case WifiManager.WIFI_STATE_UNKNOWN:
                // fall through, which reports UNKNOWN
            default:
                break;
        }

        return onOffStatus;
    }

    @Override
    public void setOnOff(boolean onOff) {
        if (mWifiManager == null) {
            CLog.e(TAG, "setOnOff not ready");
            return;
        }

        int wifiState = mWifiManager.getWifiState();
        if (onOff) {
            // A request in the direction the radio is already in, or already moving toward, is
            // skipped.
            if (wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
                mWifiManager.setWifiEnabled(true);
            }
        } else {
            if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                mWifiManager.setWifiEnabled(false);
            }
        }
    }

    @Override
    public LmsModel.ApInfo getApInfo() {
        return null;
    }

	@Override
	public LmsModel.ConnectionState getConnectionStatus() {
		// Reflects the last state set from broadcasts; it stays UNKNOWN until the first one
		// arrives.
		return mConnectionState;
	}

	@Override
	public String getIpAddress() {
		return null;
	}

    @Override
    public String getAddress(Object[] objList) {
        return null;
    }

    @Override
    public int getNetworkId() {
        return 0;
    }

	@Override
	public int connect(Object[] objList) {
		return 0;
	}


	@Override
	public boolean disconnect(Object[] objList) {
		return false;
	}

    private void setConnectionState(LmsModel.ConnectionState state) {
    	if ( CLog.sIsEnabled ){
            CLog.d(TAG, "setConnectionState currentState: " + mConnectionState + " ,state: " + state);
    	}

        // Repeated identical states are suppressed, so the listener hears only real transitions.
        if (mConnectionState != state) {
            mConnectionState = state;
            if (mINetworkListener != null) {
            	mINetworkListener.onNetworkConnectionStatusChanged(LmsModel.NetworkType.P2P, state);
            }
        }
    }

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		private void onWifiP2pStateChangedAction(Intent intent) {
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onReceive WIFI_P2P_STATE_CHANGED_ACTION state: " + state);
            }
            
            // The listener receives the Wi-Fi on/off status from getOnOffStatus; the P2P state
            // extra read above only decides the disconnect below.
            if ( mINetworkListener != null )
                mINetworkListener.onNetworkOnOffStatusChanged(LmsModel.NetworkType.P2P, getOnOffStatus());
            
            // Only the disabled state forces DISCONNECTED; the enabled state leaves the connection
            // state as it is.
            if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
            	setConnectionState(LmsModel.ConnectionState.DISCONNECTED);
            }
        }

        private void onWifiP2pConnectionChangedAction(Intent intent) {
        	NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
        	// A broadcast without NetworkInfo leaves the connection state unchanged.
        	if (networkInfo != null) {
        		if ( CLog.sIsEnabled ) {
        			CLog.d(TAG, "onReceive WIFI_P2P_CONNECTION_CHANGED_ACTION isConnected: " + networkInfo.isConnected());
        		}

        		if (networkInfo.isConnected()) {
                    setConnectionState(LmsModel.ConnectionState.CONNECTED);
				} else {
                    setConnectionState(LmsModel.ConnectionState.DISCONNECTED);
				}
			}
        }

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = (intent != null) ? intent.getAction() : null;
			if (action == null) {
				CLog.e(TAG, "onReceive action null");
                return;
			}

			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				onWifiP2pStateChangedAction(intent);
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				onWifiP2pConnectionChangedAction(intent);
			}
		}
	};


    private void registerBroadcast() {
        if (mContext == null) {
            CLog.e(TAG, "registerBroadcast context is null");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();

        // P2P
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

        try {
            // A failed registration is only logged, and the later unregister call then throws
            // inside its own try block.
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
            // Unregistering a receiver that is not registered throws IllegalArgumentException, for
            // example on a second terminate. It is caught here.
            mContext.unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
	}

}
