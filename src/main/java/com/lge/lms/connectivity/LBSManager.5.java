package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.lge.common.CLog;
import com.lge.lms.model.BleModel;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class LBSManager {
    public static final String TAG;

    private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<>();
    private Hashtable<String, RunnableEx> mRunnableExTable = new Hashtable<>();
    private ReentrantLock mConnectLock = new ReentrantLock();

    private interface RunnableEx extends Runnable {
        void exit();

        int getPriority();

        long getStartTimeMillis();

        boolean isExit();
    }

    public interface IActionRequest {
        void onFinish(boolean result);

        void onResult(Action action, boolean result, int code, Object data);
    }

    public static class Action {
        public byte actionId = -1;
        public byte subActionId = -1;
        public byte[] actionData = null;
        public byte[] actionData2 = null;
    }

    /**
     * Runs one BLE session for a device: connect, discover the service, register, prepare, then
     * either send the given actions once or, in connection mode, wait for and send requested
     * actions until waiting fails or the request is exited.
     */
    private class ActionRequest implements RunnableEx {
        private final String mTAG;
        private final LBSDevice mDevice;
        private List<Action> mActions;
        private boolean mIsExit = false;
        private boolean mConnectionMode = false;
        private ILBSConnection mConnectionCallback;
        private IActionRequest mActionRequestCallback;
        private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {};
        private Action mRequestAction = null;

        private class ActionResult {
            public boolean result;
            public Object data;
        }

        public void run() {
            // isExit() is checked after every blocking step so an exited request stops before the
            // next GATT operation and goes straight to the cleanup in finally.
            if (isExit()) return;

            if (mDevice == null) {
                CLog.w(mTAG, "ActionRequest null variable mDevice: " + mDevice);
                return;
            }

            long start = System.currentTimeMillis();
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "ActionRequest start id: " + mDevice.id );
            }

            boolean result = false;
            BluetoothGatt gatt = null;
            BluetoothGattService service = null;

            try {
                // The callback is bound to this worker thread and device address before
                // connecting, so GATT events reach this request.
                mLBSGattCallback.mThread = Thread.currentThread();
                mLBSGattCallback.mAddress = mDevice.id;
                gatt = connectGatt(mDevice.bluetoothDevice, mLBSGattCallback);
                if (isExit()) return;

                // Reconnect
                if (gatt == null) {
                    // A null gatt from the first attempt triggers one lookup of the device and one
                    // retry; the found device replaces the stored one for later connects.
                    BluetoothDevice bluetoothDevice = findDevice();
                    if (bluetoothDevice != null) {
                        if (isExit()) return;
                        mDevice.bluetoothDevice = bluetoothDevice;
                        
                        gatt = connectGatt(bluetoothDevice, mLBSGattCallback);
                        if (gatt == null) {
                            CLog.w(mTAG, "ActionRequest connect retry fail device: " + mDevice.name);
                            result = false;
                            return;
                        }
                    } else {
                        CLog.w(mTAG, "ActionRequest findDevice fail device: " + mDevice.name);
                        result = false;
                        return;
                    }
                }

                if (isExit()) return;

                // Service discovery
                service = loadService(gatt, mLBSGattCallback);
                if (service == null) {
                    CLog.w(mTAG, "ActionRequest loadService fail device: " + mDevice.name);
                    result = false;
                    return;
                }

                if (isExit()) return;

                // Registration
                if (!doRegistrationAction(gatt, service, mLBSGattCallback)) {
                    CLog.e(mTAG, "ActionRequest registration fail device: " + mDevice.name);
                    result = false;
                    return;
                }

                if (isExit()) return;

                // Prepare
                if (!doPrepare(gatt, service, mDevice, mLBSGattCallback)) {
                    CLog.w(mTAG, "ActionRequest connect fail device: " + mDevice.name);
                    result = false;
                    return;
                }

                if (isExit()) return;

                // The prepare entry for this device is dropped only after a successful prepare, so
                // a failed or exited attempt leaves it in the table.
                synchronized (mBlePrepareTable) {
                    mBlePrepareTable.remove(mDevice.id);
                }

                // Connection mode
                if (mConnectionMode) {
                    mLBSGattCallback.mConnectionCallback = mConnectionCallback;
                    mLBSGattCallback.mNotifyUuid = BleModel.BleCharacteristic.UUID_LECCP_ACTION;
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_ACTION);
                    if (characteristic != null) {
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                }

                // Connection is reported up before any action is sent; result starts true and is
                // then ANDed with each action's result, so one failed action makes the final
                // result false.
                notifyConnectionState(true);
                result = true;

                // Send action
                if (!mConnectionMode) {
                    for (Action action : mActions) {
                        ActionResult actionResult = sendAction(action, gatt, service, false);
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "ActionRequest sendAction result: " + actionResult.result);
                        }

                        result = (result && actionResult.result);
                        if (mActionRequestCallback != null) {
                            mActionRequestCallback.onResult(action, actionResult.result, -1, actionResult.data);
                        }
                    }
                } else {
                    // -1 means no action is pending; it is passed to waitNextAction and reset when
                    // a wake-up brings no request.
                    byte requestActionId = -1;
                    while (true) {
                        if (isExit()) return;

                        if (!waitNextAction(gatt, service, requestActionId)) {
                            CLog.w(TAG, "ActionRequest waitNextAction fail");
                            break;
                        }

                        if (isExit()) return;

                        // mRequestAction is read and then cleared, so each request is sent once
                        // even if a later wake-up finds it unchanged.
                        Action action = mRequestAction;
                        if (action == null) {
                            CLog.w(TAG, "ActionRequest called invalid characteristic changed");
                            requestActionId = -1;
                            continue;
                        }

                        requestActionId = action.actionId;
                        mRequestAction = null;

                        ActionResult actionResult = sendAction(action, gatt, service, true);
                        if (CLog.sIsEnabled) {
                            CLog.d(TAG, "ActionRequest connectionMode sendAction result: " + actionResult.result);
                        }

                        result = (result && actionResult.result);
                        if (mActionRequestCallback != null) {
                            mActionRequestCallback.onResult(action, actionResult.result, -1, actionResult.data);
                        }
                    }
                }
            } catch (Exception e) {
                CLog.exception(mTAG, e);
            } finally {
                // onFinish is called on every path, including early returns and exceptions, with
                // result still false unless the session got past prepare.
                if (mActionRequestCallback != null) {
                    mActionRequestCallback.onFinish(result);
                }

                // mIsCalledDisconnect makes disconnect run once. It runs under mConnectLock, and
                // the 200 ms sleep stays inside the lock, which holds back the next connect on
                // this lock until it ends.
                if (gatt != null && !mLBSGattCallback.mIsCalledDisconnect) {
                    mLBSGattCallback.mIsCalledDisconnect = true;
                    try {
                        mConnectLock.lock();
                        gatt.disconnect();
                        Thread.sleep(200);
                    } catch (Exception e) {
                        CLog.h(TAG, e);
                    } finally {
                        mConnectLock.unlock();
                    }
                }

                addSameDeviceCheckInfo(mDevice.id);
                notifyConnectionState(false);

                // An exited request leaves its table entry alone, so it does not remove an entry
                // that may belong to a request that replaced it.
                if (!mIsExit) {
                    mRunnableExTable.remove(mDevice.id);
                }

                if (CLog.sIsEnabled) {
                    CLog.d(mTAG, "ActionRequest end id: " + mDevice.id + ", delay: " + (System.currentTimeMillis() - start));
                }
            }
        }
    }

}
