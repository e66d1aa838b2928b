package com.lge.lms.things.service.seamless;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.lge.common.CLog;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.connectivity.LBSManager;
import com.lge.lms.connectivity.network.NetworkManager;
import com.lge.lms.connectivity.scanner.ScannerManager;
import com.lge.lms.connectivity.scanner.ScannerManager.IScannerManager;
import com.lge.lms.external.util.ExternalUtils;
import com.lge.lms.model.BleModel;
import com.lge.lms.model.LmsModel;
import com.lge.lms.model.LmsModel.ApInfo;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.device.DeviceManager;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.ApValue;
import com.lge.lms.things.model.ThingsModel;

import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

import static com.lge.lms.model.LmsModel.NetworkType.WIFI;

@SuppressWarnings("WeakerAccess")
public class SeamlessUtils {
	private static final String TAG = SeamlessUtils.class.getSimpleName();
	/**
	 * Accepts only six colon-separated hex pairs, such as "0A:1b:2C:3d:4E:5f"; dash-separated or
	 * bare forms are rejected.
	 */
	private static final Pattern PATTERN_MAC_ADDRESS = Pattern.compile("^([0-9A-Fa-f]{2}[:]){5}([0-9A-Fa-f]{2})$");
	private static final ApValue DEFAULT_AP_VALUE = new ApValue("", "", -1, false, 0);

	// Timeout
	private static final long TIMEOUT_WIFI_SCAN = 10 * 1000;
	private static final long TIMEOUT_CONNECT_SOFTAP = 30 * 1000;

	// tag
	private static final String TAG_WAIT_WIFI_SCAN = "tag_wait_wifi_scan";
	private static final String TAG_WAIT_CONNECT_AP = "tag_wait_connect_ap";
	private static final String TAG_WAIT_READ_DATA = "tag_wait_read_data";
	private static final String TAG_DATA_SCAN_RESULT = "data_scan_result";
	private static final String TAG_DATA_MODE = "tag_data_mode";

	/**
	 * Connects the phone's Wi-Fi to the given AP and blocks the calling thread for up to
	 * TIMEOUT_CONNECT_SOFTAP (30 s) while it waits. Returns SUCCESS only when the connected SSID
	 * matches afterwards, CANCELED when the handler is cancelled or finished, and UNKNOWN for null
	 * input.
	 */
	static ThingsModel.ControlReason connectAp(final Context context, final ControlHandler controlHandler, LmsModel.ApInfo apInfo) {
		if (context == null || controlHandler == null || apInfo == null || apInfo.getSsid() == null) {
			CLog.w(TAG, "connectAp null parameter context: " + context + " controlHandler: " + controlHandler + ", apInfo: " + apInfo);
			return ThingsModel.ControlReason.UNKNOWN;
		}

		// If the phone is already on the requested SSID, SUCCESS is returned at once and no
		// listener, scan or connect is started.
		if (NetworkManager.getInstance().getConnectionStatus(LmsModel.NetworkType.WIFI) == LmsModel.ConnectionState.CONNECTED) {
			ApInfo wifiInfo = NetworkManager.getInstance().getApInfo(LmsModel.NetworkType.WIFI);
			if (wifiInfo != null && wifiInfo.getSsid().equals(apInfo.getSsid())) {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "connectAp already connected apInfo: " + apInfo.getSsid());
				}
				return ThingsModel.ControlReason.SUCCESS;
			}
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "connectAp controlHandler: " + controlHandler.getId() + ", apInfo: " + apInfo.getSsid());
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) {
			CLog.w(TAG, "connectAp wifiManager is null");
			return ThingsModel.ControlReason.UNKNOWN;
		}

		ThingsModel.ControlReason result = ThingsModel.ControlReason.NETWORK_FAIL;
		boolean containsITemp = false;
		int networkIdTemp = -1;
		DataManager.IDataManager iDataManager = null;

		try {
			List<WifiConfiguration> wifiConfigurations = wifiManager.getConfiguredNetworks();
			if (wifiConfigurations != null) {
				for (WifiConfiguration config : wifiConfigurations) {
					// Saved WifiConfiguration SSIDs are wrapped in double quotes, so the plain
					// SSID has to be quoted before it is compared.
					if (config.SSID != null && config.SSID.equals("\"" + apInfo.getSsid() + "\"")) {
						networkIdTemp = config.networkId;
						apInfo.setHiddenSsid(config.hiddenSSID);
						containsITemp = true;
					}
				}
			}

			// These final copies exist so the values can be read inside the anonymous listener and
			// later branches; the loop keeps the last matching saved network, so with duplicate
			// entries the highest index wins.
			final boolean contains = containsITemp;
			final int networkId = networkIdTemp;
			// The AP is scanned for only when no saved network exists; a miss marks the SSID as
			// hidden, so a connect is still tried and a SUCCESS below can overwrite
			// DEVICE_NOT_FOUND.
			if (!contains && findAp(controlHandler, apInfo.getSsid()) == null) {
				CLog.w(TAG, "connectAp ap not found");
				result = ThingsModel.ControlReason.DEVICE_NOT_FOUND;
				apInfo.setHiddenSsid(true);
			}

			// Once the active data network becomes Wi-Fi, this wakes the waitPrepare on
			// TAG_WAIT_CONNECT_AP early; the SSID is still checked afterwards because any Wi-Fi
			// network would trigger it.
			iDataManager = new DataManager.IDataManager() {
				@Override
				public void onDataStatusChanged(boolean isConnected) {
					if (isConnected) {
						if (DataManager.getInstance().getActiveNetworkType() == WIFI) {
							controlHandler.notifyPrepare(TAG_WAIT_CONNECT_AP);
						}
					}
				}
			};

			DataManager.getInstance().registerListener(iDataManager);

			if (CLog.sIsEnabled) {
				CLog.d(TAG, "connectAp deviceApInfo: " + apInfo.getSsid());
			}
			if (controlHandler.isCanceled() || controlHandler.isFinished()) {
				result = ThingsModel.ControlReason.CANCELED;
				return result;
			}

			// From Android Q on, only a system-UID caller gets past this point; any other caller
			// returns UNKNOWN before a connect is attempted, and the listener registered above is
			// still removed by the finally block.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ExternalUtils.isSystemUid(context)) {
				CLog.w(TAG, "connectAp not work target 29");
				return ThingsModel.ControlReason.UNKNOWN;
			}

			int networkIdConnect = NetworkManager.getInstance().connect(WIFI, false, apInfo, true);
			if (networkIdConnect >= 0) {
				controlHandler.waitPrepare(TIMEOUT_CONNECT_SOFTAP, TAG_WAIT_CONNECT_AP);
				if (controlHandler.isCanceled() || controlHandler.isFinished()) {
					result = ThingsModel.ControlReason.CANCELED;
					return result;
				}

				try {
					if (NetworkManager.getInstance().getConnectionStatus(WIFI) == LmsModel.ConnectionState.CONNECTED) {
						ApInfo info = NetworkManager.getInstance().getApInfo(WIFI);
						if (info != null && info.getSsid().equals(apInfo.getSsid())) {
							result = ThingsModel.ControlReason.SUCCESS;
							if (CLog.sIsEnabled) {
								CLog.d(TAG, "connectAp info: " + info.getSsid() + ", networkId: " + networkIdConnect);
							}
						}
					}
				} catch (Exception e) {
					CLog.h(TAG, e);
				}

			} else if (networkIdConnect == -1 && networkId != -1) {
				result = ThingsModel.ControlReason.DUPLICATED_DATA;
				NetworkManager.getInstance().connect(WIFI, true, networkId);

				controlHandler.waitPrepare(TIMEOUT_CONNECT_SOFTAP, TAG_WAIT_CONNECT_AP);
				if (controlHandler.isCanceled() || controlHandler.isFinished()) {
					result = ThingsModel.ControlReason.CANCELED;
					return result;
				}

				try {
					if (NetworkManager.getInstance().getConnectionStatus(WIFI) == LmsModel.ConnectionState.CONNECTED) {
						ApInfo info = NetworkManager.getInstance().getApInfo(WIFI);
						if (info != null && info.getSsid().equals(apInfo.getSsid())) {
							result = ThingsModel.ControlReason.SUCCESS;
							if (CLog.sIsEnabled) {
								CLog.d(TAG, "connectAp info: " + info.getSsid() + ", networkId: " + networkIdConnect);
							}
						}
					}
				} catch (Exception e) {
					CLog.h(TAG, e);
				}
			}
		} finally {
			DataManager.getInstance().unregisterListener(iDataManager);
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "connectAp result: " + result);
		}

		return result;
	}

	/**
	 * Returns a cached Wi-Fi scan result for the SSID, or else scans and blocks for up to
	 * TIMEOUT_WIFI_SCAN (10 s). The listener is always unregistered, even if the scan or the wait
	 * throws.
	 */
	private static ScanResult findAp(final ControlHandler controlHandler, String ssid) {
		if (controlHandler == null || TextUtils.isEmpty(ssid)) {
			CLog.e(TAG, "findAp invalid parameter controlHandler: " + controlHandler + ", ssid: " + ssid);
			return null;
		}

		Object tempObject = ScannerManager.getInstance().getScanInfo(LmsModel.ScanNetworkType.WIFI, ssid);
		if (tempObject instanceof ScanResult) {
			ScanResult scanResult = (ScanResult) tempObject;
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "findAp result: " + scanResult);
			}

			return (ScanResult) tempObject;
		}

		final IScannerManager iScannerManager = new IScannerManager() {
			@Override
			public void onAddedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String identifier, Object object) {
				if (!LmsModel.ScanNetworkType.WIFI.equals(scanNetworkType) || !(object instanceof ScanResult)) {
					return;
				}

				// Scan identifiers are compared without regard to case, so SSIDs that differ only
				// in case count as the same match.
				if (ssid.equalsIgnoreCase(identifier)) {
					controlHandler.setData(TAG_DATA_SCAN_RESULT, object);
					controlHandler.notifyPrepare(TAG_WAIT_WIFI_SCAN);
				}
			}

			@Override
			public void onRemovedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String ssid) {
			}

			@Override
			public void onUpdatedScanInfo(LmsModel.ScanNetworkType scanNetworkType, String identifier, Object object) {
				if (!LmsModel.ScanNetworkType.WIFI.equals(scanNetworkType) || !(object instanceof ScanResult)) {
					return;
				}

				if (ssid.equalsIgnoreCase(identifier)) {
					controlHandler.setData(TAG_DATA_SCAN_RESULT, object);
					controlHandler.notifyPrepare(TAG_WAIT_WIFI_SCAN);
				}
			}

			@Override
			public void onScanStatusChanged(LmsModel.ScanNetworkType scanNetworkType, LmsModel.OnOffStatus onOffStatus) {
			}
		};

		try {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "findAp start timeout: " + TIMEOUT_WIFI_SCAN);
			}
			ScannerManager.getInstance().registerListener(iScannerManager);
			ScannerManager.getInstance().startScan(LmsModel.ScanNetworkType.WIFI, TAG, TIMEOUT_WIFI_SCAN);
			controlHandler.waitPrepare(TIMEOUT_WIFI_SCAN, TAG_WAIT_WIFI_SCAN);

		} catch (Exception e) {
			CLog.exception(TAG, e);
		} finally {
			ScannerManager.getInstance().unregisterListener(iScannerManager);
		}

		ScanResult scanResult = null;
		// The result comes back through the handler's data slot, so a ScanResult stored there by
		// an earlier call on the same handler would also be returned.
		if (controlHandler.getData(TAG_DATA_SCAN_RESULT) != null && controlHandler.getData(TAG_DATA_SCAN_RESULT) instanceof ScanResult) {
			scanResult = (ScanResult) controlHandler.getData(TAG_DATA_SCAN_RESULT);
		}

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "findAp result: " + scanResult);
		}
		return scanResult;
	}

	/**
	 * Looks up the Wi-Fi address for the device's IP; when the IP is missing, it uses the device
	 * ID up to the first '#', so "abc#1" becomes "abc".
	 */
	static String getMacAddress(ConnectableDevice device) {
		if (device == null) {
			CLog.w(TAG, "updateConnectSdkDevice connectableDevice device is null");
			return null;
		}

		String connectableDeviceId = device.getIpAddress();
		if (connectableDeviceId == null) {
			connectableDeviceId = device.getId();
			try {
				if (connectableDeviceId.contains("#")) {
					connectableDeviceId = connectableDeviceId.substring(0, connectableDeviceId.indexOf("#"));
				}
			} catch (Exception e) {
				CLog.exception(TAG, e);
			}
		}

		return NetworkManager.getInstance().getAddress(WIFI, connectableDeviceId);
	}

	static void updateMacAddress(final SeamlessDevice seamlessDevice) {
		if (seamlessDevice == null) {
			CLog.w(TAG, "updateMacAddress seamlessDevice is null");
			return;
		}

		ConnectableDevice connectableDevice = seamlessDevice.connectableDevice;
		if (connectableDevice == null) {
			CLog.w(TAG, "updateMacAddress connectableDevice is null");
			return;
		}

		WebOSTVService service = null;
		DeviceService connectableDeviceService = connectableDevice.getServiceByName(WebOSTVService.ID);
		if (connectableDeviceService instanceof WebOSTVService) {
			service = (WebOSTVService) connectableDevice.getServiceByName(WebOSTVService.ID);
		}

		if (service == null) {
			CLog.w(TAG, "getMacAddress service is null");
			return;
		}

		// Each MAC address found is removed and then added again so it appears only once in the
		// service IDs. optString returns "" for a missing key, so an empty ID can be added when an
		// info object lacks "macAddress".
		ResponseListener<JSONObject> connectionInfoResponseListener = new ResponseListener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject object) {
				if (object == null) {
					CLog.w(TAG, "onSuccess object is null");
					return;
				}

				try {
					String macAddressP2P = null;
					String macAddressWifi = null;
					String macAddressLan = null;

					// Both "P2PInfo" and "p2pInfo" are accepted as the key, with the capitalised
					// form tried first.
					JSONObject objectP2P = object.optJSONObject("P2PInfo");
					if (objectP2P == null) {
						objectP2P = object.optJSONObject("p2pInfo");
					}

					if (objectP2P != null) {
						macAddressP2P = objectP2P.optString("macAddress");
					}

					if (macAddressP2P != null) {
						ThingsDevice thingsDevice = seamlessDevice.thingsDevice;
						if (thingsDevice != null) {
							thingsDevice.removeServiceIds(macAddressP2P);
							thingsDevice.addServiceIds(macAddressP2P);
						}
					}

					JSONObject objectWifi = object.optJSONObject("wifiInfo");
					if (objectWifi != null) {
						macAddressWifi = objectWifi.optString("macAddress");
					}

					if (macAddressWifi != null) {
						ThingsDevice thingsDevice = seamlessDevice.thingsDevice;
						if (thingsDevice != null) {
							thingsDevice.removeServiceIds(macAddressWifi);
							thingsDevice.addServiceIds(macAddressWifi);
						}
					}

					JSONObject objectWired = object.optJSONObject("wiredInfo");
					if (objectWired != null) {
						macAddressLan = objectWired.optString("macAddress");
					}

					if (macAddressLan != null) {
						ThingsDevice thingsDevice = seamlessDevice.thingsDevice;
						if (thingsDevice != null) {
							thingsDevice.removeServiceIds(macAddressLan);
							thingsDevice.addServiceIds(macAddressLan);
						}
					}

					if (macAddressWifi != null || macAddressLan != null || macAddressP2P != null) {
						DeviceManager.getInstance().updateDevice(seamlessDevice.thingsDevice);
					}

				} catch (Exception e) {
					CLog.exception(TAG, e);
				}
			}

			@Override
			public void onError(ServiceCommandError error) {
				CLog.w(TAG, "onError error: " + error);
			}
		};

		service.getConnectionInfo(connectionInfoResponseListener);
	}

	/**
	 * Keeps security codes 0 to 3 as they are and maps every other value to -1.
	 */
	static int convertSecurity(int security) {
		switch (security) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return -1;
		}
	}

	/**
	 * BSSIDs are compared first and SSIDs after that, both without regard to case; a matching SSID
	 * alone is enough, so two different APs that share a name count as the same.
	 */
	public static boolean isSameAp(ApInfo aApInfo, ApInfo bApInfo) {
		if (aApInfo == null || bApInfo == null) {
			CLog.w(TAG, "isSameAp null parameter aApInfo: " + aApInfo + ", bApInfo: " + bApInfo);
			return false;
		}

		if (aApInfo.getBssid() != null && aApInfo.getBssid().equalsIgnoreCase(bApInfo.getBssid())) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "isSameAp same Bssid: " + aApInfo.getBssid());
			}
			return true;
		}

		if (aApInfo.getSsid() != null && aApInfo.getSsid().equalsIgnoreCase(bApInfo.getSsid())) {
			if (CLog.sIsEnabled) {
				CLog.d(TAG, "isSameAp same ap aApInfo: " + aApInfo.getSsid() + ", bApInfo: " + bApInfo.getSsid());
			}
			return true;
		}

		return false;
	}

	static ApValue createApValue() {
		ApValue value = null;
		ApInfo apInfo = NetworkManager.getInstance().getApInfo(WIFI);

		if (apInfo != null && !TextUtils.isEmpty(apInfo.getSsid())) {
			String password = "";
			if (!TextUtils.isEmpty(apInfo.getPsk())) {
				// The PSK is masked with one '*' per character, so a 5-character key becomes
				// "*****" and the real key is never put into the ApValue.
				password = String.format("%" + apInfo.getPsk().length() + "s", "").replace(" ", "*");
			}
			value = new ApValue(apInfo.getSsid(), password, convertSecurityFromApInfo(apInfo.getSecurity()), false, 0);
		}

		// With no connected Wi-Fi or an empty SSID, the one shared DEFAULT_AP_VALUE instance is
		// returned, holding an empty SSID and password and security -1.
		if (value == null) {
			value = DEFAULT_AP_VALUE;
		}

		return value;
	}

	static int convertSecurityFromApInfo(int security) {
		switch (security) {
			case 0:
				return 0;
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 3;
			default:
				return -1;
		}
	}

	static boolean isMacAddress(String macAddress) {
		if (TextUtils.isEmpty(macAddress)) {
			return false;
		}

		return PATTERN_MAC_ADDRESS.matcher(macAddress).matches();
	}

	/**
	 * Reads the AP info characteristic over BLE and blocks for up to 10 s. The slot is first reset
	 * to "", so a timeout or a non-ApInfo result returns null instead of stale data.
	 */
	public static ApInfo readWifiApInfo(String bleAddress, final ControlHandler controlHandler) {
		if (bleAddress == null || controlHandler == null) {
			CLog.w(TAG, "readWiFiApInfo null parameter");
			return null;
		}

		controlHandler.setData(TAG_DATA_MODE, "");
		LBSManager.getInstance().readData(bleAddress, BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO2, new LBSManager.IReadData() {
			@Override
			public void onResult(UUID uuid, boolean result, int errorCode, Object resultData) {
				if (CLog.sIsEnabled) {
					CLog.d(TAG, "readWiFiApInfo onResult uuid: " + uuid + ", result: " + result + ", errorCode: " + errorCode + ", resultData: " + resultData);
				}
				if (BleModel.BleCharacteristic.UUID_LECCP_WIFI_AP_INFO2.equals(uuid)) {
					controlHandler.setData(TAG_DATA_MODE, resultData);
					controlHandler.notifyPrepare(TAG_WAIT_READ_DATA);
				}
			}

			@Override
			public void onFinish(boolean isRunning) {
			}
		});

		controlHandler.waitPrepare(10 * 1000L, TAG_WAIT_READ_DATA);
		Object object = controlHandler.getData(TAG_DATA_MODE);

		if (CLog.sIsEnabled) {
			CLog.d(TAG, "readWiFiApInfo object: " + object);
		}

		if (object instanceof ApInfo) {
			return (ApInfo) object;
		}

		return null;
	}
}
