package com.lge.conv.thingstv.smarttv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.lge.conv.thingstv.LLog;
import com.lge.conv.thingstv.R;
import com.lge.conv.thingstv.bluetooth.BluetoothAdapterHelper;
import com.lge.conv.thingstv.constants.Constants;
import com.lge.conv.thingstv.database.entities.DeviceType;
import com.lge.conv.thingstv.database.entities.NativeCommonData;
import com.lge.conv.thingstv.ui.tv.TVRemoteActivity;
import com.lge.conv.thingstv.ui.tv.TVRemoteSearchActivity;
import com.lge.conv.thingstv.utils.NativeCommonUtils;
import com.lge.conv.thingstv.utils.ResourceUtils;
import com.lge.conv.thingstv.utils.UFirebaseUtils;
import com.lge.conv.thingstv.utils.Utility;
import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.model.ThingsFeature;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class OnGoingTVControllerService extends JobIntentService {
    public static final String ACTION_ONGOING_TASK_REMOVED = "com.lge.conv.thingstv.action.TASK_REMOVED";
    public static final String ACTION_ONGOING_CONTROLLER = "action";
    public static final String ACTION_ONGOING_CONTROLLER_UPDATE = "com.lge.conv.thingstv.action.UPDATE";
    public static final String ACTION_ONGOING_CONTROLLER_CHECK_FOREGROUND = "com.lge.conv.thingstv.action.CHECK_FOREGROUND";
    public static final String ACTION_ONGOING_CONTROLLER_CHANGE_SETTING = "com.lge.conv.thingstv.action.CHANGE_SETTING";
    public static final String ACTION_ONGOING_CONTROLLER_CHANGE_LOGIN_STATUS = "com.lge.conv.thingstv.action.CHANGE_LOGIN_STATUS";
    public static final String ACTION_ONGOING_CONTROLLER_CHANGE_LANGUAGE = "com.lge.conv.thingstv.action.CHANGE_LANGUAGE";
    public static final String ACTION_ONGOING_CONTROLLER_POWER = "com.lge.conv.thingstv.action.POWER";
    public static final String ACTION_ONGOING_CONTROLLER_CH_UP = "com.lge.conv.thingstv.action.CHANNEL_UP";
    public static final String ACTION_ONGOING_CONTROLLER_CH_DOWN = "com.lge.conv.thingstv.action.CHANNEL_DOWN";
    public static final String ACTION_ONGOING_CONTROLLER_VOL_UP = "com.lge.conv.thingstv.action.VOLUME_UP";
    public static final String ACTION_ONGOING_CONTROLLER_VOL_DOWN = "com.lge.conv.thingstv.action.VOLUME_DOWN";
    public static final String EXTRA_LOGIN_STATUS = "com.lge.conv.thingstv.EXTRA_LOGIN_STATUS";
    public static final String EXTRA_CONTROLLER_DEVICE_ID = "com.lge.conv.thingstv.extra.EXTRA_CONTROLLER_DEVICE_ID";
    public static final String ONGOING_NOTI_SYSTEM_APP = "com.android.systemui.add.system.app";
    public static final String ONGOING_NOTI_RANK_TOP = "com.android.systemui.rankTop";
    public static final String ON_GOING_NOTI_CHANNEL_ID = "SMART_SOLNOLIA_ON_GOING_NOTI_CHANNEL";

    private static String ONGOING_NOTI_GROUP = "com.lge.conv.thingstv.group.TV";
    private static final int ONGOING_NOTI_JOB_ID = 64;

    private Context mContext;
    private SmartTvServiceDelegate mSmartTvService;

    private static final String TAG = OnGoingTVControllerService.class.getSimpleName();
    private DeviceFeature.EnableValue mPowerEnable = null;
    private static boolean isServiceRunning = false;
    private ServiceListenerCallback mServiceListener;
    private ThingsFeature.Power mPower;
    private DeviceFeature.ChannelUpDown mCHUpDown;
    private DeviceFeature.VolumeUpDown mVOLUpDown;
    private String mAction;
    private Notification mForegroundNotification;
    private float webosVersion = 0.0f;

    private static boolean isFirstuse = false;
    private static String fsuDeviceId;

    /**
     * Full re-check: every TV is re-evaluated, and the service stops when the map is null or when
     * updateOnGoingTVControllerStatus finds nothing to show.
     */
    private class UpdateTVNotiesCheckSettingValueTask extends AsyncTask<Void, Void, HashMap<String, Boolean>> {
        @Override
        protected HashMap<String, Boolean> doInBackground(Void... params) {
            HashMap<String, Boolean> NotiMap = getNotiHashMap();
            return NotiMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, Boolean> result) {
            if (result != null) {
                updateOnGoingTVControllerStatus(result);
            } else {
                sendStopServiceIntent();
                stopSelf();
            }
        }
    }

    /**
     * Refreshes one TV's notification only if its controller setting is on. A false or missing
     * setting leaves any current notification untouched.
     */
    private class UpdateTVNotiByControlTask extends AsyncTask<Object, Void, Boolean> {
        String deviceId;

        @Override
        protected Boolean doInBackground(Object... params) {
            // The caller must pass the device id as the single String parameter; any other type
            // fails the cast.
            deviceId = (String) params[0];
            return getTVControllerEnableByDeviceId(deviceId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                getFeatureAndUpdateNotification(deviceId);
            }
        }
    }

    /**
     * Setting-change pass: each TV is shown or cancelled by its own flag. Unlike the full
     * re-check, an all-false map does not stop the service here; only a null or empty one does.
     */
    private class UpdateTVNotiesBySettingChangedTask extends AsyncTask<Void, Void, HashMap<String, Boolean>> {
        @Override
        protected HashMap<String, Boolean> doInBackground(Void... params) {
            HashMap<String, Boolean> NotiMap = getNotiHashMap();
            return NotiMap;
        }

        @Override
        protected void onPostExecute(HashMap<String, Boolean> result) {
            if (result != null && !result.isEmpty()) {
                Iterator<Map.Entry<String, Boolean>> iterator = result.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Boolean> next = iterator.next();
                    String key = next.getKey();
                    if (next.getValue()) {
                        getFeatureAndUpdateNotification(key);
                    } else {
                        cancelNotification(key);
                    }
                }
            } else {
                sendStopServiceIntent();
                stopSelf();
            }
        }
    }

    private void checkController() {
        try {
            new UpdateTVNotiesCheckSettingValueTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkControllerBySettingChanged() {
        try {
            new UpdateTVNotiesBySettingChangedTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean mDisconnectText = false;

    /**
     * Turns each TV's controller setting into a shown or cancelled notification and stops the
     * service when none is left on. A device counts only if its setting is on and
     * getFeatureAndUpdateNotification returns true. For example, with {A=true, B=false} and A
     * disconnected, counter stays 0 and the service stops.
     */
    private void updateOnGoingTVControllerStatus(HashMap<String, Boolean> notiHashMap) {
        if (notiHashMap != null && !notiHashMap.isEmpty()) {
            Iterator<Map.Entry<String, Boolean>> iterator = notiHashMap.entrySet().iterator();
            int counter = 0;
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String key = next.getKey();
                boolean value = next.getValue();
                if (value) {
                    // A false result means the device is missing or not connected, so it must not
                    // keep the service alive. A powered-off but connected TV still returns true
                    // and still counts.
                    if (!getFeatureAndUpdateNotification(key)) {
                        value = false;
                    }
                }
                if (value) {
                    counter++;
                }
            }
            // stop when no controller notification is shown
            if (counter == 0) {
                sendStopServiceIntent();
                stopSelf();
            }
        } else {
            sendStopServiceIntent();
            stopSelf();
        }
    }

    /**
     * Tells the receiving side to stop, and passes the foreground notification along with the
     * request.
     */
    private void sendStopServiceIntent() {
        Intent intent = new Intent("com.misalor.nuts.action.ONGOING_CONTROLLER_NOTIFICATION");
        intent.setPackage(mContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_action", "stop");
        intent.putExtra("foreground_notification", mForegroundNotification);
        mContext.sendBroadcast(intent);
    }

    /**
     * Maps device_id to its controller-enable flag for every TV row. When login fails the map
     * comes back empty, which callers treat as "stop the service". Rows with the same device_id
     * overwrite each other, so the last one wins.
     */
    private HashMap<String, Boolean> getNotiHashMap() {
        HashMap<String, Boolean> notiEnableMap = new HashMap<>();
        if (!isLogIn()) {
            return notiEnableMap;
        }

        Cursor cursor = mContext.getContentResolver().query(
                Constants.getUri(mContext, 6),
                null,
                null,
                new String[]{DeviceType.PRODUCT_TYPE_TV.getType()},
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        String string = cursor.getString(cursor.getColumnIndex("json_data"));
                        NativeCommonData nativeCommonData = NativeCommonUtils.fromJson(string);
                        String deviceId = cursor.getString(cursor.getColumnIndex("device_id"));
                        notiEnableMap.put(deviceId, nativeCommonData != null && nativeCommonData.isControllerEnable());
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return notiEnableMap;
    }

    /**
     * Login is judged only by whether the user query returns a cursor at all. An empty cursor
     * still counts as logged in.
     */
    private boolean isLogIn() {
        Cursor cursor = mContext.getContentResolver().query(
                Constants.getUri(mContext, 2),
                null, null, null, null
        );
        if (cursor == null) {
            LLog.e(TAG, "userCursor is null.");
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Returns false when the cursor is null, has no rows or the JSON does not parse. Only the
     * first row is read.
     */
    private boolean getTVControllerEnableByDeviceId(String deviceId) {
        Cursor deviceExtraInfoCursor = getContentResolver()
                .query(Constants.getUri(mContext, 5),
                        null,
                        null,
                        new String[]{deviceId, DeviceType.PRODUCT_TYPE_TV.getType()},
                        null);
        boolean isControllerEnable = false;
        if (deviceExtraInfoCursor != null) {
            try {
                if (deviceExtraInfoCursor.getCount() > 0) {
                    deviceExtraInfoCursor.moveToFirst();
                    String string = deviceExtraInfoCursor.getString(deviceExtraInfoCursor
                            .getColumnIndex("json_data"));
                    NativeCommonData nativeCommonData = NativeCommonUtils.fromJson(string);
                    if (nativeCommonData != null) {
                        isControllerEnable = nativeCommonData.isControllerEnable();
                    }
                }
            } finally {
                deviceExtraInfoCursor.close();
            }
        }

        return isControllerEnable;
    }

    /**
     * Carries out the action stored in mAction for one TV. A null device does nothing. mAction
     * must be set before the call, or equals() throws.
     */
    private void control(Device device, String deviceId) {
        if (device != null) {
            webosVersion = Utility.getWebOSVersion(device);
            // Power toggles by current state. When the TV is off, it is turned on only if its
            // power EnableValue allows it and a radio path exists. When it is on, it is turned
            // off.
            if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_POWER)) {
                for (DeviceFeature.Feature feature : device.getFeatures()) {
                    if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                        LLog.d(TAG, "Power feature");
                        mPower = (ThingsFeature.Power) feature.getThingsFeature();
                        break;
                    }
                }
                // power value 0 is off, 1 is on
                if (mPower != null && mPower.getValue().getValue() == 0) {
                    for (DeviceFeature.Feature feature : device.getFeatures()) {
                        if (feature instanceof DeviceFeature.EnableFeature) {
                            for (DeviceFeature.EnableValue enableValue : ((DeviceFeature.EnableFeature) feature).getAvailableValues()) {
                                if (enableValue.getFeatureId().equals(mPower.getId())) {
                                    LLog.d(TAG, "power enable feature");
                                    mPowerEnable = enableValue;
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                // turn the TV on when it is off and power control is enabled
                if (mPowerEnable != null
                        && mPowerEnable.isEnable()
                        && mPower != null
                        && mPower.getValue().getValue() == 0) {

                    String tvWoLFuncState = TVStateSaveListener.getInstance(mContext).getTVWoLState(deviceId);
                    String tvWoBLEFuncState = TVStateSaveListener.getInstance(mContext).getTVWoBLEState(deviceId);
                    boolean isMobileWiFiON = Utility.isWiFiEnabled(mContext);
                    boolean isMobileBTON = BluetoothAdapterHelper.isBluetoothEnable();

                    LLog.d(TAG, "isMobileWiFiON : " + isMobileWiFiON + ", isMobileBTON : " + isMobileBTON + ", tvWoLFuncState : " + tvWoLFuncState + ", tvWoBLEFuncState : " + tvWoBLEFuncState);

                    // mobile Wi-Fi and Bluetooth are both off
                    if (!isMobileWiFiON && !isMobileBTON) {
                        // onHandleWork runs off the main thread, so each Toast is posted to the
                        // main looper.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.tv_network_toast_guide1, Toast.LENGTH_SHORT).show();
                            }
                        }, 0);
                        return;
                    // TV wake functions are known and both off
                    } else if (!(tvWoLFuncState.equals("UNKNOWN") && tvWoBLEFuncState.equals("UNKNOWN"))
                            && tvWoLFuncState.equals("OFF") && tvWoBLEFuncState.equals("OFF")) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.tv_network_toast_guide2, Toast.LENGTH_SHORT).show();
                            }
                        }, 0);
                        return;
                    // no TV wake function matches an enabled mobile radio
                    } else if (!(tvWoLFuncState.equals("UNKNOWN") && tvWoBLEFuncState.equals("UNKNOWN"))
                            && !(isMobileWiFiON && tvWoLFuncState.equals("ON"))
                            && !(isMobileBTON && tvWoBLEFuncState.equals("ON"))) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.tv_network_toast_guide3, Toast.LENGTH_SHORT).show();
                            }
                        }, 0);
                        return;
                    } else {
                        try {
                            LLog.e(TAG,"Sent TV Power. PowerON");
                            // The command is sent on a clone, so the device's cached Power value
                            // is not overwritten with ON.
                            final ThingsFeature.Power controlPower = mPower.clone();
                            controlPower.setValue(ThingsFeature.PowerValue.ON);
                            mSmartTvService.control(deviceId, controlPower, new ThingsResultCallback() {
                                @Override
                                public void onThingsResult(boolean result, int reason) {
                                    LLog.d(TAG, "controlPower: " + controlPower.getValue() + ", thingsControl result: " + result + ", reason: " + reason);
                                    // Reasons 5, 3 and 18 set mDisconnectText and re-run the
                                    // check, so the off-state notification shows the disconnected
                                    // text. Reason 3 also opens the remote screen with the network
                                    // popup.
                                    if (reason == 5) {
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, R.string.tv_device_not_found_when_power_on, Toast.LENGTH_SHORT).show();
                                            }
                                        }, 0);
                                        mDisconnectText = true;
                                        checkController();
                                    } else if (reason == 3) {
                                        mDisconnectText = true;
                                        checkController();
                                        LLog.d(TAG, "Need NetWork Chang Popup!");
                                        Intent intent = new Intent(mContext, TVRemoteActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("productId", deviceId);
                                        intent.putExtra("display_popup", "network_popup");
                                        startActivity(intent);
                                    } else if (reason == 18) {
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(mContext, R.string.tv_device_not_same_network_toast, Toast.LENGTH_SHORT).show();
                                            }
                                        }, 0);
                                        mDisconnectText = true;
                                        checkController();
                                    }
                                }
                            });
                            // This "waiting" toast is posted right after the request is sent,
                            // without waiting for the callback.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(mContext, R.string.tv_waiting_until_power_on, Toast.LENGTH_SHORT).show();
                                }
                            }, 0);
                        } catch (CloneNotSupportedException e) {
                            LLog.e(TAG,"CloneNotSupportedException");
                        }
                    }
                } else if (mPower != null && mPower.getValue().getValue() == 1) {
                    try {
                        LLog.e(TAG,"Sent TV Power. PowerOFF");
                        ThingsFeature.Power powerCopy = mPower.clone();
                        powerCopy.setValue(ThingsFeature.PowerValue.OFF);
                        mSmartTvService.control(deviceId, powerCopy, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean result, int reason) {
                                LLog.d(TAG, "TV Off : " + result + ", reason: " + reason);
                                if (reason == 5) {
                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(mContext, R.string.tv_device_not_found_when_power_on, Toast.LENGTH_SHORT).show();
                                        }
                                    }, 0);
                                }
                            }
                        });
                    } catch (CloneNotSupportedException e) {
                        LLog.e(TAG,"CloneNotSupportedException");
                    }
                }
                // Logged for every power action, including paths that sent nothing. Power-on paths
                // that return early skip this line.
                UFirebaseUtils.with(mContext.getApplicationContext()).forKeyEvent("event_used_feature", "TVC-OngoingTV-Power", webosVersion);
            } else if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_CH_UP) ||
                    mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_CH_DOWN)) {
                // If the feature list holds more than one ChannelUpDown, the last one wins. If it
                // holds none, a value kept from an earlier call is used.
                for (DeviceFeature.Feature feature : device.getFeatures()) {
                    if (feature instanceof DeviceFeature.ChannelUpDown) {
                        mCHUpDown = (DeviceFeature.ChannelUpDown) feature;
                    }
                }
                if (mCHUpDown != null) {
                    try {
                        // The clone keeps the cached feature's up/down value unchanged.
                        DeviceFeature.ChannelUpDown chUdateDown = (DeviceFeature.ChannelUpDown) mCHUpDown.clone();
                        DeviceFeature.UpDownValue ch_Val = chUdateDown.getValue();
                        if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_CH_UP)) {
                            ch_Val.setUp();
                        } else {
                            ch_Val.setDown();
                        }
                        mSmartTvService.control(deviceId, chUdateDown, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean result, int reason) {
                                LLog.d(TAG, "Channel Up control result: " + result + ", reason: " + reason);
                            }
                        });
                    } catch (CloneNotSupportedException e) {
                        LLog.e(TAG,"CloneNotSupportedException");
                    }
                }
            } else if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_VOL_UP) ||
                    mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_VOL_DOWN)) {
                for (DeviceFeature.Feature feature : device.getFeatures()) {
                    if (feature instanceof DeviceFeature.VolumeUpDown) {
                        mVOLUpDown = (DeviceFeature.VolumeUpDown) feature;
                    }
                }

                if (mVOLUpDown != null) {
                    try {
                        DeviceFeature.VolumeUpDown volUpDate = (DeviceFeature.VolumeUpDown) mVOLUpDown.clone();
                        DeviceFeature.UpDownValue vol_Val = volUpDate.getValue();
                        if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_VOL_UP)) {
                            vol_Val.setUp();
                        } else {
                            vol_Val.setDown();
                        }
                        mSmartTvService.control(deviceId, volUpDate, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean result, int reason) {
                                LLog.d(TAG, "Volume Down Control result: " + result + ", reason: " + reason);
                            }
                        });
                    } catch (CloneNotSupportedException e) {
                        LLog.e(TAG,"CloneNotSupportedException");
                    }
                }
            } else if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_UPDATE)) {
                try {
                    new UpdateTVNotiByControlTask().execute(deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (mAction.equals(OnGoingTVControllerService.ACTION_ONGOING_TASK_REMOVED)) {
                mSmartTvService.unregisterDevice(deviceId, new ThingsResultCallback() {
                    @Override
                    public void onThingsResult(boolean result, int reason) {
                        LLog.d(TAG, "TV delete result = " + result + ", reason: " + reason);
                    }
                });
            }
        }
    }

    /**
     * Asks the receiver to cancel one TV's notification. It does nothing when no view id was ever
     * assigned (0). It also drops the service listener and clears isServiceRunning, so the next
     * onHandleWork registers again.
     */
    public void cancelNotification(String deviceId) {
        int viewGenKey = Utility.getTvRemoteViewId(deviceId, mContext);
        if (viewGenKey != 0) {
            LLog.d(TAG,"canelnoti in onGoingTVControllerService");
            Intent intent = new Intent("com.misalor.nuts.action.ONGOING_CONTROLLER_NOTIFICATION");
            intent.setPackage(mContext.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("notification_action", "cancel");
            intent.putExtra("notification_id", viewGenKey);
            // The count of registered smart TVs lets the receiver decide whether the foreground
            // notification is still needed.
            intent.putExtra("notification_count", mSmartTvService.getRegisteredSmartTVDevices().size());
            intent.putExtra("foreground_notification", mForegroundNotification);
            mContext.sendBroadcast(intent);
            if (mServiceListener != null) {
                LLog.d(TAG,":: removeServiceListenerCallback()");
                isServiceRunning = false;
                mSmartTvService.removeServiceListenerCallback(mServiceListener);
            }
        } else {
            LLog.e(TAG, "not contains" );
        }
    }

    /**
     * Cancels every service-type-3 device, then always stops the service, even when the list is
     * empty.
     */
    public void cancelAllNotifications() {
        List<Device> allDevices = mSmartTvService.getRegisteredDevices();
        if (!allDevices.isEmpty()) {
            for (Device device : allDevices) {
                // service type 3 is the smart TV service
                if (device.getServiceType() == 3) {
                    cancelNotification(device.getDeviceId());
                }
            }
        }
        sendStopServiceIntent();
        stopSelf();
    }

    /**
     * Reverse lookup from notification id to device id in the shared id store. Returns "" for id 0
     * or when no entry matches. Every stored value must be an Integer, or the cast throws.
     */
    private String getDeviceIdByNotiId(final int notificationId) {
        if (notificationId != 0) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences("com.lge.conv.thingstv.notification_id", MODE_MULTI_PROCESS);
            Map<String, ?> allEntries = sharedPreferences.getAll();
            if (allEntries != null) {
                for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                    int value = (Integer) entry.getValue();
                    if (notificationId == value) {
                        return entry.getKey();
                    }
                }
            }
        }

        return "";
    }

    /**
     * The notification kept while the service runs in the foreground. It is rebuilt on language
     * change so its text follows the new locale.
     */
    public void buildForegroundNotification() {
        String packageName = mContext.getPackageName();
        String text = String.format(getString(R.string.tv_ongoing_foreground_text), getString(R.string.tv_stq_app_name));

        int iconId = ResourceUtils.getResourceId(mContext, "ic_plugin_notification_solnolia_trans", "drawable");

        Intent mainIntent = new Intent(Intent.ACTION_MAIN).setClassName(packageName, packageName + ".MainActivity").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.setPackage(packageName);
        final PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, ON_GOING_NOTI_CHANNEL_ID)
                .setContentIntent(contentIntent)
                .setSmallIcon(iconId)
                .setContentTitle(text)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setVibrate(null);
        mForegroundNotification = notificationBuilder.build();
    }

    public static boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * All work goes through one fixed job id, so enqueued intents are processed one at a time in
     * this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, OnGoingTVControllerService.class, ONGOING_NOTI_JOB_ID, intent);
    }

    /**
     * Fields are set before the listener is built, because every callback relies on mContext and
     * mSmartTvService.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        mContext = getApplicationContext();
        mSmartTvService = SmartTvServiceDelegate.getInstance(mContext);
        buildForegroundNotification();

        mServiceListener = new ServiceListenerCallback() {

            @Override
            public void onConnected(ApiClient apiClient) {
                LLog.d(TAG, "onConnected() ");
                checkController();
            }

            @Override
            public void onDisconnected(ApiClient apiClient) {
                cancelAllNotifications();
            }

            @Override
            public void onDeviceUpdated(int serviceType, Device device) {
                switch (serviceType) {
                    case 3:
                        final String tvDeviceId = device.getDeviceId();
                        boolean tvControllerEnable = getTVControllerEnableByDeviceId(tvDeviceId);
                        if (tvControllerEnable) {
                            getFeatureAndUpdateNotification(tvDeviceId);
                        }
                        break;
                }
            }

            @Override
            public void onDeviceRemoved(int serviceType, final String deviceId) {
                LLog.d(TAG, "onDisconnected() ");
                switch (serviceType) {
                    case 3:
                        boolean tvControllerEnable = getTVControllerEnableByDeviceId(deviceId);
                        if (tvControllerEnable) {
                            cancelNotification(deviceId);
                        }
                        break;
                }
            }

            @Override
            public void onDeviceFeatureUpdated(int serviceType, final String deviceId, DeviceFeature.Feature feature) {
                LLog.d(TAG, ":: onDeviceFeatureUpdated()");
                Device device = mSmartTvService.getDevice(deviceId);

                switch (serviceType) {
                    case 3:
                        if (device != null && device.getDeviceId().equals(deviceId)) {
                            boolean tvControllerEnable = getTVControllerEnableByDeviceId(deviceId);
                            if (tvControllerEnable) {
                                if (feature.getThingsFeature() instanceof ThingsFeature.Power ||
                                        feature.getThingsFeature() instanceof ThingsFeature.EnableFeature ||
                                        feature.getThingsFeature() instanceof ThingsFeature.Mode) {
                                    getFeatureAndUpdateNotification(deviceId);
                                }
                            }
                            // connection state 0 is disconnected
                            if (device.getConnectionState() == 0) {
                                cancelAllNotifications();
                            }

                            if (feature.getThingsFeature() instanceof ThingsFeature.DataChannelFeature) {
                                ThingsFeature.DataChannelFeature dataFeature = (ThingsFeature.DataChannelFeature) feature.getThingsFeature();
                                if (dataFeature != null) {
                                    ThingsFeature.DataChannelValue dataValue = dataFeature.getValue();
                                    if (dataValue != null && (dataValue.getType() == 1 || dataValue.getType() == 5)) {
                                        String dataUrl = dataValue.getUrl();
                                        try {
                                            if (dataUrl.equals("ssap://com.webos.service.ime/registerRemoteKeyboard")) {
                                                JSONObject obj = new JSONObject(dataValue.getValue());
                                                LLog.e("Robin", "ongoing keyboard result : " + obj.toString());
                                                JSONObject widgetJson = obj.getJSONObject("currentWidget");
                                                if (widgetJson.getBoolean("focus")) {
                                                    LLog.e("robin", "TV INPUT UP");
                                                    if (TVRemoteSearchActivity.instance == null || !TVRemoteSearchActivity.instance.sendOnly) {
                                                        Intent showKeyboardIntent = new Intent(mContext, TVRemoteSearchActivity.class);
                                                        showKeyboardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        showKeyboardIntent.putExtra("productId", deviceId);
                                                        showKeyboardIntent.putExtra("sendOnly", true);
                                                        startActivity(showKeyboardIntent);
                                                    }
                                                } else {
                                                    LLog.e("robin", "TV INPUT CLOSED");
                                                    if (TVRemoteSearchActivity.instance != null) {
                                                        TVRemoteSearchActivity.instance.finish();
                                                        TVRemoteSearchActivity.instance = null;
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }

            @Override
            public void onControllerSettingChanged() {
                LLog.d(TAG, ":: onControllerSettingChanged()");
                checkControllerBySettingChanged();
            }

            @Override
            public void onLoginStatusChanged(boolean login) {
                LLog.d(TAG, ":: onLoginStatusChanged() login is " + login);
                if (login) {
                    checkController();
                } else {
                    cancelAllNotifications();
                }
            }

            @Override
            public void onLanguageChanged() {
                LLog.d(TAG, ":: onLanguageChanged()");
                mContext = getApplicationContext();
                buildForegroundNotification();
                checkController();
            }
        };

        // The static flag keeps the listener from being registered twice across jobs.
        // cancelNotification clears it again.
        if (!isServiceRunning) {
            LLog.d(TAG, "registerServiceListenerCallback_ongoing");
            mSmartTvService.registerServiceListenerCallback(mServiceListener);
            isServiceRunning = true;
        }

        // Creating a channel that already exists is harmless, so this runs on every job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(ON_GOING_NOTI_CHANNEL_ID,
                    mContext.getString(R.string.tv_controller_headup_noti),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Connects only when the client status is neither 2 nor 3.
        int clientState = mSmartTvService.getClientStatus();
        if (clientState != 3 &&
                clientState != 2) {
            mSmartTvService.connectService(mSmartTvService.getAccountLanguage(), mSmartTvService.getAccountCountry());
        }

        if (intent != null) {
            LLog.d(TAG,"------START onStartCommmand.--------");
            // The command travels in the "action" extra, not in Intent.getAction().
            if (ACTION_ONGOING_CONTROLLER_CHECK_FOREGROUND.equals(intent.getStringExtra(ACTION_ONGOING_CONTROLLER))) {
                LLog.d(TAG, ":: onGoingTVControllerService check foreground");
                if (mSmartTvService.isConnected()) {
                    checkController();
                } else {
                    sendStopServiceIntent();
                    stopSelf();
                }
            } else if (ACTION_ONGOING_CONTROLLER_CHANGE_SETTING.equals(intent.getStringExtra(ACTION_ONGOING_CONTROLLER))) {
                LLog.d(TAG, ":: onControllerSettingChanged()");
                checkControllerBySettingChanged();
            } else if (ACTION_ONGOING_CONTROLLER_CHANGE_LOGIN_STATUS.equals(intent.getStringExtra(ACTION_ONGOING_CONTROLLER))) {
                LLog.d(TAG, ":: onLoginStatusChanged()");
                if (intent.getBooleanExtra(EXTRA_LOGIN_STATUS, false)) {
                    checkController();
                } else {
                    cancelAllNotifications();
                }
            } else if (ACTION_ONGOING_CONTROLLER_CHANGE_LANGUAGE.equals(intent.getStringExtra(ACTION_ONGOING_CONTROLLER))) {
                LLog.d(TAG, ":: onLanguageChanged()");
                mContext = getApplicationContext();
                buildForegroundNotification();
                checkController();
            } else if (ACTION_ONGOING_TASK_REMOVED.equals(intent.getStringExtra(ACTION_ONGOING_CONTROLLER))) {
                // Task removal acts only after an earlier intent carrying "isFirstuse" set the
                // first-use state and device id.
                if(!isFirstuse){
                    return;
                }
                if(fsuDeviceId != null && !fsuDeviceId.equals("")){
                    Device device = mSmartTvService.getDevice(fsuDeviceId);
                    mAction = intent.getStringExtra(ACTION_ONGOING_CONTROLLER);
                    control(device, fsuDeviceId);
                }else {
                    LLog.e(TAG,"deviceId is invalid"+fsuDeviceId);
                }
            } else if(intent.hasExtra("isFirstuse")) {
                isFirstuse = intent.getBooleanExtra("isFirstuse", false);
                fsuDeviceId = intent.getStringExtra("deviceId");
                LLog.e("dhhd", "yayayay deviceId = " + fsuDeviceId);
            }else {
                // Button intents carry "device_id". Otherwise the id is recovered from
                // "notification_id", which gives "" when there is no match.
                String deviceId = intent.getStringExtra("device_id");
                if (deviceId == null) {
                    deviceId = getDeviceIdByNotiId(intent.getIntExtra("notification_id", 0));
                }
                Device device = mSmartTvService.getDevice(deviceId);
                mAction = intent.getStringExtra(ACTION_ONGOING_CONTROLLER);

                control(device, deviceId);
            }
        }
        LLog.d(TAG,"------END onStartCommmand.-------");
    }

    /**
     * Returns false only when the device is missing or not connected, after cancelling its
     * notification. Otherwise it returns true, whether the notification was shown (power on) or
     * cancelled (power off).
     */
    private boolean getFeatureAndUpdateNotification(String deviceId) {
        final Device device = mSmartTvService.getDevice(deviceId);
        // connection state 1 is connected
        if (device == null || device.getConnectionState() != 1) {
            LLog.d(TAG,"getFeatureAndUpdateNotification canelNotification(deivceId)");
            cancelNotification(deviceId);
            return false;
        }

        boolean power = false;
        boolean controllerEnable = false;
        int mode = 0;
        ThingsFeature.Power feature = null;
        ThingsFeature.EnableFeature enableFeature = null;
        for (DeviceFeature.Feature deviceFeature : device.getFeatures()) {
            if (deviceFeature.getThingsFeature() instanceof ThingsFeature.Power) {
                feature = (ThingsFeature.Power) deviceFeature.getThingsFeature();
                // Power value 1 is on. Any other value is treated as off.
                if (feature.getValue().getValue() == 1) {
                    power = true;
                } else {
                    power = false;
                }
            } else if (deviceFeature.getThingsFeature() instanceof ThingsFeature.EnableFeature) {
                enableFeature = (ThingsFeature.EnableFeature) deviceFeature.getThingsFeature();
            } else if (deviceFeature.getThingsFeature() instanceof  ThingsFeature.Mode) {
                mode = (int) ((ThingsFeature.Mode) deviceFeature.getThingsFeature()).getValue().getTvValue().getValue();
            }
        }
        // controllerEnable stays false unless the enable list has an entry for this device's power
        // feature id.
        if (enableFeature != null && feature != null) {
            for (ThingsFeature.EnableValue enableValue : enableFeature.getAvailableValues()) {
                if (enableValue.getFeatureId().equals(feature.getId())) {
                    controllerEnable = enableValue.isEnable();
                    break;
                }
            }
        }

        if (power) {
            updateNotification(deviceId, power, controllerEnable, mode);
        } else {
            cancelNotification(deviceId);
        }
        return true;
    }

    /**
     * Builds the custom controller view and hands it to the receiver to post. The first call for a
     * device assigns a view id, which also serves as the notification id and the PendingIntent
     * request code.
     */
    public void updateNotification(String deviceId, boolean power, boolean controllerEnable, int mode) {
        String notiName;
        String notiStatus;

        int viewGenKey = Utility.getTvRemoteViewId(deviceId, mContext);

        // isUpdated is false only on the first post. Sound and vibration are muted only on later
        // updates.
        boolean isUpdated = true;
        if (viewGenKey == 0) {
            isUpdated = false;
            viewGenKey = Utility.setTvRemoteViewId(deviceId, mContext);
        }
        LLog.d(TAG,"updateNotification "+ viewGenKey);

        Device device = mSmartTvService.getDevice(deviceId);
        float webosVersion = 0f;
        if (device != null) {
            notiName = device.getNickName();
            Bundle extraInfo = device.getThingsDevice().getData();
            webosVersion = extraInfo.getFloat("web_os_version");
        } else {
            notiName = "";
        }

        Bundle ongoingBundle = new Bundle();
        ongoingBundle.putBoolean(ONGOING_NOTI_RANK_TOP, true);
        ongoingBundle.putBoolean(ONGOING_NOTI_SYSTEM_APP, true);
        Intent powerIntent = new Intent(mContext, OnGoingTVControllerReceiver.class);
        powerIntent.setPackage(mContext.getPackageName());
        powerIntent.setAction(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_POWER);
        powerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        powerIntent.putExtra("device_id", deviceId);
        // All five PendingIntents share viewGenKey as the request code but have different actions,
        // so they stay distinct. Using one shared action would make FLAG_UPDATE_CURRENT merge them
        // into one.
        PendingIntent powerPendingIntent = PendingIntent.getBroadcast(mContext, viewGenKey, powerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent chUpIntent = new Intent(mContext, OnGoingTVControllerReceiver.class);
        chUpIntent.setPackage(mContext.getPackageName());
        chUpIntent.setAction(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_CH_UP);
        chUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chUpIntent.putExtra("device_id", deviceId);
        PendingIntent chUpPendingIntent = PendingIntent.getBroadcast(mContext, viewGenKey, chUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent chDownIntent = new Intent(mContext, OnGoingTVControllerReceiver.class);
        chDownIntent.setPackage(mContext.getPackageName());
        chDownIntent.setAction(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_CH_DOWN);
        chDownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chDownIntent.putExtra("device_id", deviceId);
        PendingIntent chDownPendingIntent = PendingIntent.getBroadcast(mContext, viewGenKey, chDownIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent volUpIntent = new Intent(mContext, OnGoingTVControllerReceiver.class);
        volUpIntent.setPackage(mContext.getPackageName());
        volUpIntent.setAction(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_VOL_UP);
        volUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        volUpIntent.putExtra("device_id", deviceId);
        PendingIntent volUpPendingIntent = PendingIntent.getBroadcast(mContext, viewGenKey, volUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent volDownIntent = new Intent(mContext, OnGoingTVControllerReceiver.class);
        volDownIntent.setPackage(mContext.getPackageName());
        volDownIntent.setAction(OnGoingTVControllerService.ACTION_ONGOING_CONTROLLER_VOL_DOWN);
        volDownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        volDownIntent.putExtra("device_id", deviceId);
        PendingIntent volDownPendingIntent = PendingIntent.getBroadcast(mContext, viewGenKey, volDownIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        int layoutId = ResourceUtils.getResourceId(mContext, "plugin_notification_on_going_tv_controller", "layout");
        String packageName = mContext.getPackageName();
        RemoteViews notifyView = new RemoteViews(packageName, layoutId);

        int powerViewId = ResourceUtils.getResourceId(mContext, "tv_power_button", "id");
        int poweronImageId = ResourceUtils.getResourceId(mContext, "plugin_tv_btn_power_on", "drawable");
        int poweroffImageId = ResourceUtils.getResourceId(mContext, "plugin_tv_btn_power_off", "drawable");
        notifyView.setImageViewResource(powerViewId, power ? poweronImageId : poweroffImageId);
        notifyView.setOnClickPendingIntent(powerViewId, powerPendingIntent);
        // An off TV older than webOS 3.5 cannot be powered on from here, so the button is
        // disabled. Otherwise it is enabled when the TV is on or power control is allowed. For
        // example, off with 4.0 and enable true gives enabled; off with 3.0 gives disabled
        // whatever the setting.
        if (!power && webosVersion < 3.5f) {
            notifyView.setBoolean(powerViewId, "setEnabled", false);
        } else {
            notifyView.setBoolean(powerViewId, "setEnabled", power || controllerEnable);
        }

        int chUpBtnViewId = ResourceUtils.getResourceId(mContext, "channel_up_button", "id");
        int chImageViewId = ResourceUtils.getResourceId(mContext, "channel_image", "id");
        int chDownBtnViewId = ResourceUtils.getResourceId(mContext, "channel_down_button", "id");
        int volUpBtnViewId = ResourceUtils.getResourceId(mContext, "volume_up_button", "id");
        int volImageViewId = ResourceUtils.getResourceId(mContext, "volume_image", "id");
        int volDownBtnViewId = ResourceUtils.getResourceId(mContext, "volume_down_button", "id");
        if (power) {
            boolean volEnable = true;
            boolean chEnable = true;
            // TV view modes: 21703 full, 21702 line, 21701 zero, 21704 transition
            switch (mode) {
                case 21703:
                    notiStatus = mContext.getString(R.string.tv_aplus_fullview);
                    notifyView.setContentDescription(powerViewId, notiStatus);
                    break;
                case 21702:
                    notiStatus = mContext.getString(R.string.tv_aplus_lineview);
                    notifyView.setContentDescription(powerViewId, notiStatus);
                    chEnable = false;
                    break;
                case 21701:
                    notiStatus = mContext.getString(R.string.tv_aplus_zeroview);
                    notifyView.setContentDescription(powerViewId, notiStatus);
                    chEnable = false;
                    volEnable = false;
                    break;
                case 21704:
                    notiStatus = mContext.getString(R.string.tv_aplus_transition);
                    notifyView.setContentDescription(powerViewId, notiStatus);
                    chEnable = false;
                    volEnable = false;
                    break;
                default:
                    notiStatus = mContext.getString(R.string.tv_power_status_on);
                    notifyView.setContentDescription(powerViewId, mContext.getString(R.string.tv_power_button_status_on));
                    break;
            }
            notifyView.setBoolean(chUpBtnViewId, "setEnabled", chEnable);
            notifyView.setBoolean(chImageViewId, "setEnabled", chEnable);
            notifyView.setBoolean(chDownBtnViewId, "setEnabled", chEnable);

            notifyView.setBoolean(volUpBtnViewId, "setEnabled", volEnable);
            notifyView.setBoolean(volImageViewId, "setEnabled", volEnable);
            notifyView.setBoolean(volDownBtnViewId, "setEnabled", volEnable);

            notifyView.setOnClickPendingIntent(chUpBtnViewId, chUpPendingIntent);
            notifyView.setOnClickPendingIntent(chDownBtnViewId, chDownPendingIntent);
            notifyView.setOnClickPendingIntent(volUpBtnViewId, volUpPendingIntent);
            notifyView.setOnClickPendingIntent(volDownBtnViewId, volDownPendingIntent);
            // A TV that is on clears the disconnect flag, so a later power-off shows plain "off"
            // again.
            mDisconnectText = false;
        } else {
            notifyView.setBoolean(chUpBtnViewId, "setEnabled", false);
            notifyView.setBoolean(chImageViewId, "setEnabled", false);
            notifyView.setBoolean(chDownBtnViewId, "setEnabled", false);

            notifyView.setBoolean(volUpBtnViewId, "setEnabled", false);
            notifyView.setBoolean(volImageViewId, "setEnabled", false);
            notifyView.setBoolean(volDownBtnViewId, "setEnabled", false);

            // The disconnected text appears only after a failed power-on (reason 5, 3 or 18) while
            // control is allowed.
            if (controllerEnable && mDisconnectText) {
                notiStatus = mContext.getString(R.string.tv_card_disconnected);
            } else {
                notiStatus = mContext.getString(R.string.tv_power_status_off);
            }
            notifyView.setContentDescription(powerViewId, mContext.getString(R.string.tv_power_button_status_off));
        }
        notifyView.setTextViewText(ResourceUtils.getResourceId(mContext, "name_text", "id"), notiName);
        notifyView.setTextViewText(ResourceUtils.getResourceId(mContext, "status_text", "id"), notiStatus);

        notifyView.setContentDescription(volDownBtnViewId, mContext.getString(R.string.tv_accessibility_volume_down));
        notifyView.setContentDescription(volUpBtnViewId, mContext.getString(R.string.tv_accessibility_volume_up));
        notifyView.setContentDescription(chDownBtnViewId, mContext.getString(R.string.tv_channel_down));
        notifyView.setContentDescription(chUpBtnViewId, mContext.getString(R.string.tv_channel_up));

        int iconId = ResourceUtils.getResourceId(mContext, "ic_plugin_notification_solnolia_trans", "drawable");
        PackageManager pm = mContext.getPackageManager();
        CharSequence applicationLabel = mContext.getText(mContext.getApplicationInfo().labelRes).toString();
        NotificationCompat.Builder notificationBuilder;

        // getLaunchIntentForPackage can return null when the package has no launcher activity.
        Intent launchingActivityIntent =
                pm.getLaunchIntentForPackage(mContext.getPackageName());
        launchingActivityIntent.setAction(Intent.ACTION_MAIN);
        launchingActivityIntent.setPackage(mContext.getPackageName());
        launchingActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        launchingActivityIntent.putExtra(EXTRA_CONTROLLER_DEVICE_ID, deviceId);
        launchingActivityIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, getPackageName());
        launchingActivityIntent.putExtra(
                "com.misalor.nuts.extra.EXTRA_TARGET_ACTIVITY",
                TVRemoteActivity.class.getName());
        // The launch goes through the app's entry activity, which reads the target activity and
        // device id extras.
        launchingActivityIntent.putExtra("from_splash", true);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, viewGenKey,
                launchingActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(mContext, ON_GOING_NOTI_CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(mContext);
        }

        notificationBuilder.setContentIntent(contentIntent)
                .setTicker(mContext.getString(R.string.tv_stq_app_name))
                .setContentTitle(notiName)
                .setCustomBigContentView(notifyView)
                .setSmallIcon(iconId)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setGroup(ONGOING_NOTI_GROUP)
                .setGroupSummary(true)
                .addExtras(ongoingBundle);

        // Updates must not re-alert, while the first post keeps the channel's default alerting.
        if (isUpdated) {
            notificationBuilder.setSound(null)
                    .setVibrate(null);
        }

        // The receiver posts the notification. This service only builds it and passes the
        // foreground notification along.
        Intent notifyIntent = new Intent("com.misalor.nuts.action.ONGOING_CONTROLLER_NOTIFICATION");
        notifyIntent.setPackage(mContext.getPackageName());
        notifyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("notification_action", "notify");
        notifyIntent.putExtra("notification_id", viewGenKey);
        notifyIntent.putExtra("notification_count", mSmartTvService.getRegisteredSmartTVDevices().size());
        notifyIntent.putExtra("controller_notification", notificationBuilder.build());
        notifyIntent.putExtra("foreground_notification", mForegroundNotification);
        mContext.sendBroadcast(notifyIntent);
    }
}
