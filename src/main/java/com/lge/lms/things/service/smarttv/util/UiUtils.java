package com.lge.lms.things.service.smarttv.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import com.lge.common.CLog;
import com.lge.lms.things.model.ThingsDevice;

/**
 * Static helpers that build intents for the SolnoLia app and start its activities or the system cast
 * settings. Every start method returns quietly on a null context, and the device-id ones also
 * return on an empty id.
 */
public class UiUtils {
    private static final String TAG = UiUtils.class.getSimpleName();

    // SOLNOLIA
    private static final String SOLNOLIA_PACKAGE = "com.misalor.nuts";
    private static final String SOLNOLIA_CLASS = "com.misalor.nuts.MainActivity";
    private static final String IUC_ACTION = "android.intent.action.MAIN";
    private static final String IUC_GOTO_REGISTRATION = "Registration";
    private static final String IUC_EXTRA_GOTO = "com.lge.iuc.extra.EXTRA_GOTO";
    private static final String IUC_EXTRA_DEVICE_ID = "com.lge.iuc.extra.EXTRA_DEVICE_ID";
    private static final String IUC_EXTRA_NAME = "com.lge.iuc.extra.EXTRA_NAME";
    private static final String IUC_EXTRA_NICK_NAME = "com.lge.iuc.extra.EXTRA_NICK_NAME";
    private static final String IUC_EXTRA_DEVICE_TYPE = "com.lge.iuc.extra.EXTRA_DEVICE_TYPE";
    private static final String IUC_EXTRA_SERVICE_TYPE = "com.lge.iuc.extra.EXTRA_SERVICE_TYPE";
    private static final String IUC_EXTRA_MODEL_NAME = "com.lge.iuc.extra.EXTRA_MODEL_NAME";

    // Registration notification
    private static final String ACTION = "com.lge.lms.things.notification.ACTION";
    private static final String EXTRA_TYPE = "com.lge.iuc.extra.EXTRA_TYPE";
    private static final String EXTRA_SERVICE_TYPE = "com.lge.iuc.extra.EXTRA_SERVICE_TYPE";
    private static final String EXTRA_DEVICE_TYPE = "com.lge.iuc.extra.EXTRA_DEVICE_TYPE";
    private static final String EXTRA_DEVICE_ID = "com.lge.iuc.extra.EXTRA_DEVICE_ID";
    private static final String EXTRA_DEVICE_NAME = "com.lge.iuc.extra.EXTRA_DEVICE_NAME";
    private static final String EXTRA_MODEL_NAME = "com.lge.iuc.extra.EXTRA_MODEL_NAME";
    private static final String EXTRA_MODEL_CODE = "com.lge.iuc.extra.EXTRA_MODEL_CODE";
    private static final String EXTRA_GOTO_INTENT = "com.lge.iuc.extra.EXTRA_GOTO_INTENT";

    private static final String TYPE_REGISTRATION_OK = "Registration.Ok";

    // Screen share (Miracast sink)
    private static final String ACTION_MIRACAST_SINK = "com.misalor.nuts.action.NFC_SCREEN_SHARE_REVERSED";

    // LG NFC
    private static final String ACTION_NFC_WWW = "com.misalor.nuts.action.NFC_WWW";
    private static final String EXTRA_WWW_DEVICE_ID = "WWW_DEVICE_ID";
    
    // LG Magic Link
    private static final String ACTION_NFC_MAGIC_LINK = "com.misalor.nuts.action.NFC_MAGICLINK";

    /**
     * Builds an explicit intent that opens SolnoLia's main activity on its registration screen. A
     * null device still gets a usable intent that carries only the goto extra.
     */
    public static Intent makeSolnoLiaGotoIntent(ThingsDevice device) {
        Intent intent = new Intent(IUC_ACTION);
        intent.setClassName(SOLNOLIA_PACKAGE, SOLNOLIA_CLASS);
        // CLEAR_TOP reuses an existing SolnoLia task instead of stacking a second main activity.
        // NEW_TASK is needed because callers may hold a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IUC_EXTRA_GOTO, IUC_GOTO_REGISTRATION);
        if (device != null) {
            if (device.getDeviceId() != null) {
                intent.putExtra(IUC_EXTRA_DEVICE_ID, device.getDeviceId());
            }
            if (device.getName() != null) {
                intent.putExtra(IUC_EXTRA_NAME, device.getName());
            }
            if (device.getAlias() != null) {
                intent.putExtra(IUC_EXTRA_NICK_NAME, device.getAlias());
            }
            // A negative enum value is taken to mean no type, so that extra is left out rather
            // than sent as a negative number.
            if (device.getDeviceType().getValue() >= 0) {
                intent.putExtra(IUC_EXTRA_DEVICE_TYPE, device.getDeviceType().getValue());
            }
            if (device.getServiceType().getValue() >= 0) {
                intent.putExtra(IUC_EXTRA_SERVICE_TYPE, device.getServiceType().getValue());
            }
            if (device.getModelName() != null) {
                intent.putExtra(IUC_EXTRA_MODEL_NAME, device.getModelName());
            }
        }

        return intent;
    }

    /**
     * Builds the registration-success broadcast for this package, with the goto intent nested
     * inside it. Unlike makeSolnoLiaGotoIntent, it has no null checks, so a null device or context
     * throws here. Null names or ids are put in as null extras.
     */
    public static Intent makeSolnoLiaRegistrationIntent(Context context, ThingsDevice device, Intent gotoIntent) {
        Intent intent = new Intent(ACTION);
        // Limiting delivery to this app's package keeps the device data out of other apps'
        // receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_TYPE, TYPE_REGISTRATION_OK);
        intent.putExtra(EXTRA_SERVICE_TYPE, device.getServiceType().getValue());
        intent.putExtra(EXTRA_DEVICE_TYPE, device.getDeviceType().getValue());
        intent.putExtra(EXTRA_DEVICE_ID, device.getDeviceId());
        intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
        intent.putExtra(EXTRA_MODEL_NAME, device.getModelName());
        intent.putExtra(EXTRA_MODEL_CODE, device.getModelCode());
        intent.putExtra(EXTRA_GOTO_INTENT, gotoIntent);

        return intent;
    }

    /**
     * Posts the toast to the given handler so that callers on worker threads can show it. The
     * handler must run on a looper that can show UI, normally the main one. An empty message is
     * logged and dropped.
     */
    public static void showToast(final Context context, Handler maingHandler, final String message) {
        if ((context == null) || (maingHandler == null) || TextUtils.isEmpty(message)) {
            CLog.w(TAG, "showToast null param context: " + context + ", maingHandler: " + maingHandler
                    + ", message: " + message);
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (CLog.sIsEnabled) {
                    CLog.d(TAG, "showToast message: " + message);
                }
                // The context is captured and used later, when the post runs, not at call time.
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        };
        maingHandler.post(runnable);
    }

    public static void startCastSettingsActivity(Context context) {
        if (context == null) {
            CLog.w(TAG, "startCastSettingsActivity context is null");
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startCastSettingsActivity");
        }

        // NEW_TASK is required when the context is not an activity. This call has no try/catch, so
        // a missing settings screen throws to the caller.
        Intent intent = new Intent(Settings.ACTION_CAST_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startMiracastSinkActivity(Context context, String deviceId) {
        if ((context == null) || TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "startMiracastSinkActivity null param context: " + context + ", deviceId: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startMiracastSinkActivity deviceId: " + deviceId);
        }

        // SolnoLia may not be installed or may not export this component. The exception is logged and
        // swallowed, so the caller gets no failure signal.
        try {
            Intent intent = new Intent(ACTION_MIRACAST_SINK);
            // This component name is shared by the screen-share, NFC and Magic Link launches. Only
            // the action and extras tell the receiver which one is meant.
            intent.setComponent(new ComponentName(SOLNOLIA_PACKAGE, "com.lge.conv.thingstv.smarttv.IntentReceiverActivity"));
            intent.putExtra("DEVICE_ID", deviceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    public static void startNfcWwwActivity(Context context, String deviceId) {
        if ((context == null) || TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "startNfcWwwActivity null param context: " + context + ", deviceId: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startNfcWwwActivity deviceId: " + deviceId);
        }

        try {
            Intent intent = new Intent(ACTION_NFC_WWW);
            intent.setComponent(new ComponentName(SOLNOLIA_PACKAGE, "com.lge.conv.thingstv.smarttv.IntentReceiverActivity"));
            intent.putExtra(EXTRA_WWW_DEVICE_ID, deviceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
    
    public static void startNfcMagicLinkActivity(Context context, String deviceId) {
        if ((context == null) || TextUtils.isEmpty(deviceId)) {
            CLog.w(TAG, "startNfcMagicLinkActivity null param context: " + context + ", deviceId: " + deviceId);
            return;
        }

        if (CLog.sIsEnabled) {
            CLog.d(TAG, "startMagicLinkActivity deviceId: " + deviceId);
        }

        try {
            Intent intent = new Intent(ACTION_NFC_MAGIC_LINK);
            intent.setComponent(new ComponentName(SOLNOLIA_PACKAGE, "com.lge.conv.thingstv.smarttv.IntentReceiverActivity"));
            // This reuses the WWW device-id extra key, so the receiver reads the id under the same
            // name for both NFC actions.
            intent.putExtra(EXTRA_WWW_DEVICE_ID, deviceId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }
}
