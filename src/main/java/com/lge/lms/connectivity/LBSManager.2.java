package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * Tracks BLE scan results that carry the LECCP service and keeps per-device state keyed by id.
 * Listeners are told about added, removed, near and updated devices.
 */
public class LBSManager {
    public static final String TAG;

    /**
     * A task that can be stopped with exit(). mRunnableExTable holds at most one per device id.
     */
    private interface RunnableEx extends Runnable {
        boolean isExit();

        long getStartTimeMillis();

        int getPriority();

        void exit();
    }

    public static class Action {
        public byte actionId = -1;
        public byte subActionId = -1;
        public byte[] actionData = null;
        public byte[] actionData2 = null;
    }

    /**
     * Per-id throttle state for preparing a device. retryCount counts attempts for the current
     * updateId and restarts at 0 when the updateId changes.
     */
    public class PrepareInfo {
        public long retryCount = 0;
        public long updatedTime = -1;
        public int updateId = -1;
    }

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

    public interface ILBSManager {
        void onAddDevice(LBSDevice newDevice);

        void onRemoveDevice(String id);

        void onNearDevice(LBSDevice nearDevice);

        void onUpdateDevice(LBSDevice updateDevice);
    }

    public interface IActionRequest {
        void onResult(LBSManager.Action request, boolean success, int result1, Object result2);

        void onFinish(boolean done);
    }

    private ExecutorService mThreadPool = null;

    private Hashtable<Integer, ILBSManager> mListenerTable = new Hashtable<Integer, ILBSManager>();
    private Hashtable<String, LBSDevice> mDeviceTable = new Hashtable<String, LBSDevice>();
    private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<String, PrepareInfo>();

    private byte[] mRegistrationData = null;

    private Hashtable<String, RunnableEx> mRunnableExTable = new Hashtable<String, RunnableEx>();

    /**
     * Decides whether a scan with this updateId needs a new prepare. Within 2000 ms of the last
     * prepare for the id it always answers false, so repeated scans do not start new work. After
     * that, a new updateId for a device not yet in the table answers true.
     */
    private boolean isChangedScanRecord(String id, int updateId) {
        if (id == null) {
            return false;
        }

        PrepareInfo info = mBlePrepareTable.get(id);
        LBSDevice device = mDeviceTable.get(id);

        if (info != null) {
            // If the updateId is new but the device already exists, neither branch returns.
            // Control falls through to the check against the device's advertisingInfo below.
            if (System.currentTimeMillis() - info.updatedTime > 2000) {
                if (info.updateId != updateId) {
                    if (device == null) {
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "isChangedScanRecord prepare updateId: " + updateId + " => " + updateId);
                        }

                        return true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        if (device == null) {
            return true;
        }

        if (device.advertisingInfo == null || device.advertisingInfo.getUpdateId() != updateId) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isChangedScanRecord device: " + device.name + ", updateId: " + (device.advertisingInfo != null ? device.advertisingInfo.getUpdateId() : "unknown") + " -> " + updateId);
            }
            // This writes the new updateId into the stored advertisingInfo. So a second call with
            // the same updateId returns false.
            if (device.advertisingInfo != null) {
                device.advertisingInfo.setUpdateId((byte) updateId);
            }

            return true;
        }

        return false;
    }

    /**
     * Both the manufacturer data under id 196 and the LECCP service UUID must be present. A record
     * with only one of them is rejected.
     */
    private boolean isLbsScanRecord(ScanRecord record) {
        // 196: LG manufacturer id
        if (record.getManufacturerSpecificData(196) == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isLbsScanRecord BleManufacture.LG is null");
            }

            return false;
        }

        List<ParcelUuid> serviceUuids = record.getServiceUuids();
        if (serviceUuids == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "isLbsScanRecord serviceUuids is null");
            }

            return false;
        }

        for (ParcelUuid uuid : serviceUuids) {
            if (BleModel.BleService.UUID_LECCP_SERVICE.compareTo(uuid.getUuid()) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * The device counts as near when its RSSI is within 41 dB of its tx value. For example, tx =
     * -59 gives a threshold of -100, so an RSSI of -95 is near. A tx below -100 never counts as
     * near.
     */
    private boolean isNear(ScanResult result) {
        if (result == null) {
            return false;
        }

        int tx = getTx(result);

        if (tx < -100) {
            return false;
        }

        return result.getRssi() > (tx - 41);
    }

    /**
     * True only when the device advertises a service module that needs this characteristic.
     * Devices of type 9, and devices with no module info, never need any of them.
     */
    private boolean isNeedUUID(UUID uuid, LBSDevice device) {
        BleModel.LeccpRegistInfo.LeccpAdvertisingInfo info = device.advertisingInfo;

        if (info != null && info.serviceModuleInfos != null && uuid != null) {
            if (info.deviceType == 9) {
                return false;
            }

            // service module ids that require the given characteristic
            List<Byte> moduleId_list = new ArrayList<Byte>();

            if (uuid.equals(BleModel.BleCharacteristic.UUID_LECCP_P2P) || uuid.equals(BleModel.BleCharacteristic.UUID_LECCP_P2P_2)) {
                moduleId_list.add((byte) 1);
                moduleId_list.add((byte) 2);

                moduleId_list.add((byte) 7);
                moduleId_list.add((byte) 8);
                moduleId_list.add((byte) 9);
            } else if (uuid.equals(BleModel.BleCharacteristic.UUID_LECCP_UPNP_UUID)) {
                moduleId_list.add((byte) 0);
            } else if (((!device.advertisingInfo.isModuleOn((byte) 126)) && uuid.equals(BleModel.BleCharacteristic.UUID_LECCP_PAIR_CODES)) || uuid.equals(BleModel.BleCharacteristic.UUID_LECCP_PAIR_KEY_DATA)) {
                moduleId_list.add((byte) 11);
            }

            for (BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo moduleInfo : info.serviceModuleInfos) {
                if (moduleId_list.contains(moduleInfo.serviceModuleId)) {
                    return true;
                }
            }
        }

        return false;
    }

    private BluetoothGattService loadService(BluetoothGatt device, LBSGattCallback callback) {
        String tag = TAG + "_" + callback.mAddress;
        if (CLog.sIsEnabled) {
            CLog.d(tag, "loadService device: " + device);
        }

        // Blocks the calling thread for up to 6000 ms on its own monitor until the callback wakes
        // it. After a timeout the lookup still runs, so it may return null.
        callback.mWaitServiceThread = Thread.currentThread();
        synchronized (callback.mWaitServiceThread) {
            try {
                callback.mWaitServiceThread.wait(6000);
            } catch (InterruptedException e) {
                CLog.h(TAG, e);
            }
        }
        callback.mWaitServiceThread = null;

        return device.getService(BleModel.BleService.UUID_LECCP_SERVICE);
    }

    private void makeRegistrationData(String macAddress) {
        if (macAddress == null) {
            CLog.e(TAG, "makeRegistrationData fail macAddress: " + macAddress + ", or phoneNumber is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeRegistrationData macAddress: " + macAddress);
        }

        byte[] macData = CUtil.getBytesFromMacAddress(macAddress);
        if (macData == null) {
            CLog.e(TAG, "makeRegistrationData fail macData: " + macData);
            return;
        }

        // A copy of the MAC bytes is kept. Earlier data stays unchanged when conversion fails.
        mRegistrationData = new byte[macData.length];
        System.arraycopy(macData, 0, mRegistrationData, 0, macData.length);
    }

    private void onRemovedScanInfo(String id) {
        if (id == null) {
            CLog.e(TAG, "onRemovedScanInfo null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "onRemovedScanInfo id: " + id);
        }

        // The running task for this id is stopped before the device and its prepare state are
        // dropped.
        RunnableEx exit = mRunnableExTable.remove(id);
        if (exit != null) {
            exit.exit();
        }

        removeDevice(id);

        synchronized (mBlePrepareTable) {
            mBlePrepareTable.remove(id);
        }
    }

    /**
     * Ignores scans weaker than -85 dBm and non-LBS records. The near check runs before the update
     * check, so nearness is refreshed even when nothing else changed.
     */
    private void onUpdatedScanInfo(String id, ScanResult result) {
        if (id == null || result == null || result.getScanRecord() == null) {
            CLog.e(TAG, "onUpdatedScanInfo null parameter");
            return;
        }

        if (result.getRssi() < -85) {
            return;
        }

        if (!isLbsScanRecord(result.getScanRecord())) {
            return;
        }

        checkNear(id, result);

        byte[] manufactureData = result.getScanRecord().getManufacturerSpecificData(196);
        if (manufactureData == null) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onUpdatedScanInfo BleManufacture.LG is null");
            }

            return;
        }

        // first byte of the manufacturer data is the update id
        int updateId = manufactureData[0];
        // With an unchanged record, only a non-empty new advertised name is pushed to listeners.
        // Nothing new is prepared.
        if (!isChangedScanRecord(id, updateId)) {
            LBSDevice device = mDeviceTable.get(id);
            String beforeName = ((device != null && device.name != null) ? device.name : "");
            String afterName = result.getScanRecord().getDeviceName();
            if (device != null && !TextUtils.isEmpty(afterName) && !beforeName.equals(afterName)) {
                device.name = afterName;

                updateDevice(device);
            }

            return;
        }

        if (mThreadPool != null) {
            RunnableEx runnableEx = mRunnableExTable.get(id);

            if (runnableEx != null) {
                // A running Prepare is given the latest RSSI. If it started no more than 2000 ms
                // ago, it is left alone.
                if (runnableEx instanceof Prepare) {
                    ((Prepare) runnableEx).setRssi(result.getRssi());
                }

                if (System.currentTimeMillis() - runnableEx.getStartTimeMillis() <= 2000) {
                    return;
                }
            }

            long retryCount;
            synchronized (mBlePrepareTable) {
                PrepareInfo info = mBlePrepareTable.get(id);
                if (info == null) {
                    info = new PrepareInfo();
                    info.retryCount = 0;
                }
                if (info.updateId != updateId) {
                    info.updateId = updateId;
                    info.retryCount = 0;
                }
                info.updatedTime = System.currentTimeMillis();
                // Post-increment: the first attempt sees 0 and the second sees 1. A third scan
                // with the same updateId sees 2 and gives up until the updateId changes.
                retryCount = info.retryCount++;
                mBlePrepareTable.put(id, info);
            }

            if (CLog.sIsEnabled) {
                CLog.d(TAG, "onUpdatedScanInfo id: " + id + ", rssi: " + result.getRssi() + ", retry: " + retryCount);
            }

            if (retryCount >= 2) {
                CLog.w(TAG, "onUpdatedScanInfo retry fail id: " + id + ", name: " + result.getDevice().getName() + ", retryCount: " + retryCount + "/" + 2);

                return;
            }

            // Any older Prepare for this id is stopped before the new one replaces it in the
            // table.
            if (runnableEx != null && runnableEx instanceof Prepare) {
                runnableEx.exit();
            }

            runnableEx = new Prepare(id, result.getScanRecord(), result.getRssi());
            mRunnableExTable.put(id, runnableEx);

            mThreadPool.execute(runnableEx);
        }
    }

    /**
     * The read result arrives through the callback, which stores it in mWaitReadData and wakes
     * this thread. Null means no data came within 5000 ms or the wait was interrupted.
     */
    private byte[] readByteCharacteristic(BluetoothGatt device, BluetoothGattCharacteristic characteristic, LBSGattCallback callback) {
        String tag = TAG + "_" + callback.mAddress;
        if (device == null || characteristic == null) {
            CLog.w(tag, "readByteCharacteristic invalid parameter");
            return null;
        }

        device.readCharacteristic(characteristic);
        callback.mWaitReadThread = Thread.currentThread();
        callback.mWaitReadData = null;
        synchronized (callback.mWaitReadThread) {
            try {
                callback.mWaitReadThread.wait(5000);
            } catch (InterruptedException e) {
                CLog.h(TAG, e);
            }
        }

        callback.mWaitReadThread = null;
        byte[] result = callback.mWaitReadData;
        if (result == null) {
            CLog.w(tag, "readByteCharacteristic timeout");
        }

        return result;
    }

    ByteBuffer mLbsTempReadData = null;

    /**
     * Reassembles a value sent in LV segments. It keeps reading the same characteristic until the
     * segment index reaches the last index. A value that is not LV-framed is returned as read. On
     * an exception, the last raw read is returned.
     */
    private byte[] readLvByteCharacteristic(BluetoothGatt device, BluetoothGattCharacteristic chractLic, LBSGattCallback callback) {
        byte[] result = null;
        try {
            result = readByteCharacteristic(device, chractLic, callback);

            if (BleModel.LbsLv.isLbsLv(result)) {
                BleModel.LbsLv lv = BleModel.LbsLv.getInstance(result);
                byte[] firstData = lv.getData();
                mLbsTempReadData = ByteBuffer.allocate(firstData.length);
                mLbsTempReadData.put(firstData);

                while (lv != null && lv.getIndex() < lv.getLastIndex()) {
                    result = readByteCharacteristic(device, chractLic, callback);

                    lv = BleModel.LbsLv.getInstance(result);

                    mLbsTempReadData = appendLvData(mLbsTempReadData, lv.getData());
                }

                // position() is the number of bytes gathered. The buffer is rewound before copying
                // them out.
                result = new byte[mLbsTempReadData.position()];
                mLbsTempReadData.rewind();
                mLbsTempReadData.get(result);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return result;
    }

    /**
     * Grows the buffer only when the data does not fit. The new capacity is at least what is
     * needed, and otherwise double the old one. For example, capacity 10, position 10 and 4 new
     * bytes give max(14, 20) = 20. flip() makes the bytes written so far readable before they are
     * copied.
     */
    private static ByteBuffer appendLvData(ByteBuffer buffer, byte[] data) {
        if (buffer.remaining() < data.length) {
            int required = buffer.position() + data.length;
            ByteBuffer grown = ByteBuffer.allocate(Math.max(required, Math.min(buffer.capacity() * 2, Integer.MAX_VALUE / 2)));
            buffer.flip();
            grown.put(buffer);
            buffer = grown;
        }
        buffer.put(data);
        return buffer;
    }

    /**
     * Listeners are told only when an entry was really removed, so removing an unknown id is
     * silent.
     */
    private void removeDevice(String id) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "removeDevice id: " + id);
        }

        if (mDeviceTable.remove(id) != null) {
            synchronized (mListenerTable) {
                for (ILBSManager listener : mListenerTable.values()) {
                    listener.onRemoveDevice(id);
                }
            }
        }
    }

    private void updateDevice(LBSDevice device) {
        if (device == null) {
            CLog.e(TAG, "updateDevice null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateDevice id: " + device.id + ", name: " + device.name);
        }

        synchronized (mListenerTable) {
            for (ILBSManager l : mListenerTable.values()) {
                l.onUpdateDevice(device);
            }
        }
    }

    /**
     * True only when the callback confirms the write within 5000 ms. The flag is cleared before
     * the write so an earlier result cannot count.
     */
    private boolean writeAction(BluetoothGatt device, BluetoothGattService service, byte[] actionData, UUID actionUuid, LBSGattCallback callback) {
        if (device == null || service == null || actionData == null || actionUuid == null) {
            return false;
        }

        boolean result = false;

        String tag = TAG + "_" + callback.mAddress;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(actionUuid);

        if (characteristic != null) {
            characteristic.setValue(actionData);
            callback.mActionUuid = actionUuid;

            callback.mWaitActionResult = false;

            boolean requestResult = device.writeCharacteristic(characteristic);

            if (CLog.sIsEnabled) {
                CLog.d(tag, "writeAction start result: " + requestResult);
            }

            callback.mWaitActionThread = Thread.currentThread();
            synchronized (callback.mWaitActionThread) {
                try {
                    callback.mWaitActionThread.wait(5000);
                } catch (InterruptedException e) {
                    CLog.h(TAG, e);
                }
            }
            callback.mWaitActionThread = null;

            if (CLog.sIsEnabled) {
                CLog.d(tag, "writeAction waitActionResult: " + callback.mWaitActionResult);
            }

            if (callback.mWaitActionResult) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Every LV segment but the last is written with a plain acknowledged write. Only the last one
     * waits for the notify reply. If any segment fails, the result is null. Data that does not
     * split into segments is sent whole.
     */
    private byte[] writeLvActionWithNotify(BluetoothGatt device, BluetoothGattService service, byte[] actionData, UUID actionUuid, UUID notifyUuid, LBSGattCallback callback, boolean isWaitConnected, long timeOut) {
        try {
            List<BleModel.LbsLv> lvs = BleModel.LbsLv.getLbsLvDatas(actionData);
            if (lvs == null || lvs.isEmpty()) {
                return writeActionWithNotify(device, service, actionData, actionUuid, notifyUuid, callback, isWaitConnected, timeOut);
            }

            for (int i = 0; i < lvs.size(); i++) {
                BleModel.LbsLv lv = lvs.get(i);

                if (i == lvs.size() - 1) {
                    return writeActionWithNotify(device, service, lv.getByteData(), actionUuid, notifyUuid, callback, isWaitConnected, timeOut);
                } else {
                    if (!writeAction(device, service, lv.getByteData(), actionUuid, callback)) {
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return null;
    }

    /**
     * A negative timeOut means 30 seconds. The result is a copy of the notify data, or null on
     * failure or timeout.
     */
    private byte[] writeActionWithNotify(BluetoothGatt device, BluetoothGattService service, byte[] actionData, UUID actionUuid, UUID notifyUuid, LBSGattCallback callback, boolean isWaitConnected, long timeOut) {
        if (device == null || service == null || actionData == null || actionUuid == null || notifyUuid == null) {
            return null;
        }

        if (timeOut < 0) {
            timeOut = 30 * 1000;
        }

        byte[] result = null;

        String tag = TAG + "_" + callback.mAddress;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(actionUuid);
        BluetoothGattCharacteristic notifyChat = service.getCharacteristic(notifyUuid);

        if (characteristic != null) {
            if (CLog.sIsEnabled) {
                CLog.d(tag, "writeActionWithNotify request: " + CUtil.byteArrayToString(actionData));
            }

            // Notification is switched on before the write, so a reply that comes back quickly is
            // not lost.
            device.setCharacteristicNotification(notifyChat, true);

            characteristic.setValue(actionData);
            callback.mActionUuid = actionUuid;
            callback.mWaitData = null;
            callback.mWaitActionResult = false;

            boolean requestResult = device.writeCharacteristic(characteristic);

            if (CLog.sIsEnabled) {
                CLog.d(tag, "writeActionWithNotify request result: " + requestResult);
            }

            callback.mNotifyUuid = notifyUuid;

            callback.mWaitActionChangedThread = Thread.currentThread();
            synchronized (callback.mWaitActionChangedThread) {
                try {
                    callback.mWaitActionChangedThread.wait(timeOut);
                } catch (InterruptedException e) {
                    CLog.h(TAG, e);
                }
            }
            callback.mWaitActionChangedThread = null;

            // With isWaitConnected the notification stays on after this call.
            if (!isWaitConnected) {
                device.setCharacteristicNotification(notifyChat, false);
            }

            // The reply may come before the write is acknowledged. This waits up to 1000 more ms
            // for the acknowledgement.
            if (!callback.mWaitActionResult) {
                callback.mWaitActionThread = Thread.currentThread();
                synchronized (callback.mWaitActionThread) {
                    try {
                        callback.mWaitActionThread.wait(1000);
                    } catch (InterruptedException e) {
                        CLog.h(TAG, e);
                    }
                }
                callback.mWaitActionThread = null;
            }

            if (callback.mWaitData != null) {
                if (CLog.sIsEnabled) {
                    CLog.d(tag, "writeActionWithNotify waitData: " + CUtil.byteArrayToString(callback.mWaitData));
                }
                result = new byte[callback.mWaitData.length];
                System.arraycopy(callback.mWaitData, 0, result, 0, callback.mWaitData.length);
            }
        }

        if (result == null) {
            CLog.e(TAG, "writeActionWithNotify fail");
        }

        return result;
    }

    /**
     * Wraps one action in a list. Needs Lollipop or later and non-null arguments.
     */
    public boolean action(String id, Action action, IActionRequest reply) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "action not supported sdk: " + Build.VERSION.SDK_INT);
            return false;
        }

        if (id == null || action == null || reply == null) {
            CLog.e(TAG, "action null parameter");
            return false;
        }

        List<Action> actionList = new ArrayList<Action>();
        actionList.add(action);

        return action(id, actionList, reply);
    }

    /**
     * Only signals exit. The task itself stays in mRunnableExTable.
     */
    public boolean cancelAction(String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            CLog.w(TAG, "cancelAction not supported sdk: " + Build.VERSION.SDK_INT);
            return false;
        }

        if (id == null) {
            CLog.w(TAG, "cancelAction id is null");
            return false;
        }

        RunnableEx run = mRunnableExTable.get(id);

        if (run == null) {
            CLog.w(TAG, "cancelAction id: " + id + " not exist");
            return false;
        }

        run.exit();

        return true;
    }

    public LBSDevice getDevice(String id) {
        if (id == null) {
            CLog.e(TAG, "getDevice null parameter");
            return null;
        }

        return mDeviceTable.get(id);
    }

    /**
     * Returns a copy, so callers may change the list without touching the table. It is empty when
     * no devices are known.
     */
    public List<LBSDevice> getDevices() {
        List<LBSDevice> devices = new ArrayList<LBSDevice>();

        if (!mDeviceTable.isEmpty()) {
            synchronized (mDeviceTable) {
                devices.addAll(mDeviceTable.values());
            }
        }

        return devices;
    }
}
