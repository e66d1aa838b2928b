package com.lge.lms.connectivity.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.lms.model.LmsModel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class NetworkManager {

    public static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Created eagerly, so all three network objects exist from class load, before initialize
     * supplies a context.
     */
    private static NetworkManager sInstance = new NetworkManager();

    private Context mContext = null;
    private Handler mHandler = null;
    private Looper mLooper = null;
    /**
     * Listeners are keyed by hashCode, so two listeners with equal hash codes replace each other
     * and registering the same one twice keeps a single entry.
     */
    private Hashtable<Integer, INetworkManager> mListenerTable = new Hashtable<Integer, INetworkManager>();
    private Hashtable<LmsModel.NetworkType, INetwork> mNetworkTable = new Hashtable<LmsModel.NetworkType, INetwork>();

    private INetworkListener mINetworkListener = new INetworkListener() {

        @Override
        public void onNetworkConnectionStatusChanged(LmsModel.NetworkType networkType, LmsModel.ConnectionState connectionState) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onNetworkConnectionStatusChanged" + " networkType: " + networkType + ", connectionState: " + connectionState);
            // Listeners are called while holding the table lock, so a listener that registers or
            // unregisters from another thread during the callback blocks until dispatch ends; from
            // the same thread the lock is reentrant and the loop runs over a copy of the values.
            synchronized (mListenerTable) {
                for (INetworkManager listener : new ArrayList<INetworkManager>(mListenerTable.values())) {
                    listener.onNetworkConnectionStatusChanged(networkType, connectionState);
                }
            }
        }

        @Override
        public void onNetworkOnOffStatusChanged(LmsModel.NetworkType networkType, LmsModel.OnOffStatus onOffStatus) {
            if (CLog.sIsEnabled) CLog.d(TAG, "onNetworkOnOffStatusChanged" + " networkType: " + networkType + ", onOffStatus: " + onOffStatus);
            synchronized (mListenerTable) {
                for (INetworkManager listener : new ArrayList<INetworkManager>(mListenerTable.values())) {
                    listener.onNetworkOnOffStatusChanged(networkType, onOffStatus);
                }
            }
        }
    };

    public interface INetworkManager {
        void onNetworkConnectionStatusChanged(LmsModel.NetworkType networkType, LmsModel.ConnectionState connectionState);
        void onNetworkOnOffStatusChanged(LmsModel.NetworkType networkType, LmsModel.OnOffStatus onOffStatus);
    }

    public static NetworkManager getInstance() {
        return sInstance;
    }

    private NetworkManager() {
        initServiceTable();
    }

    private void initServiceTable() {
        mNetworkTable.put(LmsModel.NetworkType.WIFI, new WifiNetwork());
        mNetworkTable.put(LmsModel.NetworkType.BT, new BtNetwork());
        mNetworkTable.put(LmsModel.NetworkType.P2P, new P2pNetwork());
    }

    /**
     * Returns -1 for an unknown type or when the network throws, distinct from BtNetwork's 0 for
     * unsupported.
     */
    public int connect(LmsModel.NetworkType networkType, Object... args) {
        if (CLog.sIsEnabled) CLog.d(TAG, "connect networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            try {
                return iNetwork.connect(args);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        return -1;
    }

    public boolean disconnect(LmsModel.NetworkType networkType, Object... args) {
        if (CLog.sIsEnabled) CLog.d(TAG, "disconnect networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            try {
                return iNetwork.disconnect(args);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        return false;
    }

    /**
     * Unlike connect, disconnect and setOnOff, the getters do not catch exceptions from the
     * network, so they reach the caller.
     */
    public String getAddress(LmsModel.NetworkType networkType, Object... args) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getAddress networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            return iNetwork.getAddress(args);
        }
        return null;
    }

    public LmsModel.ApInfo getApInfo(LmsModel.NetworkType networkType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getApInfo networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            return iNetwork.getApInfo();
        }
        return null;
    }

    public LmsModel.ConnectionState getConnectionStatus(LmsModel.NetworkType networkType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getConnectionStatus networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            return iNetwork.getConnectionStatus();
        }
        // A missing network gives UNKNOWN, but a present one may still return null, as BtNetwork
        // does.
        return LmsModel.ConnectionState.UNKNOWN;
    }

    public String getIpAddress(LmsModel.NetworkType networkType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getIpAddress networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            return iNetwork.getIpAddress();
        }
        return null;
    }

    public INetwork getNetwork(LmsModel.NetworkType networkType) {
        return mNetworkTable.get(networkType);
    }

    public int getNetworkId(LmsModel.NetworkType networkType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getNetworkId networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            return iNetwork.getNetworkId();
        }
        return -1;
    }

    public LmsModel.OnOffStatus getOnOffStatus(LmsModel.NetworkType networkType) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getOnOffStatus networkType: " + networkType);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            return iNetwork.getOnOffStatus();
        }
        return LmsModel.OnOffStatus.UNKNOWN;
    }

    /**
     * The same shared listener is handed to every network so all events fan out to the registered
     * INetworkManager listeners.
     */
    public void initialize(Context context) {
        if (CLog.sIsEnabled) CLog.d(TAG, "initialize context: " + context);
        mContext = context;

        for (Map.Entry<LmsModel.NetworkType, INetwork> entry : mNetworkTable.entrySet()) {
            INetwork iNetwork = entry.getValue();
            iNetwork.initialize(context, mINetworkListener);
        }
    }

    /**
     * These Wi-Fi-only helpers cast directly; the table always maps WIFI to a WifiNetwork, so
     * changing that mapping breaks the cast.
     */
    public boolean is24Ghz() {
        WifiNetwork wifiNetwork = (WifiNetwork) getNetwork(LmsModel.NetworkType.WIFI);
        if (wifiNetwork != null) {
            return wifiNetwork.is24Ghz();
        }
        return false;
    }

    public void registerListener(INetworkManager listener) {
        if (listener == null) {
            CLog.w(TAG, "registerListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "registerListener: " + listener.hashCode());
        synchronized (mListenerTable) {
            mListenerTable.put(listener.hashCode(), listener);
        }
    }

    public void removeNetwork(int networkId) {
        WifiNetwork wifiNetwork = (WifiNetwork) getNetwork(LmsModel.NetworkType.WIFI);
        if (wifiNetwork != null) {
            wifiNetwork.removeNetwork(networkId);
        }
    }

    public void setOnOff(LmsModel.NetworkType networkType, boolean isOn) {
        if (CLog.sIsEnabled) CLog.d(TAG, "getIpAddress networkType: " + networkType + ", isOn: " + isOn);
        INetwork iNetwork = getNetwork(networkType);
        if (iNetwork != null) {
            try {
                iNetwork.setOnOff(isOn);
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
    }

    /**
     * terminates network.
     */
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");
        // Networks are terminated but kept in the table, so initialize can be called again on the
        // same instance.
        for (INetwork iNetwork : mNetworkTable.values()) {
            iNetwork.terminate();
        }
        mContext = null;
    }

    public void unregisterListener(INetworkManager listener) {
        if (listener == null) {
            CLog.e(TAG, "unregisterListener null parameter");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterListener: " + listener.hashCode());
        synchronized (mListenerTable) {
            // Removal is by hashCode, so a different listener with the same hash code removes the
            // registered one.
            INetworkManager removeValue = mListenerTable.remove(listener.hashCode());
            if (removeValue == null) {
                CLog.w(TAG, "unregisterListener invalid listener: " + listener.hashCode());
            }
        }
    }

    public void wakeOnLan(String macAddress, String broadcastAddress) {
        WifiNetwork wifiNetwork = (WifiNetwork) getNetwork(LmsModel.NetworkType.WIFI);
        if (wifiNetwork != null) {
            wifiNetwork.wakeOnLan(macAddress, broadcastAddress);
        }
    }

    /**
     * -1 means no Wi-Fi network object; other results come from WifiNetwork.
     */
    public int getNetworkId(String ssid) {
        WifiNetwork wifiNetwork = (WifiNetwork) getNetwork(LmsModel.NetworkType.WIFI);
        if (wifiNetwork != null) {
            return wifiNetwork.getNetworkId(ssid);
        }
        return -1;
    }
}
