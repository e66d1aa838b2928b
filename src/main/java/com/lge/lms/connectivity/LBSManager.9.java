package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.os.Process;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantLock;

public class LBSManager {

    public static final String TAG = LBSManager.class.getSimpleName();
    /**
     * The device, prepare and runnable tables are all keyed by the BLE address.
     */
    private Hashtable<String, LBSDevice> mDeviceTable = new Hashtable<String, LBSDevice>();
    private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<String, PrepareInfo>();
    private Hashtable<String, RunnableEx> mRunnableExTable = new Hashtable<String, RunnableEx>();
    private ReentrantLock mConnectLock = new ReentrantLock();

    public class LBSDevice {
        public String id = null;                    // ble address
        public String name = null;                  // ble name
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

    private interface RunnableEx extends Runnable {
        public int getPriority();
        public long getStartTimeMillis();

        public boolean isExit();
        public void exit();
    }

    /**
     * Prepares one BLE device by address. It either accepts the device as already prepared, or
     * connects over GATT to register and prepare it. New devices are then added to the table and
     * announced, and known ones are updated.
     */
    private class Prepare implements RunnableEx {
        private final String mTAG;
        private final String mId;
        private final ScanRecord mScanRecord;
        private boolean mIsExit = false;
        private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {

        };

        public Prepare(String id, ScanRecord scanRecord) {
            mTAG = TAG;
            mId = id;
            mScanRecord = scanRecord;
        }

        @Override
        public void run() {
            // Without an id and a scan record nothing is done, and the tables are not touched.
            if (mId != null && mScanRecord != null) {
                if (isExit()) {
                    return;
                }

                long startTime = System.currentTimeMillis();
                if (CLog.sIsEnabled) {
                    CLog.d(mTAG, "Prepare start id: " + mId);
                }

                BluetoothGatt gatt = null;
                try {
                    // get
                    LBSDevice lbsDevice = mDeviceTable.get(mId);
                    boolean isNew = false;
                    if (lbsDevice == null) {
                        lbsDevice = new LBSDevice();
                        isNew = true;
                    }

                    // check and get lbsDevice
                    lbsDevice.id = mId;

                    // advertising, manufacturer id 196 (0x00C4)
                    byte[] lgeManufactureData = mScanRecord.getManufacturerSpecificData(196);
                    // The advertising info is rebuilt from the newest scan record on every run,
                    // including runs for known devices.
                    lbsDevice.advertisingInfo = BleModel.LeccpRegistInfo.LeccpAdvertisingInfo.create(lgeManufactureData);

                    // name
                    lbsDevice.name = TextUtils.isEmpty(lbsDevice.name) ? mScanRecord.getDeviceName() : lbsDevice.name;

                    // scanner
                    BluetoothDevice bluetoothDevice = (BluetoothDevice)ScannerManager.getInstance().getScanInfo(
                            LmsModel.ScanNetworkType.BLE, mId);
                    if (bluetoothDevice == null) {
                        CLog.w(mTAG, "Prepare bluetoothDevice not founded");
                        return;
                    }

                    lbsDevice.bluetoothDevice = bluetoothDevice;

                    // An already prepared device skips the GATT connection entirely. On this path
                    // preparedTime is not set, even for a new device.
                    if (checkPrepared(lbsDevice)) {
                        if (CLog.sIsEnabled) {
                            String advStr = (lbsDevice.advertisingInfo != null) ?
                                    CUtil.byteArrayToString(lbsDevice.advertisingInfo.getBytes()) : null;
                            CLog.d(TAG, "Prepare device prepared: " + lbsDevice.name + ", advInfo: " + advStr);
                        }

                        // success
                        if (isNew) {
                            mDeviceTable.put(lbsDevice.id, lbsDevice);
                            addDevice(lbsDevice);
                        } else {
                            updateDevice(lbsDevice);
                        }

                        return;
                    }

                    // Cancellation is checked before each GATT step, so exit() stops the work at
                    // the next step boundary. It does not interrupt a step that is already
                    // running.
                    if (isExit()) {
                        return;
                    }

                    // connect gatt
                    mLBSGattCallback.mThread = Thread.currentThread();
                    mLBSGattCallback.mAddress = mId;
                    gatt = connectGatt(bluetoothDevice, mLBSGattCallback);
                    // If the first connect fails, the device is looked up again and the connect is
                    // tried once more. A second failure ends the run.
                    if (gatt == null) {
                        bluetoothDevice = findDevice(lbsDevice);
                        if (bluetoothDevice == null) {
                            CLog.w(mTAG, "Prepare findDevice fail device: " + lbsDevice.name);
                            return;
                        }

                        gatt = connectGatt(bluetoothDevice, mLBSGattCallback);
                        if (gatt == null) {
                            CLog.w(mTAG, "Prepare connect retry fail device: " + lbsDevice.name);
                            return;
                        }
                    }

                    if (isExit()) {
                        return;
                    }

                    // service
                    BluetoothGattService service = loadService(gatt, mLBSGattCallback);
                    if (service == null) {
                        CLog.w(mTAG, "Prepare loadService fail device: " + lbsDevice.name);
                        return;
                    }

                    if (isExit()) {
                        return;
                    }

                    // register action
                    if (doRegistrationAction(gatt, service, mLBSGattCallback) == false) {
                        CLog.e(mTAG, "Prepare registration fail device: " + lbsDevice.name);
                        return;
                    }

                    if (isExit()) {
                        return;
                    }

                    // action
                    if (doPrepare(gatt, service, lbsDevice, mLBSGattCallback) == false) {
                        CLog.w(mTAG, "Prepare connect fail device: " + lbsDevice.name);
                        return;
                    }

                    // success
                    if (isNew) {
                        // preparedTime is set only here, for a device that is new and was prepared
                        // over GATT. An updated device keeps its earlier value.
                        lbsDevice.preparedTime = System.currentTimeMillis();
                        mDeviceTable.put(mId, lbsDevice);
                        addDevice(lbsDevice);
                    } else {
                        updateDevice(lbsDevice);
                    }

                } catch (Exception e) {
                    CLog.exception(mTAG, e);
                } finally {
                    // The id leaves the prepare table on every exit path, whether it succeeded,
                    // failed, threw or was cancelled. This lets a later scan queue a fresh prepare
                    // for the same address.
                    synchronized (mBlePrepareTable) {
                        mBlePrepareTable.remove(mId);
                    }

                    // Only the first cleanup path disconnects, so the GATT link is never
                    // disconnected twice. The connect lock is held through the 200 ms sleep, so a
                    // connectGatt that also takes this lock cannot start on a link that is still
                    // closing.
                    if (gatt != null && mLBSGattCallback.mIsCalledDisconnect == false) {
                        mLBSGattCallback.mIsCalledDisconnect = true;
                        try {
                            mConnectLock.lock();
                            gatt.disconnect();
                            Thread.sleep(200L);
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        } finally {
                            mConnectLock.unlock();
                        }
                    }

                    // This runs at the end of every prepare, whatever the result was.
                    addSameDeviceCheckInfo(mId);

                    // exit() has already removed this id from the runnable table. The entry is
                    // removed here only when the run finished without being cancelled.
                    if (mIsExit == false) {
                        mRunnableExTable.remove(mId);
                    }

                    if (CLog.sIsEnabled) {
                        CLog.d(mTAG, "Prepare end id: " + mId + ", delay: " + (System.currentTimeMillis() - startTime));
                    }
                }

            } else {
                CLog.e(mTAG, "Prepare null variable mId: " + mId + ", mScanRecord: " + mScanRecord);
            }
        }

        @Override
        public int getPriority() {
            return Process.THREAD_PRIORITY_BACKGROUND;
        }

        @Override
        public long getStartTimeMillis() {
            return System.currentTimeMillis();
        }

        @Override
        public boolean isExit() {
            return mIsExit;
        }

        @Override
        public void exit() {
            mIsExit = true;
            if (TextUtils.isEmpty(mId) == false) {
                mRunnableExTable.remove(mId);
            }
        }
    }

}
