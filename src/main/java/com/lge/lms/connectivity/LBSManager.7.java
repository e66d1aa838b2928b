package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import com.lge.common.CLog;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public class LBSManager {
    public static final String TAG;

    private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<String, PrepareInfo>();
    private Hashtable<String, RunnableEx> mRunnableExTable = new Hashtable<String, RunnableEx>();
    private ReentrantLock mConnectLock = new ReentrantLock(); 

    private interface RunnableEx extends Runnable {
        void exit();
        boolean isExit();
        long getStartTimeMillis();
        int getPriority();
    }

    public interface IReadData {
        void onResult(UUID uuid, boolean result, int resultCode, Object value);
        void onFinish(boolean result);
    }

    private class Prepare implements RunnableEx {
        private static final long TIME_OUT_FIND_BLE_DEVICE = 5 * 1000L;
    }

    private class ReadData implements RunnableEx {
        private final LBSDevice mDevice;
        private final List<UUID> mUuids;
        private final IReadData mCallback;
        private final String mTAG;
        private boolean mIsExit = false;
        private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {
            @Override
            protected void onDisconnect(BluetoothGatt gatt) {
            }
            @Override
            protected void onConnect(BluetoothGatt gatt) {
            }
        };

        @Override
        public void run() {
            if (isExit()) {
                return;
            }
            BluetoothDevice bluetoothDevice = null;
            // If any of mDevice, mUuids or mCallback is null, only a warning is logged and neither
            // callback is ever invoked.
            if (mDevice != null && mUuids != null && mCallback != null) {
                long start = System.currentTimeMillis();
                if (CLog.sIsEnabled) {
                    CLog.d(mTAG, "ReadData start id: " + mDevice.id);
                }
                BluetoothGatt gatt = null;
                // reported to the callback once, whichever way the read ends
                boolean sendActionReadResult = false;
                try {
                    bluetoothDevice = mDevice.bluetoothDevice;
                    // The GATT callback gets this worker thread and the device id before
                    // connecting, so that its events can be tied back to this run.
                    mLBSGattCallback.mThread = Thread.currentThread();
                    mLBSGattCallback.mAddress = mDevice.id;
                    gatt = connectGatt(bluetoothDevice, mLBSGattCallback);
                    // isExit() is checked again after every blocking step, so an exit requested
                    // during a connect, lookup, service load or registration stops the run before
                    // the next step. The finally block still reports onFinish and disconnects.
                    if (isExit() == false) {
                        // If the first connect returns null, the device is looked up again and the
                        // connect is retried once. A second failure ends the read with
                        // onFinish(false).
                        if (gatt == null) {
                            bluetoothDevice = findDevice();
                            if (bluetoothDevice == null) {
                                CLog.w(mTAG, "ReadData findDevice fail device: " + mDevice.name);
                                return;
                            }
                            if (isExit()) {
                                return;
                            }
                            gatt = connectGatt(bluetoothDevice, mLBSGattCallback);
                            if (gatt == null) {
                                CLog.w(mTAG, "ReadData connect retry fail device: " + mDevice.name);
                                return;
                            }
                        }
                        if (isExit()) {
                            return;
                        }
                        BluetoothGattService service = loadService(gatt, mLBSGattCallback);
                        if (service != null) {
                            if (isExit()) {
                                return;
                            }
                            boolean isRegist = doRegistrationAction(gatt, service, mLBSGattCallback);
                            if (isRegist) {
                                if (isExit()) {
                                    return;
                                }
                                // The device's prepare entry is cleared only after connect,
                                // service load and registration have all succeeded. A failed
                                // attempt leaves the entry in mBlePrepareTable.
                                synchronized (mBlePrepareTable) {
                                    mBlePrepareTable.remove(mDevice.id);
                                }
                                sendActionReadResult = true;
                                for (UUID action : mUuids) {
                                    ReadDataResult result = readCharacteristic(action, gatt, service);
                                    if (CLog.sIsEnabled) {
                                        CLog.d(mTAG, "ReadData sendAction result: " + result.result);
                                    }
                                    // Stays true only while every read so far has succeeded. One
                                    // failed UUID makes the value passed to onFinish false, but
                                    // the remaining UUIDs are still read and reported.
                                    if (sendActionReadResult && result.result) {
                                        sendActionReadResult = true;
                                    } else {
                                        sendActionReadResult = false;
                                    }
                                    // Each UUID is reported in list order with resultCode -1,
                                    // whatever the read outcome. An empty mUuids list means no
                                    // onResult calls, and onFinish receives true.
                                    mCallback.onResult(action, result.result, -1, result.data);
                                }
                            } else {
                                CLog.e(mTAG, "ReadData registration fail device: " + mDevice.name);
                            }
                        } else {
                            CLog.w(mTAG, "ReadData loadService fail device: " + mDevice.name);
                        }
                    }
                } catch (Exception e) {
                    CLog.exception(mTAG, e);
                } finally {
                    // onFinish always runs, even after an early return or an exception. It
                    // receives false unless registration succeeded and every read returned a true
                    // result.
                    mCallback.onFinish(sendActionReadResult);
                    // mIsCalledDisconnect is set before gatt.disconnect(), so the finally block
                    // never disconnects the same gatt a second time.
                    if (gatt != null && mLBSGattCallback.mIsCalledDisconnect == false) {
                        mLBSGattCallback.mIsCalledDisconnect = true;
                        try { 
                            mConnectLock.lock();
                            gatt.disconnect();
                            // Pause for 200 ms while still holding mConnectLock, so that no other
                            // GATT connection that takes the same lock starts until this
                            // disconnect has had that time.
                            Thread.sleep(200);
                        } catch(Exception e) {
                            CLog.h(TAG, e);
                        } finally {
                            mConnectLock.unlock();
                        }
                    }
                    addSameDeviceCheckInfo(mDevice.id);
                    // When the task was exited, its mRunnableExTable entry is left alone here. The
                    // entry is removed only when the run ends without exit.
                    if (mIsExit == false) {
                        mRunnableExTable.remove(mDevice.id);
                    }
                    if (CLog.sIsEnabled) {
                        CLog.d(mTAG, "ReadData end id: " + mDevice.id + ", delay: " + (System.currentTimeMillis() - start));
                    }
                }
            } else {
                CLog.w(mTAG, "ReadData null variable mDevice: " + mDevice + ", mAction: " + mUuids + ", mCallback: " + mCallback);
            }

        }

        @Override
        public int getPriority() {
            // Fixed priority reported to the RunnableEx scheduling.
            return 100;
        }

        /**
         * The outcome of one characteristic read: the value read, plus whether the read succeeded.
         */
        private class ReadDataResult {
            public Object data;
            public boolean result;
        }
    }

}
