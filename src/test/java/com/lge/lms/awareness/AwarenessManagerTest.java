package com.lge.lms.awareness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.content.Context;

import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.database.LmsProvider;
import com.lge.lms.external.util.ActivityManager;
import com.lge.lms.model.LmsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AwarenessManagerTest {

    @Test
    public void screenUnlockHomeApAndResumedAppsReachTheListener() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // The provider URI and the network and activity managers are set up before the awareness
        // manager that uses them.
        LmsProvider.initUri(context);
        NetworkManager.getInstance().initialize(context);
        ActivityManager.getInstance().initialize(context, context);
        AwarenessManager manager = AwarenessManager.getInstance();
        manager.initialize(context);
        Thread.sleep(300); // the listener thread starts
        // Wi-Fi starts disconnected: the network singletons keep the last state of an earlier test
        wifi(context, NetworkInfo.State.DISCONNECTED);

        // Events arrive on the listener thread, so each one is awaited through a latch instead of
        // being checked directly.
        final CountDownLatch screen = new CountDownLatch(1);
        final CountDownLatch unlock = new CountDownLatch(1);
        final CountDownLatch resumed = new CountDownLatch(1);
        final CountDownLatch myAp = new CountDownLatch(1);
        // Written on the listener thread as [0] BSSID and [1] status name. It is read only after
        // myAp is released, and the latch orders those writes before the reads.
        final String[] ap = new String[2];
        AwarenessListener listener = new AwarenessListener() {
            @Override public void onScreenStateChanged() { screen.countDown(); }
            @Override public void onUnlock() { unlock.countDown(); }
            @Override public void onIsInterestPackageResumed(boolean isResumed) { if (isResumed) resumed.countDown(); }
            @Override public void onMyApStateChanged(String ssid, String bssid, LmsModel.InOutStatus status) {
                ap[0] = bssid;
                ap[1] = String.valueOf(status);
                myAp.countDown();
            }
        };
        manager.registerListener(listener);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        context.sendBroadcast(new Intent("android.intent.action.USER_PRESENT"));
        // Broadcasts are handled on the main looper; idle it before waiting on the latches.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.await(5, TimeUnit.SECONDS));
        assertTrue(unlock.await(5, TimeUnit.SECONDS));

        // one of the watched packages comes to the front
        manager.setPackageTrigger(Arrays.asList("com.other.app", context.getPackageName()));
        // Any activity of this app counts, since its own package is in the trigger list.
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(resumed.await(5, TimeUnit.SECONDS));
        assertTrue(manager.isInterestedPackageResumed());

        // the phone joins a registered home AP
        manager.addMyAp("00:11:22:33:44:55", "tv1");
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wifiInfo).setBSSID("00:11:22:33:44:55");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // Connection info is set first, so the BSSID is in place when the CONNECTED broadcast is
        // handled.
        wifi(context, NetworkInfo.State.CONNECTED);
        assertTrue(myAp.await(5, TimeUnit.SECONDS));
        assertEquals("00:11:22:33:44:55", ap[0]);
        assertEquals("IN", ap[1]);

        // Everything set up above is stopped again, so the next test starts the singletons afresh.
        manager.unregisterListener(listener);
        manager.terminate();
        ActivityManager.getInstance().terminate();
        NetworkManager.getInstance().terminate();
    }

    /**
     * Detailed state follows the given state. Idling means the broadcast is handled before
     * returning.
     */
    private static void wifi(Context context, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }
}
