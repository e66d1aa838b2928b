package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.os.Handler;

import com.lge.common.CLog;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

public class LBSManager {
    public static final String TAG;

    private Handler mActionHandler = null;
    private Hashtable<String, LBSDevice> mDeviceTable = new Hashtable<String, LBSDevice>();
    private Hashtable<String, RunnableEx> mRunnableExTable = new Hashtable<String, RunnableEx>();

    private interface RunnableEx extends Runnable {
        public void exit();
        public boolean isExit();
        public int getPriority();
        public long getStartTimeMillis();
    }

    public static interface ILBSManager {
        public void onNearDevice(LBSDevice device);
        public void onAddDevice(LBSDevice device);
        public void onUpdateDevice(LBSDevice device);
        public void onRemoveDevice(String id);
    }

    public static interface ILBSConnection {
        public void onConnected(boolean isConnected);

        public void onNotify(UUID characteristic, byte value[]);
    }

    public static interface IActionRequest {
        public void onFinish(boolean result);
        public void onResult(Action action, boolean isSuccess, int actionId, Object data);
    }

    public class NearInfo {
        /**
         * -1 means near tracking has not started.
         */
        public long startTime = -1;
        public List<Integer> datas = new ArrayList<Integer>();
    }

    public class PrepareInfo {
        public long retryCount = 0;
        /**
         * -1 means never updated; updateId uses -1 the same way.
         */
        public long updatedTime = -1;
        public int updateId = -1;
    }

    public static class Action {
        public byte actionId = -1;
        public byte subActionId = -1;
        public byte actionData[] = null;
        public byte actionData2[] = null;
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

    public class LBSConnection {
        private final String mId;
        private ActionRequest mActionRequest;
        private ILBSConnection mILbsConnection;

        LBSConnection(String id) {
            mId = id;
        }

        public void connect() {
            if (mActionRequest != null && mActionRequest.isConnected()) {
                CLog.w(TAG, "LBSConnection connect already connected");
                return;
            }

            LBSDevice device = mDeviceTable.get(mId);

            if (device == null) {
                CLog.e(TAG, "LBSConnection connect not found device id: " + mId);
                return;
            }

            // With no action handler the connect does nothing and mActionRequest stays as it was.
            if (mActionHandler != null) {
                if (CLog.sIsEnabled) CLog.d(TAG, "LBSConnection connect mId: " + mId);
                // The listener current at connect time is handed over; setListener later forwards
                // a new one to the live request.
                mActionRequest = new ActionRequest(device, mILbsConnection);
                // Only one request runs per device id; putting the new one returns any previous
                // one, which is stopped so two requests never act on the same device.
                RunnableEx oldRequest = mRunnableExTable.put(mId, mActionRequest);

                if (oldRequest != null) {
                    oldRequest.exit();
                }

                mActionHandler.post(mActionRequest);
            }
        }

        public void action(Action action, IActionRequest listener) {
            if (action == null) {
                CLog.w(TAG, "LBSConnection action is null");
                return;
            }

            // Actions need a request created by connect; after disconnect they are dropped with a
            // warning and the listener is never called.
            if (mActionRequest == null) {
                CLog.w(TAG, "LBSConnection action disconnected");
                return;
            }

            mActionRequest.requestAction(action, listener);
        }

        public void disconnect() {
            if (CLog.sIsEnabled) CLog.d(TAG, "LBSConnection disconnect mId: " + mId);
            if (mActionRequest != null) {
                mActionRequest.exit();
            }

            // Cleared after exit so isConnected and action treat this connection as closed at
            // once.
            mActionRequest = null;
        }

        public String getId() {
            return mId;
        }

        public boolean isConnected() {
            return mActionRequest != null && mActionRequest.isConnected();
        }

        public void setListener(ILBSConnection connectionListener) {
            mILbsConnection = connectionListener;

            if (mActionRequest != null) {
                mActionRequest.setConnectionListener(connectionListener);
            }
        }
    }

    private class ThreadComparator implements Comparator<Runnable> {
        @Override
        public int compare(Runnable lhs, Runnable rhs) {
            // Nulls sort before any runnable, and two nulls are equal.
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return -1;
            } else if (rhs == null) {
                return 1;
            } else {
                // Every non-null element must be a RunnableEx, otherwise the cast throws
                // ClassCastException.
                int p1 = ((RunnableEx)lhs).getPriority();
                int p2 = ((RunnableEx)rhs).getPriority();

                // Lower priority values sort first; equal priorities compare as 0, so their order
                // is left to the container.
                return (p1 > p2) ? 1 : ((p1 == p2) ? 0 : -1);
            }
        }
    }

    /**
     * Runs as a RunnableEx and can wait on mWaitDeviceThread until a scan callback delivers the
     * matching Bluetooth device.
     */
    private class Prepare implements RunnableEx {
        private int mRssi;
        private BluetoothDevice mWaitDevice = null;
        private Thread mWaitDeviceThread = null;

        public void setRssi(int rssi) {
            mRssi = rssi;
        }
        
        /**
         * Scan listener bound to one LBSDevice; it only reacts to BLE scans of that device's id.
         */
        private class IScannerManagerEx implements ScannerManager.IScannerManager {
            private LBSDevice mDevice;

            public IScannerManagerEx(LBSDevice device) {
                mDevice = device;
            }

            @Override
            public void onAddedScanInfo(LmsModel.ScanNetworkType type, String id, Object obj) {
                // Only BLE results with both an id and a payload are used, since the payload is
                // cast to ScanResult below.
                if (id == null || obj == null || type != LmsModel.ScanNetworkType.BLE) {
                    return ;
                }

                try {
                    ScanResult scanResult = (ScanResult) obj;

                    // Only a scan result whose id matches this device, compared without case,
                    // wakes the waiting thread; results for other devices are ignored.
                    if (mDevice.id != null && mDevice.id.equalsIgnoreCase(id) && mWaitDeviceThread != null) {
                        // The device is stored before notifyAll so the woken thread finds it set;
                        // a later matching scan overwrites it.
                        mWaitDevice = scanResult.getDevice();

                        // notifyAll must be called while holding the monitor of the waiting thread
                        // object, or it throws IllegalMonitorStateException.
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
                }
            }

            @Override
            public void onUpdatedScanInfo(LmsModel.ScanNetworkType type, String id, Object obj) {
                if (id == null || obj == null || type != LmsModel.ScanNetworkType.BLE) {
                    return ;
                }

                try {
                    ScanResult scanResult = (ScanResult) obj;

                    // Same matching rule as onAddedScanInfo, so an update for the awaited device
                    // also ends the wait.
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
                }
            }

            @Override
            public void onRemovedScanInfo(LmsModel.ScanNetworkType type, String id) {
            }

            @Override
            public void onScanStatusChanged(LmsModel.ScanNetworkType type, LmsModel.OnOffStatus status) {
            }
        }
    }
}
