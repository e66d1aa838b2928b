package com.lge.lms.connectivity.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.lge.common.CBuild;
import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.database.SettingsDb;
import com.lge.lms.external.connectivity.network.HomeAPInfo;
import com.lge.lms.model.LmsModel;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

public class WifiNetwork implements INetwork {
    public static final String TAG = "WifiNetwork";
    private static final String KEY_MAC_ADDRESS = TAG + ".macAddress";

    private Context mContext = null;
    private INetworkListener mINetworkListener = null;
    private WifiManager mWifiManager = null;
    private LmsModel.ConnectionState mConnectionState = LmsModel.ConnectionState.UNKNOWN;

    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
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

            try {
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                    onNetworkStateChangedAction(intent);
                } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    onWifiStateChangedAction(intent);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }

        private void onNetworkStateChangedAction(Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if(networkInfo != null){
                if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    return;
                }

                String ssid = null;
                if (mWifiManager != null) {
                    WifiInfo info = mWifiManager.getConnectionInfo();
                    if (info != null) {
                        ssid = info.getSSID();
                    }
                }

                if (CLog.sIsEnabled){
                    CLog.d(TAG, "onNetworkStateChangedAction: " + networkInfo.getState() + ", ssid: " + ssid);
                }

                LmsModel.ConnectionState state = getConnectionStatusFromNetworkInfo(networkInfo);
                // UNKNOWN states are ignored, so the current state is kept. Listeners hear only
                // about real changes.
                if (state == null || state == LmsModel.ConnectionState.UNKNOWN) {
                    return;
                }

                if (mConnectionState != state) {
                    mConnectionState = state;

                    if (mINetworkListener != null) {
                        mINetworkListener.onNetworkConnectionStatusChanged(LmsModel.NetworkType.WIFI, state);
                    }
                }
            }
        }

        private void onWifiStateChangedAction(Intent intent) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onWifiStateChangedAction state: " + state);
            }

            if(mINetworkListener != null){
                mINetworkListener.onNetworkOnOffStatusChanged(LmsModel.NetworkType.WIFI, getOnOffStatus());
            }
        }
    };

    private InetAddress getBroadcastAddress() {
        try
        {
            WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = wifiMgr.getDhcpInfo();
            if (dhcp != null)
            {
                int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
                byte[] quads = new byte[4];
                for (int index = 0; index < 4; index++)
                {
                    // The lowest byte of the int is the first octet, so shifting by index*8 puts
                    // the octets in network order.
                    quads[index] = (byte) ((broadcast >> index * 8) & 0xFF);
                }
                return InetAddress.getByAddress(quads);
            }
        }
        catch (Exception e)
        {
            CLog.exception(TAG, e);
        }
        return null;
    }

    private LmsModel.ConnectionState getConnectionStatusFromNetworkInfo(NetworkInfo networkInfo) {
        LmsModel.ConnectionState state = LmsModel.ConnectionState.UNKNOWN;

        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            NetworkInfo.State stateInt = networkInfo.getState();
            if (stateInt == NetworkInfo.State.DISCONNECTED) {
                state = LmsModel.ConnectionState.DISCONNECTED;
            } else if (stateInt == NetworkInfo.State.CONNECTING) {
                state = LmsModel.ConnectionState.CONNECTING;
            } else if (stateInt == NetworkInfo.State.CONNECTED || stateInt == NetworkInfo.State.SUSPENDED) {
                state = LmsModel.ConnectionState.CONNECTED;
            } else if (stateInt == NetworkInfo.State.DISCONNECTING) {
                state = LmsModel.ConnectionState.DISCONNECTING;
            }
        }

        return state;
    }

    private String getMacAddressFromArp(String ipAddress) {
        BufferedReader reader = null;
        String macAddress = null;

        try {
            reader = new BufferedReader(new FileReader("/proc/net/arp"));

            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (line.startsWith(ipAddress + " ")) {
                    // /proc/net/arp columns are IP, HW type, flags and HW address, so index 3 is
                    // the MAC.
                    String[] items = line.split(" +");
                    if (items.length >= 4) {
                        macAddress = items[3];
                        // Rows with an incomplete MAC fail this pattern, and the scan continues to
                        // the next line.
                        if (macAddress.matches("..:..:..:..:..:..")) {
                            return macAddress;
                        }
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
            }
        }

        return null;
    }

    public static boolean is24Ghz(ScanResult res) {
        if(res == null) {
            return false;
        }

        int freq = res.frequency;
        // This range covers the 2.4 GHz channels, which are given in MHz.
        if (freq > 2400 && freq < 2500) {
            return true;
        } else {
            return false;
        }
    }

    private WifiConfiguration makeWifiConfig(LmsModel.ApInfo apInfo) {
        if (apInfo == null || apInfo.getSsid() == null) {
            CLog.e(TAG, "makeWifiConfig invalid argument info: " + apInfo);
            return null;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeWifiConfig ssid: " + apInfo.getSsid() +
                        ", security: " + apInfo.getSecurity() +
                        ", hiddenSsid: " + apInfo.getHiddenSsid());
        }

        WifiConfiguration config = new WifiConfiguration();
        // WifiManager expects a plain-text SSID wrapped in double quotes.
        config.SSID = "\"" + apInfo.getSsid() + "\"";
        config.hiddenSSID = apInfo.getHiddenSsid();

        String password = apInfo.getPsk();
        // Security codes used here are 0 for open, 1 for WEP, and 2 or 4 for WPA-PSK. Code 3 and
        // any other value return null.
        if(apInfo.getSecurity() == 2 || apInfo.getSecurity() == 4) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            if (password != null && password.length() > 0) {
                // 64 hex characters are a raw PSK and are passed unquoted. Any other text is a
                // passphrase and must be quoted.
                if (password.matches("[0-9A-Fa-f]{64}")) {
                    config.preSharedKey = password;
                } else {
                    config.preSharedKey = "\"" + password + "\"";
                }
            }
        } else if(apInfo.getSecurity() == 1) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            if(password != null && password.length() > 0) {
                // 10, 26 or 58 hex digits are raw WEP keys and are passed unquoted. Anything else
                // is treated as an ASCII key and quoted.
                if ((password.length() == 10 || password.length() == 26 || password.length() == 58) &&
                        password.matches("[0-9A-Fa-f]*")) {
                    config.wepKeys[0] = password;
                } else {
                    config.wepKeys[0] = "\"" + password + "\"";
                }
            }
        } else if(apInfo.getSecurity() == 0) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            CLog.w(TAG, "makeWifiConfig not support");
            return null;
        }

        return config;
    }

    private void registerBroadcast(){
        if(mContext == null){
            CLog.e(TAG, "registerBroadcast context is null");
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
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

    @Override
    public int connect(Object[] params) {
        if(mWifiManager == null) {
            CLog.e(TAG, "connect not ready");
            return -1;
        }

        if(params == null) {
            CLog.e(TAG, "connect invalid parameter");
            return -1;
        }

        // The params layout depends on params[0]. If it is true, params[1] is an Integer network
        // id. If it is false, params[1] is an ApInfo and params[2] may be a Boolean disconnection
        // flag. In both cases params[2] may instead be an Integer id to remove. A missing or
        // wrongly typed element throws here.
        boolean existingNetwork = (Boolean)params[0];
        int netId = -1;
        LmsModel.ApInfo apInfo = null;
        boolean disconnection = false;
        boolean isEnabled = false;

        if(existingNetwork) {
            netId = (Integer)params[1];
        } else {
            apInfo = (LmsModel.ApInfo)params[1];
            if (params.length > 2 && params[2] instanceof Boolean) {
                disconnection = (Boolean)params[2];
            }
        }

        // This only runs when params[2] is an Integer, so it never clashes with the Boolean
        // disconnection flag above.
        if(params.length > 2 && params[2] instanceof Integer) {
            int removeId = (int)params[2];
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "connect remove networkId: " + removeId);
            }
            mWifiManager.removeNetwork(removeId);
        }

        // Reuse a saved configuration whose quoted SSID matches. The last match in the list wins.
        // The lookup is skipped when the disconnection flag is set, so a fresh configuration is
        // always added in that case.
        if (!existingNetwork && !disconnection) {
            List<WifiConfiguration> wiList = mWifiManager.getConfiguredNetworks();
            if (wiList != null) {
                for (WifiConfiguration wifiInfo : wiList) {
                    // A saved entry with a null SSID would throw here.
                    if (wifiInfo.SSID.equals("\""+apInfo.getSsid()+"\"")) {
                        netId = wifiInfo.networkId;
                    }
                }
            }
        }

        if (netId < 0) {
            if(!existingNetwork) {
                WifiConfiguration wifiConfig = makeWifiConfig(apInfo);
                if (wifiConfig == null) {
                    CLog.e(TAG, "connect wifiConfiguration fail");
                    return -1;
                }

                netId = mWifiManager.addNetwork(wifiConfig);
            }
        }

        // For an existing network the given id is passed on as-is. Only newly added networks are
        // checked for a failed addNetwork.
        if (!existingNetwork && netId < 0) {
            CLog.e(TAG, "connect invalid netId: " + netId);
            return -1;
        }

        // The second argument disables all other networks. If enabling fails, the id is removed,
        // even when it was a saved network found above or one passed in by the caller.
        isEnabled = mWifiManager.enableNetwork(netId, true);
        if (!isEnabled) {
            CLog.e(TAG, "connect fail enableNetwork netId: " + netId);
            mWifiManager.removeNetwork(netId);
            return -1;
        }
        // This persists the enabled network only after enableNetwork has succeeded.
        mWifiManager.saveConfiguration();

        return netId;
    }

    @Override
    public boolean disconnect(Object[] params) {
        if (mWifiManager == null) {
            CLog.e(TAG, "disconnect not ready");
            return false;
        }

        int removeId = -1;
        if (params != null && params.length >= 1) {
            removeId = (int)params[0];
        }

        // Id 0 is never removed here, because only ids above zero pass this check.
        if (removeId > 0) {
            mWifiManager.removeNetwork(removeId);
        }

        mWifiManager.disconnect();
        return true;
    }

    @Override
    public String getAddress(Object[] params) {
        if (mWifiManager == null) {
            CLog.e(TAG, "getAddress not ready");
            return null;
        }

        // With an IP argument, the peer's MAC is read from the ARP table. Without one, the
        // randomized MAC stored in settings is returned.
        if (params != null && params.length > 0) {
            return getAddress((String) params[0]);
        }

        String address = SettingsDb.getString(mContext, KEY_MAC_ADDRESS, null);
        // The randomized address is created once and kept, so later calls return the same value.
        if (address == null) {
            address = NetworkUtil.getOrCreateRandomizedMacAddress();
            SettingsDb.setStringValue(mContext, KEY_MAC_ADDRESS, address);
        }

        return address;
    }

    @Override
    public LmsModel.ApInfo getApInfo() {
        if (mWifiManager == null) {
            CLog.e(TAG, "getApInfo not ready");
            return null;
        }

        try {
            // On this vendor's builds, the stored home AP info is tried first, using three lookups
            // in turn. The first one that returns a result is used.
            if (CBuild.isLGE()) {
                HomeAPInfo homeApInfo = com.lge.lms.external.connectivity.network.WifiNetwork.getHomeAPInfoBase64withPKCS5(mContext);
                if (homeApInfo == null) {
                    homeApInfo = com.lge.lms.external.connectivity.network.WifiNetwork.getHomeAPInfoBase64(mContext);
                }
                if (homeApInfo == null) {
                    homeApInfo = com.lge.lms.external.connectivity.network.WifiNetwork.getHomeAPInfo(mContext);
                }

                if (homeApInfo != null) {
                    int security = 0;
                    // The security code is derived in the same order as makeWifiConfig uses:
                    // WPA_PSK gives 2, EAP or 802.1X gives 3, and a password alone gives 1.
                    if (homeApInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                        security = 2;
                    } else if (homeApInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                            || homeApInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                        security = 3;
                    } else if (!TextUtils.isEmpty(homeApInfo.password)) {
                        security = 1;
                    }

                    String ssid = homeApInfo.SSID;
                    if (ssid != null && ssid.startsWith("\"")) {
                        // Surrounding quotes are stripped. This assumes a value that starts with a
                        // quote also ends with one.
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }

                    String psk = homeApInfo.password;
                    if (psk != null && psk.startsWith("\"")) {
                        psk = psk.substring(1, psk.length() - 1);
                    }

                    String bssid = null;
                    boolean hiddenSsid = false;
                    WifiInfo connectedInfo = mWifiManager.getConnectionInfo();
                    if (connectedInfo != null) {
                        bssid = connectedInfo.getBSSID();
                        hiddenSsid = connectedInfo.getHiddenSSID();
                    }

                    // A network can be marked hidden either in the connection info or in its saved
                    // configuration.
                    if (!hiddenSsid) {
						List<WifiConfiguration> wiList = mWifiManager.getConfiguredNetworks();
                        if (wiList != null) {
                            for (WifiConfiguration wifiInfo : wiList) {
                                if (wifiInfo.SSID != null && wifiInfo.SSID.equals("\"" + ssid + "\"")) {
                                    hiddenSsid = wifiInfo.hiddenSSID;
                                    break;
                                }
                            }
                        }
                    }

                    LmsModel.ApInfo apInfo = new LmsModel.ApInfo(ssid, bssid, psk, security);
                    apInfo.setHiddenSsid(hiddenSsid);
                    return apInfo;
                }
            }

            // -1 means the security type could not be determined from either the saved
            // configurations or the scan results.
            int security = -1;
            boolean hiddenSsid = false;

            WifiInfo connectedInfo = mWifiManager.getConnectionInfo();
            if (connectedInfo == null) {
                return null;
            }

            String ssid = connectedInfo.getSSID();
            if (ssid != null && ssid.startsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }

            // This placeholder is reported when the SSID cannot be read, so no AP info is
            // returned.
            if (ssid != null && ssid.equals("<unknown ssid>")) {
                return null;
            }

            hiddenSsid = connectedInfo.getHiddenSSID();

            List<WifiConfiguration> wiList = mWifiManager.getConfiguredNetworks();
            if (wiList != null && !wiList.isEmpty()) {
                for (WifiConfiguration wifiInfo : wiList) {
                    if (wifiInfo.SSID != null && wifiInfo.SSID.equals("\"" + ssid + "\"")) {
                        hiddenSsid = wifiInfo.hiddenSSID;

                        if (wifiInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)) {
                            security = 2;
                        } else if (wifiInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
                            || wifiInfo.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
                            security = 3;
                        } else {
                            // Without WPA or EAP key management, a non-empty preSharedKey is
                            // counted as WEP (1), otherwise the network is open (0).
                            security = TextUtils.isEmpty(wifiInfo.preSharedKey) ? 0 : 1;
                        }

                        break;
                    }
                }
            } else {
                List<ScanResult> scanList = mWifiManager.getScanResults();
                if (scanList != null) {
                    for (ScanResult res : scanList) {
                        if (!TextUtils.isEmpty(res.SSID) && res.SSID.equals(ssid)) {
                            security = LmsModel.ApInfo.getSecurity(res);
                            break;
                        }
                    }
                }
            }

            // The password is always null on this path.
            LmsModel.ApInfo apInfo = new LmsModel.ApInfo(ssid, connectedInfo.getBSSID(), null, security);
            apInfo.setHiddenSsid(hiddenSsid);
            return apInfo;
        } catch (Exception e) {
            CLog.exception(TAG, e);
            return null;
        }
    }

    @Override
    public LmsModel.ConnectionState getConnectionStatus() {
        return mConnectionState;
    }

    @Override
    public String getIpAddress() {
        if (mWifiManager == null) {
            CLog.e(TAG, "getIpAddress not ready");
            return null;
        }

        WifiInfo connectedInfo = mWifiManager.getConnectionInfo();
        if (connectedInfo != null) {
            int ipAddress = connectedInfo.getIpAddress();
            if (ipAddress != -1 && ipAddress != 0) {
                return NetworkUtil.ntoa(ipAddress);
            }
        }

        return null;
    }

    public int getNetworkId(String ssid) {
        if (mWifiManager == null) {
            CLog.e(TAG, "getNetworkId not ready");
            return -1;
        }

        List<WifiConfiguration> wiList = mWifiManager.getConfiguredNetworks();
        if (wiList == null) {
            return -1;
        }

        for (WifiConfiguration wifiInfo : wiList) {
            // Quotes are removed on both sides so that quoted and unquoted SSIDs compare equal. A
            // null ssid throws here.
            if (wifiInfo.SSID != null && ssid.replace("\"", "").equals(wifiInfo.SSID.replace("\"", ""))) {
                return wifiInfo.networkId;
            }
        }

        return -1;
    }

    @Override
    public LmsModel.OnOffStatus getOnOffStatus() {
        if(mWifiManager == null) {
            CLog.e(TAG, "setOnOff not ready");
            return LmsModel.OnOffStatus.UNKNOWN;
        }

        LmsModel.OnOffStatus onOff = LmsModel.OnOffStatus.UNKNOWN;
        switch (mWifiManager.getWifiState())
        {
            case WifiManager.WIFI_STATE_ENABLING :
                onOff = LmsModel.OnOffStatus.TURNING_ON;
                break;
            case WifiManager.WIFI_STATE_ENABLED :
                onOff = LmsModel.OnOffStatus.ON;
                break;
            case WifiManager.WIFI_STATE_DISABLING :
                onOff = LmsModel.OnOffStatus.TURNING_OFF;
                break;
            case WifiManager.WIFI_STATE_DISABLED :
                onOff = LmsModel.OnOffStatus.OFF;
                break;
        }
        return onOff;
    }

    @Override
    public void initialize(Context context, INetworkListener listener) {
        if(CLog.sIsEnabled){
            CLog.d(TAG, "initialize context: " + context);
        }

        mContext = context;
        mINetworkListener = listener;

        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        registerBroadcast();
    }

    public void removeNetwork(int netId) {
        if (mWifiManager == null) {
            CLog.e(TAG, "removeNetwork not ready");
            return;
        }

        mWifiManager.removeNetwork(netId);
    }

    @Override
    public void setOnOff(boolean onOff) {
        if(mWifiManager == null) {
            CLog.e(TAG, "setOnOff not ready");
            return;
        }

        int wifiState = mWifiManager.getWifiState();
        if(onOff) {
            // The wifi state is only toggled when the requested state differs, and transitions
            // already in progress count as done.
            if(wifiState != WifiManager.WIFI_STATE_ENABLED && wifiState != WifiManager.WIFI_STATE_ENABLING) {
                mWifiManager.setWifiEnabled(true);
            }
        } else {
            if(wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
                mWifiManager.setWifiEnabled(false);
            }
        }
    }

    @Override
    public void terminate() {
        if(CLog.sIsEnabled){
            CLog.d(TAG, "terminate");
        }

        unregisterBroadcast();

        // The manager is cleared last, so later calls take their "not ready" paths.
        mWifiManager = null;
        mINetworkListener = null;
        mContext = null;
    }

    public void wakeOnLan(String ipAddress, String macAddress) {
        if (ipAddress == null || macAddress == null) {
            CLog.e(TAG, "wakeOnLan invalid parameter");
            return;
        }

        // The packet is only sent while the last reported wifi state is CONNECTED. That state is
        // updated only by the broadcast receiver.
        if(!LmsModel.ConnectionState.CONNECTED.equals(mConnectionState)) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "wakeOnLan wifi not connected");
            }
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "wakeOnLan ipAddress: " + ipAddress + ", macAddress: " + macAddress);
        }

        byte [] macBytes = CUtil.getBytesFromMacAddress(macAddress.toUpperCase());
        if (macBytes == null) {
            return;
        }

        // The magic packet is 6 bytes of 0xFF followed by the MAC repeated 16 times. For a 6-byte
        // MAC that is 6 + 96 = 102 bytes.
        byte [] bytes = new byte[6 + 16 * macBytes.length];
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte)0xff;
        }
        // Each step copies one whole MAC, so the 16 copies fill the buffer exactly to its end.
        for (int i = 6; i < bytes.length; i += macBytes.length) {
            System.arraycopy(macBytes, 0, bytes, i, macBytes.length);
        }

        // send packet three times
        DatagramSocket socket = null;
        try {
            InetAddress address = getBroadcastAddress();
            // Port 9 is the discard port usually used for Wake-on-LAN. If the broadcast address is
            // null, building or sending the packet throws, and the catch below only logs it.
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, address, 9);
            socket = new DatagramSocket();
            socket.send(packet);
            socket.send(packet);
            socket.send(packet);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    public boolean is24Ghz() {
        // WifiInfo.getFrequency needs API level 21.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "disconnect not supported sdk: " + Build.VERSION.SDK_INT);
            return false;
        }

        if (mWifiManager == null) {
            CLog.e(TAG, "disconnect not ready");
            return false;
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null) {
            int freq = info.getFrequency();
            if (freq > 2400 && freq < 2500) {
                return true;
            }
        }

        return false;
    }

    public String getAddress(String ipAddress) {
        String macAddress = getMacAddressFromArp(ipAddress);
        if (macAddress == null) {
            try {
                // The ping can populate the ARP cache, so the table is read once more afterwards.
                if (InetAddress.getByName(ipAddress).isReachable(100)) {
                    macAddress = getMacAddressFromArp(ipAddress);
                }
            } catch (Exception e) {
                CLog.exception(TAG, e);
            }
        }
        return macAddress;
    }

    @Override
    public int getNetworkId() {
        if (mWifiManager == null) {
            CLog.e(TAG, "getNetworkId not ready");
            return -1;
        }

        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info != null) {
            return info.getNetworkId();
        }

        // -2 means no connection info, which is kept apart from -1 for "not ready".
        return -2;
    }
}
