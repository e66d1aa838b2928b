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
import android.net.wifi.ScanResult;
import android.os.Parcelable;
import com.lge.lms.awareness.AwarenessManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.security.CertManager;
import com.lge.lms.security.InfoManager;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.ui.activity.RegistrationManager;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.List;
import com.lge.lms.model.BleModel;
import com.lge.lms.things.model.ThingsResourceUtil;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaUtils;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelStatus;
import com.lge.lms.util.DownloadHelper;
import com.lge.lms.util.IdsMatcher;
import com.lge.lms.util.JsonHelper;
import java.util.Iterator;
import android.content.ComponentName;
import androidx.annotation.NonNull;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.service.solnolia.t20.local.SolnoliaBleRegistrationManager;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelUtils;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.things.device.SupportedDeviceManager;
import com.lge.lms.things.model.ThingsSupportedDevice;
import com.lge.lms.things.service.solnolia.t20.local.SolnoliaRegistrationManager;
import com.lge.lms.things.control.ControlManager;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelControl;
import com.lge.lms.things.service.util.HeavyControlManager;
import com.lge.lms.util.ConfigManager;
import java.security.KeyStore;
import java.util.Locale;
import android.content.IntentFilter;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaApi;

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

			Boolean retVal = SolnoliaProxy.getInstance().changePushConfig(object).get();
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
							ThingsFeature.Feature feature = device.getFeatures()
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

    private void checkResultCode(String resultCode) {
        if (resultCode == null) {
            return;
        }

        // "0102": authentication failed, "0110": terms not agreed
        if ("0102".equals(resultCode)) {
            if (CLog.sIsEnabled) CLog.d(TAG, "checkResultCode EMP_AUTHENTICATION_FAILED need update token");
            AccountManager.getInstance().setExpiredToken(mSolnoliaAccountType);
            expiredDevices();
        } else if ("0110".equals(resultCode)) {
            if (CLog.sIsEnabled) CLog.d(TAG, "checkResultCode NOT_AGREED_TERMS need update terms");
            AccountManager.getInstance().setUpdatedTerm(mSolnoliaAccountType);
            expiredDevices();
        }
    }

    private boolean checkTestControl(String id, ThingsFeature.Feature feature) {
        if (id == null) {
            return false;
        }

        if (id.startsWith(TEST_CONTROL_DEVICE_ID)) {
            String requestDeviceId = ThingsDevice.getServiceId(id.replace("TEST_CONTROL_", ""));

            if (CLog.sIsEnabled) CLog.d(TAG, "checkTestControl requestDeviceId: " + requestDeviceId);

            if (feature instanceof ThingsFeature.ExternalInput) {
                String value = ((ThingsFeature.ExternalInput)feature).getValue().getValue();
                SolnoliaProxy.getInstance().sendPush(requestDeviceId, value);
            }
            return true;
        }
        return false;
    }

    private void clearDevices() {
        // remove devices
        for (String deviceId : new ArrayList<>(mThingsDevices.keySet())) {
            synchronized (mThingsDevices) {
                mThingsDevices.remove(deviceId);
            }

            if (mListener != null) {
                mListener.onDeviceRemoved(ThingsModel.ServiceType.SOLNOLIA, deviceId);
            }
        }

        // Devices inserted by another thread after the key snapshot was taken are dropped here
        // without a removal callback.
        synchronized (mThingsDevices) {
            mThingsDevices.clear();
        }
    }

    /**
     * Joins the device's own Wi-Fi AP using the ScanResult stored under "scan_data", trying the
     * connect at most twice. Returns true only when Wi-Fi reports CONNECTED and the connected SSID
     * equals the device SSID. Returns false at once on cancel or finish, or when no ScanResult is
     * stored.
     */
    private boolean connectDevice(final ControlHandler controlHandler, ThingsDevice device) {
        boolean isConnected = false;
        DataManager.IDataManager listener = null;

        try {
            // initialize
            listener = new DataManager.IDataManager() {
                @Override
                public void onDataStatusChanged(boolean isActive) {
                    if (isActive) {
                        if (DataManager.getInstance().getActiveNetworkType() == LmsModel.NetworkType.WIFI) {
                            controlHandler.notifyPrepare("connectDevice");
                        }
                    }
                }
            };
            DataManager.getInstance().registerListener(listener);

            Parcelable scanResultParcelable = device.getParcelable("scan_data");
            if (scanResultParcelable != null && scanResultParcelable instanceof ScanResult) {
                ScanResult scanResult = (ScanResult) scanResultParcelable;
                LmsModel.ApInfo deviceApInfo = new LmsModel.ApInfo(scanResult, SolnoliaProductInfo.Ssid.getPassword(scanResult.SSID));

                // Cancel and finish are checked again before every blocking step, because each
                // wait can take up to 30 seconds.
                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return isConnected;
                }

                if (CLog.sIsEnabled) CLog.d(TAG, "connectDevice deviceApInfo: " + deviceApInfo.getSsid());

                // connect
                for (int i=0; i<2; ++i) {
                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                        return isConnected;
                    }

                    // A negative network id means the connect request failed; that attempt is
                    // skipped without waiting, and the loop moves on to the next try.
                    int networkId = NetworkManager.getInstance().connect(LmsModel.NetworkType.WIFI, false, deviceApInfo);
                    if (networkId >= 0) {
                        // wait connected state
                        controlHandler.waitPrepare(TIME_OUT_CONNECT_SOFTAP, "connectDevice");

                        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                            return isConnected;
                        }

                        // check connected
                        try {
                            if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) == LmsModel.ConnectionState.CONNECTED) {
                                LmsModel.ApInfo connectedApInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
                                // A CONNECTED state alone is not enough, since Wi-Fi may have
                                // joined some other AP; only an SSID match counts as success.
                                if (connectedApInfo != null && connectedApInfo.getSsid().equals(deviceApInfo.getSsid())) {
                                    isConnected = true;
                                    if (CLog.sIsEnabled) CLog.d(TAG, "connect AP info: " + connectedApInfo.getSsid()+ ", networkId: " + networkId);
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            CLog.h(TAG, e);
                        }
                    }
                }
            }
        } finally {
            // Runs on every exit path, including the early cancel returns, so the listener never
            // outlives this call.
            DataManager.getInstance().unregisterListener(listener);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "connectDevice isConnected: " + isConnected);

        return isConnected;
    }

    /**
     * Restores Wi-Fi after a device connection. A non-negative networkId reconnects to that
     * network and removes removeNetworkId. A negative one only disconnects removeNetworkId and
     * reports whether any data path became active.
     */
    private boolean connectOriginalNetwork(final ControlHandler controlHandler, final int networkId, final int removeNetworkId) {
        if (CLog.sIsEnabled) CLog.d(TAG, "connectOriginalNetwork networkId: " + networkId + ", removeNetId: " + removeNetworkId);

        if (networkId >= 0) {
            DataManager.IDataManager listener = new DataManager.IDataManager() {
                @Override
                public void onDataStatusChanged(boolean isActive) {
                    if (isActive && DataManager.getInstance().getActiveNetworkType() == LmsModel.NetworkType.WIFI) {
                        controlHandler.notifyPrepare("onConnected");
                    }
                }
            };
            // The listener is registered before the connect is posted to the worker, so an
            // activation that happens quickly is not missed.
            DataManager.getInstance().registerListener(listener);

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().connect(LmsModel.NetworkType.WIFI, true, networkId, removeNetworkId);
                    }
                });
            }

            controlHandler.waitPrepare(30000, "onConnected");
            DataManager.getInstance().unregisterListener(listener);

            // Success means Wi-Fi ended up on the requested network id, whether or not the wait
            // timed out.
            return (networkId == NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI));
        } else {
            DataManager.IDataManager listener = new DataManager.IDataManager() {
                @Override
                public void onDataStatusChanged(boolean isActive) {
                    // Any active data network, such as mobile data, counts as recovered once the
                    // device AP is dropped.
                    if (isActive) {
                        controlHandler.notifyPrepare("onDisconnected");
                    }
                }
            };
            DataManager.getInstance().registerListener(listener);

            if (mWorkerHandler != null) {
                mWorkerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        NetworkManager.getInstance().disconnect(LmsModel.NetworkType.WIFI, removeNetworkId);
                    }
                });
            }

            controlHandler.waitPrepare(10000, "onDisconnected");
            DataManager.getInstance().unregisterListener(listener);

            return DataManager.getInstance().isActive();
        }
    }

    /**
     * Only devices that are online change state; offline ones keep their detail state, for example
     * LOGIN_EXPIRED. Every feature except the Launch feature is removed, so the device can still
     * open the app.
     */
    private void disableDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "disableDevices");

        for (ThingsDevice device : new ArrayList<>(mThingsDevices.values())) {
            if (device.isOnline()) {
                device.setIsOnline(false);
                device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);

                device.setDetailState(ThingsModel.DetailState.UNKNOWN);

                // NETWORK_DISCONNECTED takes priority over UNKNOWN when there is no active data
                // connection.
                if (!DataManager.getInstance().isActive()) {
                    device.setDetailState(ThingsModel.DetailState.NETWORK_DISCONNECTED);
                }

                device.clearFeature();
                device.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));

                notiDeviceUpdated(device);
            }
        }
    }

    /**
     * Makes one pass over deviceIds and returns the first match or null. Only devices that are
     * local and not remote qualify, and Solnolia easy-pairing SSIDs are skipped. In SmartTV mode the
     * first qualifying device ends the search even when it is not a supported match.
     */
    private ThingsDevice doFindDevice(final ControlHandler controlHandler, ArrayList<String> deviceIds, ThingsDevice requestDevice, boolean isBySmartTV) {
        ThingsDevice foundDevice = null;

        for (String deviceId : deviceIds) {
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                break;
            }

            ThingsDevice searchedDevice = mThingsDevices.get(deviceId);
            if (searchedDevice != null && !SolnoliaProductInfo.EasyPairingSsid.isSolnolia(searchedDevice.getServiceId())) {
                if (searchedDevice.isLocal() && !searchedDevice.isRemote()) {
                    if (isBySmartTV) {
                        if (searchedDevice.getBoolean("is_t20", false)
                                && requestDevice.getDeviceType().equals(searchedDevice.getDeviceType())) {
                            if (CLog.sIsEnabled) CLog.d(TAG, "doFindDevice supported device: " + searchedDevice.getDeviceId());
                            foundDevice = searchedDevice;
                            break;
                        } else {
                            CLog.w(TAG, "doFindDevice not found supported device: " + requestDevice.getDeviceId());
                            break;
                        }
                    } else {
                        // Outside SmartTV mode, devices are matched by the MAC address derived
                        // from the service id. A match also needs "is_t20" to be set and a
                        // ScanResult under "scan_data", which connectDevice relies on.
                        String requestSsid = SolnoliaProductInfo.Ssid.getMacAddress(requestDevice.getServiceId());
                        String searchedSsid = SolnoliaProductInfo.Ssid.getMacAddress(searchedDevice.getServiceId());

                        if (requestSsid != null && requestSsid.equals(searchedSsid)) {
                            if (searchedDevice.getBoolean("is_t20", false)) {
                                Parcelable parcelable = searchedDevice.getParcelable("scan_data");
                                if (parcelable != null && parcelable instanceof ScanResult) {
                                    if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                                        break;
                                    }

                                    if (CLog.sIsEnabled) CLog.d(TAG, "doFindDevice device: " + searchedDevice.getDeviceId());
                                    foundDevice = searchedDevice;
                                    break;
                                }
                            } else {
                                CLog.w(TAG, "doFindDevice not T20 device: " + searchedDevice.getDeviceId());
                            }
                        }
                    }
                } else {
                    CLog.w(TAG, "doFindDevice device: " + searchedDevice.getDeviceId() + ", local: " + searchedDevice.isLocal() + " , remote: " +  searchedDevice.isRemote());
                }
            }
        }

        return foundDevice;
    }

    /**
     * Returns SUCCESS even when launching fails, because exceptions are only logged. The detail
     * request goes to the app only when checkPackage returns 1; any other result just opens the
     * app.
     */
    private ThingsModel.ControlReason doLaunchControl(final ThingsDevice device) {
        if (device == null) {
            return ThingsModel.ControlReason.DEVICE_NOT_FOUND;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "doLaunchControl");

        try {
            if (LmsUtil.checkPackage(mContext, "com.misalor.nuts") == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClassName("com.misalor.nuts", "com.misalor.nuts.MainActivity");

                intent.putExtra("callPackage", mContext.getPackageName());
                intent.putExtra("deviceId", device.getServiceId());
                intent.putExtra("modelName", device.getModelName());
                // The device code is turned into a String because the extra is read as text.
                intent.putExtra("deviceType", SolnoliaProductInfo.DeviceCode.getDeviceCode(device.getDeviceType()) + "");
                intent.putExtra("requestType", "detail");

                ThingsAccount account = getAccount();
                if (account != null) {
                    intent.putExtra("accountUserId", account.getUserId());
                    intent.putExtra("accountUserName", account.getUserName());
                    intent.putExtra("accountType", account.getUserType());
                }

                mContext.startActivity(intent);
            } else {
                Intent intent = LmsUtil.getOpenApplicationIntent(mContext, "com.misalor.nuts", null, null, null);
                LmsUtil.openApplication(mContext, intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return ThingsModel.ControlReason.SUCCESS;
    }

    /**
     * Devices already DISCONNECTED with LOGIN_EXPIRED are skipped, so repeated auth failures do
     * not trigger duplicate update notifications.
     */
    private void expiredDevices() {
        if (CLog.sIsEnabled) CLog.d(TAG, "expiredDevices");

        for (ThingsDevice device : new ArrayList<>(mThingsDevices.values())) {

            if (device.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED &&
                    device.getDetailState() == ThingsModel.DetailState.LOGIN_EXPIRED) {
                continue;
            }

            device.setIsOnline(false);
            device.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);

            device.setDetailState(ThingsModel.DetailState.LOGIN_EXPIRED);

            device.clearFeature();
            device.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));

            notiDeviceUpdated(device);
        }
    }

    /**
     * Polls until a device matches, the timeout elapses, or the handler is canceled or finished.
     * Each miss blocks in waitPrepare for the remaining time. For example, with a 60000 ms timeout
     * and 20000 ms elapsed, the next wait is at most 40000 ms.
     */
    private ThingsDevice findDevice(ControlHandler controlHandler, ThingsDevice requestDevice, long timeout, boolean isBySmartTV) {
        ThingsDevice foundDevice = null;

        try {
            ArrayList<String> deviceIds = new ArrayList<>();

            long startTime = System.currentTimeMillis();

            while (true) {
                long remainTime = timeout - (System.currentTimeMillis() - startTime);
                if (remainTime <= 0 || controlHandler.isCanceled() || controlHandler.isFinished()) {
                    break;
                }

                deviceIds.clear();
                // The key snapshot is refreshed on every pass so devices discovered during the
                // wait are included.
                deviceIds.addAll(mThingsDevices.keySet());

                foundDevice = doFindDevice(controlHandler, deviceIds, requestDevice, isBySmartTV);
                if (foundDevice != null) {
                    break;
                }

                // Publishes the handler so device discovery elsewhere can wake this wait through
                // notifyPrepare("findDevice").
                mWaitDeviceControlHandler = controlHandler;
                controlHandler.waitPrepare(remainTime, "findDevice");
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "findDevice device: " + foundDevice);

        return foundDevice;
    }

    private void finishRegisterActivity(boolean isSuccess) {
        if (CLog.sIsEnabled) CLog.d(TAG, "finishRegisterActivity result: " + isSuccess);

        RegistrationManager.getInstance().finishRegistration(ThingsModel.ServiceType.SOLNOLIA, isSuccess);
    }

    private KeyPair generateKeyPair() {
        KeyPair keyPair = null;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, new SecureRandom());
            keyPair = generator.generateKeyPair();
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return keyPair;
    }

    /**
     * Skipped when logged out or when awareness is not listening. Without isForce, calls within
     * 5000 ms of the last start are dropped. Any pending retry is cancelled before a new fetch is
     * posted.
     */
    private void getDevicesFromServer(boolean isForce) {
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "getDevicesFromServer not login");
            return;
        }

        if (!AwarenessManager.getInstance().isListening()) {
            CLog.w(TAG, "getDevicesFromServer not listening state");
            return;
        }

        if (!isForce && System.currentTimeMillis() - mUpdatedTimeForDevices < 5000) {
            if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesFromServer is updating");
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesFromServer start updating isForce: " + isForce);

        // The timestamp is set at the start rather than at completion, so the 5-second window also
        // covers a fetch that is still running.
        mUpdatedTimeForDevices = System.currentTimeMillis();
        if (mWorkerHandler != null) {
            if (mGetDeviceRetryRunnable != null) {
                mWorkerHandler.removeCallbacks(mGetDeviceRetryRunnable);
                mGetDeviceRetryRunnable.exit();
                mGetDeviceRetryRunnable = null;
            }

            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<SolnoliaServerInfo.GetDeviceList.Response> responseList = SolnoliaProxy.getInstance().getDeviceList().get();
                        // A null list means the request failed, so devices are marked offline
                        // instead of removed. An empty list is a valid answer and removes every
                        // registered device.
                        if (responseList == null) {
                            CLog.w(TAG, "getDevicesFromServer getDeviceList fail");
                            disableDevices();
                            return;
                        }

                        // Starts from every registered device; each one the server returns is
                        // taken off the list, and whatever is left is deleted.
                        List<String> toBeDeleteIds = new ArrayList<>();
                        for (ThingsDevice device : new ArrayList<>(mThingsDevices.values())) {
                            if (device.isRegistered()) {
                                toBeDeleteIds.add(device.getDeviceId());
                            }
                        }

                        boolean isRetryNeeded = false;
                        if (!responseList.isEmpty()) {
                            for (SolnoliaServerInfo.GetDeviceList.Response response : responseList) {
                                toBeDeleteIds.remove(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, response.deviceId));
                                if (handleDevice(response) > 0) {
                                    isRetryNeeded = true;
                                }
                            }
                        }

                        for (String deviceId : toBeDeleteIds) {
                            DeviceManager.getInstance().removeDevice(deviceId);
                            // The registration count is read before and after each removal so
                            // device monitoring can react when the count crosses a threshold.
                            int preSize = getRegistrationDeviceSize();
                            notiDeviceRemoved(deviceId);
                            checkDeviceMonitoring(preSize, getRegistrationDeviceSize());
                        }

                        if (CLog.sIsEnabled) CLog.d(TAG, "getDevicesFromServer isRetry: " + isRetryNeeded);

                        // A positive result from handleDevice for any device schedules one full
                        // refetch in 10 seconds. A newer call to getDevicesFromServer cancels that
                        // retry.
                        if (isRetryNeeded) {
                            if (mWorkerHandler != null) {
                                mGetDeviceRetryRunnable = new GetDeviceRetryRunnable();
                                mWorkerHandler.postDelayed(mGetDeviceRetryRunnable, TIME_OUT_DELAY_SERVER_UPDATE);
                            }
                        }
                    } catch (Exception e) {
                        CLog.exception(TAG, e);
                    }
                }
            });
        }
    }

    /**
     * Request certification and key for access the broker.
     */
    private boolean getMQTTCertKey() {
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "getMQTTCertKey not login");
            return false;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getMQTTCertKey requestCert");

        // A fresh 2048-bit RSA pair is made for each request. The private key is stored together
        // with the issued certificate.
        KeyPair keyPair = generateKeyPair();
        if (keyPair == null) {
            CLog.w(TAG, "generateKeyPair keyPair is null");
            return false;
        }

        String csr = makeCsr(keyPair);

        SolnoliaServerInfo.RequestCert.Response certification = SolnoliaProxy.getInstance().requestCert(csr).get();
        if (certification == null) {
            CLog.w(TAG, "getMQTTCertKey invalid certification is null");
            return false;
        }

        // Both the certificate and the subscriptions are required. Nothing is stored unless both
        // are present, so the previous cert stays in place on failure.
        if (certification.certificatePem == null || certification.subscriptions == null) {
            CLog.w(TAG, "getMQTTCertKey invalid certificatePem: " + certification.certificatePem + ", subscription: " + certification.subscriptions);
            return false;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getMQTTCertKey success");

        // The old entry is cleared first so the new certificate and key pair replace it
        // completely.
        CertManager.getInstance().clear("SOLNOLIA_MQTT_CERT_ID");
        CertManager.getInstance().setCert("SOLNOLIA_MQTT_CERT_ID", certification.certificatePem, keyPair);

        InfoManager.getInstance().setStringData("SOLNOLIA_MQTT_SUB", certification.subscriptions);

        return true;
    }

    /**
     * Returns null when data is inactive, when logged out, or when the server returns a null or
     * empty list. Callers only ever get a non-empty list.
     */
    private List<SolnoliaServerInfo.GetPushConfig.Response> getPushConfig() {
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "getPushConfig data inActive");
            return null;
        }

        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "getPushConfig not login");
            return null;
        }

        List<SolnoliaServerInfo.GetPushConfig.Response> responseList = SolnoliaProxy.getInstance().getPushConfig(null).get();
        if (responseList == null || responseList.isEmpty()) {
            CLog.w(TAG, "getPushConfig getPushConfig failed");
            return null;
        }

        return responseList;
    }

    /***
     * PRIVATE FUNCTIONs
     ***/
    private int getRegistrationDeviceSize() {
        // The lock is on the table itself, so the count is consistent with other blocks that also
        // synchronize on mThingsDevices.
        synchronized (mThingsDevices) {
            int count = 0;
            for (ThingsDevice device : mThingsDevices.values()) {
                if (device.isRegistered()) {
                    count++;
                }
            }
            return count;
        }
    }

    /**
     * Returns -1 when nothing more is needed or the entry is rejected. Returns 2 while the
     * connection state is CONNECTING, and 1 when the device is connected but its snapshot gives no
     * usable features yet.
     */
    private int handleDevice(SolnoliaServerInfo.GetDeviceList.Response deviceInfo) {
        if (deviceInfo == null) {
            CLog.w(TAG, "handleDevice deviceInfo is null");
            return -1;
        }
        if (deviceInfo.deviceId == null || deviceInfo.alias == null || deviceInfo.modelName == null || deviceInfo.deviceType == null) {
            CLog.w(TAG, "handleDevice lack of device info");
            return -1;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "handleDevice deviceInfo device id: " + deviceInfo.deviceId);

        boolean isChanged = false;
        ThingsDevice solnoliaDevice = mThingsDevices.get(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, deviceInfo.deviceId));
        // deviceType must be a decimal string, because Integer.parseInt throws
        // NumberFormatException on anything else and nothing here catches it.
        ThingsModel.DeviceType deviceType = SolnoliaProductInfo.DeviceCode.getDeviceType(Integer.parseInt(deviceInfo.deviceType));
        if (!SolnoliaModelStatus.isSupported(deviceType)) {
            CLog.w(TAG, "handleDevice not supported deviceType: " + deviceType);
            return -1;
        }
        // Only entries whose platformType is exactly "solnolia2" are handled. A null platformType is
        // rejected here as well.
        if (!"solnolia2".equals(deviceInfo.platformType)) {
            CLog.w(TAG, "handleDevice not supported platformType: " + deviceInfo.platformType);
            return -1;
        }
        if (solnoliaDevice != null) {
            // Every return below still runs the finally block, so the launch feature is refreshed
            // and a change is reported on every path.
            try {
                solnoliaDevice.setIsOnline(true);
                if (!solnoliaDevice.isRemote()) {
                    solnoliaDevice.setIsRemote(true);
                    isChanged = true;
                }
                // getAlias() must be non-null for a known device, or this line throws before the
                // finally notification.
                if (!solnoliaDevice.getAlias().equals(deviceInfo.alias)) {
                    solnoliaDevice.setName(deviceInfo.alias);
                    solnoliaDevice.setAlias(deviceInfo.alias);
                    isChanged = true;
                }
                // The model JSON is fetched only once: when no supported features exist yet and no
                // download for this URL is already running.
                if (deviceInfo.modelJsonUrl != null && solnoliaDevice.getSupportedFeatures().isEmpty() && !DownloadHelper.getInstance().isRunning(deviceInfo.modelJsonUrl)) {
                    DownloadHelper.getInstance().getJsonObject(deviceInfo.modelJsonUrl, new DownloadHelper.IResult() {
                        @Override
                        public void onResult(boolean success, Object data) {
                            if (success && data != null) {
                                JsonObject modelJson = (JsonObject) data;
                                List<ThingsFeature.Feature> features = SolnoliaModelStatus.getFeaturesFromModelJson(solnoliaDevice, modelJson);
                                if (features != null && !features.isEmpty()) {
                                    // Both power values are appended after the model features, so
                                    // power control is listed for every device whose model JSON
                                    // yields at least one feature.
                                    features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
                                    features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                                    solnoliaDevice.setSupportedFeatures(features);

                                    notiDeviceUpdated(solnoliaDevice);
                                }
                            }
                        }
                    });
                }

                // A missing "online" field counts as offline. Only the exact string "true" counts
                // as online.
                boolean isOnline = !JsonHelper.isNull(deviceInfo.snapshot, "online") ? "true".equals(JsonHelper.getString(deviceInfo.snapshot, "online")) : false;
                if (updateConnectionState(solnoliaDevice, deviceInfo.deviceState, isOnline) == true) {
                    isChanged = true;
                }

                // A disconnected device keeps no stale feature values.
                if (solnoliaDevice.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                    solnoliaDevice.clearFeature();
                    return -1;
                } else if (solnoliaDevice.getConnectionState() == ThingsModel.ConnectionState.CONNECTING) {
                    return 2;
                } else {
                    // A connected device whose snapshot is not available is shown as CONNECTING
                    // with no features, and the caller gets 1.
                    if (!SolnoliaModelStatus.isAvailable(solnoliaDevice.getDeviceType(), deviceInfo.snapshot)) {
                        if (solnoliaDevice.getFeatures() != null && solnoliaDevice.getFeatures().isEmpty() == false) {
                            solnoliaDevice.clearFeature();
                            isChanged = true;
                        }
                        if (solnoliaDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTING) {
                            solnoliaDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                            isChanged = true;
                        }

                        CLog.w(TAG, "handleDevice snapshot not available:" + solnoliaDevice.getName());
                        return 1;
                    } else {
                        // isChanged stays true if anything earlier in this call changed, even when
                        // setFeatures reports no change.
                        if (SolnoliaModelStatus.setFeatures(solnoliaDevice, deviceInfo.snapshot, -1L, mListener) == false && !isChanged) {
                            isChanged = false;
                        } else {
                            isChanged = true;
                        }
                    }
                }

                // Reached only after setFeatures. An empty feature list downgrades the device to
                // CONNECTING so it is treated like a missing snapshot.
                if (solnoliaDevice.getFeatures().isEmpty()) {
                    if (solnoliaDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTING) {
                        solnoliaDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                        isChanged = true;
                    }
                    CLog.w(TAG, "handleDevice features to update not changed: " + solnoliaDevice.getName());
                    return 1;
                }
                return -1;
            } finally {
                SolnoliaModelStatus.setLaunchFeature(solnoliaDevice, mLaunchAppName, mLaunchAppStatus, mListener);
                if (isChanged) {
                    notiDeviceUpdated(solnoliaDevice);
                }
            }
        } else {
            // Unknown devices are added only when deviceState is "E". A null deviceState throws
            // here.
            if (deviceInfo.deviceState.equals("E") == false) {
                CLog.e(TAG, "handleDevice device is not registered");
                return -1;
            }

            ThingsDevice newDevice = null;
            try {
                newDevice = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, deviceInfo.deviceId, deviceType, deviceInfo.alias, deviceInfo.modelName, deviceInfo.deviceType, deviceInfo.alias);
                newDevice.setIsSupportRegister(true);
                newDevice.setIsRegistered(true);
                newDevice.setIsRemote(true);
                newDevice.setIsOnline(true);

                if (newDevice.getServiceType() == null) {
                    CLog.e(TAG, "handleDevice serviceType is null");
                    return -1;
                }

                if (deviceInfo.modelJsonUrl != null && !DownloadHelper.getInstance().isRunning(deviceInfo.modelJsonUrl)) {
                    // This is a blocking fetch, unlike the callback used for devices that are
                    // already known.
                    JsonObject modelJson = DownloadHelper.getInstance().getJsonObject(deviceInfo.modelJsonUrl);
                    if (modelJson != null) {
                        List<ThingsFeature.Feature> features = SolnoliaModelStatus.getFeaturesFromModelJson(newDevice, modelJson);
                        if (features != null && !features.isEmpty()) {
                            features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.ON));
                            features.add(new ThingsFeature.Power(true, ThingsFeature.PowerValue.OFF));
                            newDevice.setSupportedFeatures(features);
                        }
                    }
                }

                // isChanged is always false at this point, so a missing "online" field again means
                // offline.
                boolean isOnline = !JsonHelper.isNull(deviceInfo.snapshot, "online") ? "true".equals(JsonHelper.getString(deviceInfo.snapshot, "online")) : isChanged;
                updateConnectionState(newDevice, deviceInfo.deviceState, isOnline);

                if (newDevice.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                    return -1;
                }
                if (newDevice.getConnectionState() == ThingsModel.ConnectionState.CONNECTING) {
                    return 2;
                }

                if (!SolnoliaModelStatus.isAvailable(newDevice.getDeviceType(), deviceInfo.snapshot)) {
                    if (newDevice.getConnectionState() != ThingsModel.ConnectionState.CONNECTING) {
                        newDevice.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                    }
                    CLog.w(TAG, "handleDevice snapshot not available:" + newDevice.getName());
                    return 1;
                } else {
                    // The listener is null because the device has not been announced yet. Its
                    // feature values reach listeners through notiDeviceAdded in the finally block.
                    if (SolnoliaModelStatus.setFeatures(newDevice, deviceInfo.snapshot, -1L, null) == false) {
                        CLog.w(TAG, "handleDevice features not changed: " + newDevice.getName());
                    }
                }

                return -1;
            } finally {
                // The device is added and announced whenever it was constructed, including on the
                // DISCONNECTED and CONNECTING returns above.
                if (newDevice != null) {
                    SolnoliaModelStatus.setLaunchFeature(newDevice, mLaunchAppName, mLaunchAppStatus, null);
                    DeviceManager.getInstance().addDevice(newDevice);

                    // The registered count is taken before and after the add notification, so
                    // checkDeviceMonitoring can react when the count changes, such as going from 0
                    // to 1.
                    int registrationSize = getRegistrationDeviceSize();
                    notiDeviceAdded(newDevice);
                    checkDeviceMonitoring(registrationSize, getRegistrationDeviceSize());
                }
            }
        }
    }

    /**
     * Creates an unregistered local placeholder from a BLE advertisement. It is created only for
     * advertised device type 9 with service module 11 in state 1.
     */
    private void handleLbsDevice(LBSManager.LBSDevice lbsDevice) {
        int deviceType = 0;
        int mobileId = 0;
        int featureId = 0;
        boolean isSupportSmartDryer = false;
        BleModel.LeccpRegistInfo.LeccpAdvertisingInfo advertisingInfo = null;

        if (lbsDevice == null || lbsDevice.id == null) {
            return;
        }

        advertisingInfo = lbsDevice.advertisingInfo;
        if (advertisingInfo == null || advertisingInfo.serviceModuleInfos == null) {
            return;
        }
        deviceType = advertisingInfo.deviceType;
        // Any other advertised device type is ignored.
        if (deviceType != 9) {
            return;
        }

        Iterator<BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo> utilModuleStateInfo = advertisingInfo.serviceModuleInfos.iterator();
        while (utilModuleStateInfo.hasNext()) {
            BleModel.LeccpRegistInfo.LeccpAdvertisingModuleInfo moduleInfo = utilModuleStateInfo.next();
            mobileId = moduleInfo.serviceModuleId;
            featureId = moduleInfo.serviceModuleState;

            // only the first module with id 11 decides the support
            if (mobileId == 11) {
                if (featureId == 1) {
                    isSupportSmartDryer = true;
                }
                break;
            }
        }

        if (isSupportSmartDryer == false) {
            return;
        }
        if (CLog.sIsEnabled) CLog.d(TAG, "handleLbsDevice lbsDevice id: " + lbsDevice.id + ", lbsDevice name: " + lbsDevice.name);

        ThingsModel.ServiceType serviceType = ThingsModel.ServiceType.SOLNOLIA;
        // An existing entry with the same id stops processing, so repeated advertisements never
        // create duplicates.
        String priId = ThingsDevice.getDeviceId(serviceType, lbsDevice.id);
        ThingsDevice device = mThingsDevices.get(priId);
        if (device != null) {
            return;
        }

        // The type is fixed to AIRCON, and the model code is fixed to "1". The model name is the
        // BLE id itself.
        ThingsModel.DeviceType devicetype = ThingsModel.DeviceType.AIRCON;
        String name = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, devicetype);
        String alias = name + " (" +  lbsDevice.id + ")";
        device = new ThingsDevice(serviceType, lbsDevice.id, devicetype, name, lbsDevice.id, 1 + "", alias);
        device.setTag(lbsDevice);
        // These flags mark the device for later steps that read "is_ble_t20" and "is_t20".
        device.putData("is_ble_t20", true);
        device.putData("is_t20", true);
        device.setIsSupportRegister(true);
        device.setIsRegistered(false);
        device.setIsLocal(true);
        if (device.getServiceType() != null) {
            int registrationSize = getRegistrationDeviceSize();
            notiDeviceAdded(device);
            checkDeviceMonitoring(registrationSize, getRegistrationDeviceSize());
        }
    }

    /**
     * Creates an unregistered local device from a Wi-Fi scan SSID that matches either SolnoLia SSID
     * pattern. data must be a ScanResult on the plain-SSID path, or the cast throws
     * ClassCastException.
     */
    private void handleScanInfo(String ssid, Object data) {
        int code = 0;
        ThingsModel.DeviceType deviceType = null;
        String name = null;
        String alias = null;
        String mac = null;
        ThingsDevice device = null;
        if (ssid == null || data == null) {
            CLog.w(TAG, "handleScanInfo invalid id: " + ssid + ", data: " + data);
            return;
        }

        boolean isMatched = SolnoliaProductInfo.Ssid.isSolnolia(ssid);
        boolean isOtherSolnolia = SolnoliaProductInfo.EasyPairingSsid.isSolnolia(ssid);
        if (!isMatched && !isOtherSolnolia) {
            return;
        }
        // The loop iterates over a copy of the keys, because the table may change during
        // iteration. Either match stops processing, so an SSID already tied to a known device is
        // never added twice.
        for (String matchedId : new ArrayList<>(mThingsDevices.keySet())) {
            if (IdsMatcher.getInstance().isMatched(matchedId, ssid)) {
                if (CLog.sIsEnabled) CLog.d(TAG, "handleScanInfo already registered priId: " + matchedId + ", secondId: " + ssid);
                return;
            }
            if (matchedId.equals(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, ssid))) {
                return;
            }
        }

        // Easy-pairing SSIDs take their model name from the SSID parser and store no scan data.
        // They always carry "is_t20" as true.
        if (isOtherSolnolia) {
            code = SolnoliaProductInfo.EasyPairingSsid.getDeviceCode(ssid);
            deviceType = SolnoliaProductInfo.EasyPairingSsid.getDeviceType(ssid);
            name = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, deviceType);
            mac = SolnoliaProductInfo.EasyPairingSsid.getMacAddress(ssid);
            // The MAC is appended when available, so several devices of the same type get distinct
            // aliases.
            alias = mac != null ? name + " (" + mac + ")" : name;
            device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, ssid, deviceType, name, SolnoliaProductInfo.EasyPairingSsid.getModelName(ssid), code + "", alias);
            device.putData("is_t20", true);
        } else {
            code = SolnoliaProductInfo.Ssid.getDeviceCode(ssid);
            deviceType = SolnoliaProductInfo.Ssid.getDeviceType(ssid);
            name = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, deviceType);
            mac = SolnoliaProductInfo.Ssid.getMacAddress(ssid);
            alias = mac != null ? name + " (" + mac + ")" : name;
            device = new ThingsDevice(ThingsModel.ServiceType.SOLNOLIA, ssid, deviceType, name, ssid, code + "", alias);
            device.putData("scan_data", (ScanResult) data);
            device.putData("is_t20", SolnoliaProductInfo.Ssid.isT20(ssid));
        }
        device.setIsSupportRegister(true);
        device.setIsRegistered(false);
        device.setIsLocal(true);
        if (device.getServiceType() != null) {
            int registrationSize = getRegistrationDeviceSize();
            notiDeviceAdded(device);
            checkDeviceMonitoring(registrationSize, getRegistrationDeviceSize());
        }

        // Only plain SolnoLia SSIDs release a waiting control handler. The handler is cleared so it
        // is notified only once.
        if (isMatched) {
            if (mWaitDeviceControlHandler != null) {
                mWaitDeviceControlHandler.notifyPrepare("findDevice");
                mWaitDeviceControlHandler = null;
            }
        }
    }

    /**
     * Returns null when CSR generation throws. Callers must check for null.
     */
    private String makeCsr(KeyPair keyPair) {
        String csr = null;
        try {
            csr = SolnoliaUtils.generateCsrPemString(keyPair);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
        return csr;
    }

	private void makeNotification(int notiId, String header, ThingsDevice device, String text) {
		// Ids other than the three known ones are ignored without a notification.
		if(notiId == NotificationManager.NOTI_ID) {
			NotificationManager.getInstance().makeCommonNotification(header, device, text, null);
		} else if(notiId == NotificationManager.NOTI_ID_REGISTRATION) {
			NotificationManager.getInstance().makeRegistrationNotification(header, device, null);
		} else if(notiId == NotificationManager.NOTI_ID_DEVICE) {
			NotificationManager.getInstance().makeCardUpdateNotification(header, device, text, null);
		}
	}


    private void notiDeviceAdded(@NonNull ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "notiDeviceAdded null parameter");
            return;
        }

        synchronized (mThingsDevices) {
            // A device with an id already in the map replaces the earlier entry.
            mThingsDevices.put(device.getDeviceId(), device);
        }

        if (CLog.sIsEnabled) {
            StringBuilder log = new StringBuilder();
            log.append("notiDeviceAdded")
                    .append(" id: ").append(device.getDeviceId())
                    .append(", deviceType: ").append(device.getDeviceType())
                    .append(", name:").append(device.getName())
                    .append(", modelName: ").append(device.getModelName())
                    .append(", modelCode: ").append(device.getModelCode())
                    .append(", isRemote: ").append(device.isRemote())
                    .append(", isLocal: ").append(device.isLocal())
                    .append(", isOnline: ").append(device.isOnline())
                    .append(", isRegistered: ").append(device.isRegistered());
            CLog.d(TAG, log.toString());
        }

        if (mListener != null) {
            mListener.onDeviceAdded(ThingsModel.ServiceType.SOLNOLIA, device);
        }
        // The registration prompt is shown only for SolnoLia easy-pairing service ids or devices
        // flagged as BLE T20.
        if (SolnoliaProductInfo.EasyPairingSsid.isSolnolia(device.getServiceId()) || device.getBoolean("is_ble_t20", false)) {
            makeNotification(NotificationManager.NOTI_ID_REGISTRATION, device.getDeviceId(), device, null);
        }
    }
    private void notiDeviceRemoved(@NonNull String deviceId) {
        if (deviceId == null) {
            CLog.e(TAG, "notiDeviceRemoved null parameter");
            return;
        }

        synchronized (mThingsDevices) {
            // Unknown ids return here without logging or notifying the listener, so a duplicate
            // removal is silent.
            ThingsDevice device = mThingsDevices.remove(deviceId);
            if(device == null) {
                return;
            }
        }

        if (CLog.sIsEnabled) {
            StringBuilder log = new StringBuilder();
            log.append("notiDeviceRemoved")
                    .append(" deviceId: ").append(deviceId);
            CLog.d(TAG, log.toString());
        }

        if (mListener != null) {
            mListener.onDeviceRemoved(ThingsModel.ServiceType.SOLNOLIA, deviceId);
        }
    }


    private void notiDeviceUpdated(@NonNull ThingsDevice device) {
        if (device == null) {
            CLog.e(TAG, "notiDeviceUpdated null parameter");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "notiDeviceUpdated " +
                    " id: " + device.getDeviceId() +
                    ", isOnline: " + device.isOnline() +
                    ", connectionState: " + device.getConnectionState().name() +
                    ", detailState: " + device.getDetailState().name());
        }

        if (mListener != null) {
            mListener.onDeviceUpdated(ThingsModel.ServiceType.SOLNOLIA, device);
        }
    }

    private boolean registerClient() {
        // This returns false once registration has succeeded, so callers cannot tell a repeat call
        // from a failure.
        if (mIsRegisteredClient) {
            CLog.w(TAG, "registerClient mIsRegisteredClient");
            return false;
        }
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "registerClient data inActive");
            return false;
        }
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "registerClient not login");
            return false;
        }

        SolnoliaProxy.Result<Boolean> result = SolnoliaProxy.getInstance().registerClient();
        if (!result.get()) {
            CLog.w(TAG, "registerClient not registered: " + result.getResultCode());
            return false;
        }
        // The client counts as registered only after both server registration and the MQTT
        // certificate key step succeed. If the key step fails, a later call runs the whole
        // sequence again.
        if (!getMQTTCertKey()) {
            CLog.w(TAG, "registerClient getMQTTCertKey fail");
            return false;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerClient success");
        }
        // The flag is set last, so any earlier failure leaves it false.
        mIsRegisteredClient = true;
        return true;
    }

	private ThingsModel.ControlReason registerDeviceOnBle(@NonNull ControlHandler thingsControlHandler, @NonNull String deviceId, ComponentName appName) {
		ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
		ThingsDevice device = null;
		String beforeDeviceId = null;
		String serviceId = null;

		try {
			// Lookup by the id the caller holds. This id may be replaced after a successful
			// registration.
			device = mThingsDevices.get(deviceId);
			if (device == null) {
				CLog.w(TAG, "registerDeviceOnBle device not found");
				return result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
			}

			// check login
			if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
				CLog.e(TAG, "registerDeviceOnBle device not login");
				return result = ThingsModel.ControlReason.LOGIN_FAIL;
			}

			RegistrationListener listener = new RegistrationListener(thingsControlHandler);
			startRegisterActivity(thingsControlHandler, device, appName, listener);
			// The code waits up to 5000 ms for the activity, and only if it was not already
			// created during startRegisterActivity.
			if (!listener.mIsActivityCreated) {
				thingsControlHandler.waitPrepare(5000, "startRegister");
			}

			if (thingsControlHandler.isCanceled() || thingsControlHandler.isFinished()) {
				return result = ThingsModel.ControlReason.CANCELED;
			}

			LmsUiModel.RegistrationStep uiStep = new LmsUiModel.RegistrationStep();
			uiStep.step = 3;
			updateRegisterActivity(uiStep);

			SolnoliaProxy.Result<SolnoliaServerInfo.GetOtp.Response> response = SolnoliaProxy.getInstance().getOtp();
			// OTP counts as valid only with a non-null body and result code "0000". Anything else
			// is converted from the code.
			if (response.get() != null && "0000".equals(response.getResultCode())) {
				SolnoliaServerInfo.GetOtp.Response res = response.get();
				if (thingsControlHandler.isCanceled() || thingsControlHandler.isFinished()) {
					// Cancellation after the OTP arrives returns the still-UNKNOWN result. The
					// finally block reports CANCELED to the handler.
					return result;
				}

				// Both values are captured before local registration, because registerDevice may
				// give the device a new id. beforeDeviceId is needed to drop the old map entry and
				// to report the id change.
				beforeDeviceId = device.getDeviceId();
				serviceId = device.getServiceId();

				result = SolnoliaBleRegistrationManager.getInstance().registerDevice(thingsControlHandler, device, res.otp, res.publicKey, mCountryCode);
				if (result == ThingsModel.ControlReason.SUCCESS) {

					// Local registration must have filled service id, model name and model code.
					// If any is empty, the call fails as UNKNOWN before any server registration.
					if(TextUtils.isEmpty(device.getServiceId()) || TextUtils.isEmpty(device.getModelName()) || TextUtils.isEmpty(device.getModelCode())) {
						CLog.e(TAG, new StringBuilder()
								.append("registerDeviceOnBle invalid response uuid: ").append(device.getServiceId())
								.append(", modelName: ").append(device.getModelName())
								.append(", deviceType: ").append(device.getModelCode())
								.toString());

						result = ThingsModel.ControlReason.UNKNOWN;
						return result;
					}

					uiStep = new LmsUiModel.RegistrationStep();
					uiStep.step = 4;
					updateRegisterActivity(uiStep);

					String deviceType = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, device.getDeviceType());
					String encryptVal = device.getString("encrypt_val", null);
					SolnoliaProxy.Result<Boolean> resultBoolean = SolnoliaProxy.getInstance().registerDevice(device, encryptVal, deviceType);

					if (resultBoolean.get()) {
						// This maps the post-registration id to the service id taken before
						// registration.
						IdsMatcher.getInstance().set(device.getDeviceId(), serviceId);

						// Registered-device counts are taken before and after the map swap, so
						// checkDeviceMonitoring can react to the size change, for example 0 to 1.
						int count = getRegistrationDeviceSize();
						synchronized (mThingsDevices) {
                            // The old key is removed and the device is re-inserted under its
                            // current id inside one lock, so the map never holds both ids for the
                            // same device.
                            mThingsDevices.remove(beforeDeviceId);
                            device.setIsRegistered(true);
                            device.setIsRemote(true);
                            device.setAlias(deviceType);
                            mThingsDevices.put(device.getDeviceId(), device);
                        }
                        checkDeviceMonitoring(count, getRegistrationDeviceSize());
						storeDevice(device);

						if(mListener != null) {
							mListener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, beforeDeviceId, device.getDeviceId());
						}
					} else {
						CLog.w(TAG, "registerDeviceOnBle register fail");
						result = SolnoliaModelUtils.convertControlReason(resultBoolean.getResultCode());
						// A missing result code overrides whatever convertControlReason produced
						// and is reported as SERVER_ERROR.
						if (resultBoolean.getResultCode() == null) {
							result = ThingsModel.ControlReason.SERVER_ERROR;
						}
						return result;
					}
				} else {
					CLog.e(TAG, "registerDeviceOnBle local register failed");
					return result;
				}
			} else {
				CLog.e(TAG, "registerDeviceOnBle getOtp failed");

				result = SolnoliaModelUtils.convertControlReason(response.getResultCode());
				return result;
			}
		} catch (Exception e) {

			CLog.exception(TAG, e);
			result = ThingsModel.ControlReason.UNKNOWN;
		} finally {
			// Runs on every exit path, so the registration screen is always closed. It is told
			// about success before the cancel override below, so a cancellation after SUCCESS
			// still closes it as a success.
			finishRegisterActivity((result == ThingsModel.ControlReason.SUCCESS));
			// Reassigning result here changes only what the handler receives. For the early
			// returns inside try, the value to return was already fixed when the return ran, so
			// the caller can get UNKNOWN or another code while the handler gets CANCELED.
			if (thingsControlHandler.isCanceled()) {
				result = ThingsModel.ControlReason.CANCELED;
			}
			thingsControlHandler.finish(result);
			if (result == ThingsModel.ControlReason.SUCCESS) {
				// The server list is refreshed only when registration fully succeeded and was not
				// cancelled.
				getDevicesFromServer(true);
			}
		}

		// reached only on success or after an exception, so a cancellation is reflected here
		return result;
	}

    /**
     * Registers a device over Wi-Fi: finds the device, requests an OTP from the server,
     * connects to the device, registers it locally and on the server, and finally
     * restores the original network and Wi-Fi state.
     */
    private ThingsModel.ControlReason registerDeviceOnWifi(@NonNull ControlHandler controlHandler, @NonNull String deviceId, ComponentName componentName) {
        ThingsModel.ControlReason reason = ThingsModel.ControlReason.UNKNOWN;

        ThingsDevice device = null;
        boolean isWifiTurnedOn = false;
        // -2 marks that no Wi-Fi network id has been recorded yet; the finally block restores the
        // original network only once nwIdBefore has been set above -2, which happens just before
        // connectDevice.
        int nwIdBefore = -2;
        int nwIdAfter = -1;

        try {
            device = mThingsDevices.get(deviceId);
            boolean supported = SupportedDeviceManager.getInstance().isSupportedDeviceId(deviceId);

            // An unknown id is still accepted when SupportedDeviceManager recognises it; in that
            // case the device comes from the supported-device catalogue instead of the local
            // table.
            if (device == null && !supported) {
                CLog.e(TAG, "registerDeviceOnWifi device not founded deviceId: " + deviceId);
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return reason;
            }
            if (supported) {
                ThingsSupportedDevice supportedDevice = SupportedDeviceManager.getInstance().getSolnoLiaDevice(SupportedDeviceManager.getModelName(deviceId));
                if (supportedDevice != null && supportedDevice.getServiceType() != null) {
                    device = supportedDevice.getThingsDevice();
                    if (device == null) {
                        CLog.e(TAG, "registerDeviceOnWifi device not founded deviceId: " + deviceId);
                        reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                        return reason;
                    }
                }
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                reason = ThingsModel.ControlReason.CANCELED;
                return reason;
            }

            RegistrationListener registrationListener = new RegistrationListener(controlHandler);

            startRegisterActivity(controlHandler, device, componentName, registrationListener);

            // The activity may already report creation while it is starting, so the 5 second wait
            // is skipped in that case.
            if (!registrationListener.mIsActivityCreated) {
                controlHandler.waitPrepare(5000, "startRegister");
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                reason = ThingsModel.ControlReason.CANCELED;
                return reason;
            }

            // If the activity never appeared, reason is still UNKNOWN here, and that is what gets
            // returned.
            if (!registrationListener.mIsActivityCreated) {
                CLog.e(TAG, "registerDeviceOnWifi registration activity not created");
                return reason;
            }

            LmsUiModel.RegistrationStep step = new LmsUiModel.RegistrationStep();
            step.step = 1;
            updateRegisterActivity(step);
            // Wi-Fi off is tolerated only when mobile data is active; the flag records that Wi-Fi
            // was turned on here so finally can turn it back off.
            if (NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI) == LmsModel.OnOffStatus.OFF) {
                if (!DataManager.getInstance().isActive()) {
                    CLog.e(TAG, "registerDeviceOnWifi device not connected network: " + deviceId);
                    reason = ThingsModel.ControlReason.NETWORK_FAIL;
                    return reason;
                }
                isWifiTurnedOn = true;
                NetworkManager.getInstance().setOnOff(LmsModel.NetworkType.WIFI, true);
            }

            // A device found before login lets the UI skip ahead; a changed id tells listeners
            // that the entry was replaced by the discovered one.
            ThingsDevice deviceOnNW = doFindDevice(controlHandler, new ArrayList<>(mThingsDevices.keySet()), device, supported);
            if (deviceOnNW != null) {
                step = new LmsUiModel.RegistrationStep();
                step.step = 1;
                step.reason = 5;
                updateRegisterActivity(step);
                if (!deviceOnNW.getDeviceId().equals(deviceId)) {
                    IThingsListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, deviceId, deviceOnNW.getDeviceId());
                    }
                }
            }

            boolean isWaitLogin = false;
            if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                CLog.w(TAG, "registerDeviceOnWifi device not login");
                // 604800000 ms is seven days, which in practice means waiting until login
                // completes or the control is cancelled.
                controlHandler.waitPrepare(604800000L, "waitLogin");
                isWaitLogin = true;
            }

            // A cancel during the login wait returns UNKNOWN rather than CANCELED, but finally
            // turns it into CANCELED when the handler reports a cancel.
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return reason;
            }

            if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                CLog.e(TAG, "registerDeviceOnWifi device not login");
                reason = ThingsModel.ControlReason.LOGIN_FAIL;
                return reason;
            }

            SolnoliaProxy.Result<SolnoliaServerInfo.GetOtp.Response> result = SolnoliaProxy.getInstance().getOtp();
            // "0000" is the only result code treated as success; the retries apply only when the
            // user has just logged in.
            if (result.get() == null || !"0000".equals(result.getResultCode())) {
                if (isWaitLogin) {
                    // right after login the server may not be ready yet, so retry a few times
                    for (int retry = 0; retry < 6; retry++) {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {
                            CLog.exception(TAG, e);
                        }
                        if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                            return reason;
                        }
                        result = SolnoliaProxy.getInstance().getOtp();
                        if (result.get() != null && "0000".equals(result.getResultCode())) {
                            break;
                        }
                    }
                }
                if (result.get() == null || !"0000".equals(result.getResultCode())) {
                    CLog.e(TAG, "registerDeviceOnWifi getOtp failed");
                    reason = SolnoliaModelUtils.convertControlReason(result.getResultCode());
                    return reason;
                }
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return reason;
            }

            SolnoliaServerInfo.GetOtp.Response response = result.get();

            // In this mode, searching repeats in 30 second attempts until the device is found or
            // the control ends. Each miss clears mIsReady and moves the UI back to step 2, so the
            // user must signal readiness again.
            if (mIsNextStep) {
                while (!controlHandler.isCanceled() && !controlHandler.isFinished()) {
                    if (!registrationListener.mIsReady) {
                        controlHandler.waitPrepare(604800000L, "waitOnReady");
                    }
                    deviceOnNW = findDevice(controlHandler, device, TIMEOUT_PERIOD_DISCOVERY, supported);
                    if (deviceOnNW != null) {
                        break;
                    }
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerDevice need retry searching");
                    }
                    registrationListener.mIsReady = false;
                    step = new LmsUiModel.RegistrationStep();
                    step.step = 2;
                    updateRegisterActivity(step);
                }
            } else {
                if (!registrationListener.mIsReady) {
                    controlHandler.waitPrepare(604800000L, "waitOnReady");
                }

                if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                    return reason;
                }

                // A device already found in the first search is reused, and the search is not
                // repeated.
                if (deviceOnNW == null) {
                    deviceOnNW = findDevice(controlHandler, device, supported);
                    if (deviceOnNW != null && !deviceOnNW.getDeviceId().equals(deviceId)) {
                        IThingsListener listener = mListener;
                        if (listener != null) {
                            listener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, deviceId, deviceOnNW.getDeviceId());
                        }
                    }
                }
            }

            if (deviceOnNW == null) {
                CLog.e(TAG, "registerDeviceOnWifi failed find device");
                reason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return reason;
            }
            SolnoliaProxy.Result<Boolean> registerResult = null;

            NotificationManager.getInstance().clearRegistrationNotification(deviceOnNW.getDeviceId());

            LmsUiModel.RegistrationStep RegStep = new LmsUiModel.RegistrationStep();
            RegStep.step = 3;
            updateRegisterActivity(RegStep);

            // Wi-Fi may have been switched off by the user while waiting. Clearing isWifiTurnedOn
            // stops finally from switching it off a second time.
            if (NetworkManager.getInstance().getOnOffStatus(LmsModel.NetworkType.WIFI) == LmsModel.OnOffStatus.OFF) {
                CLog.e(TAG, "registerDeviceOnWifi enable wifi");
                // wifi is already off, nothing to turn off afterwards
                isWifiTurnedOn = false;
                reason = ThingsModel.ControlReason.NETWORK_FAIL;
                return reason;
            }

            // The ids read before and after connectDevice let connectOriginalNetwork tell the
            // device's network apart from the one to go back to.
            nwIdBefore = NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI);

            if (!connectDevice(controlHandler, deviceOnNW)) {
                CLog.e(TAG, "registerDeviceOnWifi connect device failed");
                reason = ThingsModel.ControlReason.NETWORK_FAIL;
                return reason;
            }
            nwIdAfter = NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI);

            // dummy registration for test devices
            if (deviceOnNW.getDeviceId().contains("3a11")) {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "registerDeviceOnWifi solnolia dummy register test");
                }
                RegStep = new LmsUiModel.RegistrationStep();
                RegStep.step = 4;
                updateRegisterActivity(RegStep);
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                    CLog.h(TAG, e);
                }
                reason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                return reason;
            }

            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return reason;
            }

            // The id and service id are captured before local registration, which may change the
            // device's id. prevDeviceId is later used to drop the old table entry and to report
            // the change.
            String prevDeviceId = deviceOnNW.getDeviceId();
            String serviceId = deviceOnNW.getServiceId();
            reason = SolnoliaRegistrationManager.getInstance().registerDevice(controlHandler, mContext, deviceOnNW, response.otp, response.publicKey, registrationListener.getApInfo(), mCountryCode, supported);
            if (reason != ThingsModel.ControlReason.SUCCESS) {
                CLog.e(TAG, "registerDeviceOnWifi local register failed");
                return reason;
            }

            if (connectOriginalNetwork(controlHandler, nwIdBefore, nwIdAfter)) {
                reason = ThingsModel.ControlReason.SUCCESS;
            } else {
                reason = ThingsModel.ControlReason.NETWORK_FAIL;
            }

            // When mobile data is not active, a failed first reconnect is retried once, and a
            // second failure aborts. When mobile data is active, registration continues, since the
            // server can still be reached.
            if (reason != ThingsModel.ControlReason.SUCCESS) {
                CLog.w(TAG, "registerDeviceOnWifi connectOriginalNetwork failed");
                if (DataManager.getInstance().isActive()) {
                    if (CLog.sIsEnabled) {
                        CLog.d(TAG, "registerDeviceOnWifi data active, do continue registration");
                    }
                } else {
                    if (connectOriginalNetwork(controlHandler, nwIdBefore, nwIdAfter)) {
                        reason = ThingsModel.ControlReason.SUCCESS;
                    } else {
                        reason = ThingsModel.ControlReason.NETWORK_FAIL;
                    }
                    if (reason != ThingsModel.ControlReason.SUCCESS) {
                        CLog.e(TAG, "registerDeviceOnWifi connectOriginalNetwork retry failed" );
                        return reason;
                    }
                }
            }

            // Server registration needs the service id, model name and model code reported by the
            // device; if any is empty, the result is UNKNOWN.
            if (!TextUtils.isEmpty(deviceOnNW.getServiceId()) && !TextUtils.isEmpty(deviceOnNW.getModelName()) && !TextUtils.isEmpty(deviceOnNW.getModelCode())) {
                RegStep = new LmsUiModel.RegistrationStep();
                RegStep.step = 4;
                updateRegisterActivity(RegStep);
                String alias = ThingsResourceUtil.getSolnoLiaNameFromType(mContext, SolnoliaProductInfo.Ssid.getDeviceType(serviceId));
                String encryptValue = deviceOnNW.getString("encrypt_val", null);
                registerResult = SolnoliaProxy.getInstance().registerDevice(deviceOnNW, encryptValue, alias);
                if (registerResult.get()) {
                    IdsMatcher.getInstance().set(deviceOnNW.getDeviceId(), serviceId);
                    IdsMatcher.getInstance().set(deviceOnNW.getDeviceId(), SolnoliaProductInfo.EasyPairingSsid.getEasyPairingId(SolnoliaProductInfo.DeviceCode.getDeviceCode(deviceOnNW.getDeviceType()), deviceOnNW.getModelName(), SolnoliaProductInfo.Ssid.getMacAddress(serviceId)));
                    // Registered counts are taken before and after the update so that
                    // checkDeviceMonitoring can react to the count changing.
                    int count = getRegistrationDeviceSize();
                    // The old entry is removed and the updated one is put back under the same
                    // lock, so other threads never see both ids or neither.
                    synchronized (mThingsDevices) {
                        mThingsDevices.remove(prevDeviceId);
                        deviceOnNW.setIsRegistered(true);
                        deviceOnNW.setIsRemote(true);
                        deviceOnNW.setAlias(alias);
                        mThingsDevices.put(deviceOnNW.getDeviceId(), deviceOnNW);
                    }
                    checkDeviceMonitoring(count, getRegistrationDeviceSize());
                    storeDevice(deviceOnNW);
                    IThingsListener listener = mListener;
                    if (listener != null) {
                        listener.onDeviceChanged(ThingsModel.ServiceType.SOLNOLIA, prevDeviceId, deviceOnNW.getDeviceId());
                    }
                    reason = ThingsModel.ControlReason.SUCCESS;
                } else {
                    CLog.w(TAG, "registerDeviceOnWifi register fail");
                    reason = SolnoliaModelUtils.convertControlReason(registerResult.getResultCode());
                    // A null result code means there was no server response to map, so it is
                    // reported as SERVER_ERROR.
                    if (registerResult.getResultCode() == null) {
                        reason = ThingsModel.ControlReason.SERVER_ERROR;
                    }
                    return reason;
                }
            } else {
                CLog.e(TAG, "registerDeviceOnWifi invalid response uuid: " + deviceOnNW.getServiceId() + ", modelName: " + deviceOnNW.getModelName() + ", deviceType: " + deviceOnNW.getModelCode());
                reason = ThingsModel.ControlReason.UNKNOWN;
                return reason;
            }
        } catch (Exception e) {
            reason = ThingsModel.ControlReason.UNKNOWN;
            CLog.exception(TAG, e);
        } finally {
            int nwIdCurrent = NetworkManager.getInstance().getNetworkId(LmsModel.NetworkType.WIFI);
            // The network is restored on every exit after nwIdBefore was read, including early
            // returns and exceptions, so a failure while joined to the device's network does not
            // leave the phone there.
            if (nwIdBefore > -2 && nwIdBefore != nwIdCurrent) {
                if (!connectOriginalNetwork(controlHandler, nwIdBefore, nwIdAfter)) {
                    CLog.w(TAG, "registerDeviceOnWifi connect origin network fail");
                }
            }
            // Wi-Fi is switched back off only when this method turned it on, so a user who had
            // Wi-Fi enabled keeps it enabled.
            if (isWifiTurnedOn) {
                NetworkManager.getInstance().setOnOff(LmsModel.NetworkType.WIFI, false);
            }
            finishRegisterActivity(reason == ThingsModel.ControlReason.SUCCESS);
            // Gives the registration activity up to one second to close before the handler is
            // finished, so a late activity callback does not act on a finished control.
            controlHandler.waitPrepare(1000, "waitOnDestroy"); //waitAllActivityDestroy
            // A cancel that happens during cleanup overrides whatever reason was reached,
            // including SUCCESS.
            if (controlHandler.isCanceled()) {
                reason = ThingsModel.ControlReason.CANCELED;
            }
            controlHandler.finish(reason);
            if (reason == ThingsModel.ControlReason.SUCCESS) {
                // The server list is refreshed only after success, so the newly registered device
                // is picked up under its server-side id.
                getDevicesFromServer(true);
            }
        }
        return reason;
    }

    /**
     * Push registration needs all of these: notifications enabled, at least one known device, an
     * active data connection, a SOLNOLIA login and a push token. Success also pushes the per-device
     * push settings to the server.
     */
    private boolean registerPush() {
        if (!NotificationSettings.getInstance().isUseDevice()) {
            CLog.w(TAG, "registerPush not used notification flag");
            return false;
        }
        if (mThingsDevices.isEmpty()) {
            CLog.w(TAG, "registerPush device not exist");
            return false;
        }
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "registerPush data inActive");
            return false;
        }
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "registerPush not login");
            return false;
        }
        String pushId = PushMessageManager.getInstance().getToken();
        if (pushId == null) {
            CLog.w(TAG, "registerPush invalid pushId: " + pushId);
            return false;
        }
        SolnoliaProxy.Result<SolnoliaServerInfo.RegisterPush.Response> result
                = SolnoliaProxy.getInstance().registerPush(pushId);
        SolnoliaServerInfo.RegisterPush.Response response = result.get();
        // A response without an endpoint is treated the same as no response.
        if (response == null || response.endpoint == null) {
            CLog.w(TAG, "registerPush failed");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "registerPush success: " + response.endpoint);
        }
        syncPushConfig();
        return true;
    }

    /**
     * Devices restored from storage start offline and disconnected with unknown detail. Each has
     * its features reset to a single launch feature built from the current launch app name and
     * status, and is then announced as added.
     */
    private void restoreDevice() {
        List<ThingsDevice> thingsDevices = DeviceManager.getInstance().getDevices(ThingsModel.ServiceType.SOLNOLIA);
        if (thingsDevices == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "restoreDevice : " + thingsDevices.size());
        }
        for (ThingsDevice thingsDevice: thingsDevices) {
            thingsDevice.setIsOnline(false);
            thingsDevice.setConnectionState(ThingsModel.ConnectionState.DISCONNECTED);
            thingsDevice.setDetailState(ThingsModel.DetailState.UNKNOWN);
            thingsDevice.clearFeature();
            thingsDevice.addFeature(new ThingsFeature.Launch(true, true, mLaunchAppName, mLaunchAppStatus));
            notiDeviceAdded(thingsDevice);
        }
    }

    /**
     * Resolves the country in this order: config, then the account, then the default locale, then
     * Korea. The language follows a similar chain, but built as language-country. For example, a
     * US English default locale gives "en-US". The proxy is initialised on the worker thread, and
     * only when a worker handler exists.
     */
    private void setCountry() {
        mCountryCode = ConfigManager.getInstance().getConfig().solnoliaCountry;
        if (TextUtils.isEmpty(mCountryCode)) {
            ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
            if (account != null) {
                mCountryCode = account.getCountryCode();
            }
        }
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(mCountryCode)) {
            mCountryCode = Locale.KOREA.getCountry();
        }
        mLanguageCode = ConfigManager.getInstance().getConfig().solnoliaLanguage;
        if (TextUtils.isEmpty(mLanguageCode)) {
            mLanguageCode = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
        }
        if (TextUtils.isEmpty(mLanguageCode)) {
            mLanguageCode = Locale.KOREA.getLanguage() + "-" + Locale.KOREA.getCountry();
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    SolnoliaProxy.getInstance().init(mCountryCode, mLanguageCode, mISolnoliaProxy);
                }
            });
        }
    }

    /**
     * Builds a change request for one device's push setting. Only the first reject entry is read
     * and changed. It returns null when the config is null, when the reject list is null or empty,
     * or when the entry already matches the requested state. For example, rejectYn "Y" with
     * disable true gives null.
     */
    private JsonObject setPushConfig(SolnoliaServerInfo.GetPushConfig.Response solnoliaPushConfig, boolean disable) {
        if (solnoliaPushConfig == null) {
            CLog.w(TAG, "setPushConfig null parameter");
            return null;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "setPushConfig deviceId: " + solnoliaPushConfig.deviceId
                    + ", isReject: " + disable);
        }
        List<SolnoliaServerInfo.RejectInfo> pushRejectList = solnoliaPushConfig.rejectList;
        if (pushRejectList != null && !pushRejectList.isEmpty()) {
            boolean isReject = false;
            // Any value other than "Y" is treated as not rejected. A null rejectYn would throw
            // here.
            if (pushRejectList.get(0).rejectYn.equals("Y")) {
                isReject = true;
            }
            if (disable == isReject) {
                CLog.w(TAG, "setPushConfig already set config");
                return null;
            }
            if (pushRejectList.size() > 0) {
                if (disable) {
                    pushRejectList.get(0).rejectYn = "Y";
                } else {
                    pushRejectList.get(0).rejectYn = "N";
                }
                return SolnoliaServerInfo.ChangePushConfig.Request.getJson(solnoliaPushConfig.deviceId, solnoliaPushConfig.rejectList);
            }
        }
        return null;
    }

    /**
     * Monitoring starts only when devices exist, data is active, awareness is listening and the
     * account is logged in. Activation goes through ControlManager on the worker thread, and its
     * response is ignored.
     */
    private void startMonitoring() {
        if (mThingsDevices.isEmpty()) {
            CLog.w(TAG, "startMonitoring device not exist");
            return;
        }
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "startMonitoring data inActive");
            return;
        }
        if (!AwarenessManager.getInstance().isListening()) {
            CLog.w(TAG, "startMonitoring not listening state");
            return;
        }
        if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            CLog.w(TAG, "startMonitoring device not login");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startMonitoring MQTT active");
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    ControlManager.getInstance().requestControl(new ControlManager.IControl() {
                        @Override
                        public void request(ControlHandler controlHandler) {
                            T20Service.this.active(controlHandler);
                        }
                        @Override
                        public void onResponse(String s, ThingsModel.ControlReason controlReason, Object o) {
                        }
                    });
                }
            });
        }
    }

    /**
     * A fresh, empty RegistrationInfo is passed for each registration start.
     */
    private void startRegisterActivity(ControlHandler controlHandler, @NonNull ThingsDevice device, ComponentName activityName, RegistrationManager.IRegistration iRegistration) {
        if (controlHandler == null || device == null) {
            CLog.e(TAG, "startRegisterActivity invalid parameter");
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRegisterActivity");
        }
        LmsUiModel.RegistrationInfo registrationInfo = new LmsUiModel.RegistrationInfo();
        RegistrationManager.getInstance().startRegistration(mContext, device, registrationInfo, activityName, iRegistration);
    }

    /**
     * Deactivates on the worker thread with no control handler, so no completion is reported to
     * anyone.
     */
    private void stopMonitoring() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "stopMonitoring MQTT inactive");
        }
        if (mWorkerHandler != null) {
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    inactive(null);
                }
            });
        }
    }

    private void storeDevice(ThingsDevice thingsDevice) {
        if (thingsDevice == null) {
            return;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "storeDevice : " + thingsDevice.getDeviceId());
        }
        DeviceManager.getInstance().addDevice(thingsDevice);
    }

    /**
     * A device counts as disabled when its SOLNOLIA-qualified id appears in the notification
     * settings' disabled list. changePushByDevice is called whenever configs were fetched, even if
     * no entry needed a change and the array is empty.
     */
    private void syncPushConfig() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "syncPushConfig");
        }
        JsonArray jsonArray = new JsonArray();
        List<String> disabledDevices = NotificationSettings.getInstance().getDisabledDevices();
        List<SolnoliaServerInfo.GetPushConfig.Response> solnoliaPushConfigs = getPushConfig();
        if (solnoliaPushConfigs != null) {
            for (SolnoliaServerInfo.GetPushConfig.Response solnoliaPushConfig: solnoliaPushConfigs) {
                JsonObject pushConfig = setPushConfig(solnoliaPushConfig, disabledDevices.contains(ThingsDevice.getDeviceId(ThingsModel.ServiceType.SOLNOLIA, solnoliaPushConfig.deviceId)));
                if (pushConfig != null) {
                    jsonArray.add(pushConfig);
                }
            }
            changePushByDevice(jsonArray);
        }
    }

    /**
     * Clears the registered flag first. The stored subscription is read before it is cleared,
     * because unsubscribe needs it. Both the certificate and the subscription are removed, so the
     * next active call fetches them again. This always returns true.
     */
    private boolean unregisterClient() {
        mIsRegisteredClient = false;
        String subscription = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
        if (subscription != null) {
            SolnoliaMqttManager.getInstance().unsubscribe(subscription);
        }
        CertManager.getInstance().clear("SOLNOLIA_MQTT_CERT_ID");
        InfoManager.getInstance().clear("SOLNOLIA_MQTT_SUB");
        return true;
    }

    /**
     * This reports success only when data is active and the server call returns true. Local push
     * state is not touched here.
     */
    private boolean unregisterPush() {
        if (!DataManager.getInstance().isActive()) {
            CLog.w(TAG, "unregisterPush data inActive");
            return false;
        }
        SolnoliaProxy.Result<Boolean> result
                = SolnoliaProxy.getInstance().unregisterPush();
        if (!result.get()) {
            CLog.w(TAG, "unregisterPush failed");
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "unregisterPush success");
        }
        return true;
    }

    /**
     * Maps the server state letter and the online flag to a connection state and a detail state.
     * It returns true only when either value actually changed, so callers can skip redundant
     * updates. Unknown letters fall back to DISCONNECTED with UNKNOWN. For example, "E" while
     * offline also stays DISCONNECTED.
     */
    private boolean updateConnectionState(@NonNull ThingsDevice thingsDevice, @NonNull String deviceState, boolean isOnline) {
        if (thingsDevice == null || deviceState == null) {
            CLog.e(TAG, "updateConnectionState null parameter" + " thingsDevice: " + thingsDevice + ", deviceState: " + deviceState);
            return false;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateConnectionState deviceState: " + deviceState + ", isOnline: " + isOnline);
        }
        ThingsModel.ConnectionState connectionState = ThingsModel.ConnectionState.DISCONNECTED;
        ThingsModel.DetailState detailState = ThingsModel.DetailState.UNKNOWN;
        if (deviceState.equals("R")) {
            connectionState = ThingsModel.ConnectionState.CONNECTING;
            detailState = ThingsModel.DetailState.REGISTERING;
        } else if (deviceState.equals("T")) {
            detailState = ThingsModel.DetailState.REGISTRATION_FAILED;
        } else if (deviceState.equals("U")) {
            // "U" yields LIMITED_ACCESS only while online. The connection state stays DISCONNECTED
            // in both cases.
            if (isOnline) {
                detailState = ThingsModel.DetailState.LIMITED_ACCESS;
            }
        } else if (deviceState.equals("F")) {
            detailState = ThingsModel.DetailState.FIRMWARE_UPDATING;
        } else if (deviceState.equals("E")) {
            if (isOnline) {
                connectionState = ThingsModel.ConnectionState.CONNECTED;
            }
        } else if (deviceState.equals("D")) {
            // keeps the default disconnected state
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateConnectionState device: " + thingsDevice.getName() + ", connectionState: " + connectionState.name() + ", detailState: " + detailState.name());
        }
        if (thingsDevice.getConnectionState() != connectionState || thingsDevice.getDetailState() != detailState) {
            thingsDevice.setConnectionState(connectionState);
            thingsDevice.setDetailState(detailState);
            return true;
        }
        return false;
    }

    private void updateRegisterActivity(LmsUiModel.RegistrationStep step) {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "updateRegisterActivity step: " + step);
        }
        RegistrationManager.getInstance().updateRegistration(ThingsModel.ServiceType.SOLNOLIA, step);
    }

    @Override
    public void active(ControlHandler controlHandler) {
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                CLog.w(TAG, "active device not login");
                controlReason = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }
            KeyStore keyStore = CertManager.getInstance().getCert("SOLNOLIA_MQTT_CERT_ID");
            String subscription = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
            if (keyStore == null || subscription == null) {
                if (!getMQTTCertKey()) {
                    CLog.w(TAG, "active failed get cert info");
                    controlReason = ThingsModel.ControlReason.ACCESS_DENIED;
                    return;
                }
            }
            // Reads the certificate and subscription again, because getMQTTCertKey stores them
            // rather than returning them. If either is still missing, the method returns with the
            // reason left at UNKNOWN.
            keyStore = CertManager.getInstance().getCert("SOLNOLIA_MQTT_CERT_ID");
            subscription = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
            if (keyStore == null || subscription == null) {
                CLog.w(TAG, "active failed request cert info"
                        + " keyStore: " + keyStore + ", subscription: " + subscription);
                return;
            }
            controlReason = SolnoliaMqttManager.getInstance().subscribe(controlHandler, keyStore, subscription);
        } catch (Exception e) {
            controlReason = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            // The finally block also runs after the login and certificate failures, so the handler
            // always gets the reason set last. A null handler is allowed here, unlike in control.
            if (controlHandler != null) {
                controlHandler.finish(controlReason);
            }
        }
    }

    @Override
    public void control(ControlHandler controlHandler, String deviceId, ThingsFeature.Feature feature) {
        if (controlHandler == null) {
            CLog.e(TAG, "control controlHandler is null");
            return;
        }
        ThingsModel.ControlReason controlReason = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (deviceId == null || feature == null) {
                CLog.w(TAG, "control invalid parameter"
                        + " deviceId: " + deviceId + ", feature: " + feature);
                return;
            }
            // A test control short-circuits everything else and reports SUCCESS without contacting
            // the server.
            if (checkTestControl(deviceId, feature)) {
                controlReason = ThingsModel.ControlReason.SUCCESS;
                return;
            }
            if (!feature.isConfigurable()) {
                CLog.w(TAG, "control feature not configurable");
                controlReason = ThingsModel.ControlReason.NOT_SUPPORTED_CONTROL;
                return;
            }
            // Registers the work with a 1000 ms timeout that ends in SUCCESS. The check right
            // after returns early if the handler was already cancelled or finished, so no server
            // request is made for it.
            HeavyControlManager.getInstance().addWork(feature.getId(), 1000L, ThingsModel.ControlReason.SUCCESS, controlHandler);
            if (controlHandler.isCanceled() || controlHandler.isFinished()) {
                return;
            }
            ThingsDevice thingsDevice = mThingsDevices.get(deviceId);
            if (thingsDevice == null) {
                CLog.w(TAG, "control device not founded deviceId: " + deviceId);
                controlReason = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }
            // The launch feature is handled locally through doLaunchControl and never builds a
            // server control payload.
            if (feature.getId().equals("feature.launch")) {
                controlReason = doLaunchControl(thingsDevice);
                return;
            }
            JsonObject jsonObjectControl = SolnoliaModelControl.getControl(deviceId, thingsDevice.getDeviceType(), feature);
            if (jsonObjectControl == null) {
                CLog.w(TAG, "control getControl failed"
                        + " deviceType: " + thingsDevice.getDeviceType()
                        + ", feature: " + feature.getId());
                return;
            }
            if (CLog.sIsEnabled) {
                CLog.d(TAG, "control: " + thingsDevice + ", feature: " + feature.getId());
            }
            // Records which handler last sent a control for this feature. The retry below reads
            // this table to see whether a newer control has taken over the same feature.
            mLastControlTable.put(feature.getId(), controlHandler.getId());
            SolnoliaProxy.Result<SolnoliaServerInfo.ControlSyncDevice.Response> responseData
                    = SolnoliaProxy.getInstance().controlSyncDevice(thingsDevice.getServiceId(), jsonObjectControl);
            if (!"0000".equals(responseData.getResultCode())) {
                // The retry runs only if this handler is still the latest for the feature. If a
                // newer control replaced the entry while the first request was in flight, this one
                // gives up rather than resend stale values.
                String feaatureId = mLastControlTable.get(feature.getId());
                if (controlHandler.getId().equals(feaatureId)) {
                    CLog.w(TAG, "control retry");
                    responseData = SolnoliaProxy.getInstance().controlSyncDevice(
                            thingsDevice.getServiceId(), jsonObjectControl);
                }
            }
            if (!"0000".equals(responseData.getResultCode())) {
                // Any code other than "0000", including a missing code, counts as failure here. A
                // null code is reported as SERVER_ERROR, whatever convertControlReason returned
                // for it.
                CLog.w(TAG, "control failed");
                controlReason = SolnoliaModelUtils.convertControlReason(responseData.getResultCode());
                if (responseData.getResultCode() == null) {
                    controlReason = ThingsModel.ControlReason.SERVER_ERROR;
                }
                return;
            }
            controlReason = ThingsModel.ControlReason.SUCCESS;
        } catch (Exception e) {
            controlReason = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            // Every path, including the early returns and exceptions, ends by finishing the
            // handler. An early return that never sets controlReason finishes with UNKNOWN.
            controlHandler.finish(controlReason);
        }
    }

    @Override
    public ThingsAccount getAccount() {
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getAccount");
        }
        return AccountManager.getInstance().getAccount(mSolnoliaAccountType);
    }

    /**
     * When data is active, this first refreshes the device list from the server and then looks up
     * the device in the local table. Offline, it returns whatever is cached, or null.
     */
    @Override
    public ThingsDevice getDevice(String deviceId) {
        if (deviceId == null) {
            CLog.w(TAG, "getDevice deviceId is null");
            return null;
        }
        if (CLog.sIsEnabled) {
            CLog.d(TAG, "getDevice deviceId: " + deviceId);
        }
        if (DataManager.getInstance().isActive()) {
            getDevicesFromServer(false);
        }
        return mThingsDevices.get(deviceId);
    }

    @Override
    public boolean isSupported() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isSupported");
        // Always reports unsupported, whatever the state.
        return false;
    }

    @Override
    public List<ThingsDevice> getDevices() {
        ArrayList<ThingsDevice> devices = new ArrayList<>();
        // When not logged in, the cached devices are returned as they are, without a server
        // refresh or a state change.
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
            CLog.w(TAG, "getDevices not login");
            devices.addAll(mThingsDevices.values());
            return devices;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "getDevices");

        // The list is copied from the table. The ThingsDevice objects are shared, so the state
        // changes below also change the cached devices.
        devices.addAll(mThingsDevices.values());
        if (DataManager.getInstance().isActive()) {

            ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
            if (account != null && account.getAccountStatus() == ThingsModel.AccountStatus.LOGIN) {
                // Offline devices are shown as CONNECTING with an unknown detail state while the
                // server refresh triggered below is pending. Online devices are left untouched.
                for (ThingsDevice device : devices) {
                    if (device.isOnline() == true) continue;

                    device.setConnectionState(ThingsModel.ConnectionState.CONNECTING);
                    device.setDetailState(ThingsModel.DetailState.UNKNOWN);
                }
            }

            getDevicesFromServer(false);
        }

        return devices;
    }

    @Override
    public void initialize(Context context, IThingsListener listener) {

        // Non-null mContext means initialize already ran. terminate and unregisterReceiver reset
        // it to allow a new initialize.
        if (mContext != null) {
            CLog.w(TAG, "initialize already initialized");
            return;
        }

        if (context == null || listener == null) {
            CLog.w(TAG, "initialize null parameter context: " + context + ", listener: " + listener);
            return;
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "initialize listener: " + listener.hashCode());

        CertManager.getInstance().initialize(context);

        SolnoliaServerInfo.init();
        SolnoliaApi.Service.init();

        mContext = context;
        mListener = listener;

        mThingsDevices.clear();
        mIsDiscovered = false;
        mUpdatedTimeForDevices = 0;
        mLaunchAppName = LmsUtil.getAppName(mContext, "com.misalor.nuts");
        mLaunchAppStatus = ThingsFeature.Launch.Status.getInstance(LmsUtil.checkPackage(mContext, "com.misalor.nuts"));

        DataManager.getInstance().registerListener(mIDataManager);
        AwarenessManager.getInstance().registerListener(mAwarenessListener);
        ScannerManager.getInstance().registerListener(mScannerManagerListener);
        AccountManager.getInstance().registerListener(mAccountListener);
        SolnoliaMqttManager.getInstance().setListener(mISolnoliaMqttListener);
        PushMessageManager.getInstance().registerListener(mIPushMessageManager);
        PackageChecker.getInstance().registerListener("com.misalor.nuts", mCheckPackageChangedListener);
        NotificationSettings.getInstance().registerListener(mNotificationSettings);
        LBSManager.getInstance().registerListener(mILBSManager);

        registerReceiver();

        restoreDevice();
        setCountry();

        // Creates a dedicated looper thread. Proxy init, client and push registration and
        // monitoring all run on it, in that order, after initialize has returned.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                mWorkerHandler = new Handler();
                mWorkerLooper = Looper.myLooper();
                if (mWorkerHandler != null) {
                    mWorkerHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            SolnoliaProxy.getInstance().init(mCountryCode, mLanguageCode, mISolnoliaProxy);
                            registerClient();
                            registerPush();
                            startMonitoring();
                        }
                    });
                }
                // Blocks for the life of the thread. It only returns once terminate quits
                // mWorkerLooper.
                Looper.loop();
            }
        };
        thread.setName(TAG + "Thread");
        thread.start();
    }

    @Override
    public void inactive(ControlHandler controlHandler) {
        // Every path reports through controlHandler in the finally block. Any exception is
        // reported as UNKNOWN.
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
                CLog.w(TAG, "inactive device not login");

                result = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }

            // Without the stored subscription id, nothing can be unsubscribed, and this is
            // reported as LOGIN_FAIL.
            String lgCorrelationId = InfoManager.getInstance().getStringData("SOLNOLIA_MQTT_SUB");
            if (lgCorrelationId == null) {
                CLog.w(TAG, "inactive failed cert info");
                result = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }
            result = SolnoliaMqttManager.getInstance().unsubscribe(lgCorrelationId);
            return;

        } catch (Exception e) {
            result = ThingsModel.ControlReason.UNKNOWN;
        } finally {
            if (controlHandler != null) controlHandler.finish(result);
        }
    }

    @Override
    public boolean isActive() {
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
            CLog.w(TAG, "isActiveDevice device not login");
            return false;
        }

        return SolnoliaMqttManager.getInstance().isSubscribed();
    }

    @Override
    public boolean isLogin() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLogin");

        return AccountManager.getInstance().isLogin(mSolnoliaAccountType);
    }

    @Override
    public void login(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "login");
        ThingsAccount account = AccountManager.getInstance().getAccount(mSolnoliaAccountType);
        // Login is only started when an account exists and is not yet logged in. Otherwise the
        // handler finishes with UNKNOWN, including when the account is null.
        if (account != null && account.getAccountStatus() != ThingsModel.AccountStatus.LOGIN) {
            AccountManager.getInstance().login(controlHandler, mSolnoliaAccountType);
            return;
        }
        // This throws if controlHandler is null.
        controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
    }

    @Override
    public void logout(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "logout");
        if (AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
            AccountManager.getInstance().logout(controlHandler, mSolnoliaAccountType);
            return;
        }
        controlHandler.finish(ThingsModel.ControlReason.UNKNOWN);
    }

    @Override
    public void registerDevice(ControlHandler controlHandler, String deviceId, ComponentName componentName) {
        if (controlHandler == null || deviceId == null) {
            CLog.w(TAG, "registerDevice controlHandler null parameter ch: " + controlHandler + ", deviceId: " + deviceId);
            return;
        }

        // Only one registration may run at a time. A new request is cancelled while the stored
        // handler is neither cancelled nor finished.
        ControlHandler currentControlHandler = ControlManager.getInstance().getControlHandler(mControlHandlerId);
        if (currentControlHandler != null && !currentControlHandler.isCanceled()&& !currentControlHandler.isFinished()) {
            CLog.w(TAG, "registerDevice current request canceled");
            controlHandler.cancel();
        } else {
            mControlHandlerId = controlHandler.getId();

            ThingsModel.ControlReason result;
            ThingsDevice device = mThingsDevices.get(deviceId);
            // Only known devices flagged "is_ble_t20" take the BLE path. Unknown ids go to the
            // WIFI path.
            if (device != null && device.getBoolean("is_ble_t20", false) == true) {
                result = registerDeviceOnBle(controlHandler, deviceId, componentName);
            } else {
                result = registerDeviceOnWifi(controlHandler, deviceId, componentName);
            }

            // A cancel during registration overrides whatever result the BLE or WIFI path
            // returned.
            if (controlHandler.isCanceled() == true) result = ThingsModel.ControlReason.CANCELED;

            if (CLog.sIsEnabled) CLog.d(TAG, "registerDevice end deviceId: " + deviceId + ", result: " + result);
            controlHandler.finish(result);
        }
    }

    public void registerReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "registerReceiver");

        IntentFilter intentFilter = new IntentFilter();
        // Locale changes are received so the country and language can be refreshed.
        intentFilter.addAction("android.intent.action.LOCALE_CHANGED");

        try {
            if (mContext != null) {
                mContext.registerReceiver(mCheckPackageChangedReceiver, intentFilter);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }
    }

    @Override
    public void renameDevice(ControlHandler controlHandler, String deviceId, final String alias) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            final ThingsDevice device = mThingsDevices.get(deviceId);
            if (device == null) {
                CLog.w(TAG, "renameDevice device not founded deviceId: " + deviceId);
                result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            SolnoliaProxy.Result<Boolean> solnoliaResult = SolnoliaProxy.getInstance().renameDevice(device.getServiceId(), alias);
            // The alias is set locally, saved and announced only after the server accepts it.
            if (solnoliaResult.get() == true) {
                device.setAlias(alias);

                DeviceManager.getInstance().updateDevice(device);
                notiDeviceUpdated(device);

                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                result = SolnoliaModelUtils.convertControlReason(solnoliaResult.getResultCode());
                // A failure with no result code is reported as SERVER_ERROR, not as the converted
                // value.
                if (solnoliaResult.getResultCode() == null) result = ThingsModel.ControlReason.SERVER_ERROR;
            }

            return;
        } finally {
            // Finishes even when an exception is thrown. Callers always get a result unless
            // controlHandler is null.
            controlHandler.finish(result);
        }
    }

    public void setAccountType(ThingsModel.AccountType type) {
        mSolnoliaAccountType = type;
    }

    @Override
    public void startLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "startLocalDiscovery isDiscovered: " + mIsDiscovered);
        mIsDiscovered = true;
        // The WIFI and BLE scans both run for 30 * 1000 = 30,000 ms under this class's tag.
        ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG, 30 * 1000);
        ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.BLE, TAG, 30 * 1000, 1);
        if (controlHandler != null) controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
    }

    @Override
    public void stopLocalDiscovery(ControlHandler controlHandler) {
        if (CLog.sIsEnabled) CLog.d(TAG, "stopLocalDiscovery isDiscovered: " + mIsDiscovered);
        // BLE is stopped here. The private overload stops WIFI and clears the discovery flag.
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.BLE, TAG);
        stopLocalDiscovery();
        controlHandler.finish(ThingsModel.ControlReason.SUCCESS);
    }

    @Override
    public boolean isLocalDiscovery() {
        if (CLog.sIsEnabled) CLog.d(TAG, "isLocalDiscovery " + mIsDiscovered);
        return mIsDiscovered;
    }

    @Override
    public void terminate() {
        if (CLog.sIsEnabled) CLog.d(TAG, "terminate");

        clearDevices();

        if (mWorkerHandler != null) {
            // Teardown is posted to the worker thread so it runs after any work already queued
            // there. The looper is quit last, after monitoring has stopped and push is
            // unregistered.
            mWorkerHandler.post(new Runnable() {
                @Override
                public void run() {
                    stopMonitoring();
                    unregisterPush();

                    if (mWorkerLooper != null) {
                        mWorkerLooper.quit();
                        mWorkerLooper = null;
                    }
                }
            });
            // Cleared straight away, so anything that checks it afterwards skips posting to a
            // looper that is shutting down.
            mWorkerHandler = null;
        }

        // This also nulls mContext, which is set to null again further down.
        unregisterReceiver();

        LBSManager.getInstance().unregisterListener(mILBSManager);
        PackageChecker.getInstance().unregisterListener("com.misalor.nuts", mCheckPackageChangedListener);
        PushMessageManager.getInstance().unregisterListener(mIPushMessageManager);
        SolnoliaMqttManager.getInstance().setListener(null);
        AccountManager.getInstance().unregisterListener(mAccountListener);
        ScannerManager.getInstance().unregisterListener(mScannerManagerListener);
        AwarenessManager.getInstance().unregisterListener(mAwarenessListener);
        DataManager.getInstance().unregisterListener(mIDataManager);
        NotificationSettings.getInstance().unregisterListener(mNotificationSettings);
        CertManager.getInstance().terminate();

        mCountryCode = null;
        mLanguageCode = null;
        mLaunchAppStatus = ThingsFeature.Launch.Status.UNKNOWN;
        mLaunchAppName = null;
        mIsDiscovered = false;
        mUpdatedTimeForDevices = 0;

        mThingsDevices.clear();

        mContext = null;
        mListener = null;
    }

    @Override
    public void unregisterDevice(ControlHandler controlHandler, String deviceId) {
        ThingsModel.ControlReason result = ThingsModel.ControlReason.UNKNOWN;
        try {
            ThingsDevice device = mThingsDevices.get(deviceId);
            if (device == null) {
                CLog.w(TAG, "unregisterDevice device not founded deviceId: " + deviceId);
                result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
                return;
            }

            if (AccountManager.getInstance().isLogin(mSolnoliaAccountType) == false) {
                CLog.w(TAG, "unregisterDevice device not login");
                result = ThingsModel.ControlReason.LOGIN_FAIL;
                return;
            }

            if (CLog.sIsEnabled) CLog.d(TAG, "unregisterDevice");

            SolnoliaProxy.Result<Boolean> solnoliaResult = SolnoliaProxy.getInstance().deleteDevice(device.getServiceId());
            // The converted code is always overwritten below: SUCCESS on success, SERVER_ERROR
            // otherwise.
            result = SolnoliaModelUtils.convertControlReason(solnoliaResult.getResultCode());
            if (solnoliaResult.get() == true) {

                DeviceManager.getInstance().removeDevice(deviceId);

                IdsMatcher.getInstance().clear(deviceId);

                // The counts before and after removal let monitoring react to the
                // registered-device count changing, for example dropping to zero.
                int before = getRegistrationDeviceSize();
                notiDeviceRemoved(deviceId);
                checkDeviceMonitoring(before, getRegistrationDeviceSize());

                result = ThingsModel.ControlReason.SUCCESS;
            } else {
                result = ThingsModel.ControlReason.SERVER_ERROR;
            }
            return;

        } finally {
            controlHandler.finish(result);
        }
    }

    public void unregisterReceiver() {
        if (CLog.sIsEnabled) CLog.d(TAG, "unregisterReceiver");

        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mCheckPackageChangedReceiver);
            }
        } catch (Exception e) {
            CLog.h(TAG, e);
        }

        mContext = null;
    }

    private void stopLocalDiscovery() {
        ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG);
        mIsDiscovered = false;
    }

    /**
     * Looks for a device matching d, first among all known devices and then among the ones that
     * appear later. Returns null if the handler is cancelled or finished first, or if an exception
     * is thrown.
     */
    private ThingsDevice findDevice(ControlHandler controlHandler, ThingsDevice d, boolean findOffline) {

        ThingsDevice findDevice = null;
        try {
            ArrayList<String> discovered = new ArrayList<>();
            // Snapshot of the known keys. It is the baseline for working out which devices
            // appeared while waiting.
            discovered.addAll(mThingsDevices.keySet());

            findDevice = doFindDevice(controlHandler, discovered, d, findOffline);
            if (findDevice == null) {
                // The WIFI scan is requested for 60 * 60 * 1000 = 3,600,000 ms, one hour. The
                // finally block stops it under the same tag whatever way the search ends.
                ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG + "findDevice", 60 * 60 * 1000);

                // wait for changes and check only the devices that appeared since the last check
                while (controlHandler.isCanceled() != true && controlHandler.isFinished() != true) {
                    // Stored before waiting so other code can reach the handler that is currently
                    // blocked in this loop.
                    mWaitDeviceControlHandler = controlHandler;
                    // Blocks this thread until the handler is signalled or the wait expires. The
                    // limit is 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which is seven days, so
                    // in practice only cancel, finish or a wake-up ends the wait.
                    controlHandler.waitPrepare(7 * 24 * 60 * 60 * 1000, "findDevice");

                    ArrayList<String> current = new ArrayList<>();
                    current.addAll(mThingsDevices.keySet());
                    current.removeAll(discovered);
                    discovered.clear();
                    discovered.addAll(mThingsDevices.keySet());

                    findDevice = doFindDevice(controlHandler, current, d, findOffline);
                    if (findDevice != null) break;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        } finally {
            ScannerManager.getInstance().stopScan(LmsModel.ScanNetworkType.WIFI, TAG + "findDevice");
        }

        if (CLog.sIsEnabled) CLog.d(TAG, "findDevice device: " + findDevice);

        return findDevice;
    }

    /**
     * Polls the server device list every 10 seconds while any device still reports a status of 2,
     * for at most 180000 ms after creation.
     */
    private class GetDeviceRetryRunnable implements Runnable {
        private boolean mIsExit = false;
        private long mCurrentTime = -1;

        public GetDeviceRetryRunnable() {
            mCurrentTime = System.currentTimeMillis();
        }

        public void exit() {
            mIsExit = true;
        }

        @Override
        public void run() {
            try {
                if (CLog.sIsEnabled)
                    CLog.d(TAG, "GetDeviceRetryRunnable start isExit: " + mIsExit + ", gap: " + (System.currentTimeMillis() - mCurrentTime));

                // Checked before any work so that exit() takes effect even if the runnable is
                // already queued on the handler.
                if (mIsExit)
                    return;

                // give up retrying three minutes after the runnable was created
                if (System.currentTimeMillis() - mCurrentTime > MAXIMUM_RETRY_TIME) {
                    CLog.w(TAG, "GetDeviceRetryRunnable time over: " + (System.currentTimeMillis() - mCurrentTime));
                    return;
                }

                if (!AccountManager.getInstance().isLogin(mSolnoliaAccountType)) {
                    if (CLog.sIsEnabled)
                        CLog.d(TAG, "GetDeviceRetryRunnable not login");
                    return;
                }

                // Checked again after the login check because exit() may be called from another
                // thread while this one runs.
                if (mIsExit)
                    return;

                List<SolnoliaServerInfo.GetDeviceList.Response> deviceList = SolnoliaProxy.getInstance().getDeviceList().get();
                // A null list means the request failed, which differs from an empty list; the
                // known devices are disabled instead of left in their last state.
                if (deviceList == null) {
                    CLog.w(TAG, "getDevicesFromServer getDeviceList fail");
                    disableDevices();
                    return;
                }

                boolean isRegistrationRetry = false;
                // An empty list sets no retry flag, so nothing is reposted.
                if (!deviceList.isEmpty()) {
                    for (SolnoliaServerInfo.GetDeviceList.Response device : deviceList) {
                        int deviceStatus = handleDevice(device);
                        // 2 means the device registration has to be retried
                        if (deviceStatus == 2)
                            isRegistrationRetry = true;
                    }
                }

                // Checked once more after the blocking server call so an exited runnable does not
                // post itself again.
                if (mIsExit)
                    return;

                if (CLog.sIsEnabled)
                    CLog.d(TAG, "GetDeviceRetryRunnable isRegistrationRetry: " + isRegistrationRetry);
                // Reposts this same instance, keeping the original start time, so the three-minute
                // limit covers all retries together.
                if (isRegistrationRetry && mWorkerHandler != null)
                    mWorkerHandler.postDelayed(this, TIME_OUT_DELAY_SERVER_UPDATE);
            } catch (Exception e1) {
                CLog.exception(TAG, e1);
            }
        }
    }

    /**
     * Shows a push notification for a device already present in mThingsDevices; codes that map to
     * no message are dropped.
     */
    private class NotificationRunnable implements Runnable {
        private final String mDeviceId;
        private final String mCode;
        private final Boolean mIsCommon;
        private final String mMessageId;

        NotificationRunnable(String deviceId, String code, boolean isCommon, String messageId) {
            mDeviceId = deviceId;
            mCode = code;
            mIsCommon = isCommon;
            mMessageId = messageId;
        }

        @Override
        public void run() {
            if (mDeviceId == null || mCode == null) {
                CLog.w(TAG, "NotificationRunnable null parameter" + " deviceId: " + mDeviceId + ", code: " + mCode);
                return;
            }

            ThingsDevice device = mThingsDevices.get(mDeviceId);
            if (device == null) {
                CLog.w(TAG, "NotificationRunnable device not exist: " + mDeviceId);
                return;
            }

            int resId = SolnoliaModelStatus.getPushMessageFromCode(device.getDeviceType(), mCode, mIsCommon);
            // A negative value means this device type and code have no message, so no notification
            // is shown.
            if (resId < 0) {
                CLog.w(TAG, "NotificationRunnable push message is null.");
                return;
            }

            // The device alias is passed as the format argument of the message string.
            makeNotification(NotificationManager.NOTI_ID_DEVICE, device.getDeviceId(), device, mContext.getString(resId, device.getAlias()));
        }
    }

    /**
     * Applies a reported-state update to a known device, or asks for a full refresh from the
     * server when the update shows the device came back online or the dashboard must be reloaded.
     */
    private class FeatureUpdateRunnable implements Runnable {
        private final String mDeviceId;
        private final long mTimestamp;
        private final JsonObject mData;

        FeatureUpdateRunnable(String deviceId, long timestamp, JsonObject data) {
            mDeviceId = deviceId;
            mTimestamp = timestamp;
            mData = data;
        }

        @Override
        public void run() {

            if (mDeviceId == null || mData == null) {
                CLog.w(TAG, "FeatureUpdateRunnable null parameter" + " mDeviceId: " + mDeviceId + ", mData: " + mData);
                return;
            }

            if (CLog.sIsEnabled)
                CLog.d(TAG, "FeatureUpdateRunnable start: " + mDeviceId);

            ThingsDevice device = mThingsDevices.get(mDeviceId);
            if (device == null) {
                CLog.w(TAG, "FeatureUpdateRunnable device not exist: " + mDeviceId);
                return;
            }

            JsonObject state = JsonHelper.getJsonObject(mData, "state");
            JsonObject reported = JsonHelper.getJsonObject(state, "reported");

            // With no "online" field, the reported values are always applied as features.
            if (!JsonHelper.isNull(reported, "online")) {
                if ("true".equals(JsonHelper.getString(reported, "online"))) {
                    // A DISCONNECTED device going online triggers a full fetch instead of a
                    // partial feature update, and the partial data is not applied.
                    if (device.getConnectionState() == ThingsModel.ConnectionState.DISCONNECTED) {
                        if (CLog.sIsEnabled)
                            CLog.d(TAG, "FeatureUpdateRunnable changed to online");
                        // The full fetch replaces this update, so setFeatures is skipped.
                        getDevicesFromServer(true);
                        return;
                    }
                } else {
                    JsonObject desired = JsonHelper.getJsonObject(state, "desired");
                    // When a dashboardRefresh value is present, the features are never applied,
                    // even if it is not "true".
                    if (desired != null && !JsonHelper.isNull(desired, "dashboardRefresh")) {
                        if ("true".equals(JsonHelper.getString(desired, "dashboardRefresh"))) {
                            if (CLog.sIsEnabled)
                                CLog.d(TAG, "FeatureUpdateRunnable need to refresh dashboard");
                            getDevicesFromServer(true);
                        }
                        return;
                    }
                }
            }

            SolnoliaModelStatus.setFeatures(device, reported, mTimestamp, mListener);
        }
    }

    /**
     * Receives callbacks from the registration screen and passes each stage on to the
     * ControlHandler as a named prepare event.
     */
    public class RegistrationListener implements RegistrationManager.IRegistration {
        private ControlHandler mControlHandler = null;
        private LmsModel.ApInfo mApInfo = null;
        private boolean mIsReady = false;
        private boolean mIsActivityCreated = false;

        RegistrationListener(ControlHandler controlHandler) {
            mControlHandler = controlHandler;
        }

        public LmsModel.ApInfo getApInfo() {
            return mApInfo;
        }

        @Override
        public void onCancel() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onCancel");

            // The registration is cancelled before the control handler, so the handler's cancel
            // runs after registration has stopped.
            SolnoliaRegistrationManager.getInstance().cancelRegistration();
            mControlHandler.cancel();
        }

        @Override
        public void onCreate() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onCreate");
            mIsActivityCreated = true;
            mControlHandler.notifyPrepare("startRegister");
        }

        @Override
        public void onDestroy() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onDestroy");
            mIsActivityCreated = false;
            mControlHandler.notifyPrepare("waitOnDestroy");
        }

        @Override
        public void onLoginResult() {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onLoginResult");

            mControlHandler.notifyPrepare("waitLogin");
        }

        @Override
        public void onReady(Object object) {
            if (CLog.sIsEnabled)
                CLog.d(TAG, "RegistrationListener onReady");

            // Only a RegistrationPrepareInfo carries AP details; any other object leaves the
            // previous mApInfo as it was.
            if (object != null && object instanceof LmsUiModel.RegistrationPrepareInfo)
                mApInfo = ((LmsUiModel.RegistrationPrepareInfo) object).apInfo;

            mIsReady = true;
            mControlHandler.notifyPrepare("waitOnReady");
        }

    }
}
