package com.lge.lms.connectivity.advertiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.lge.lms.model.LmsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdvertiseManagerTest {

    @Test
    public void advertisingStartsTellsTheListenersAndStops() {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Enabled before initialize, so the manager finds a running adapter.
        shadowOf(adapter).setEnabled(true);

        AdvertiseManager manager = AdvertiseManager.getInstance();
        manager.initialize(context);
        final List<LmsModel.OnOffStatus> states = new ArrayList<LmsModel.OnOffStatus>();
        // IAdvertiseManager is an inner class, so it is created through the manager instance. Its
        // callback is package-private, which keeps this test in the same package.
        AdvertiseManager.IAdvertiseManager listener = manager.new IAdvertiseManager() {
            @Override
            void onAdvStatusChanged(LmsModel.ScanNetworkType scanNetworkType, LmsModel.OnOffStatus status) {
                states.add(status);
            }
        };
        manager.registerListener(listener);

        // A two-byte payload for BLE; idle so the start result is delivered before the check.
        manager.startAdvertise(LmsModel.ScanNetworkType.BLE, new byte[] {0x01, 0x10});
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isAdvertising(LmsModel.ScanNetworkType.BLE));

        manager.stopAdvertise(LmsModel.ScanNetworkType.BLE);
        ShadowLooper.idleMainLooper();
        assertFalse(manager.isAdvertising(LmsModel.ScanNetworkType.BLE));
        // a stop asked for by the app is not reported back
        assertEquals("[ON]", states.toString());

        manager.unregisterListener(listener);
        // Terminate resets the singleton for later tests.
        manager.terminate();
    }
}
