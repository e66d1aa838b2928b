package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import com.lge.common.CLog;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import java.util.List;
import java.util.UUID;

/**
 * The LBSManager class manages a connection with connectivity that has LBS
 * profile and communications between two of them using GATT.
 */
public class LBSManager {
    public static final String TAG;

    public interface ILBSConnection {
        void onConnected(boolean connected);
        void onNotify(UUID uuid, byte[] value);
    }

    public interface IReadData {
        void onResult(UUID uuid, boolean success, int status, Object data);
        void onFinish(boolean success);
    }

    /**
     * Work item for the request queue; carries its creation time and priority so callers can order
     * and expire requests, and an exit flag for cancellation.
     */
    private interface RunnableEx extends Runnable{
        long getStartTimeMillis();
        int getPriority();
        boolean isExit();
        void exit();
    }

    /**
     * State gathered about one LBS-capable device. The string fields start empty rather than null,
     * and preparedTime is -1 until set.
     */
    public class LBSDevice {
        public String id = null;
        public String name = null;
        public BleModel.LeccpRegistInfo.LeccpAdvertisingInfo advertisingInfo = null;
        public BluetoothDevice bluetoothDevice = null;

        public String p2pAddress = "";
        public String wifiApSsid = "";
        public String upnpUuid = "";
        public String tempKey = "";
        public int[] pairCodes = null;
        public boolean isNear = false;
        public NearInfo nearInfo = new NearInfo();
        public LmsModel.ApInfo apInfo = null;
        public String mode = null;
        public String deviceInfo = null;

        public long preparedTime = -1;
    }

    /**
     * Request that connects to a device; the constructor always turns connection mode on.
     */
    private class ActionRequest implements RunnableEx {
        private final LBSDevice mDevice;
        private final long mStartTimeMillis;
        private ILBSConnection mConnectionCallback;
        private boolean mConnectionMode = false;
        private final String mTAG;

        public void setConnectionListener( ILBSConnection l) {
            mConnectionCallback = l;
        };

        ActionRequest(LBSDevice device, ILBSConnection cl) {
            mDevice = device;
            mConnectionCallback = cl;
            mStartTimeMillis = System.currentTimeMillis();
            mTAG = LBSManager.TAG + "_" + (mDevice != null ? mDevice.id : "");
            mConnectionMode = true;
        }

        @Override
        public int getPriority() {
            // Fixed priority for connection requests.
            return 100;
        }

        private class ActionResult {
            public boolean result;
            public Object data;
        }
    }

    /**
     * Request that finds a device by BLE scan and reads the listed characteristics from it,
     * reporting each through IReadData.
     */
    private class ReadData implements RunnableEx {
        /**
         * Used both as the scan duration and as the longest wait for a matching result.
         */
        private static final long TIME_OUT_FIND_BLE_DEVICE = 5000; // 5s

        private final LBSDevice mDevice;
        private final List<UUID> mUuids;
        private final IReadData mCallback;
        private final long mStartTimeMillis;
        private final String mTAG;
        private boolean mIsExit = false;
        private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {
        };

        private class ReadDataResult {
            public boolean result;
            public Object data;
        }

        private ScannerManager.IScannerManager mIFindDeviceListener = new ScannerManager.IScannerManager() {
            @Override
            public void onAddedScanInfo(LmsModel.ScanNetworkType type, String id, Object serviceInfo) {
                if (id == null || serviceInfo == null || type != LmsModel.ScanNetworkType.BLE) {
                    return;
                }

                try {
                    final ScanResult scanResult = (ScanResult) serviceInfo;

                    // Only a BLE result whose id matches the device id, ignoring case, wakes the
                    // waiter, and only while a thread is waiting.
                    if (mDevice.id != null && mDevice.id.equalsIgnoreCase(id) && mWaitDeviceThread != null) {
                        mWaitDevice = scanResult.getDevice();

                        synchronized (mWaitDeviceThread) {
                            try {
                                mWaitDeviceThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage());

                    return;
                }
            }

            @Override
            public void onUpdatedScanInfo(LmsModel.ScanNetworkType type, String id, Object serviceInfo) {
                if (id == null || serviceInfo == null || type != LmsModel.ScanNetworkType.BLE) {
                    return;
                }

                try {
                    final ScanResult scanResult = (ScanResult) serviceInfo;

                    // Same matching rule as onAddedScanInfo, so a device already known to the
                    // scanner still wakes the waiter when its entry is updated.
                    if (mDevice.id != null && mDevice.id.equalsIgnoreCase(id) && mWaitDeviceThread != null) {
                        mWaitDevice = scanResult.getDevice();

                        synchronized (mWaitDeviceThread) {
                            try {
                                mWaitDeviceThread.notifyAll();
                            } catch (Exception e) {
                                CLog.h(TAG, e);
                            }
                        }
                    }
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage());

                    return;
                }
            }

            @Override
            public void onRemovedScanInfo(LmsModel.ScanNetworkType type, String id) {
            }

            @Override
            public void onScanStatusChanged(LmsModel.ScanNetworkType type, LmsModel.OnOffStatus status) {
            }
        };

        private BluetoothDevice mWaitDevice = null;
        private Thread mWaitDeviceThread = null;

        ReadData(LBSDevice device, List<UUID> uuids, IReadData callback) {
            mDevice = device;
            mUuids = uuids;
            mCallback = callback;
            mStartTimeMillis = System.currentTimeMillis();
            mTAG = LBSManager.TAG + "_" + (mDevice != null ? mDevice.id : "");
        }

        /**
         * Blocks the calling thread up to TIME_OUT_FIND_BLE_DEVICE while scanning for mDevice.
         */
        private BluetoothDevice findDevice() {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "ReadData findDevice device: " + mDevice.name);
            }

            try {
                // Scan for the device and wait until it is found or the timeout passes.
                ScannerManager.getInstance().registerListener(mIFindDeviceListener);
                ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, TIME_OUT_FIND_BLE_DEVICE);
                // Cleared after startScan so a stale device from an earlier call is never
                // returned; a result arriving between startScan and this line is overwritten.
                mWaitDevice = null;

                // The waiting thread is published as the monitor before waiting so the scan
                // listener can find it and notifyAll on it; a device found before this point is
                // lost and the wait runs the full timeout.
                synchronized (mWaitDeviceThread = Thread.currentThread()) {
                    try {
                        mWaitDeviceThread.wait(TIME_OUT_FIND_BLE_DEVICE);
                    } catch (InterruptedException e) {
                        CLog.exception(mTAG, e);
                    }
                }

                // Cleared so later scan callbacks stop notifying a thread that is no longer
                // waiting.
                mWaitDeviceThread = null;
            } finally {
                ScannerManager.getInstance().unregisterListener(mIFindDeviceListener);
            }

            // Null when the wait timed out or was interrupted without a matching scan result.
            return mWaitDevice;
        }

        /**
         * Reads one supported characteristic and decodes it; result.data is a String for mode and
         * an ApInfo for the Wi-Fi AP characteristics.
         */
        private ReadDataResult readCharacteristic(UUID uuid, BluetoothGatt gatt, BluetoothGattService service) {
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "ReadData readCharacteristic device: " + mDevice.name + ", uuid: " + uuid);
            }

            final ReadDataResult result = new ReadDataResult();
            result.result = false;

            // Only the mode and the two Wi-Fi AP characteristics are supported; any other UUID
            // returns a result with result false and no data.
            if (BleModel.BleCharacteristic.UUID_LECCP_MODE.equals(uuid)) {
                final BluetoothGattCharacteristic modeCharacteristic = service.getCharacteristic(uuid);

                if (modeCharacteristic == null) {
                    CLog.w(mTAG, "ReadData readCharacteristic modeCharacteristic is null");
                } else {
                    final byte[] data = readByteCharacteristic(gatt, modeCharacteristic, mLBSGattCallback);

                    if (data != null) {
                        result.result = true;
                        // Decoded with the platform default charset.
                        result.data = new String(data);

                        if (CLog.sIsEnabled) {
                            CLog.d(mTAG, "ReadData readCharacteristic mode: " + result.data);
                        }
                    }
                }
            } else if (BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO.equals(uuid) || BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO2.equals(uuid)) {
                BluetoothGattCharacteristic characteristic = null;

                // Only the WIFI_AP_INFO2 request looks up its own characteristic; a WIFI_AP_INFO
                // request leaves this null and takes the older path below. An INFO2 request whose
                // characteristic is absent also falls back to that path.
                if (BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO2.equals(uuid)) {
                    characteristic = service.getCharacteristic(uuid);
                }

                if (characteristic != null) {
                    final byte[] data = readByteCharacteristic(gatt, characteristic, mLBSGattCallback);
                    BleModel.BleData.WiFiSyncData2 wifiSyncData2 = null;

                    if (data != null) {
                        wifiSyncData2 = new BleModel.BleData.WiFiSyncData2((byte) 0, null, null, null, false);
                        // The decryption key is derived from the device id and the requested UUID,
                        // so INFO2 data uses a key distinct from the older characteristic.
                        wifiSyncData2.setEncryptKey(LmsModelUtil.makeKey(mDevice.id, uuid));
                        wifiSyncData2.setApInfo(data);

                        // A null SSID counts as a failed read, and result stays false even though
                        // bytes were received.
                        if (wifiSyncData2.getSsid() != null) {
                            // Any security string other than the four known ones maps to -1, for
                            // example "SAE" gives -1.
                            int authType = 0; // 0 : none, 1 : WEP, 2 : PSK, 3 : EAP, -1 : unknown

                            if ("NONE".equals(wifiSyncData2.getSecurityType())) {
                                authType = 0;
                            } else if ("PSK".equals(wifiSyncData2.getSecurityType())) {
                                authType = 2;
                            } else if ("WEP".equals(wifiSyncData2.getSecurityType())) {
                                authType = 1;
                            } else if ("EAP".equals(wifiSyncData2.getSecurityType())) {
                                authType = 3;
                            } else {
                                authType = -1;
                            }

                            result.result = true;
                            final LmsModel.ApInfo apInfo = new LmsModel.ApInfo(wifiSyncData2.getSsid(), null, wifiSyncData2.getPsk(), authType);
                            apInfo.setHiddenSsid(wifiSyncData2.isHidden());
                            result.data = apInfo;

                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "ReadData device apInfo2: " + wifiSyncData2.getSsid());
                            }
                        }
                    }
                } else {
                    final BluetoothGattCharacteristic wifiApInfoCharacteristic = service.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO);

                    if (wifiApInfoCharacteristic == null) {
                        CLog.w(TAG, "ReadData wifi ap info characteristic is null");
                    } else {
                        final byte[] data = readByteCharacteristic(gatt, wifiApInfoCharacteristic, mLBSGattCallback);

                        if (data != null) {
                            final BleModel.BleData.WiFiSyncData wifiSyncData = new BleModel.BleData.WiFiSyncData((byte) 0, null, null);
                            wifiSyncData.setEncryptKey(LmsModelUtil.makeKey(mDevice.id, BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO));
                            wifiSyncData.setApInfo(data);

                            if (wifiSyncData.getSsid() != null) {
                                result.result = true;
                                // The older characteristic carries no security type, so the auth
                                // type is always -1, unknown.
                                result.data = new LmsModel.ApInfo(wifiSyncData.getSsid(), null, wifiSyncData.getPsk(), -1);

                                if (CLog.sIsEnabled) {
                                    CLog.d(TAG, "ReadData device apInfo: " + wifiSyncData.getSsid());
                                }
                            }
                        }
                    }
                }
            } else {
                CLog.w(mTAG, "ReadData readCharacteristic not supported");
            }

            return result;
        }

        @Override
        public long getStartTimeMillis() {
            return mStartTimeMillis;
        }

        @Override
        public boolean isExit() {
            return mIsExit;
        }

        @Override
        public void exit() {
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "ReadData exit");
            }

            // Set before interrupting so the interrupted reader can see that the request was
            // exited rather than failed.
            mIsExit = true;

            // The waiting thread is read once into a local so that one reference is held while
            // locking it.
            final Thread waitingThread = mLBSGattCallback.mThread;
            if (waitingThread != null) {
                synchronized (waitingThread) {
                    try {
                        mLBSGattCallback.mThread.interrupt();
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    }
                }
            }
        }
    }

}
