package com.lge.lms.things.service.solnolia.t20;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import com.lge.common.CLog;
import com.lge.lms.connectivity.DataManager;
import com.lge.lms.model.LmsUiModel;
import com.lge.lms.things.account.AccountManager;
import com.lge.lms.things.control.ControlHandler;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsModel;
import com.lge.lms.things.model.ThingsResourceUtil;
import com.lge.lms.things.service.iface.IThingsListener;
import com.lge.lms.things.service.iface.IThingsService;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaProductInfo;
import com.lge.lms.things.service.solnolia.t20.common.SolnoliaServerInfo;
import com.lge.lms.things.service.solnolia.t20.local.SolnoliaBleRegistrationManager;
import com.lge.lms.things.service.solnolia.t20.model.SolnoliaModelUtils;
import com.lge.lms.things.service.solnolia.t20.remote.SolnoliaProxy;
import com.lge.lms.things.ui.notification.NotificationManager;
import com.lge.lms.util.IdsMatcher;
import java.util.Hashtable;

public class T20Service implements IThingsService {
	public static final String TAG;
	private IThingsListener mListener = null;
	private Context mContext = null;
	private Hashtable<String, ThingsDevice> mThingsDevices = new Hashtable<>();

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
	public ThingsModel.AccountType mSolnoliaAccountType = ThingsModel.AccountType.SOLNOLIA;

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

    private boolean mIsRegisteredClient = false;
	String mCountryCode = null;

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

}
