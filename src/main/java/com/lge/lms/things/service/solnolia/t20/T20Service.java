package com.lge.lms.things.service.solnolia.t20;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lge.common.CLog;
import com.lge.lms.awareness.AwarenessListener;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.model.LmsModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsAccount;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaMqttManager;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.util.LmsUtil;
import com.lge.lms.util.NotificationSettings;
import com.lge.lms.util.PackageChecker;
import com.lge.lms.util.PushMessageManager;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Bridges the SolnoLia cloud service into the things framework. Callbacks from scanner, LBS, push,
 * account, data and package sources arrive on their own threads and are posted to mWorkerHandler,
 * so device and registration state changes run serially on the worker looper. When mWorkerHandler
 * is null those events are dropped.
 */
public class T20Service implements IThingsService {

	public static final String TAG = "T20Service";

	private static final String TAG_START_REGISTER = "startRegister";
	private static final String TAG_CONNECT_DEVICE = "connectDevice";
	private static final String TAG_LOGIN_RESULT = "waitLogin";
	private static final String TAG_ON_CONNECTED = "onConnected";
	private static final String TAG_ON_DISCONNECTED = "onDisconnected";
	private static final String TAG_ON_READY = "waitOnReady";
	private static final String TAG_FIND_DEVICE = "findDevice";
	private static final String TAG_ON_DESTROY = "waitOnDestroy";
	private static final String CLASS_NAME_SOLNOLIA = "com.misalor.nuts.MainActivity";
	private static final String PACKAGE_NAME_SOLNOLIA = "com.misalor.nuts";
	private static final String EXTRA_CALL_PACKAGE = "callPackage";

	private static final String EXTRA_ACCOUNT_TYPE = "accountType";
	private static final String EXTRA_ACCOUNT_USER_ID = "accountUserId";
	private static final String EXTRA_ACCOUNT_USER_NAME = "accountUserName";
	private static final String EXTRA_DEVICE_ID = "deviceId";
	private static final String EXTRA_MODEL_NAME = "modelName";
	private static final String EXTRA_DEVICE_TYPE = "deviceType";
	private static final String EXTRA_REQUEST_TYPE = "requestType";

	private static final long TIMEOUT_PERIOD_DISCOVERY = 30000L;
	private static final long TIME_OUT_CONNECT_SOFTAP = 30000L;
	private static final long TIME_OUT_DELAY_SERVER_UPDATE = 10000L;
	private static final int MAXIMUM_RETRY_TIME = 180000;

	private static final String TEST_CONTROL_DEVICE_ID = ThingsDevice
			.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, "TEST_CONTROL");

	public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

	private IThingsListener mListener = null;
	private Context mContext = null;
	private Handler mWorkerHandler = null;
	private Looper mWorkerLooper = null;

	private boolean mIsDiscovered = false;
	private long mUpdatedTimeForDevices = 0L;

	private String mLaunchAppName = null;
	private ThingsFeature.Launch.Status mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;

	private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

	// check country and language
	String mCountryCode = null;
	String mLanguageCode = null;

	private AwarenessListener mAwarenessListener = new AwarenessListener() {

		@Override
		public void onStartListening() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onStartListening");
			}

			startMonitoring();
		}

		@Override
		public void onStopListening() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onStopListening");
			}

			stopMonitoring();
		}
	};

	private DataManager.IDataManager mIDataManager = new DataManager.IDataManager() {

		@Override
		public void onDataStatusChanged(boolean isActive) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onDataStatusChanged isActive: " + isActive);
			}

			// When data becomes active, push is registered, monitoring starts and a device fetch
			// follows. When it is lost, the same steps are undone in reverse and devices are
			// disabled rather than cleared, so they can return.
			if (isActive) {
				registerPush();

				startMonitoring();

				getDevicesFromServer(false);
			} else {
				stopMonitoring();

				unregisterPush();

				disableDevices();
			}
		}
	};

	private PushMessageManager.IPushMessageManager mIPushMessageManager = new PushMessageManager.IPushMessageManager() {

		@Override
		public void onTokenRefresh(String token) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onTokenRefresh");
			}

			// The push registration is redone only while logged in, so a new token replaces the
			// old registration. unregisterPush runs first so two registrations never exist at
			// once.
			if (AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
				unregisterPush();
				registerPush();
			}
		}

		@Override
		public void onMessageReceived(String[] data) {
			if (data == null) {
				CLog.w(TAG, "onMessageReceived data is null");
				return;
			}

			try {
				JsonParser parser = new JsonParser();
				// data[0] is only parsed, and a malformed value throws into the catch below.
				// data[1] must be a JSON object, and a shorter array also lands in the catch, so
				// the message is dropped.
				parser.parse(data[0]);
				JsonObject jsonObject = parser.parse(data[1]).getAsJsonObject();
				SolnoliaServerInfo.PushMessage.Response resultResponse = SolnoliaServerInfo.PushMessage.Response
						.create(jsonObject);

				// Messages without a device id cannot be mapped to a device and are ignored
				// silently.
				if (resultResponse == null || resultResponse.id == null) {
					return;
				}

				if (CLog.sIsEnabled) {
					CLog.d(TAG, "onMessageReceived result id: "
							+ resultResponse.id + ", code: "
							+ resultResponse.code + ", alias: "
							+ resultResponse.alias + ", isCommon: "
							+ resultResponse.isCommon);
				}

				if (mWorkerHandler != null) {
					// The raw push id is converted to the service-scoped device id, the same form
					// used as the key in mThingsDevices.
					NotificationRunnable runnable = new NotificationRunnable(
							ThingsDevice.getDeviceId(
									ThingsModel.ServiceType.SOLNOLIA,
									resultResponse.id),
							resultResponse.code, resultResponse.isCommon,
							resultResponse.messageId);

					mWorkerHandler.post(runnable);
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}
	};

	private SolnoliaProxy.ISolnoliaProxy mISolnoliaProxy = new SolnoliaProxy.ISolnoliaProxy() {

		@Override
		public void checkResultCode(String resultCode) {
			T20Service.this.checkResultCode(resultCode);
		}

		@Override
		public String onGetAccessToken() {
			String accessToken = AccountManager.getInstance().getAccessToken(
					mSolnoliaAccountType);
			if (accessToken == null) {
				return mLastToken;
			} else {
				mLastToken = accessToken;
				return accessToken;
			}
		}

		@Override
		public String onGetUserNumber() {
			ThingsAccount account = AccountManager.getInstance().getAccount(
					mSolnoliaAccountType);
			if (account != null) {
				String userNo = account.getUserNo();
				if (userNo == null) {
					return mLastUserNumber;
				} else {
					mLastUserNumber = userNo;
					return userNo;
				}
			} else {
				return null;
			}
		}
	};
	private String mLastToken = null;
	private String mLastUserNumber = null;

	private ControlHandler mWaitDeviceControlHandler = null;

	private SolnoliaMqttManager.ISolnoliaMqttListener mISolnoliaMqttListener = new SolnoliaMqttManager.ISolnoliaMqttListener() {
		@Override
		public void onControlResult(String deviceId, String messageId, String resultCode, long time) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "ISolnoliaMqttListener onControlResult deviceId: "
						+ deviceId + ", messageId:" + messageId
						+ ", resultCode: " + resultCode);
			}
		}

		@Override
		public void onUpdateDevice(String deviceId, JsonObject jsonObject, long time) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "ISolnoliaMqttListener onUpdateDevice deviceId: "
						+ deviceId);
			}

			if (mWorkerHandler != null) {
				// MQTT device ids are raw and are scoped to SOLNOLIA here, the same way push ids are.
				FeatureUpdateRunnable runnable = new FeatureUpdateRunnable(
						ThingsDevice.getDeviceId(
								ThingsModel.ServiceType.SOLNOLIA, deviceId), time, jsonObject);
				mWorkerHandler.post(runnable);
			}
		}
	};

	private Hashtable<String, String> mLastControlTable = new Hashtable<>();

	private ScannerManager.IScannerManager mScannerManagerListener = new ScannerManager.IScannerManager() {

		@Override
		public void onUpdatedScanInfo(LmsModel.ScanNetworkType networkType,
				final String id, final Object object) {
			if (networkType == LmsModel.ScanNetworkType.WIFI && mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						handleScanInfo(id, object);
					}
				});
			}
		}

		@Override
		public void onScanStatusChanged(final LmsModel.ScanNetworkType networkType,
				LmsModel.OnOffStatus status) {
			if (networkType == LmsModel.ScanNetworkType.WIFI) {
				// The discovery flag is re-read from the scanner rather than taken from status, so
				// it reflects the scanner's current state.
				mIsDiscovered = ScannerManager.getInstance().isScanning(
						LmsModel.ScanNetworkType.WIFI);

				if (mWorkerHandler != null) {
					mWorkerHandler.post(new Runnable() {

						@Override
						public void run() {
							if (mListener != null) {
								mListener
										.onLocalDiscoveryStatusChanged(ThingsModel.ServiceType.SOLNOLIA);
							}
						}
					});
				}
			}
		}

		@Override
		public void onAddedScanInfo(LmsModel.ScanNetworkType networkType,
				final String id, final Object object) {
			if (networkType == LmsModel.ScanNetworkType.WIFI && mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						handleScanInfo(id, object);
					}
				});
			}
		}

		@Override
		public void onRemovedScanInfo(LmsModel.ScanNetworkType networkType,
				final String id) {
			if (networkType == LmsModel.ScanNetworkType.WIFI) {
				final String deviceId = ThingsDevice.getDeviceId(
						ThingsModel.ServiceType.SOLNOLIA, id);

				// This check runs on the scanner thread before posting, so ids this service never
				// tracked cost no worker task. The key is the service-scoped id, not the raw scan
				// id.
				if (!mThingsDevices.containsKey(deviceId)) {
					return;
				}

				if (mWorkerHandler != null) {
					mWorkerHandler.post(new Runnable() {

						@Override
						public void run() {
							// The size is read before the removal so checkDeviceMonitoring can
							// detect the last registered device going away.
							int before = getRegistrationDeviceSize();

							notiDeviceRemoved(deviceId);
							checkDeviceMonitoring(before,
									getRegistrationDeviceSize());
						}
					});
				}
			}
		}
	};

	private LBSManager.ILBSManager mILBSManager = new LBSManager.ILBSManager() {

		@Override
		public void onUpdateDevice(final LBSManager.LBSDevice lbsDevice) {
			if (lbsDevice == null) {
				CLog.w(TAG, "onUpdateDevice lbsDevice is null");
				return;
			}

			if (mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						handleLbsDevice(lbsDevice);
					}
				});
			}
		}

		@Override
		public void onAddDevice(final LBSManager.LBSDevice lsbsDevice) {
			if (lsbsDevice == null) {
				CLog.w(TAG, "onAddDevice lsbsDevice is null");
				return;
			}

			if (mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						handleLbsDevice(lsbsDevice);
					}
				});
			}
		}

		@Override
		public void onRemoveDevice(final String id) {
			if (TextUtils.isEmpty(id)) {
				CLog.w(TAG, "onRemoveDevice id is empty");
				return;
			}

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onRemoveDevice id: " + id);
			}

			if (mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						// The order matters as above: size first, then removal, then the edge
						// check.
						int before = getRegistrationDeviceSize();

						notiDeviceRemoved(ThingsDevice.getDeviceId(
								ThingsModel.ServiceType.SOLNOLIA, id));
						checkDeviceMonitoring(before,
								getRegistrationDeviceSize());
					}
				});
			}
		}

		@Override
		public void onNearDevice(LBSManager.LBSDevice device) {
		}
	};

	private AccountManager.IAccountManager mAccountListener = new AccountManager.IAccountManager() {

		@Override
		public void onLoginStatusChanged(ThingsModel.AccountType accountType,
				final ThingsModel.AccountStatus accoutStatus) {
			// Only events for this service's account type pass; other account types and null are
			// ignored.
			if (accountType == null || accountType != mSolnoliaAccountType) {
				return;
			}

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onLoginStatusChanged accountType: " + accountType
						+ ", accoutStatus: " + accoutStatus);
			}

			// The country is refreshed on both login and logout, before any worker task runs.
			setCountry();

			if (accoutStatus == ThingsModel.AccountStatus.LOGIN) {

				if (mWorkerHandler != null) {
					mWorkerHandler.post(new Runnable() {

						@Override
						public void run() {
							if (mListener != null) {
								mListener.onAccountStatusChanged(
										ThingsModel.ServiceType.SOLNOLIA,
										accoutStatus);
							}

							// Unregistering before registering means a repeated LOGIN event leaves
							// exactly one client registration.
							unregisterClient();
							registerClient();
							registerPush();
							startMonitoring();
						}
					});
				}
			} else if (accoutStatus == ThingsModel.AccountStatus.LOGOUT) {

				if (mWorkerHandler != null) {
					mWorkerHandler.post(new Runnable() {

						@Override
						public void run() {
							// The teardown order matters. Discovery, push and the client are
							// released first, then the timestamp is reset so the next login
							// fetches devices again, and local and DeviceManager devices are
							// cleared before listeners hear of the LOGOUT.
							stopLocalDiscovery();
							unregisterPush();
							unregisterClient();
							mUpdatedTimeForDevices = 0L;

							DeviceManager.getInstance().clearDevices(
									ThingsModel.ServiceType.SOLNOLIA);

							clearDevices();

							if (mListener != null) {
								mListener
										.onAccountStatusChanged(
												ThingsModel.ServiceType.SOLNOLIA,
												accoutStatus);
							}
						}
					});
				}
			}
		}

		@Override
		public void onAccountInfoChanged(ThingsModel.AccountType accountType) {
		}

		@Override
		public void onTokenExpired(ThingsModel.AccountType accountType) {
		}

		@Override
		public void onTokenUpdated(ThingsModel.AccountType accountType) {
		}
	};

	private boolean mIsRegisteredClient = false;

	private GetDeviceRetryRunnable mGetDeviceRetryRunnable = null;

	private boolean mIsNextStep = false;

	private String mControlHandlerId = null;

	/**
	 * Sends a push configuration change and returns true only on confirmed success. It returns
	 * false for a null or empty array, inactive data, no login, or a false reply. The .get() call
	 * blocks, so this should run on the worker thread, never the main thread. A null reply from
	 * get() would throw on unboxing.
	 */
	private boolean changePushByDevice(JsonArray object) {
		boolean result = false;

		// do-while(false) lets each failed precondition break straight to the single return.
		do {
			if (object == null || object.size() < 1) {
				CLog.w(TAG, "changePushByDevice null parameter");
				break;
			}

			if (!DataManager.getInstance().isActive()) {
				CLog.w(TAG, "changePushByDevice data inActive");
				break;
			}

			if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
				CLog.w(TAG, "changePushByDevice not login");
				break;
			}

			Boolean retVal = (Boolean) SolnoliaProxy.getInstance().changePushConfig(object).get();
			if (!retVal) {
				CLog.w(TAG, "changePushByDevice failed");
				break;
			}

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "changePushByDevice success");
			}

			result = true;

		} while (false);

		return result;
	}

	private NotificationSettings.INotificationSettings mNotificationSettings = new NotificationSettings.INotificationSettings() {

		@Override
		public void onUpdatedDevices() {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onUpdatedDevices: ");
			}

			if (mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						syncPushConfig();
					}
				});
			}
		}

		@Override
		public void onUpdatedRegiDevices() {
		}

		@Override
		public void onUpdatedFlag() {
			if (mWorkerHandler != null) {
				mWorkerHandler.post(new Runnable() {

					@Override
					public void run() {
						// The push registration follows the user's device notification flag.
						boolean isActive = NotificationSettings.getInstance()
								.isUseDevice();

						if (CLog.sIsEnabled)
							CLog.d(TAG, "onUpdatedFlag: " + isActive);

						if (isActive) {
							registerPush();
						} else {
							unregisterPush();
						}
					}
				});
			}
		}
	};

	private PackageChecker.ICheckPackageChanged mCheckPackageChangedListener = new PackageChecker.ICheckPackageChanged() {

		@Override
		public void onDataClearedPackage(String packageName) {
		}

		@Override
		public void onChangedPackage(String packageName) {
			// Only changes to the SolnoLia app package matter. The name and install status are cached
			// even when no devices exist, so devices added later can use them.
			if (!PACKAGE_NAME_SOLNOLIA.equalsIgnoreCase(packageName)) {
				return;
			}

			mLaunchAppName = LmsUtil.getAppName(mContext,
					PACKAGE_NAME_SOLNOLIA);
			mLaunchAppStatus = ThingsFeature.Launch.Status
					.getInstance(LmsUtil.checkPackage(mContext,
							PACKAGE_NAME_SOLNOLIA));

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "onChangedPackage appName: " + mLaunchAppName
						+ ", status: " + mLaunchAppStatus);
			}

			if (mWorkerHandler == null || mThingsDevices.isEmpty()) {
				return;
			}

			mWorkerHandler.post(new Runnable() {

				@Override
				public void run() {
					// A snapshot is iterated so concurrent changes to the table cannot break the
					// loop.
					ArrayList<ThingsDevice> devices = new ArrayList<>(mThingsDevices.values());

					try {
						boolean isUpdated = false;
						for (ThingsDevice device : devices) {
							// Each device is judged on its own, so the flag is reset for every
							// device.
							isUpdated = false;
							ThingsFeature.Feature feature = (ThingsFeature.Feature) device.getFeatures()
									.get("feature.launch");
							if (feature == null) {
								continue;
							}
							ThingsFeature.Launch launch = (ThingsFeature.Launch) feature;
							// app name
							if (launch.getAppName() != null
									&& launch.getAppName().equalsIgnoreCase(
											mLaunchAppName)) {
								launch.setAppName(mLaunchAppName);
								isUpdated = true;
							}
							// status
							if (launch.getStatus() != mLaunchAppStatus) {
								launch.setStatus(mLaunchAppStatus);
								isUpdated = true;
							}

							// Listeners hear about a device only when its name or status actually
							// changed.
							if (isUpdated && mListener != null) {
								mListener.onDeviceFeatureUpdated(
										ThingsModel.ServiceType.SOLNOLIA,
										device.getDeviceId(), launch);
							}
						}
					} catch (Exception e) {
						CLog.exception(TAG, e);
					}
				}
			});
		}
	};

	private BroadcastReceiver mCheckPackageChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}

			final String action = intent.getAction();
			// Only locale changes are handled, and they re-derive the country and language codes.
			if (action == null || !Intent.ACTION_LOCALE_CHANGED.equals(action)) {
				return;
			}

			setCountry();
		}
	};

	/**
	 * Both sizes come from getRegistrationDeviceSize, taken around one removal on the worker
	 * thread.
	 */
	private void checkDeviceMonitoring(int before, int current) {
		if (CLog.sIsEnabled) {
			CLog.d(TAG, "checkDeviceMonitoring before: " + before
					+ ", current: " + current);
		}

		// Push and monitoring follow only the edges between zero and one registered device. Going
		// 1 to 0 stops monitoring and unregisters push; going 0 to 1 registers push and then
		// starts monitoring. Other changes, such as 2 to 1 or 1 to 2, leave both alone, so callers
		// must pass the size measured before and after a single change.
		if (current == 0 && before == 1) {
			stopMonitoring();
			unregisterPush();
		} else if (current == 1 && before == 0) {
			registerPush();
			startMonitoring();
		}
	}
}
