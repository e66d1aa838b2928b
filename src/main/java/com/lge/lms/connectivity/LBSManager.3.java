package com.lge.lms.connectivity;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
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

public class LBSManager {
	public static final String TAG;

	public static interface ILBSManager {
		public void onAddDevice(LBSDevice device);
		
		public void onUpdateDevice(LBSDevice device);

		public void onRemoveDevice(String id);

		public void onNearDevice(LBSDevice device);
	}
	
	public static interface IActionRequest {
		public void onResult(Action action, boolean result, int errorcode, Object userData);
		public void onFinish(boolean result);
	}
	
	public static interface IReadData {
		public void onResult(UUID uuid, boolean result, int errorcode, Object userData);
		public void onFinish(boolean result);
	}
	
	public static interface ILBSConnection {
		public void onConnected(boolean connected);
		
		public void onNotify(UUID uuid, byte[] data);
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
		mThreadPool = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS, taskqueue);
		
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
	
	public static class Action {
		public byte actionId = (byte)0xFF;
		public byte subActionId = (byte)0xFF;
		public byte[] actionData = null;
		public byte[] actionData2 = null;
	}
	private Context mContext = null;
	private ExecutorService mThreadPool = null;
	private Handler mActionHandler = null;
	private Looper mActionLooper = null;
	private Hashtable<Integer, ILBSManager> mListenerTable = new Hashtable<>();
	private Hashtable<String, LBSDevice> mDeviceTable = new Hashtable<>();
	private Hashtable<String, PrepareInfo> mBlePrepareTable = new Hashtable<>();
	private Hashtable<String, RunnableEx> mRunnableExTable = new Hashtable<>();
	private ReentrantLock mConnectLock = new ReentrantLock();
	/**
	 * Holds an id with a time in millis, used to tell whether the same device was seen again
	 * within some interval.
	 */
	private class CheckSameDeviceInfo {
		public String id = null;
		public long time = 0;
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
        
        	int l1 = ((RunnableEx)o1).getPriority(); 
        	int l2 = ((RunnableEx)o2).getPriority(); 
        	
            if (l1 > l2) { 
                return 1;
            } else if (l1 == l2) { 
                return 0; 
            } else { 
                return -1; 
            } 
        } 
    } 

	/**
	 * One pending task per device id is kept in mRunnableExTable; exit() is how a newer request
	 * tells the older one to stop.
	 */
	private interface RunnableEx extends Runnable {
	    public void exit();
	    public boolean isExit();
	    public int getPriority();
	    public long getStartTimeMillis();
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
	}
}
