package com.lge.lms.things.service.smarttv.nfc;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.things.model.ThingsDevice;
import com.lge.lms.things.model.ThingsFeature.NfcTag;
import com.lge.lms.things.model.ThingsFeature.TagValue;
import com.lge.lms.things.model.ThingsModel.DeviceType;
import com.lge.lms.things.model.ThingsModel.ServiceType;
import com.lge.lms.things.service.iface.IThingsListenerEx;
import com.lge.lms.things.service.smarttv.connectsdk.ConnectSdkHandler;
import com.lge.lms.things.service.smarttv.util.UiUtils;
import com.lge.lms.things.ui.activity.nfctag.NfcTagActionActivity;
import com.lge.lms.things.ui.dialog.DialogManager;
import com.lge.lms.things.ui.dialog.DialogManager.IAlertDialogResult;
import com.lge.lms.things.ui.notification.NotificationManager;

/**
 * Static UI entry points for NfcTagManager. Each one returns on null or empty arguments and logs
 * exceptions instead of throwing, so the calling worker task is not cut short.
 */
class NfcTagUiHelper {

    private static final String TAG = "NfcTagUiHelper";

    /**
     * Offers the same action chooser as startNfcTagActionActivity, but through a notification.
     */
    static void makeNfcTagActionNotification(Context context, String deviceId, NfcTag nfcTag) {
        if (context == null || TextUtils.isEmpty(deviceId) || nfcTag == null) {
            CLog.d(TAG, "makeNfcTagActionNotification null param context: " + context + " deviceId: " + deviceId + ", nfcTag: " + nfcTag);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "makeNfcTagActionNotification deviceId: " + deviceId);
        }

        try {
            Intent intent = makeNfcTagActionActivityIntent(context, deviceId, nfcTag);
            NotificationManager.getInstance().makeNfcTagNotification(intent, null);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    static void startNfcTagActionActivity(Context context, String deviceId, NfcTag nfcTag) {
        if (context == null || TextUtils.isEmpty(deviceId) || nfcTag == null) {
            CLog.d(TAG, "startNfcTagActionActivity null param context: " + context + " deviceId: " + deviceId + ", nfcTag: " + nfcTag);
            return;
        }

        try {
            Intent intent = makeNfcTagActionActivityIntent(context, deviceId, nfcTag);
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * Extras are deviceId, tagValue (0 when the tag has no value) and tagValueList, which holds
     * the int codes of the supported values in their list order.
     */
    private static Intent makeNfcTagActionActivityIntent(@NonNull Context context, @NonNull String deviceId, @NonNull NfcTag nfcTag) {
        int[] tagValues = new int[nfcTag.getSupportedValues().size()];
        for (int index = 0; index < nfcTag.getSupportedValues().size(); index++) {
            // An element that is not a TagValue throws ClassCastException here, which both callers
            // catch and log.
            tagValues[index] = ((TagValue)nfcTag.getSupportedValues().get(index)).getValue();
        }

        int tagValue = 0;
        TagValue value = nfcTag.getValue();
        if (value != null) {
            tagValue = value.getValue();
        }

        Intent intent = new Intent(context, NfcTagActionActivity.class);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("tagValue", tagValue);
        intent.putExtra("tagValueList", tagValues);
        return intent;
    }

    /**
     * All four arguments are required. Cancel and dismiss only log; OK resolves a device and
     * broadcasts a registration intent that wraps a goto intent for it.
     */
    static void startRegisterPopupActivity(Context context, IThingsListenerEx serviceListener, ConnectSdkHandler ch, String deviceId) {
        if (context == null || serviceListener == null || ch == null || TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "startRegisterPopupActivity null param context: " +
                    context + ", serviceListener: " + serviceListener + ", ch: " + ch + ", deviceId: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startRegisterPopupActivity deviceId: " + deviceId);
        }

        try {
            DialogManager.getInstance().startBasePopup(deviceId, 1,
                    context.getString(R.string.sp_tv_register_request_tv_NORMAL),
                    context.getString(R.string.sp_tv_nfc_register_description_NORMAL),
                    null,
                    context.getString(R.string.sp_com_register_add_NORMAL),
                    context.getString(R.string.sp_com_register_cancel_NORMAL),
                    null,
                    null,
                    Boolean.FALSE,
                    new IAlertDialogResult() {
                        @Override
                        public void onResultOk(boolean isCheckboxEnabled) {
                            try {
                                ThingsDevice thingsDevice = ch.getDevice(deviceId);
                                if (thingsDevice == null) {
                                    // Fallback lookup: the same service id, but under SEAMLESS.
                                    thingsDevice = serviceListener.onGetDevice(ThingsDevice.getDeviceId(ServiceType.SEAMLESS, ThingsDevice.getServiceId(deviceId)));
                                }

                                if (thingsDevice == null) { // still null
                                    if (CLog.sIsEnabled) {
                                        CLog.d(TAG, "startRegisterPopupActivity create thingsDevice");
                                    }
                                    // Placeholder TV with empty fields, so the registration
                                    // broadcast can still be sent for an unknown device.
                                    thingsDevice = new ThingsDevice(ServiceType.SMART_TV, deviceId, DeviceType.TV, "", "", "", "");
                                }

                                Intent intent = UiUtils.makeSolnoLiaGotoIntent(thingsDevice);
                                Intent intentRegister = UiUtils.makeSolnoLiaRegistrationIntent(context, thingsDevice, intent);
                                context.sendBroadcast(intentRegister);
                            } catch (Exception e) {
                                CLog.exception(TAG, e);
                            }
                        }
                        @Override
                        public void onResultCancel(boolean isCheckboxEnabled) {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "startRegisterPopupActivity onResultCancel");
                            }
                        }
                        @Override
                        public void onDismiss() {
                            if (CLog.sIsEnabled) {
                                CLog.d(TAG, "startRegisterPopupActivity onDismiss");
                            }
                        }
                    });
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
