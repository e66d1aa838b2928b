package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.database.MatchedDb;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import com.lge.lms.util.MatchDataManager;
import com.lge.lms.util.WatchDog;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The LBSManager class manages a connection with connectivity that has LBS
 * profile and communications between two of them using GATT.
 */
public class LBSManager
{
   static public final String TAG = "LBSManager";

   private interface RunnableEx extends Runnable
   {
      public abstract void exit();
      public abstract boolean isExit();
      public abstract int getPriority();
      public abstract long getStartTimeMillis();
   }

   static private final int BLE_CLIENT_POOL_SIZE = 3;
   static private final int BLE_RETRY_COUNT = 2;

   static private final long TIME_OUT_CONNECT_BLE_DEVICE = 5000;
   static private final long TIME_OUT_SEND_ACTION = 5000;
   static private final long TIME_OUT_REGISTRATION = 2000;
   static private final long TIME_OUT_WAIT_NOTIFY = 30000;
   static private final long TIME_OUT_DISCOVER_SERVICE = 6000;
   static private final long TIME_OUT_READ = 5000;

   static private final long SAME_DEVICE_CONNECTION_DELAY = 2000;
   private class CheckSameDeviceInfo
   {
      public String id;
      public long time;
   }

   public class NearInfo
   {
      public long startTime = -1;
      public List<Integer> datas = new ArrayList<Integer>();
   }

   public class PrepareInfo
   {
      public long retryCount = 0;
      public long updatedTime = -1;
      public int updateId = -1;
   }

   public class LBSDevice
   {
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

   public interface ILBSManager
   {
      public abstract void onAddDevice(LBSDevice lbsDevice);
      public abstract void onRemoveDevice(String macAddr);
      public abstract void onUpdateDevice(LBSDevice lbsDevice);
      public abstract void onNearDevice(LBSDevice lbsDevice);
   }

   static private LBSManager sInstance = new LBSManager();

   private ScannerManager.IScannerManager mIScannerManager = new ScannerManager.IScannerManager()
   {
      @Override
      public void onAddedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id, Object scanInfo)
      {
         // Added and updated BLE results take the same path; results from other network types are
         // ignored.
         if (scanNetworkType == LmsModel.ScanNetworkType.BLE) LBSManager.this.onUpdatedScanInfo(id, (ScanResult) scanInfo);
      }

      @Override
      public void onRemovedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id)
      {
         if (scanNetworkType == LmsModel.ScanNetworkType.BLE) LBSManager.this.onRemovedScanInfo(id);
      }

      @Override
      public void onUpdatedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id, Object scanInfo)
      {
         if (scanNetworkType == LmsModel.ScanNetworkType.BLE) LBSManager.this.onUpdatedScanInfo(id, (ScanResult) scanInfo);
      }

      @Override
      public void onScanStatusChanged(LmsModel.ScanNetworkType scanNetworkType, LmsModel.OnOffStatus status)
      {
      }
   };

   private Context mContext = null;

   private ExecutorService mThreadPool = null;
   private Handler mActionHandler = null;
   private Looper mActionLooper = null;

   private Hashtable<Integer, ILBSManager> mListenerTable = new Hashtable<Integer, LBSManager.ILBSManager>();
   private Hashtable<String, LBSManager.LBSDevice> mDeviceTable = new Hashtable<String, LBSManager.LBSDevice>();
   private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<String, LBSManager.PrepareInfo>();

   private byte[] mRegistrationData = null;

   private Hashtable<String, LBSManager.RunnableEx> mRunnableExTable = new Hashtable<String, LBSManager.RunnableEx>();

   private ReentrantLock mConnectLock = new ReentrantLock();

   ByteBuffer mLbsTempReadData = null;

   private List<CheckSameDeviceInfo> mCheckSameDeviceInfos = new ArrayList<LBSManager.CheckSameDeviceInfo>();
   
   private LBSManager()
   {

   }

	public static class Action {
		/**
		 * -1 marks an unset id, which getActionRequest rejects as unsupported.
		 */
		public byte actionId = -1;
		public byte subActionId = -1;
		public byte[] actionData = null;
		public byte[] actionData2 = null;
	}

	public interface IActionRequest {
		void onResult(Action action, boolean result, int resultCode, Object data);

		void onFinish(boolean result);
	}

	public static interface IReadData {
		public void onResult(UUID uuid, boolean result, int errorcode, Object userData);
		public void onFinish(boolean result);
	}
	
	public static interface ILBSConnection {
		public void onConnected(boolean connected);
		
		public void onNotify(UUID uuid, byte[] data);
	}

   private void addDevice(LBSDevice lbsDevice)
   {
      if (lbsDevice == null)
      {
         CLog.e(TAG, "addDevice null parameter");
         return;
      }

      if (CLog.sIsEnabled) CLog.d(TAG, "addDevice id: " + lbsDevice.id);
      synchronized (mListenerTable)
      {
         for (LBSManager.ILBSManager iLBSManager : mListenerTable.values())
         {
            iLBSManager.onAddDevice(lbsDevice);
         }
      }
   }

   private void addSameDeviceCheckInfo(String id)
   {
      if (id == null) return;

      synchronized (mCheckSameDeviceInfos)
      {
         List<CheckSameDeviceInfo> removeCheckSameDeviceInfoList = new ArrayList<LBSManager.CheckSameDeviceInfo>();
         for (CheckSameDeviceInfo info : mCheckSameDeviceInfos)
         {
            // Keeps only entries for other ids that are still within the delay window; every entry
            // for this id and every expired entry is dropped, so at most one record per id remains
            // after the add.
            if ((id.equals(info.id) == false) && (info.time + SAME_DEVICE_CONNECTION_DELAY >= System.currentTimeMillis()))
            {
               continue;
            }

            removeCheckSameDeviceInfoList.add(info);
         }

         for (CheckSameDeviceInfo info : removeCheckSameDeviceInfoList)
         {
            mCheckSameDeviceInfos.remove(info);
         }

         CheckSameDeviceInfo checkSameDeviceInfo = new CheckSameDeviceInfo();
         checkSameDeviceInfo.id = id;
         checkSameDeviceInfo.time = System.currentTimeMillis();
         mCheckSameDeviceInfos.add(checkSameDeviceInfo);
      }

      if (CLog.sIsEnabled) CLog.i(TAG, "addSameDeviceCheckInfo id: " + id);
   }

   private void checkNear(String macAddr, ScanResult scanResult)
   {
      if ((macAddr == null) || (scanResult == null)) return;

      LBSDevice device = mDeviceTable.get(macAddr);
      if (device == null) return;

      // A negative startTime means no proximity window is open. The first near-looking result
      // opens one and arms a 3000 ms watchdog, so a device that stops sending results can still be
      // judged near when the timer expires.
      if (device.nearInfo.startTime < 0)
      {
         if (isNear(scanResult) == true)
         {
            device.nearInfo.startTime = System.currentTimeMillis();

            synchronized (device.nearInfo.datas)
            {
               device.nearInfo.datas.add(scanResult.getRssi());
            }

            // The expiry check reuses the scanResult captured here for its TX power, while
            // averaging all RSSI samples gathered since the window opened.
            WatchDog.getInstance().live(macAddr, 3000, new WatchDog.IWatchDog()
            {
               @Override
               public void onExpired(String macAddress)
               {
                  LBSDevice device = mDeviceTable.get(macAddress);
                  if (device == null) return;

                  if (device.isNear != true)
                  {
                     if (isAvgNear(device.nearInfo, scanResult) == true)
                     {
                        long now = System.currentTimeMillis();

                        // Near is only declared after the signal has looked near for at least 3000
                        // ms; reporting resets the window and samples so a later window starts
                        // fresh.
                        if ((now - device.nearInfo.startTime) >= 3000)
                        {
                           device.isNear = true;

                           device.nearInfo.startTime = -1;

                           synchronized (device.nearInfo.datas)
                           {
                              device.nearInfo.datas.clear();
                           }

                           synchronized (mListenerTable)
                           {
                              for (LBSManager.ILBSManager iLBSManager : mListenerTable.values())
                              {
                                 iLBSManager.onNearDevice(device);
                              }
                           }
                        }
                     }
                  }
               }

               @Override
               public void onKilled(String id)
               {
               }
            });
         }
         else
         {
            // A single far-looking result before a window opens clears the near state without
            // notifying listeners.
            device.isNear = false;

            device.nearInfo.startTime = -1;

            synchronized (device.nearInfo.datas)
            {
               device.nearInfo.datas.clear();
            }
         }
      }
      else
      {
         synchronized (device.nearInfo.datas)
         {
            device.nearInfo.datas.add(scanResult.getRssi());
         }

         // Inside an open window each result adds a sample; if the running average stops looking
         // near, the watchdog is killed and the window is discarded.
         if (isAvgNear(device.nearInfo, scanResult) == true)
         {
            long now = System.currentTimeMillis();

            if ((now - device.nearInfo.startTime) >= 3000)
            {
               device.isNear = true;

               device.nearInfo.startTime = -1;

               synchronized (device.nearInfo.datas)
               {
                  device.nearInfo.datas.clear();
               }

               synchronized (mListenerTable)
               {
                  for (LBSManager.ILBSManager iLBSManager : mListenerTable.values())
                  {
                     iLBSManager.onNearDevice(device);
                  }
               }
            }
         }
         else
         {
            WatchDog.getInstance().kill(macAddr);

            device.isNear = false;

            device.nearInfo.startTime = -1;
            synchronized (device.nearInfo.datas)
            {
               device.nearInfo.datas.clear();
            }
         }
      }
   }

   private BluetoothGatt connectGatt(BluetoothDevice btDevice, LBSGattCallback lbsGattCallback)
   {
      if ((btDevice == null) || (lbsGattCallback == null))
      {
         CLog.w(TAG, "connectGatt null parameter" + " btDevice: " + btDevice + ", lbsGattCallback: " + lbsGattCallback);
         return null;
      }

      String tag = TAG + "_" + lbsGattCallback.mAddress;

      BluetoothGatt btGatt = null;

      if (CLog.sIsEnabled) CLog.d(tag, "connectGatt device: " + btDevice.getName() + ", randomAddr: " + btDevice.getAddress());

      lbsGattCallback.mIsCalledDisconnect = false;
      lbsGattCallback.mIsClosed = false;

      lbsGattCallback.mConnectResult = false;

      lbsGattCallback.mWaitConnectThread = Thread.currentThread();

      try
      {
         // Back-to-back connections to the same address are spaced by up to
         // SAME_DEVICE_CONNECTION_DELAY; the sleep happens outside mConnectLock so other devices
         // are not held up.
         long sameDeviceConnectionDelay = getSameDeviceConnectionDelay(lbsGattCallback.mAddress);
         if (sameDeviceConnectionDelay > 0) Thread.sleep(sameDeviceConnectionDelay);
      }
      catch (Exception e)
      {
         CLog.h(TAG, e);
      }

      try
      {
         // All connect, disconnect and close calls go through mConnectLock so only one GATT state
         // change is issued at a time; the short sleeps after connectGatt and close keep the next
         // caller off the stack briefly.
         mConnectLock.lock();

         // Connect over the LE transport
         btGatt = btDevice.connectGatt(mContext, false, lbsGattCallback, BluetoothDevice.TRANSPORT_LE);

         Thread.sleep(200);
      }
      catch (Exception e)
      {
         CLog.h(TAG, e);
      }
      finally
      {
         mConnectLock.unlock();
      }

      // The callback may already have reported success during the lock section; the wait is
      // skipped then. Otherwise the wait ends on notify from the callback or after
      // TIME_OUT_CONNECT_BLE_DEVICE.
      if (lbsGattCallback.mConnectResult == false)
      {
         // The monitor is the waiting Thread object itself, so the callback must synchronize on
         // the same mWaitConnectThread to wake this wait.
         synchronized (lbsGattCallback.mWaitConnectThread)
         {
            try
            {
               lbsGattCallback.mWaitConnectThread.wait(TIME_OUT_CONNECT_BLE_DEVICE);
            }
            catch (InterruptedException e)
            {
            }
         }
      }

      // Cleared so a late callback finds no thread to notify.
      lbsGattCallback.mWaitConnectThread = null;

      // On failure the flags on the callback ensure disconnect and close run at most once each,
      // even if the callback side already did one of them; null is returned whenever the
      // connection did not succeed.
      if (lbsGattCallback.mConnectResult == false)
      {
         if (btGatt != null)
         {
            if (lbsGattCallback.mIsCalledDisconnect == false)
            {
               lbsGattCallback.mIsCalledDisconnect = true;

               try
               {
                  mConnectLock.lock();
                  btGatt.disconnect();
               }
               finally
               {
                  mConnectLock.unlock();
               }
            }

            if (lbsGattCallback.mIsClosed == false)
            {
               lbsGattCallback.mIsClosed = true;

               try
               {
                  mConnectLock.lock();
                  btGatt.close();

                  Thread.sleep(200);
               }
               catch (Exception e)
               {
                  CLog.h(TAG, e);
               }
               finally
               {
                  mConnectLock.unlock();
               }
            }
         }
      }
      else
      {
         return btGatt;
      }

      return null;
   }

   /**
    * Fills in P2P address, UPnP UUID and pair codes, taking stored values first and reading
    * characteristics only for the ones still missing, then stores the result. Always returns true,
    * even when reads fail.
    */
   private boolean doPrepare(BluetoothGatt gatt, BluetoothGattService service, LBSDevice lbsDevice, LBSGattCallback lbsGattCallback)
   {
      String tag = TAG + "_" + lbsGattCallback.mAddress;

      if (CLog.sIsEnabled) CLog.d(tag, "doPrepare device: " + lbsDevice.name);

      UUID uuid = null;

      MatchedDb.MatchedInfo info = MatchDataManager.getInstance().getInfo(lbsDevice.id);
      if (info != null)
      {
         lbsDevice.p2pAddress = info.p2pAddress;
         byte[] pairCodes = info.pairCodes;

         if (pairCodes != null)
         {
            lbsDevice.pairCodes = new int[pairCodes.length];
            for (int i = 0; i < pairCodes.length; i++)
            {
               lbsDevice.pairCodes[i] = pairCodes[i];
            }
         }
      }

      // When the primary P2P characteristic is absent the alternate one is read and its bytes are
      // decoded as a MAC address; the primary one is read as text.
      boolean isLeccProtocolV1 = false;
      uuid = BleModel.BleCharacteristic.UUID_LECCP_P2P;
      // p2pAddress starts as an empty string, so the read runs only when nothing usable was
      // stored.
      if (isNeedUUID(uuid, lbsDevice) && (TextUtils.isEmpty(lbsDevice.p2pAddress)))
      {
         BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
         if (characteristic == null)
         {
            characteristic = service.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_P2P_2);
            isLeccProtocolV1 = true;
         }

         if (characteristic != null)
         {
            byte[] readData = readByteCharacteristic(gatt, characteristic, lbsGattCallback);
            if (readData != null)
            {
               if (isLeccProtocolV1 == true)
               {
                  // Leccp V1
                  lbsDevice.p2pAddress = CUtil.getMacAddressFromByte(readData);
               }
               else
               {
                  lbsDevice.p2pAddress = new String(readData);
               }
            }
         }

         if (lbsDevice.p2pAddress == null)
         {
            CLog.w(tag, "doPrepare device p2pAddress fail");
         }
         else
         {
            if (CLog.sIsEnabled) CLog.d(tag, "doPrepare device p2pAddress: " + lbsDevice.p2pAddress);
         }
      }

      uuid = BleModel.BleCharacteristic.UUID_LECCP_UPNP_UUID;
      if (isNeedUUID(uuid, lbsDevice) && (TextUtils.isEmpty(lbsDevice.upnpUuid)))
      {
         BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
         if (characteristic != null)
         {
            byte[] readData = readByteCharacteristic(gatt, characteristic, lbsGattCallback);
            if (readData != null)
            {
               lbsDevice.upnpUuid = new String(readData);

               if (CLog.sIsEnabled) CLog.d(tag, "doPrepareAction device upnpUuid: " + lbsDevice.upnpUuid);
            }
         }

         if (lbsDevice.upnpUuid == null)
         {
            CLog.w(tag, "doPrepareAction device upnpUuid fail");
         }
         else
         {
            if (CLog.sIsEnabled) CLog.d(tag, "doPrepareAction device upnpUuid: " + lbsDevice.upnpUuid);
         }
      }

      byte[] RawPairCodes = null;
      uuid = BleModel.BleCharacteristic.UUID_LECCP_PAIR_CODES;
      // Pair codes from the match database keep this read from running, so RawPairCodes stays null
      // and the stored pair codes are written back instead.
      if (isNeedUUID(uuid, lbsDevice) && (lbsDevice.pairCodes == null))
      {
         BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
         if (characteristic != null)
         {
            RawPairCodes = readByteCharacteristic(gatt, characteristic, lbsGattCallback);
            if (RawPairCodes != null)
            {
               lbsDevice.pairCodes = new int[RawPairCodes.length];
               for (int i = 0; i < RawPairCodes.length; i++)
               {
                  // Each byte is sign-extended, so 0xF0 becomes -16 rather than 240.
                  lbsDevice.pairCodes[i] = RawPairCodes[i];
               }
            }
         }

         if (lbsDevice.pairCodes == null)
         {
            CLog.w(tag, "doPrepareAction device pairCode fail");
         }
         else
         {
            if (CLog.sIsEnabled)
            {
               StringBuffer sb = new StringBuffer();
               if (lbsDevice.pairCodes != null)
               {
                  for (int i = 0; i < lbsDevice.pairCodes.length; i++)
                  {
                     sb.append(lbsDevice.pairCodes[i] + ", ");
                  }
               }
               CLog.d(tag, "doPrepareAction device pairCodes: " + sb);
            }
         }
      }

      MatchedDb.MatchedInfo matchedInfo = new MatchedDb.MatchedInfo();

      matchedInfo.btAddress = lbsDevice.id;
      matchedInfo.p2pAddress = lbsDevice.p2pAddress;
      matchedInfo.uuid = lbsDevice.upnpUuid;
      matchedInfo.pairCodes = (RawPairCodes != null) ? RawPairCodes : ((info != null) ? info.pairCodes : null);
      matchedInfo.name = lbsDevice.name;
      matchedInfo.deviceInfo = lbsDevice.deviceInfo;


      MatchDataManager.getInstance().addInfo(matchedInfo);

      return true;
   }

   /**
    * Writes the registration request, then waits for the reply on the action characteristic.
    * Returns true only when a reply arrives with result 0x02; a missing characteristic, no reply
    * or any other result code returns false.
    */
   private boolean doRegistrationAction(BluetoothGatt gatt, BluetoothGattService service, LBSGattCallback lbsGattCallback)
   {
      String tag = TAG + "_" + lbsGattCallback.mAddress;

      if (CLog.sIsEnabled) CLog.d(tag, "doRegistrationAction device");

      BleModel.BleAction.Request request = new BleModel.BleAction.Request();
      request.actionId = 0;
      request.actionData = mRegistrationData;

      UUID uuid = BleModel.BleCharacteristic.UUID_LECCP_ACTION;

      lbsGattCallback.mActionUuid = uuid;
      BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);

      boolean retValue = false;

      if (characteristic != null)
      {
         if (CLog.sIsEnabled) CLog.d(tag, "doRegistrationAction request: " + CUtil.byteArrayToString(request.getBytes()));

         gatt.setCharacteristicNotification(characteristic, true);
         characteristic.setValue(request.getBytes());

         // Reply state is reset before the write so a reply from an earlier exchange cannot be
         // mistaken for this one.
         lbsGattCallback.mWaitData = null;
         lbsGattCallback.mWaitActionResult = false;
         retValue = gatt.writeCharacteristic(characteristic);

         if (CLog.sIsEnabled) CLog.d(tag, "doRegistrationAction request result: " + retValue);

         // Notify UUID and waiting thread are set only after the write, so a reply that lands
         // earlier finds no waiter and is caught by the shorter second wait if it set the data.
         lbsGattCallback.mNotifyUuid = uuid;
         lbsGattCallback.mWaitActionChangedThread = Thread.currentThread();
         synchronized (lbsGattCallback.mWaitActionChangedThread)
         {
            try
            {
               lbsGattCallback.mWaitActionChangedThread.wait(TIME_OUT_REGISTRATION);
            }
            catch (InterruptedException e)
            {
               CLog.h(TAG, e);
            }
         }
         lbsGattCallback.mWaitActionChangedThread = null;

         gatt.setCharacteristicNotification(characteristic, false);

         // If no action result was signalled during the notify wait, one more wait of up to 1000
         // ms on a separate thread field covers a reply delivered by the other callback path.
         if (lbsGattCallback.mWaitActionResult == false)
         {
            lbsGattCallback.mWaitActionThread = Thread.currentThread();
            synchronized (lbsGattCallback.mWaitActionThread)
            {
               try
               {
                  lbsGattCallback.mWaitActionThread.wait(1000);
               }
               catch (InterruptedException e)
               {
                  CLog.h(TAG, e);
               }
            }
            lbsGattCallback.mWaitActionThread = null;
         }

         if (lbsGattCallback.mWaitData != null)
         {
            if (CLog.sIsEnabled) CLog.d(tag, "doRegistrationAction waitData: " + CUtil.byteArrayToString(lbsGattCallback.mWaitData));

            BleModel.BleAction.Registration registration = BleModel.BleAction.Registration.create(lbsGattCallback.mWaitData);

            // Only 0x02 is treated as allowed; every other code counts as denied.
            if (registration.result == 0x02)
            {
               if (CLog.sIsEnabled) CLog.d(tag, "doRegistrationAction allowed device");

               return true;
            }
            else
            {
               if (CLog.sIsEnabled) CLog.d(tag, "doRegistrationAction denied device");

               return false;
            }
         }
      }

      CLog.e(tag, "doRegistrationAction fail device");

      return false;
   }

   public static LBSManager getInstance()
   {
      return sInstance;
   }

   private long getSameDeviceConnectionDelay(String id)
   {
      if (id == null) return -1;

      synchronized (mCheckSameDeviceInfos)
      {
         for (CheckSameDeviceInfo info : mCheckSameDeviceInfos)
         {
            // Remaining wait until two seconds have passed since the last record for this id; a
            // record made 500 ms ago gives 1500. Non-positive values mean no wait, and -1 is
            // returned when no entry applies.
            long needDelay = (info.time + SAME_DEVICE_CONNECTION_DELAY) - System.currentTimeMillis();
            if ((id.equals(info.id) == true) && (needDelay > 0))
            {
               if (CLog.sIsEnabled) CLog.i(TAG, "getSameDeviceConnectionDelay id: " + id + ", needDelay: " + needDelay);
               return needDelay;
            }
         }
      }

      return -1;
   }

   private int getTx(ScanResult scanResult)
   {
      // Sentinels below -100 let callers reject all invalid cases with a single comparison.
      if (scanResult == null) return -997;

      // Integer.MIN_VALUE is what ScanRecord reports when the advertisement carries no TX power
      // level.
      int tx = scanResult.getScanRecord().getTxPowerLevel();
      if (tx == Integer.MIN_VALUE) return -998;
      // Power levels outside the expected range are treated as invalid
      else if ((tx > 20) || (tx < -100)) return -999;

      return tx;
   }

   private boolean isAvgNear(NearInfo nearInfo, ScanResult scanResult)
   {
      int tx = getTx(scanResult);
      // getTx returns -997, -998 or -999 for a missing result, an absent power level or an
      // out-of-range one, so any tx below -100 means no usable reference and the device is never
      // near.
      if (tx < -100) return false;

      synchronized (nearInfo.datas)
      {
         int avg = -999;

         if (nearInfo.datas.isEmpty() == false)
         {
            int total = 0;
            for (int rssi : nearInfo.datas)
            {
               total += rssi;
            }

            // Integer division truncates toward zero, so samples -40 and -41 average to -40, not
            // -40.5.
            avg = total / nearInfo.datas.size();
         }

         // Near when the average RSSI beats the advertised TX power by more than -41 dB; with tx 4
         // the threshold is -37, so an average of -36 counts and -37 does not. An empty sample
         // list leaves avg at -999, which never passes.
         return (avg > (tx - 41));
      }
   }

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
                callback.mWaitServiceThread.wait(TIME_OUT_DISCOVER_SERVICE);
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

                if (!(runnableEx instanceof Prepare) && !runnableEx.isExit()) {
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

            if (retryCount >= BLE_RETRY_COUNT) {
                CLog.w(TAG, "onUpdatedScanInfo retry fail id: " + id + ", name: " + result.getDevice().getName() + ", retryCount: " + retryCount + "/" + BLE_RETRY_COUNT);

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
                callback.mWaitReadThread.wait(TIME_OUT_READ);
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


    /**
     * Reassembles a value sent in LV segments. It keeps reading the same characteristic until the
     * segment index reaches the last index. A value that is not LV-framed is returned as read. On
     * an exception, the last raw read is returned.
     */
    private byte[] readLvByteCharacteristic(BluetoothGatt device, BluetoothGattCharacteristic characteristic, LBSGattCallback callback) {
        byte[] result = null;
        try {
            result = readByteCharacteristic(device, characteristic, callback);

            if (BleModel.LbsLv.isLbsLv(result)) {
                BleModel.LbsLv lv = BleModel.LbsLv.getInstance(result);
                byte[] firstData = lv.getData();
                mLbsTempReadData = ByteBuffer.allocate(firstData.length);
                mLbsTempReadData.put(firstData);

                while (lv != null && lv.getIndex() < lv.getLastIndex()) {
                    result = readByteCharacteristic(device, characteristic, callback);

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
                    callback.mWaitActionThread.wait(TIME_OUT_SEND_ACTION);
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
            timeOut = TIME_OUT_WAIT_NOTIFY;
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

	public void initialize(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "initialize not supported sdk: " + Build.VERSION.SDK_INT);
			return;
		}
		
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "initialize context: " + context);
		}
		
		mContext = context;
		
		// Queue order comes from ThreadComparator, which casts every element to RunnableEx, so
		// only RunnableEx tasks may be submitted to this pool. A PriorityBlockingQueue is
		// unbounded (60 is only its initial capacity), so the pool never grows past its 3 core
		// threads and execute() never rejects for a full queue.
		PriorityBlockingQueue<Runnable> taskqueue = new PriorityBlockingQueue<Runnable>(60, new ThreadComparator());
		mThreadPool = new ThreadPoolExecutor(BLE_CLIENT_POOL_SIZE, BLE_CLIENT_POOL_SIZE, 60, TimeUnit.SECONDS, taskqueue);
		
		// Reads are posted to mActionHandler, so they run one at a time in posting order on this
		// single looper thread. The handler is assigned on that thread after start(), so a
		// readData call made right after initialize() can still find it null and fail.
		Thread t = new Thread() {		
			@Override
			public void run() {
				Looper.prepare();
				mActionHandler = new Handler();
				mActionLooper = Looper.myLooper();
				Looper.loop();
			}
		};
		t.setName(TAG + "Thread");
		t.start();
		
		// Tables are cleared after the thread starts but before the scanner listener is
		// registered, so state left from an earlier run is gone before new scan events can arrive.
		mListenerTable.clear();
		mDeviceTable.clear();
		mRunnableExTable.clear();
		mBlePrepareTable.clear();
		
		ScannerManager.getInstance().registerListener(mIScannerManager);
		
		String ble_address = NetworkManager.getInstance().getAddress(LmsModel.NetworkType.BT);
		makeRegistrationData(ble_address);
	}

	/**
	 * Orders tasks by getPriority() ascending, so the smallest value leaves the queue first; a
	 * null sorts ahead of any task. Equal priorities compare as 0, and PriorityBlockingQueue gives
	 * no FIFO order among ties.
	 */
	private class ThreadComparator implements Comparator<Runnable> { 
        @Override
        public int compare(Runnable o1, Runnable o2) { 
        	if (o1 == null && o2 == null) {
        		return 0;
        	} else if (o1 == null) {
        		return -1;
        	} else if (o2 == null) {
        		return 1;
        	}
        
        	int priority1 = ((RunnableEx)o1).getPriority(); 
        	int priority2 = ((RunnableEx)o2).getPriority(); 
        	
            if (priority1 > priority2) { 
                return 1;
            } else if (priority1 == priority2) { 
                return 0; 
            } else { 
                return -1; 
            } 
        } 
    } 

	/**
	 * Bridges the asynchronous GATT callbacks to worker threads that block in wait() on a Thread
	 * object. Each event calls notifyAll on its own mWait*Thread monitor, so a waiter must publish
	 * that field before waiting and clear it afterwards. A notify sent before the waiter enters
	 * wait() is lost, and the waiter then runs to its own timeout.
	 */
	private abstract class LBSGattCallback extends BluetoothGattCallback {
		String mAddress = null;
		boolean mConnectResult = false;
		boolean mIsCalledDisconnect = false;
		boolean mIsClosed = false;
		Thread mWaitConnectThread;
		Thread mWaitServiceThread;
		Thread mWaitActionChangedThread;
		Thread mWaitActionThread;
		Thread mWaitReadThread;
		
		boolean mWaitActionResult = false;
		byte[] mWaitData = null;
		byte[] mWaitReadData = null;
		
		ILBSConnection mConnectionCallback;
		
		Thread mThread;
		
		UUID mActionUuid = null;
		UUID mNotifyUuid = null;
		
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG + "_" + mAddress, "onConnectionStateChange gatt: " + gatt + ", status: " + status + ", newState: " + newState);
			}
			
			// mConnectResult is never reset here, so after one success a later disconnect still
			// takes the connect-waiter branch below.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				mConnectResult = true;
			}
			if (status == BluetoothGatt.GATT_SUCCESS) {
				if (newState == BluetoothProfile.STATE_CONNECTED) {
					if (CLog.sIsEnabled) {
						CLog.d(TAG + "_" + mAddress, "discoverServices gatt: " + gatt + ", newState: " + newState);
					}
					// High connection priority is requested before discovery to shorten the
					// connection interval for the exchange that follows.
					gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
					gatt.discoverServices();
				} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
					// mIsClosed is set before close() so other threads stop using this gatt once
					// teardown has begun.
					mIsClosed = true;
					try {
						// close() runs under mConnectLock, and the 200 ms sleep keeps the lock
						// held so the next connect is not issued while the stack is still
						// releasing this connection.
						mConnectLock.lock();
						gatt.close();
						Thread.sleep(200);
					} catch (Exception e) {
						CLog.h(TAG, e);
					} finally {
						mConnectLock.unlock();
					}
				}
			} else {
				// Any non-success status is treated as a dropped link: the gatt is closed the same
				// way as a normal disconnect.
				mIsClosed = true;
				try {
					mConnectLock.lock();
					gatt.close();
					Thread.sleep(200);
				} catch (Exception e) {
					CLog.h(TAG, e);
				} finally {
					mConnectLock.unlock();
				}
			}
			
			if (mConnectResult) {
				if (mWaitConnectThread != null) {
					synchronized (mWaitConnectThread) {
						try {
							mWaitConnectThread.notifyAll();
						} catch (Exception e) {
							CLog.h(TAG, e);
						}
					}
				}
			} else {
				if (mThread != null) {
					synchronized (mThread) {
						try {
							mThread.notifyAll();
						} catch (Exception e) {
							CLog.h(TAG, e);
						}
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG + "_" + mAddress, "onServicesDiscovered gatt: " + gatt + ", status: " + status);
			}
			// Without the LECCP service the waiter is not woken and must rely on its own timeout.
			if (status != BluetoothGatt.GATT_SUCCESS || gatt.getService(BleModel.BleService.UUID_LECCP_SERVICE) == null) {
				CLog.w(TAG + "_" + mAddress, "onServicesDiscovered leccp service not found");
				return;
			}
			if (mWaitServiceThread != null) {
				synchronized (mWaitServiceThread) {
					try {
						mWaitServiceThread.notifyAll();
					} catch (Exception e) {
						CLog.h(TAG, e);
					}
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG + "_" + mAddress, "onCharacteristicChanged uuid: " + characteristic.getUuid() + " " + mNotifyUuid);
			}
			
			// Only notifications on mNotifyUuid are kept; mWaitData is overwritten by each one, so
			// a waiter sees only the latest value.
			if (characteristic.getUuid().equals(mNotifyUuid)) {
				mWaitData = characteristic.getValue();
				if (CLog.sIsEnabled) {
					CLog.d(TAG + "_" + mAddress, "onCharacteristicChanged waitData: " + CUtil.byteArrayToString(mWaitData));
				}

				if (mConnectionCallback != null) {
					mConnectionCallback.onNotify(characteristic.getUuid(), mWaitData);
				}
				
				if (mWaitActionChangedThread != null) {
					synchronized (mWaitActionChangedThread) {
						try {
							mWaitActionChangedThread.notifyAll();
						} catch (Exception e) {
							CLog.h(TAG, e);
						}
					}
				}
			}
		}
		
		
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG + "_" + mAddress, "onCharacteristicWrite uuid: " + characteristic.getUuid() + " " + mActionUuid);
			}
			
			// Write results for other characteristics are ignored, so a waiter on
			// mWaitActionThread wakes only for mActionUuid.
			if (characteristic.getUuid().equals(mActionUuid)) {
				mWaitActionResult = (status == BluetoothGatt.GATT_SUCCESS);
				if (CLog.sIsEnabled) {
					CLog.d(TAG + "_" + mAddress, "onCharacteristicWrite waitActionResult: " + mWaitActionResult);
				}
				
				if (mWaitActionThread != null) {
					synchronized (mWaitActionThread) {
						try {
							mWaitActionThread.notifyAll();
						} catch (Exception e) {
							CLog.h(TAG, e);
						}
					}
				}
			}
		}
		
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// A failed read does not wake the waiter; it has to time out, and mWaitReadData keeps
			// its previous value.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mWaitReadData = characteristic.getValue();
				if (CLog.sIsEnabled) {
					CLog.d(TAG + "_" + mAddress, "onCharacteristicRead mWaitReadData: " + CUtil.byteArrayToString(mWaitReadData));
				}
				if (mWaitReadThread != null) {
					synchronized (mWaitReadThread) {
						try {
							mWaitReadThread.notifyAll();
						} catch (Exception e) {
							CLog.h(TAG, e);
						}
					}
				}
			}
		}
	}


	/**
	 * @param id 디바이스 아이디.
	 */
	public LBSConnection makeLBSConnection(String id) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "makeLBSConnection not supported sdk: " + Build.VERSION.SDK_INT);
			return null;
		}
		
		if (id == null) {
			CLog.e(TAG, "actionWithConnection id is null");
			return null;
		}
		
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "action id: " + id);
		}
		
		return new LBSConnection(id);
	}
	
	/**
	 * 디바이스에서 하나의 uuid 데이터를 읽는다.
	 * @param id 디바이스 아이디.
	 * @param uuid 읽을 데이터의 uuid.
	 * @param ireaddata 결과를 받을 콜백.
	 * @return 정상동작여부.
	 */
	public boolean readData(String id, UUID uuid, IReadData ireaddata) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "readData not supported sdk: " + Build.VERSION.SDK_INT);
			return false;
		}
		
		if (id == null || uuid == null || ireaddata == null) {
			CLog.e(TAG, "readData null parameter");
			return false;
		} 
		
		List<UUID> list = new ArrayList<UUID>();
		list.add(uuid);
		
		return readData(id, list, ireaddata);
	}
	
	/**
	 * 새로운 device를 관리하는 리스너를 등록한다.
	 * @param ilbsmanager 리스너 등록.
	 * @see #unregisterListener
	 */
	public void registerListener(ILBSManager ilbsmanager) {
		if (ilbsmanager == null) {
			CLog.w(TAG, "registerListener null parameter");
			return;
		}
		
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "registerListener: " + ilbsmanager.hashCode());
		}
		
		// Listeners are keyed by hashCode, so two different listeners with equal hash codes
		// replace each other, and registering the same one twice keeps a single entry.
		synchronized (mListenerTable) {
			mListenerTable.put(ilbsmanager.hashCode(), ilbsmanager);
		}
	}

	public void terminate() {		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "terminate not supported sdk: " + Build.VERSION.SDK_INT);
			return;
		}
		
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "terminate");
		}
		ScannerManager.getInstance().unregisterListener(mIScannerManager);
		
		// The pending-task table is only cleared; tasks already queued or running are not told to
		// exit().
		mRunnableExTable.clear();
		mDeviceTable.clear();
		mListenerTable.clear();
		mBlePrepareTable.clear();
		if (mThreadPool != null) {
			// shutdown() lets queued and running tasks finish; it does not interrupt them.
			mThreadPool.shutdown();
			mThreadPool = null;
		}
		if (mActionLooper != null) {
			mActionLooper.quit();
		}
		mActionLooper = null;
		mActionHandler = null;
		mContext = null;
	}
	
	/**
	 * 등록된 device 를 관리하는 리스너를 해제한다.
	 * @param ilbsmanager 리스너 등록.
	 * @see #registerListener
	 */
	public void unregisterListener(ILBSManager ilbsmanager) {
		if (ilbsmanager == null) {
			CLog.e(TAG, "unregisterListener null parameter");
			return;
		}
		
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "unregisterListener: " + ilbsmanager.hashCode());
		}
		
		synchronized (mListenerTable) {
			// Removal is by hashCode alone, so it also removes a different listener that has the
			// same hash code.
			ILBSManager ilbsmanagerItem = mListenerTable.remove(ilbsmanager.hashCode());
			if (ilbsmanagerItem == null) {
				CLog.w(TAG, "unregisterListener invalid listener: " + ilbsmanager.hashCode());
			}
		}
	}
	
	/**
	 * Action command를 bluethooth device에 전달한다.
	 * @param id 디바이스 아이디.
	 * @param actions action 리스트.
	 * @param iactionrequest 결과를 받을 콜백.
	 * @return 정상동작여부.
	 */
	public boolean action(String id, List<Action> actions, IActionRequest iactionrequest) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "action not supported sdk: " + Build.VERSION.SDK_INT);
			return false;
		}
		
		if (id == null || actions == null || iactionrequest == null) {
			CLog.e(TAG, "action null parameter");
			return false;
		} 
		
		// The device must already be known in mDeviceTable; an unknown id reports onFinish(false)
		// synchronously and returns false.
		LBSDevice device = mDeviceTable.get(id);
		if (device == null) {
			CLog.e(TAG, "action not found device id: " + id);
			iactionrequest.onFinish(false);
			return false;
		}
		
		if (mThreadPool != null) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "action id: " + id + ", actions: " + actions + ", callback: " + iactionrequest);
			}
			ActionRequest runnable = new ActionRequest(device, actions, iactionrequest);
			// A newer request for the same id replaces the older one and calls exit() on it, so at
			// most one tracked task exists per device. A ReadData and an ActionRequest share this
			// table and cancel each other.
			RunnableEx runnableex = mRunnableExTable.put(id, runnable);
			if (runnableex != null) {
				runnableex.exit();
			}
			mThreadPool.execute(runnable);
		} else {
			iactionrequest.onFinish(false);
			return false;
		}
		return true;
	}
	
	/**
	 * 디바이스에서 uuid 리스트의 데이터를 읽는다.
	 * @param id 디바이스 아이디.
	 * @param uuid 읽을 데이터 uuid.
	 * @param ireaddata 결과를 받을 콜백.
	 * @return 정상동작여부.
	 */
	public boolean readData(String id, List<UUID> uuid, IReadData ireaddata) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CLog.w(TAG, "readData not supported sdk: " + Build.VERSION.SDK_INT);
			return false;
		}
		
		if (id == null || uuid == null || ireaddata == null) {
			CLog.e(TAG, "readData null parameter");
			return false;
		} 
		
		LBSDevice device = mDeviceTable.get(id);
		if (device == null) {
			CLog.e(TAG, "readData not found device id: " + id);
			ireaddata.onFinish(false);
			return false;
		}
		
		if (mActionHandler != null) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "readData id: " + id + ", uuid: " + uuid + ", callback: " + ireaddata);
			}
			ReadData runnable = new ReadData(device, uuid, ireaddata);
			// Unlike action(), reads go to the single action looper and not to the thread pool, so
			// they never run in parallel with each other.
			RunnableEx runnableex = mRunnableExTable.put(id, runnable);
			if (runnableex != null) {
				runnableex.exit();
			}
			mActionHandler.post(runnable);
		} else {
			ireaddata.onFinish(false);
			return false;
		}
		return true;
	}

    /**
     * Runs one BLE session for a device: connect, discover the service, register, prepare, then
     * either send the given actions once or, in connection mode, wait for and send requested
     * actions until waiting fails or the request is exited.
     */
	private class ActionRequest implements RunnableEx {
		private final LBSDevice mDevice;
		private IActionRequest mActionRequestCallback;
		private ILBSConnection mConnectionCallback;
		private List<Action> mActions;
		private final long mStartTimeMillis;
		private final String mTAG;
		
		private boolean mIsExit = false;
		private boolean mIsConnected = false;
		private boolean mConnectionMode = false;
		/**
		 * An anonymous subclass, since LBSGattCallback is abstract with no abstract methods.
		 */
		private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {
		};
		private Action mRequestAction = null;
		
		ActionRequest(LBSDevice device, List<Action> actions, IActionRequest iactionrequest) {
			mDevice = device;
			mActions = actions;
			mActionRequestCallback = iactionrequest;
			mStartTimeMillis = System.currentTimeMillis();
			mTAG = TAG + "_" + ((mDevice != null) ? mDevice.id : "");
			mConnectionMode = false;
		}

    /**
     * Request that connects to a device; the constructor always turns connection mode on.
     */
        ActionRequest(LBSDevice device, ILBSConnection cl) {
            mDevice = device;
            mConnectionCallback = cl;
            mStartTimeMillis = System.currentTimeMillis();
            mTAG = LBSManager.TAG + "_" + (mDevice != null ? mDevice.id : "");
            mConnectionMode = true;
        }

        public void setConnectionListener( ILBSConnection l) {
            mConnectionCallback = l;
        };

        @Override
        public int getPriority() {
            // Fixed priority for connection requests.
            return 100;
        }

		private class ActionResult {
			public boolean result;
			public Object data;
		}

		
		/**
		 * Runs a BLE scan for at most TIME_OUT_FIND_BLE_DEVICE, 5000 ms, and returns the matching
		 * BluetoothDevice, or null on timeout or error. The scan is always stopped and the
		 * listener removed in finally.
		 */
		private BluetoothDevice findDevice() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "findDevice device: " + mDevice.name);
			}
			try {
				ScannerManager.getInstance().registerListener(mIFindDeviceListener);
				ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, TIME_OUT_FIND_BLE_DEVICE);

				// The result and the waiting thread are set before waiting so that the scan
				// listener has a target to notify; a match reported before this point is not
				// recorded.
				mWaitDevice = null;
				mWaitDeviceThread = Thread.currentThread();
				synchronized (mWaitDeviceThread) {
					try {						
						mWaitDeviceThread.wait(TIME_OUT_FIND_BLE_DEVICE);
					} catch (InterruptedException e) {
						CLog.exception(mTAG, e);
					}
				}
				// Cleared so that scan events arriving late do not notify this thread while it is
				// waiting on something else.
				mWaitDeviceThread = null;
			} catch (Exception e) {
				CLog.exception(TAG, e);
			} finally {
				ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
				ScannerManager.getInstance().unregisterListener(mIFindDeviceListener);
			}
			
			return mWaitDevice;
		}
		
		private static final long TIME_OUT_FIND_BLE_DEVICE = 5000; // unit: millis seconds
		private BluetoothDevice mWaitDevice = null;
		private Thread mWaitDeviceThread = null;
		// 스캔 결과에서 요청한 디바이스를 찾으면 findDevice() 의 대기를 깨운다.
		private ScannerManager.IScannerManager mIFindDeviceListener = new ScannerManager.IScannerManager() {
			
			@Override
			public void onUpdatedScanInfo(LmsModel.ScanNetworkType scannetworkType, String address,
					Object scanObject) {
				if (address == null || scanObject == null || scannetworkType != LmsModel.ScanNetworkType.BLE) {
					return;
				}
				try {
					ScanResult scanResult = (ScanResult)scanObject;
					// The scan address is compared with the device id ignoring case, so the id is
					// expected to be a BLE address string.
					if (mDevice.id != null && mDevice.id.equalsIgnoreCase(address) && mWaitDeviceThread != null) {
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
			public void onScanStatusChanged(LmsModel.ScanNetworkType scannetworkType,
					LmsModel.OnOffStatus onoffstatus) {
			}
			
			@Override
			public void onRemovedScanInfo(LmsModel.ScanNetworkType scannetworkType,
					String address) {
			}
			
			@Override
			public void onAddedScanInfo(LmsModel.ScanNetworkType scannetworkType, String address,
					Object scanObject) {
				if (address == null || scanObject == null || scannetworkType != LmsModel.ScanNetworkType.BLE) {
					return;
				}
				try {
					ScanResult scanResult = (ScanResult)scanObject;
					if (mDevice.id != null && mDevice.id.equalsIgnoreCase(address) && mWaitDeviceThread != null) {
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
		};

		private BleModel.BleAction.Request getActionRequest(Action action, BluetoothGattService service) {
			BleModel.BleAction.Request request = null;

			switch (action.actionId) {
				case -16:
				case 12:
				case 13:
					request = new BleModel.BleAction.Request();
					request.actionId = action.actionId;
					request.subActionId = action.subActionId;
					request.actionData = action.actionData;
					break;
				case 10:
					request = new BleModel.BleAction.Request();
					request.actionId = action.actionId;
					request.subActionId = action.subActionId;
					// Which payload goes out depends on whether the device exposes the newer AP
					// info characteristic, so the two data fields must match the two formats.
					BluetoothGattCharacteristic char1 = service
							.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO2);
					if (char1 == null) {
						request.actionData = action.actionData;
					} else {
						request.actionData = action.actionData2;
					}
					break;
				case 11:
					// Only sub-actions 1 and 2 are accepted; anything else yields no request and
					// so a failed result.
					if (action.subActionId < 1
							|| action.subActionId > 2) {
						CLog.w(mTAG, "getActionRequest invalid subActionId: " + action.subActionId);
						return null;
					}

					final byte[] bdAddr = CUtil.getBytesFromMacAddress(NetworkManager.getInstance()
							.getAddress(LmsModel.NetworkType.BT));
					final byte[] deviceName = DeviceNameManager.getInstance().getDeviceName().getBytes();

					byte[] actionData;
					// Without a BT address no request is built and the null check below logs it as
					// unsupported.
					if (bdAddr != null) {
						request = new BleModel.BleAction.Request();
						request.actionId = action.actionId;
						request.subActionId = action.subActionId;

						// BT address, then device name, then the NULL terminator
						int destPos = 0;
						// Room for the BT address, the device name and two extra bytes; the copy
						// below writes BleData.NULL into that tail, so NULL must be no longer than
						// two bytes or arraycopy throws. Example: a 6-byte address and an 8-byte
						// name give a 16-byte buffer.
						actionData = new byte[bdAddr.length + deviceName.length + 2];
						System.arraycopy(bdAddr, 0, actionData, destPos, bdAddr.length);
						destPos += bdAddr.length;
						if (deviceName.length > 0) {
							System.arraycopy(deviceName, 0, actionData, destPos, deviceName.length);
							destPos += deviceName.length;
						}
						System.arraycopy(BleModel.BleData.NULL, 0, actionData, destPos, BleModel.BleData.NULL.length);
						request.actionData = actionData;
					}
					break;
				default:
					break;
			}

			if (request == null) {
				CLog.e(mTAG, "getActionRequest not support ble module: " + action.actionId);
			}

			return request;
		}

		/**
		 * Stores the state before calling the callback, so isConnected() already matches when the
		 * listener runs.
		 */
		private void notifyConnectionState(boolean isConnected) {
			mIsConnected = isConnected;
			ILBSConnection connectionCallback = mConnectionCallback;
			if (connectionCallback != null) {
				connectionCallback.onConnected(isConnected);
			}
		}

		/**
		 * Runs one action against an open GATT service; the result is never null and its flag is
		 * true only when the response parsed.
		 */
		private ActionResult sendAction(Action action, BluetoothGatt gatt, BluetoothGattService service,
										boolean check) {
			if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction request device: " + mDevice.name);

			final ActionResult result = new ActionResult();
			result.result = false;

			BleModel.BleAction.Request actionRequest = getActionRequest(action, service);

			if (actionRequest == null) {
				return result;
			}

			// Each action id selects its transport and parser; a missing or unparsable response
			// leaves result false and data null.
			if (actionRequest.actionId == 10) {
				if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction request SET_WIFI_SYNC");

				byte[] response = writeActionWithNotify(gatt,
						service,
						actionRequest.getBytes(),
						BleModel.BleCharacteristic.UUID_LECCP_ACTION,
						BleModel.BleCharacteristic.UUID_LECCP_ACTION,
						mLBSGattCallback,
						check,
						-1);
				if (response != null) {
					BleModel.BleData.WiFiSyncData wiFiSyncData = BleModel.BleData.WiFiSyncData.create(response);
					if (wiFiSyncData != null) {
						result.result = true;
						result.data = wiFiSyncData;
						if (CLog.sIsEnabled)
							CLog.d(TAG, "sendAction SET_WIFI_SYNC result: " + wiFiSyncData.getResultCode());
					}
				}
			} else if (actionRequest.actionId == 11) {
				if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction request SET_WAKE_UP");

				byte[] response = writeActionWithNotify(gatt,
						service,
						actionRequest.getBytes(),
						BleModel.BleCharacteristic.UUID_LECCP_ACTION,
						BleModel.BleCharacteristic.UUID_LECCP_ACTION,
						mLBSGattCallback,
						check,
						-1);
				if (response != null) {
					BleModel.BleAction.WakeUp wakeup = BleModel.BleAction.WakeUp.create(response);
					if (wakeup != null) {
						result.result = true;
						result.data = wakeup;
					}
				}
			} else if (actionRequest.actionId == 12) {
				if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction request SET_PAIRING");

				// Sub-action 4 is a plain write with no notify wait; every other pairing
				// sub-action expects a response on the action characteristic.
				if (4 == actionRequest.subActionId) {
					if (writeAction(gatt,
							service,
							actionRequest.getBytes(),
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							mLBSGattCallback)) {
						result.result = true;
					}
				} else {
					byte[] response = writeActionWithNotify(gatt,
							service,
							actionRequest.getBytes(),
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							mLBSGattCallback,
							check,
							-1);
					if (response != null) {
						BleModel.BleAction.Pairing pairing = BleModel.BleAction.Pairing.create(response);
						if (pairing != null) {
							result.result = true;
							result.data = pairing;
						}

						// Follow-up reads run only after the pairing response parsed; a failed
						// read leaves the matching device field unchanged, but the result stays
						// true.
						if (result.result) {
							if (1 == actionRequest.subActionId) {
								BluetoothGattCharacteristic char1 = service
										.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_MODE);
								if (char1 != null) {
									response = readByteCharacteristic(gatt, char1, mLBSGattCallback);
									if (response != null) {
										// The mode is read only for sub-action 1, before the key
										// and AP info reads.
										mDevice.mode = new String(response);
										if (CLog.sIsEnabled) CLog.d(TAG, "sendAction device mode: " + mDevice.mode);
									}
								}
							}

							BluetoothGattCharacteristic char1;
							// && binds tighter than ||, so this reads "sub 2, or (sub 1 and first
							// data byte is 6)"; with sub 1, actionData must hold at least one byte
							// or this throws.
							if ((2 == actionRequest.subActionId)
									|| (1 == actionRequest.subActionId)
									&& (actionRequest.actionData[0] == 6)) {
								char1 = service
										.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_PAIR_KEY_DATA);
								if (char1 != null) {
									response = readByteCharacteristic(gatt, char1, mLBSGattCallback);
									if (response != null) {
										mDevice.tempKey = new String(response);
										if (CLog.sIsEnabled) CLog.d(TAG, "sendAction device temp length: " + mDevice.tempKey.length());
									}
								}
							}

							// tempKey may still hold a value from an earlier pairing when neither
							// read above ran, so the AP info read can use a key it did not fetch
							// here.
							if (!TextUtils.isEmpty(mDevice.tempKey)) {
								if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction device temp length: " + mDevice.tempKey.length());

								// The newer AP info characteristic is tried first; the older one
								// is read only when the service lacks it.
								final UUID uuid2 = BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO2;
								char1 = service.getCharacteristic(uuid2);
								if (char1 != null) {
									response = readByteCharacteristic(gatt, char1, mLBSGattCallback);
									if (response != null) {
										BleModel.BleData.WiFiSyncData2 wifiSync = new BleModel.BleData.WiFiSyncData2((byte) 0, null, null, null, false);
										// The decrypt key comes from the device id plus the
										// characteristic UUID, so the key must be made with the
										// same UUID whose value is being read.
										wifiSync.setEncryptKey(LmsModelUtil.makeKey(mDevice.id, uuid2));
										wifiSync.setApInfo(response);
										if (wifiSync.getSsid() != null) {
											// map the reported security type to the ApInfo security value
											int security = LmsModel.ApInfo.SECURITY_UNKNOWN;
											if ("NONE".equals(wifiSync.getSecurityType())) {
												security = LmsModel.ApInfo.SECURITY_NONE;
											} else if ("PSK".equals(wifiSync.getSecurityType())) {
												security = LmsModel.ApInfo.SECURITY_PSK;
											} else if ("WEP".equals(wifiSync.getSecurityType())) {
												security = LmsModel.ApInfo.SECURITY_WEP;
											} else if ("EAP".equals(wifiSync.getSecurityType())) {
												security = LmsModel.ApInfo.SECURITY_EAP;
											}
											mDevice.apInfo = new LmsModel.ApInfo(wifiSync.getSsid(), null, wifiSync.getPsk(), security);
											mDevice.apInfo.setHiddenSsid(wifiSync.isHidden());
											if (CLog.sIsEnabled)
												CLog.d(TAG, "doPrepareAction device apInfo2: " + wifiSync.getSsid());
										}
									}
								} else {
									final UUID uuid = BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO;
									char1 = service.getCharacteristic(uuid);
									if (char1 != null) {
										response = readByteCharacteristic(gatt, char1, mLBSGattCallback);
										if (response != null) {
											BleModel.BleData.WiFiSyncData wifiSync = new BleModel.BleData.WiFiSyncData((byte) 0, null, null);
											wifiSync.setEncryptKey(LmsModelUtil.makeKey(mDevice.id, uuid));
											wifiSync.setApInfo(response);
											if (wifiSync.getSsid() != null) {
												int security = LmsModel.ApInfo.SECURITY_UNKNOWN;
												mDevice.apInfo = new LmsModel.ApInfo(wifiSync.getSsid(), null, wifiSync.getPsk(), security);
												if (CLog.sIsEnabled)
													CLog.d(TAG, "doPrepareAction device apInfo: " + wifiSync.getSsid());
											}
										}
									}
								}
							} else {
								CLog.w(mTAG, "doPrepareAction device tempkey fail");
							}
						}
					}
				}
			} else if (actionRequest.actionId == 13) {
				if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction request SET_REGISTER");

				// Sub-action 1 uses the length-value write with a 60 s wait; other register
				// sub-actions use the plain write with 180 s. The 60 s and 180 s values seem to be
				// milliseconds.
				if (1 == actionRequest.subActionId) {
					byte[] response = writeLvActionWithNotify(gatt,
							service,
							actionRequest.getBytes(),
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							mLBSGattCallback,
							check,
							60000);
					if (response != null) {
						BleModel.BleAction.Register reg = BleModel.BleAction.Register.create(response);
						if (reg != null) {
							result.result = true;
							result.data = reg;
							if (CLog.sIsEnabled)
								CLog.d(TAG, "sendAction SUB_REGISTER_SET_REGISTER_INFO result: " + reg.result);

							final UUID uuid = BleModel.BleCharacteristic.UUID_LECCP_DEVICE_INFO;
							BluetoothGattCharacteristic char1 = service.getCharacteristic(uuid);
							if (char1 != null) {
								// The device info read happens only after a parsed register
								// response and is decrypted with a key bound to this UUID.
								response = readLvByteCharacteristic(gatt, char1, mLBSGattCallback);
								if (response != null) {
									BleModel.BleData.DeviceInfo deviceInfo = new BleModel.BleData.DeviceInfo();
									deviceInfo.setEncryptKey(LmsModelUtil.makeKey(mDevice.id, uuid));
									deviceInfo.setDeviceInfo(response);

									mDevice.deviceInfo = deviceInfo.mData;
									if (CLog.sIsEnabled)
										CLog.d(TAG, "sendAction SUB_REGISTER_SET_REGISTER_INFO deviceInfo: " + mDevice.deviceInfo);
								}
							} else {
								if (CLog.sIsEnabled)
									CLog.e(TAG, "sendAction SUB_REGISTER_SET_REGISTER_INFO UUID_LECCP_DEVICE_INFO char fail");
							}
						}
					}
				} else {
					byte[] response = writeActionWithNotify(gatt,
							service,
							actionRequest.getBytes(),
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							BleModel.BleCharacteristic.UUID_LECCP_ACTION,
							mLBSGattCallback,
							check,
							180000);
					if (response != null) {
						BleModel.BleAction.Register reg = BleModel.BleAction.Register.create(response);
						if (reg != null) {
							result.result = true;
							result.data = reg;
							if (CLog.sIsEnabled) CLog.d(TAG, "sendAction SET_REGISTER result: " + reg.result);
						}
					}
				}
			} else if (actionRequest.actionId == -16) {
				if (CLog.sIsEnabled) CLog.d(mTAG, "sendAction request SET_INTERNAL_GET_AP_LIST");

				byte[] response = null;
				BluetoothGattCharacteristic char1 = service
						.getCharacteristic(BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_LIST);
				if (char1 != null) {
					response = readLvByteCharacteristic(gatt, char1, mLBSGattCallback);
				}
				if (response != null) {
					BleModel.BleData.ApListData apListData = BleModel.BleData.ApListData.create(response);
					if (apListData != null) {
						result.result = true;
						result.data = apListData;
					}
				}
			}

			return result;
		}

		@Override
		public void exit() {
			if (CLog.sIsEnabled) CLog.d(mTAG, "ActionRequest exit");
			mIsExit = true;
			// The field is read once into a local so the null check and the lock use the same
			// thread object.
			Thread thread = mLBSGattCallback.mThread;
			if (thread != null) {
				synchronized (thread) {
					try {
						mLBSGattCallback.mThread.interrupt();
					} catch (Exception e) {
						CLog.h(TAG, e);
					}
				}
			}
		}

		@Override
		public long getStartTimeMillis() {
			return mStartTimeMillis;
		}

		public boolean isConnected() {
			return mIsConnected;
		}

		@Override
		public boolean isExit() {
			return mIsExit;
		}

		/**
		 * Returns true right away if another action is already queued. Otherwise it blocks for up
		 * to 120 s, or until interrupted or notified, waiting for device data; it returns false
		 * only when a pairing notification reports result 3 or 5.
		 */
		private boolean waitNextAction(BluetoothGatt gatt, BluetoothGattService service, byte prevActionId) {
			boolean result = true;
			if (mRequestAction != null) {
				return result;
			}

			if (CLog.sIsEnabled)
				CLog.d(mTAG, "waitNextAction device: " + mDevice.name + ", prevActionId: " + prevActionId);

			// after pairing, listen for the device's notification on the action characteristic
			BluetoothGattCharacteristic characteristic = null;
			if (prevActionId == 12) {
				// Old data is cleared before listening so a stale notification cannot decide the
				// outcome.
				mLBSGattCallback.mWaitData = null;
				mLBSGattCallback.mNotifyUuid = BleModel.BleCharacteristic.UUID_LECCP_ACTION;
				characteristic = service.getCharacteristic(mLBSGattCallback.mNotifyUuid);
			}

			mLBSGattCallback.mWaitActionChangedThread = Thread.currentThread();
			synchronized (mLBSGattCallback.mWaitActionChangedThread) {
				try {
					if (characteristic != null) {
						// Notifications are turned on inside the lock, so a notify that wakes this
						// thread cannot run before wait() starts; the finally block turns them off
						// again on every exit path.
						gatt.setCharacteristicNotification(characteristic, true);
					}
					mLBSGattCallback.mWaitActionChangedThread.wait(120000);
				} catch (InterruptedException e) {
					// woken early; proceed with whatever data arrived
				} finally {
					if (characteristic != null) {
						gatt.setCharacteristicNotification(characteristic, false);
					}
				}
			}

			if (mLBSGattCallback.mWaitData != null) {
				if (prevActionId == 12) {
					BleModel.BleAction.Pairing pairing = BleModel.BleAction.Pairing.create(mLBSGattCallback.mWaitData);
					// Pairing.create is used without a null check, so unparsable wait data throws
					// here.
					int resultValue = pairing.result;
					if (resultValue == 3
							|| resultValue == 5) {
						result = false;
					}
				}
				if (CLog.sIsEnabled) CLog.d(mTAG, "waitNextAction actionId: " + prevActionId + ", mWaitData: " + mLBSGattCallback.mWaitData.toString());
			}

			return result;
		}

		/**
		 * Queues a single action and wakes the worker thread. The call is ignored when the action
		 * is null, connection mode is off, there is no worker thread, or another action is still
		 * in progress; in that case resultCallback is never called.
		 */
		public void requestAction(Action request, IActionRequest resultCallback) {
			if (request == null) {
				CLog.w(mTAG, "ActionRequest requestAction action is null");
				return;
			}

			if (!mConnectionMode) {
				CLog.w(mTAG, "ActionRequest requestAction not connection Mode");
				return;
			}

			if (mLBSGattCallback.mThread == null) {
				CLog.w(mTAG, "ActionRequest requestAction thread is null");
				return;
			}

			if (mRequestAction != null) {
				CLog.w(mTAG, "ActionRequest requestAction action is progress action: " + mRequestAction.actionId + ", subAction: " + mRequestAction.subActionId);
				return;
			}

			if (CLog.sIsEnabled)
				CLog.d(mTAG, "ActionRequest requestAction action: " + request.actionId + ", subAction: " + request.subActionId);

			// Both fields are set before notifyAll so the woken worker sees the action and its
			// callback together.
			mRequestAction = request;
			mActionRequestCallback = resultCallback;

			synchronized (mLBSGattCallback.mThread) {
				try {
					mLBSGattCallback.mThread.notifyAll();
				} catch (Exception e) {
					CLog.h(TAG, e);
				}
			}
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
                            int authType = LmsModel.ApInfo.SECURITY_NONE; // 0 : none, 1 : WEP, 2 : PSK, 3 : EAP, -1 : unknown

                            if ("NONE".equals(wifiSyncData2.getSecurityType())) {
                                authType = LmsModel.ApInfo.SECURITY_NONE;
                            } else if ("PSK".equals(wifiSyncData2.getSecurityType())) {
                                authType = LmsModel.ApInfo.SECURITY_PSK;
                            } else if ("WEP".equals(wifiSyncData2.getSecurityType())) {
                                authType = LmsModel.ApInfo.SECURITY_WEP;
                            } else if ("EAP".equals(wifiSyncData2.getSecurityType())) {
                                authType = LmsModel.ApInfo.SECURITY_EAP;
                            } else {
                                authType = LmsModel.ApInfo.SECURITY_UNKNOWN;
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
                                result.data = new LmsModel.ApInfo(wifiSyncData.getSsid(), null, wifiSyncData.getPsk(), LmsModel.ApInfo.SECURITY_UNKNOWN);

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
                                for (UUID uuid : mUuids) {
                                    ReadDataResult result = readCharacteristic(uuid, gatt, service);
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
                                    mCallback.onResult(uuid, result.result, -1, result.data);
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
    }

    /**
     * Runs as a RunnableEx and can wait on mWaitDeviceThread until a scan callback delivers the
     * matching Bluetooth device.
     */
    private class Prepare implements RunnableEx {
        
        private static final long TIME_OUT_FIND_BLE_DEVICE = 5 * 1000L;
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
                ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, TIME_OUT_FIND_BLE_DEVICE);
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
                        mWaitDeviceThread.wait(TIME_OUT_FIND_BLE_DEVICE);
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
            boolean canSkipConnect = false;
            {
                MatchedDb.MatchedInfo info = MatchDataManager.getInstance().getInfo(device.id);
                if (info != null) {
                    // A stored match only counts as complete if each needed field is non-null; any
                    // missing one forces a connection.
                    canSkipConnect = true;
                    if (isP2PNeedUUID) {
                        if (info.p2pAddress != null) {
                            device.p2pAddress = info.p2pAddress;
                        } else {
                            canSkipConnect = false;
                        }
                    }
                    if (isUpnpNeedUUID) {
                        if (info.uuid != null) {
                            device.upnpUuid = info.uuid;
                        } else {
                            canSkipConnect = false;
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
                            canSkipConnect = false;
                        }
                    }
                }
            }
            if (canSkipConnect) {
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
            public void onAddedScanInfo(LmsModel.ScanNetworkType type, String id, Object scanInfo) {
                // Only BLE results with both an id and a payload are used, since the payload is
                // cast to ScanResult below.
                if (id == null || scanInfo == null || type != LmsModel.ScanNetworkType.BLE) {
                    return ;
                }

                try {
                    ScanResult scanResult = (ScanResult) scanInfo;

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
            public void onUpdatedScanInfo(LmsModel.ScanNetworkType type, String id, Object scanInfo) {
                if (id == null || scanInfo == null || type != LmsModel.ScanNetworkType.BLE) {
                    return ;
                }

                try {
                    ScanResult scanResult = (ScanResult) scanInfo;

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
                boolean prepared = false;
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
                        prepared = true;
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
                    prepared = true;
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
                    // The id leaves the prepare table only when the prepare succeeded; a failed
                    // attempt keeps its retry record. This lets a later scan queue a fresh prepare
                    // for the same address.
                    if (prepared) {
                        synchronized (mBlePrepareTable) {
                            mBlePrepareTable.remove(mId);
                        }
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

                new Thread(mActionRequest, TAG + "ConnectionThread").start();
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
}
