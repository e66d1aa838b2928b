package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.database.MatchedDb;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.util.MatchDataManager;
import com.lge.lms.util.WatchDog;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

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
      public void onAddedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id, Object obj)
      {
         // Added and updated BLE results take the same path; results from other network types are
         // ignored.
         if (scanNetworkType == LmsModel.ScanNetworkType.BLE) LBSManager.this.onUpdatedScanInfo(id, (ScanResult) obj);
      }

      @Override
      public void onRemovedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id)
      {
         if (scanNetworkType == LmsModel.ScanNetworkType.BLE) LBSManager.this.onRemovedScanInfo(id);
      }

      @Override
      public void onUpdatedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String id, Object obj)
      {
         if (scanNetworkType == LmsModel.ScanNetworkType.BLE) LBSManager.this.onUpdatedScanInfo(id, (ScanResult) obj);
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
         long mSameDeviceConnectionDelay = getSameDeviceConnectionDelay(lbsGattCallback.mAddress);
         if (mSameDeviceConnectionDelay > 0) Thread.sleep(mSameDeviceConnectionDelay);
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
      // upnpUuid starts as an empty string, so this branch only runs after upnpUuid has been set
      // to null elsewhere.
      if (isNeedUUID(uuid, lbsDevice) && (lbsDevice.upnpUuid == null))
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
      // and the stored record is then written back without pair codes.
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
      matchedInfo.pairCodes = RawPairCodes;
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
}
