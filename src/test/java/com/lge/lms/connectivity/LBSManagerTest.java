package com.lge.lms.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.database.LmsProvider;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.util.MatchDataManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LBSManagerTest {

    /** no LG data; a TV (type 1) with no module; a TV whose DLNA module (0) is on */
    private static final byte[] NO_LG_DATA = {};
    private static final byte[] TV = {0x05, (byte) 0xFF, (byte) 0xC4, 0x00, 0x05, 0x10};
    private static final byte[] TV_WITH_DLNA = {0x06, (byte) 0xFF, (byte) 0xC4, 0x00, 0x05, 0x11, 0x01};

    /** flags, the LECCP service UUID, LG's manufacturer data and the TV's address */
    private static ScanRecord scanRecord(byte[] lg, int lastAddressByte) {
        // Each AD structure starts with its length, which counts the type byte and the data; the
        // LG data goes between head and address.
        byte[] head = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xB9, (byte) 0xFE};
        // The address is written least significant byte first: lastAddressByte 0x01 gives device
        // id aa:bb:cc:dd:ee:01.
        byte[] address = {0x07, 0x1B, (byte) lastAddressByte, (byte) 0xEE, (byte) 0xDD, (byte) 0xCC, (byte) 0xBB, (byte) 0xAA};
        // With TV the record is 7 + 6 + 8 = 21 bytes; with NO_LG_DATA it is 15.
        byte[] record = new byte[head.length + lg.length + address.length];
        System.arraycopy(head, 0, record, 0, head.length);
        System.arraycopy(lg, 0, record, head.length, lg.length);
        System.arraycopy(address, 0, record, head.length + lg.length, address.length);
        return ScanRecord.parseFromBytes(record);
    }

    private BluetoothAdapter mAdapter;
    /**
     * Added devices pass through a blocking queue, so the test can wait for a callback that may
     * come on another thread.
     */
    private final LinkedBlockingQueue<LBSManager.LBSDevice> mAdded = new LinkedBlockingQueue<LBSManager.LBSDevice>();

    private ScanCallback startScanning() {
        Context context = RuntimeEnvironment.getApplication();
        mAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(mAdapter).setEnabled(true);
        // the managers are singletons: drop what an earlier test left running on its own adapter
        LBSManager.getInstance().terminate();
        ScannerManager.getInstance().terminate();
        MatchDataManager.getInstance().terminate();
        // Initialized only after all terminates, so each singleton starts from fresh state on this
        // test's adapter.
        LmsProvider.initUri(context);
        MatchDataManager.getInstance().initialize(context);
        ScannerManager.getInstance().initialize(context);
        LBSManager.getInstance().initialize(context);
        LBSManager.getInstance().registerListener(new LBSManager.ILBSManager() {
            @Override public void onAddDevice(LBSManager.LBSDevice lbsDevice) { mAdded.add(lbsDevice); }
            @Override public void onRemoveDevice(String macAddr) { }
            @Override public void onUpdateDevice(LBSManager.LBSDevice lbsDevice) { }
            @Override public void onNearDevice(LBSManager.LBSDevice lbsDevice) { }
        });

        // 60000 ms keeps the scan running for the whole test.
        ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, "test", 60000);
        assertTrue(ScannerManager.getInstance().isScanning(LmsModel.ScanNetworkType.BLE));
        // The callback Robolectric recorded for this scan; feeding it results stands in for the
        // radio.
        return shadowOf(mAdapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
    }

    @After
    public void tearDown() {
        LBSManager.getInstance().terminate();
        ScannerManager.getInstance().terminate();
    }

    @Test
    public void aRecognisedTvScanBecomesADeviceOthersAreIgnored() throws Exception {
        ScanCallback callback = startScanning();

        // a LECCP advertiser without LG's manufacturer data is not a TV
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(mAdapter.getRemoteDevice("11:22:33:44:55:02"), scanRecord(NO_LG_DATA, 0x02), -50, 0));
        // so is a TV too far away (weaker than -85 dBm)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(mAdapter.getRemoteDevice("11:22:33:44:55:03"), scanRecord(TV, 0x03), -90, 0));
        // Only this result passes both checks: LG data is present, and -50 dBm is stronger than
        // -85.
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                new ScanResult(mAdapter.getRemoteDevice("11:22:33:44:55:01"), scanRecord(TV, 0x01), -50, 0));

        // poll returns null if no device is added within 5 seconds.
        LBSManager.LBSDevice device = mAdded.poll(5, TimeUnit.SECONDS);
        // The id is the advertised address, not the Bluetooth address asserted below.
        assertEquals("aa:bb:cc:dd:ee:01", device.id);
        // The update id read from the TV's advertised data is 5.
        assertEquals(5, device.advertisingInfo.getUpdateId());
        assertEquals("11:22:33:44:55:01", device.bluetoothDevice.getAddress());
        // Exactly one device is kept; the two rejected advertisers are not stored under their ids.
        assertEquals(1, LBSManager.getInstance().getDevices().size());
        assertNull(LBSManager.getInstance().getDevice("aa:bb:cc:dd:ee:02"));
        assertNull(LBSManager.getInstance().getDevice("aa:bb:cc:dd:ee:03"));
    }
}
