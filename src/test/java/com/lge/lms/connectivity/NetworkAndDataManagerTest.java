package com.lge.lms.connectivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.model.LmsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkAndDataManagerTest {

    @Test
    public void networkChangesReachTheNetworkListeners() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<String>();
        NetworkManager.getInstance().initialize(context);
        // start from a known Wi-Fi state: not connected
        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, disconnected));
        ShadowLooper.idleMainLooper();
        // Registered after the reset, so the starting DISCONNECTED state is not recorded.
        NetworkManager.INetworkManager listener = new NetworkManager.INetworkManager() {
            @Override
            public void onNetworkConnectionStatusChanged(LmsModel.NetworkType type, LmsModel.ConnectionState state) {
                events.add(type + " " + state);
            }

            @Override
            public void onNetworkOnOffStatusChanged(LmsModel.NetworkType type, LmsModel.OnOffStatus status) {
                events.add(type + " " + status);
            }
        };
        NetworkManager.getInstance().registerListener(listener);

        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The adapter state is set to match the broadcast, so both agree that BT is OFF.
        shadowOf(adapter).setEnabled(false);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The WIFI_STATE_CHANGED broadcast below is what delivers WIFI ON to the listener.
        NetworkManager.getInstance().setOnOff(LmsModel.NetworkType.WIFI, true);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // the same state again is not reported twice
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        // One idle handles all three broadcasts, in send order.
        ShadowLooper.idleMainLooper();

        assertEquals(true, wifiManager.isWifiEnabled());
        // Each change appears once, in delivery order; the repeated CONNECTED adds nothing.
        assertEquals("[BT OFF, WIFI ON, WIFI CONNECTED]", events.toString());
        assertEquals(LmsModel.ConnectionState.CONNECTED, NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI));

        NetworkManager.getInstance().unregisterListener(listener);
        // Unregister and terminate, so the singleton keeps no listener or state for other tests.
        NetworkManager.getInstance().terminate();
    }

    @Test
    public void mobileDataStateChangesReachTheDataListeners() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network at start, so the first CONNECTIVITY_ACTION is a change to active.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        final List<Boolean> states = new ArrayList<Boolean>();
        // Initialized after clearing the network, so the manager starts from the inactive state.
        DataManager.getInstance().initialize(context);
        DataManager.IDataManager listener = new DataManager.IDataManager() {
            @Override
            public void onDataStatusChanged(boolean isActive) {
                states.add(isActive);
            }
        };
        DataManager.getInstance().registerListener(listener);

        // An active, connected mobile network is reported as true.
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // an active network that is still up reports nothing new
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Also advances the looper clock by one second, so work posted with a delay of up to that
        // long runs too.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);

        // One true and one false: the repeated broadcast reported nothing.
        assertEquals("[true, false]", states.toString());
        DataManager.getInstance().unregisterListener(listener);
        DataManager.getInstance().terminate();
    }
}
