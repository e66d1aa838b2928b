package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;

import com.lge.common.CLog;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.database.MatchedDb;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.util.MatchDataManager;
import java.util.Hashtable;

public class LBSManager {
    
    public static final String TAG;
    
    private interface RunnableEx extends Runnable {
        public void exit();
        
        public long getStartTimeMillis();
        
        public int getPriority();
        
        public boolean isExit();
    }
    
    private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<String, PrepareInfo>();    
    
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
        public long preparedTime = -1L;
    }
    
    private class Prepare implements RunnableEx {
        
        private final String mTAG;
        
        private final String mId;
        
        private final ScanRecord mScanRecord;
        
        private final long mStartTimeMillis;
        
        private int mRssi;
        
        private boolean mIsExit = false;
        
        private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {
        }; 
        
        private BluetoothDevice mWaitDevice = null;
        
        private Thread mWaitDeviceThread = null;
        
        Prepare(String id, ScanRecord scanRecord, int rssi) {
            mId = id;
            mScanRecord = scanRecord;
            mStartTimeMillis = System.currentTimeMillis();
            mTAG = TAG + "_" + mId;
            mRssi = rssi;
        }
        
        /**
         * Scans over BLE and waits up to 5 seconds for the BluetoothDevice of the given LBS device.
         */
        private BluetoothDevice findDevice(LBSDevice device) {
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "ReadData findDevice device: " + device.name);
            }
            IScannerManagerEx scannerListener = new IScannerManagerEx(device);
            try {
                ScannerManager.getInstance().registerListener(scannerListener);
                ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 5000);
                // mWaitDevice is cleared before the wait so a device from an earlier call is never
                // returned for this one.
                mWaitDevice = null;
                // The current thread is published so the scanner listener can lock and notify it;
                // it is reset to null after the wait so a late result has no thread to wake.
                mWaitDeviceThread = Thread.currentThread(); 
                synchronized (mWaitDeviceThread) {
                    try {
                        // The wait is bounded to 5 seconds, matching the scan length; the thread
                        // is expected to be notified on itself once the device is found, and
                        // mWaitDevice stays null on timeout or interrupt.
                        mWaitDeviceThread.wait(5000);
                    } catch (InterruptedException e) {
                        CLog.exception(mTAG, e);
                    }
                }
                mWaitDeviceThread = null;
            } finally {
                // Unregistering in finally keeps the listener from outliving this call even if the
                // scan start or the wait throws.
                ScannerManager.getInstance().unregisterListener(scannerListener);
            }
            return mWaitDevice;
        }
        
        /**
         * Null advertising info or a null module list yields false rather than an exception.
         */
        private boolean isWakeUpOffService(BleModel.LeccpRegistInfo.LeccpAdvertisingInfo advertisingInfo) {
            if (advertisingInfo != null) {
                if (advertisingInfo.serviceModuleInfos != null) {
                    for (BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo info : advertisingInfo.serviceModuleInfos) {
                        if (0 == info.serviceModuleState) {
                            if (9 == info.serviceModuleId) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }
        
        /**
         * Returns true when no GATT read is needed: either none of the P2P, UPnP, device info or
         * pair code characteristics is needed, the wake-up-off service is advertised, or every
         * needed value except device info is already stored in the matched database and has been
         * copied into the device.
         */
        private boolean checkPrepared(LBSDevice device) {
            boolean isP2PNeedUUID = isNeedUUID(BleModel.BleCharacteristic.UUID_LECCP_P2P, device); 
            boolean isUpnpNeedUUID = isNeedUUID(BleModel.BleCharacteristic.UUID_LECCP_UPNP_UUID, device);
            boolean isDeviceInfoNeedUUID = isNeedUUID(BleModel.BleCharacteristic.UUID_LECCP_DEVICE_INFO, device);
            boolean isPairCodeNeedUUID = isNeedUUID(BleModel.BleCharacteristic.UUID_LECCP_PAIR_CODES, device);
            if (!isP2PNeedUUID &&
                !isUpnpNeedUUID &&
                !isDeviceInfoNeedUUID &&
                !isPairCodeNeedUUID) {
                if (CLog.sIsEnabled) {
                    CLog.d(mTAG, "check connect skip when allow all (don't need)");
                }
                return true;
            } else if (isWakeUpOffService(device.advertisingInfo)) {
                if (CLog.sIsEnabled) {
                    CLog.d(mTAG, "check connect skip when allow all (don't need)");
                }
                return true;
            }
            boolean isNeedConnect = false;
            {
                MatchedDb.MatchedInfo info = MatchDataManager.getInstance().getInfo(device.id);
                if (info != null) {
                    // A stored match only counts as complete if each needed field is non-null; any
                    // missing one forces a connection.
                    isNeedConnect = true;
                    if (isP2PNeedUUID) {
                        if (info.p2pAddress != null) {
                            device.p2pAddress = info.p2pAddress;
                        } else {
                            isNeedConnect = false;
                        }
                    }
                    if (isUpnpNeedUUID) {
                        if (info.uuid != null) {
                            device.upnpUuid = info.uuid;
                        } else {
                            isNeedConnect = false;
                        }
                    }
                    if (isPairCodeNeedUUID) {
                        if (info.pairCodes != null) {
                            // The pair codes are copied element by element, so later changes to
                            // the device's array do not touch the stored info.
                            device.pairCodes = new int[info.pairCodes.length];
                            for (int index = 0; index < info.pairCodes.length; index++) {
                                device.pairCodes[index] = info.pairCodes[index];
                            }
                        } else {
                            isNeedConnect = false;
                        }
                    }
                }
            }
            if (isNeedConnect) {
                if (CLog.sIsEnabled) {
                    CLog.d(mTAG, "check connect skip");
                }
                return true; 
            }
            return false;
        }
                
        @Override
        public void exit() {
            if (CLog.sIsEnabled) {
                CLog.d(mTAG, "Prepare exit");
            }
            // The flag is set before the table entry is removed, so a run that checks isExit sees
            // the exit even while cleanup is still under way.
            mIsExit = true;
            // Table access is synchronized on the table itself, which every reader and writer of
            // mBlePrepareTable is expected to share.
            synchronized (mBlePrepareTable) {
                mBlePrepareTable.remove(mId);
            }
            // The thread is read once into a local so the null check and the lock use the same
            // object even if the callback clears its field meanwhile.
            Thread gattThread = mLBSGattCallback.mThread;
            if (gattThread != null) {
                synchronized (gattThread) {
                    try {
                        mLBSGattCallback.mThread.interrupt();
                    } catch (Exception ex) {
                        CLog.h(TAG, ex);
                    }
                }
            }
        }
        
        @Override
        public int getPriority() {
            return mRssi;
        }
        
        @Override
        public long getStartTimeMillis() {
            return mStartTimeMillis;
        }

        @Override
        public boolean isExit() {
            return mIsExit;
        }
    }
    
}
