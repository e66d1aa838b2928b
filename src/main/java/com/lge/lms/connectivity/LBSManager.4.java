package com.lge.lms.connectivity;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import com.lge.common.CLog;
import com.lge.common.CUtil;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.external.util.DeviceNameManager;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModelUtil;
import java.util.UUID;

public class LBSManager {
	public static final String TAG;

	private interface RunnableEx extends Runnable {
		boolean isExit();

		void exit();

		int getPriority();

		long getStartTimeMillis();
	}

	private class ActionRequest implements RunnableEx {
		private class ActionResult {
			public boolean result;
			public Object data;
		}

		private final LBSDevice mDevice;
		private boolean mIsExit = false;
		private boolean mIsConnected = false;
		private boolean mConnectionMode = false;
		private LBSGattCallback mLBSGattCallback = new LBSGattCallback() {

		};
		private Action mRequestAction = null;
		private IActionRequest mActionRequestCallback;
		private ILBSConnection mConnectionCallback;
		private final long mStartTimeMillis;
		private final String mTAG;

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
											int security = -1;
											if ("NONE".equals(wifiSync.getSecurityType())) {
												security = 0;
											} else if ("PSK".equals(wifiSync.getSecurityType())) {
												security = 2;
											} else if ("WEP".equals(wifiSync.getSecurityType())) {
												security = 1;
											} else if ("EAP".equals(wifiSync.getSecurityType())) {
												security = 3;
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
												int security = -1;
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
		private boolean waitNextAction(BluetoothGatt gatt, BluetoothGattService service, byte nextActionId) {
			boolean result = true;
			if (mRequestAction != null) {
				return result;
			}

			if (CLog.sIsEnabled)
				CLog.d(mTAG, "waitNextAction device: " + mDevice.name + ", prevActionId: " + nextActionId);

			// after pairing, listen for the device's notification on the action characteristic
			BluetoothGattCharacteristic characteristic = null;
			if (nextActionId == 12) {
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
				if (nextActionId == 12) {
					BleModel.BleAction.Pairing pairing = BleModel.BleAction.Pairing.create(mLBSGattCallback.mWaitData);
					// Pairing.create is used without a null check, so unparsable wait data throws
					// here.
					int resultValue = pairing.result;
					if (resultValue == 3
							|| resultValue == 5) {
						result = false;
					}
				}
				if (CLog.sIsEnabled) CLog.d(mTAG, "waitNextAction actionId: " + nextActionId + ", mWaitData: " + mLBSGattCallback.mWaitData.toString());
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

	public interface ILBSConnection {
		void onConnected(boolean connected);

		void onNotify(UUID deviceUUID, byte[] data);
	}

}
