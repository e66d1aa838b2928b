package com.misalor.nuts.thingstv.smarttv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lge.lms.common.api.ApiClient;
import com.lge.lms.things.model.ThingsFeature;
import com.misalor.nuts.MainActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.TVNotiDao;
import com.misalor.nuts.database.entities.TVNoti;
import com.misalor.nuts.thingstv.bluetooth.BluetoothAdapterHelper;
import com.misalor.nuts.thingstv.utils.Utility;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.PreferenceUtils;

import java.util.Date;
import java.util.List;

public class OnGoingTVControllerService extends Service {
    private static final String logTag = OnGoingTVControllerService.class.getSimpleName();
    public static final String ACTION_ONGOING_CONTROLLER_UPDATE = "com.misalor.nuts.action.UPDATE";
    public static final String ACTION_ONGOING_CONTROLLER_CHECK_FOREGROUND = "com.misalor.nuts.action.CHECK_FOREGROUND";
    public static final String ACTION_ONGOING_CONTROLLER_POWER = "com.misalor.nuts.action.POWER";
    public static final String ACTION_ONGOING_CONTROLLER_CH_UP = "com.misalor.nuts.action.CHANNEL_UP";
    public static final String ACTION_ONGOING_CONTROLLER_CH_DOWN = "com.misalor.nuts.action.CHANNEL_DOWN";
    public static final String ACTION_ONGOING_CONTROLLER_VOL_UP = "com.lgcom.misalor.nuts.action._UP";
    public static final String ACTION_ONGOING_CONTROLLER_VOL_DOWN = "com.misalor.nuts.action.VOLUME_DOWN";
    public static final int ONGOING_NOTI_ID = 42;
    public static final String ONGOING_NOTI_RANK_TOP = "com.android.systemui.rankTop";
    public static final String ONGOING_NOTI_SYSTEM_APP = "com.android.systemui.add.system.app";

    private SmartTvServiceDelegate smartTvDelegate;
    private ServiceListenerCallback serviceListener;
    private static String groupKey = "com.misalor.nuts.group.TV";
    private static String channelId = "SMART_SOLNOLIA_ON_GOING_NOTI_CHANNEL";
    private Context context;
    private String action;
    private ThingsFeature.Power power;
    private DeviceFeature.ChannelUpDown channelUpDown;
    private DeviceFeature.VolumeUpDown volumeUpDown;
    private TVNotiDao tvNotiDao;
    private DeviceFeature.EnableValue powerEnableValue = null;
    private boolean silent = false;
    private boolean singleDevice = false;

    private NotificationCompat.Builder foregroundBuilder;
    private int foregroundState = -1;

    private Notification foregroundNotification;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(logTag, "onCreate");
        super.onCreate();
        context = Utility.getLocaleWrappedContext(getApplicationContext());
        buildForegroundNotification();
        tvNotiDao = AppDatabase.getInstance(getBaseContext()).tvNotiDao();
        smartTvDelegate = SmartTvServiceDelegate.getInstance(context);
        serviceListener = new ServiceListenerCallback() {
            @Override
            public void onConnected(ApiClient apiClient) {
                Log.e(logTag, "onConnected");
                refreshNotifications();
            }

            @Override
            public void onDisconnected(ApiClient apiClient) {
                Log.e(logTag, "onDisconnected");
                cancelAllNotifications();
            }

            @Override
            public void onDeviceUpdated(int serviceType, Device device) {
                Log.e(logTag, "onDeviceUpdated");
                String deviceId = device.getDeviceId();
                switch (serviceType) {
                    // Service type 3 is the only type this service handles; every other type is
                    // ignored.
                    case SmartTvServiceDelegate.TV_SERVICE_TYPE:
                        Integer counts = tvNotiDao.counts();
                        singleDevice = (counts != null && counts == 1) ? true : false;
                        // The notification is removed when the controller is disabled in the
                        // database or the device is no longer in connection state 1.
                        // ForegroundDeviceTask then decides whether the service should keep
                        // running at all.
                        if (!tvNotiDao.getTVControllerEnableByDeviceId(deviceId) || device.getConnectionState() != DeviceInfo.Device.CONNECTION_STATE_CONNECTED) {
                            cancelNotification(deviceId);
                        }
                        new ForegroundDeviceTask().execute();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onDeviceRemoved(int serviceType, String deviceId) {
                Log.e(logTag, "onDeviceRemoved");
                switch (serviceType) {
                    case SmartTvServiceDelegate.TV_SERVICE_TYPE:
                        Integer counts = tvNotiDao.counts();
                        singleDevice = (counts != null && counts == 1) ? true : false;
                        new ForegroundDeviceTask().execute();
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onDeviceFeatureUpdated(int serviceType, String deviceId, DeviceFeature.Feature feature) {
                Log.d(logTag, "onDeviceFeatureUpdated serviceType:" + serviceType + ", thingsDevice: " + deviceId);
                Device tvDevice = smartTvDelegate.getDevice(deviceId);
                switch (serviceType) {
                    case SmartTvServiceDelegate.TV_SERVICE_TYPE:
                        // getDevice returns the delegate's current copy. The id check guards
                        // against a lookup that returns a different device.
                        if (tvDevice != null && tvDevice.getDeviceId().equals(deviceId)) {

                            List<TVNoti> tvNotis = tvNotiDao.getAll();
                            boolean controllerEnabled = false;
                            if (tvNotis != null) {
                                singleDevice = (tvNotis.size() == 1) ? true : false;
                            }
                            if (tvNotis != null && !tvNotis.isEmpty()) {
                                for (TVNoti noti : tvNotis) {
                                    // Only the first row matching the device id is used. With no
                                    // row, the controller counts as disabled and the notification
                                    // is cancelled.
                                    if (noti.deviceId.equals(deviceId)) {
                                        controllerEnabled = noti.controllerEnable;
                                        break;
                                    }
                                }
                            }

                            if (controllerEnabled && tvDevice.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED) {
                                boolean enable = false;
                                ThingsFeature.EnableFeature enableFeature = null;
                                ThingsFeature.Power power = null;
                                boolean isPowerOn = false;
                                // Only Power or EnableFeature changes redraw the notification.
                                // Other feature updates on an enabled, connected TV leave it
                                // unchanged.
                                if (feature.getThingsFeature() instanceof ThingsFeature.Power || feature.getThingsFeature() instanceof ThingsFeature.EnableFeature) {
                                    for (DeviceFeature.Feature<?> feature1 : tvDevice.getFeatures()) {
                                        if (feature1.getThingsFeature() instanceof ThingsFeature.Power) {
                                            power = (ThingsFeature.Power) feature1.getThingsFeature();
                                            // The power value 1 means on; any other value is shown
                                            // as off.
                                            isPowerOn = (power.getValue().getValue() == 1) ? true : false;
                                        } else if (feature1.getThingsFeature() instanceof ThingsFeature.EnableFeature) {
                                            enableFeature = (ThingsFeature.EnableFeature) feature1.getThingsFeature();
                                        }
                                    }

                                    if (enableFeature != null && power != null) {
                                        // The enable flag for power is the EnableValue whose
                                        // feature id equals the Power feature's id. With no such
                                        // entry, power-on stays disabled.
                                        for (ThingsFeature.EnableValue value: enableFeature.getAvailableValues()){
                                            if(value.getFeatureId().equals(power.getId())){
                                                enable = value.isEnable();
                                                break;
                                            }
                                        }
                                    }
                                    updateNotification(deviceId, isPowerOn, enable);
                                }
                            } else {
                                cancelNotification(deviceId);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onControllerSettingChanged() {
                Log.d(logTag, "onControllerSettingChanged");
                refreshNotifications();
            }

            @Override
            public void onLoginStatusChanged(boolean loginStatus) {
                Log.d(logTag, "onLoginStatusChanged login = " + loginStatus);
                if (loginStatus) {
                    refreshNotifications();
                } else {
                    cancelAllNotifications();
                }
            }

            // Strings are resolved through the locale-wrapped context. The context and the
            // foreground notification are rebuilt before refreshing, so new notifications pick up
            // the new language.
            @Override
            public void onLanguageChanged() {
                Log.d(logTag, "onLanguageChanged");
                context = Utility.getLocaleWrappedContext(getApplicationContext());
                buildForegroundNotification();
                refreshNotifications();
            }
        };
        // On API 26 and later, notifications need a channel before they are posted. The channel is
        // created here with lights, vibration and badge off, ahead of startForeground.
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, context.getString(R.string.CP_CONTROLLER_SETTINGS_W), NotificationManager.IMPORTANCE_DEFAULT);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        // startForeground is called during onCreate with the generic notification, so the service
        // is in the foreground before any device data has arrived.
        startForeground(ONGOING_NOTI_ID, foregroundNotification);
        // Client status 2 or 3 means a connection already exists or is in progress, so
        // connectService is skipped.
        int availableServiceCount = smartTvDelegate.getClientStatus();
        if(availableServiceCount != 3 &&
                   availableServiceCount != 2) {
            smartTvDelegate.connectService(InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().language(), InjectorUtils.getConfigurationRepository(context).getAppConfigurationOrDefault().country());
        }
        // The listener is registered after the connect request. Callbacks then drive all
        // notification updates.
        smartTvDelegate.registerServiceListenerCallback(serviceListener);
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();
        // The listener is unregistered and dropped, so the delegate does not keep calling into a
        // destroyed service.
        smartTvDelegate.removeServiceListenerCallback(serviceListener);
        serviceListener = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(logTag, "onTaskRemoved");

        // When the app task is swiped away, the service reconnects if needed and registers the
        // listener again.
        int clientStatus = smartTvDelegate.getClientStatus();
        if(clientStatus != 3 && clientStatus != 2) {
            smartTvDelegate.connectService(smartTvDelegate.getAccountLanguage(), smartTvDelegate.getAccountCountry());
            smartTvDelegate.registerServiceListenerCallback(serviceListener);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means the system restarted a sticky service with no pending command.
        // Nothing is dispatched, and the service asks not to be restarted again.
        if (intent != null) {
            // CHECK_FOREGROUND rebuilds every notification when the service is connected. Without
            // a connection there is nothing to show, so the service stops itself.
            if (ACTION_ONGOING_CONTROLLER_CHECK_FOREGROUND.equals(intent.getStringExtra("action"))) {
                silent = false;
                if (smartTvDelegate.isConnected()) {
                    refreshNotifications();
                } else {
                    stopForeground(true);
                    stopSelf();
                }
            } else {
                // Only explicit UPDATE requests may alert. Button presses (power, channel, volume)
                // redraw silently.
                if (!ACTION_ONGOING_CONTROLLER_UPDATE.equals(intent.getStringExtra("action"))) {
                    silent = true;
                } else {
                    silent = false;
                }
                // The row count is a database read, so it runs on a background thread. It may
                // finish after dispatchAction has already used the old flag.
                AsyncTask.execute(() -> updateSingleDeviceFlag());
                String deviceId = intent.getStringExtra("device_id");
                // The action is stored in a field before dispatchAction, which reads it from there
                // and not from a parameter.
                action = intent.getStringExtra("action");
                Device tvDevice = smartTvDelegate.getDevice(deviceId);
                Log.d(logTag, "tvDevice is " + ((tvDevice == null ? "null" : "not null, " + tvDevice.getDeviceId())));
                dispatchAction(tvDevice, deviceId);
            }
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
        }
    }

    private void updateSingleDeviceFlag() {
        Integer counts = tvNotiDao.counts();
        singleDevice = (counts != null && counts == 1) ? true : false;
    }

    private void dispatchAction(Device tvDevice, String deviceId) {
        if (tvDevice != null) {
            if (action.equals(ACTION_ONGOING_CONTROLLER_POWER)) {
                // power and powerEnableValue are fields, so a value found on an earlier call stays
                // in place if this device does not report one. An enable feature is matched only
                // if it comes after the Power feature in the list, because power must already be
                // set.
                for (DeviceFeature.Feature<?> feature : tvDevice.getFeatures()) {
                    if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                        Log.d(logTag, "Power feature");
                        power = (ThingsFeature.Power) feature.getThingsFeature();
                    } else if (feature instanceof DeviceFeature.EnableFeature) {
                        DeviceFeature.EnableFeature enableFeature = (DeviceFeature.EnableFeature) feature;
                        if (power != null) {
                            for (DeviceFeature.EnableValue value : enableFeature.getAvailableValues()) {
                                if (value.getFeatureId().equals(power.getId())) {
                                    Log.d(logTag, "power enable feature");
                                    powerEnableValue = value;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Power value 0 is treated as off, and turning on is attempted only when the
                // enable value for the power feature allows it. Power-on is sent only when
                // Bluetooth is enabled; otherwise the user gets a network guidance toast.
                if (powerEnableValue != null && powerEnableValue.isEnable() && power != null && power.getValue().getValue() == 0) {
                    if (BluetoothAdapterHelper.isBluetoothEnable()) {
                        try {
                            Log.d(logTag, "power off");
                            // A clone is sent so that the cached power feature, which the
                            // notification reads, keeps its reported state until the device sends
                            // an update.
                            ThingsFeature.Power cp = power.clone();
                            cp.setValue(ThingsFeature.PowerValue.ON);
                            smartTvDelegate.control(deviceId, cp, new ThingsResultCallback() {
                                @Override
                                public void onThingsResult(boolean isSuccess, int errorCode) {
                                    Log.d(logTag, "TV On : " + isSuccess + ", reason: " + errorCode);
                                    if (errorCode == 5) {
                                        Toast.makeText(context, R.string.tv_device_not_found_when_power_on, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            Toast.makeText(context, R.string.waiting_until_power_on, Toast.LENGTH_SHORT).show();
                        } catch (CloneNotSupportedException e) {
                            Log.e(logTag, "CloneNotSupportedException");
                        }
                    } else {
                        Toast.makeText(context, R.string.tv_network_toast_guide, Toast.LENGTH_SHORT).show();
                    }
                } else if (power != null && power.getValue().getValue() == 1) {
                    try {
                        Log.d(logTag, "power on");
                        ThingsFeature.Power cp = power.clone();
                        cp.setValue(ThingsFeature.PowerValue.OFF);
                        smartTvDelegate.control(deviceId, cp, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean isSuccess, int errorCode) {
                                Log.d(logTag, "TV Off : " + isSuccess + ", reason: " + errorCode);
                                if (errorCode == 5) {
                                    Toast.makeText(context, R.string.tv_device_not_found_when_power_on, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } catch (CloneNotSupportedException e) {
                        Log.e(logTag, "CloneNotSupportedException");
                    }
                }
            } else if (action.equals(ACTION_ONGOING_CONTROLLER_CH_UP) || action.equals(ACTION_ONGOING_CONTROLLER_CH_DOWN)) {
                // The last ChannelUpDown in the list wins. If none is found, the field keeps the
                // value from a previous call.
                for (DeviceFeature.Feature<?> feature : tvDevice.getFeatures()) {
                    if (feature instanceof DeviceFeature.ChannelUpDown) {
                        channelUpDown = (DeviceFeature.ChannelUpDown) feature;
                    }
                }
                if (channelUpDown != null) {
                    try {
                        // The value is changed on a clone, so the cached feature is left as it
                        // was. The direction depends only on the action string.
                        DeviceFeature.ChannelUpDown ch = (DeviceFeature.ChannelUpDown) channelUpDown.clone();
                        DeviceFeature.UpDownValue value = ch.getValue();
                        if (action.equals(ACTION_ONGOING_CONTROLLER_CH_UP)) {
                            value.setUp();
                        } else {
                            value.setDown();
                        }
                        smartTvDelegate.control(deviceId, ch, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean isSuccess, int errorCode) {
                                Log.d(logTag, "Channel Up control result: " + isSuccess +", reason: " + errorCode);
                            }
                        });
                    } catch (CloneNotSupportedException e) {
                        Log.e(logTag, "CloneNotSupportedException");
                    }
                }
            } else if (action.equals(ACTION_ONGOING_CONTROLLER_VOL_UP) || action.equals(ACTION_ONGOING_CONTROLLER_VOL_DOWN)) {
                // This follows the same lookup-and-clone rule as channel control, applied to
                // VolumeUpDown.
                for (DeviceFeature.Feature<?> feature : tvDevice.getFeatures()) {
                    if (feature instanceof DeviceFeature.VolumeUpDown) {
                        volumeUpDown = (DeviceFeature.VolumeUpDown) feature;
                    }
                }
                if (volumeUpDown != null) {
                    try {
                        DeviceFeature.VolumeUpDown vol = (DeviceFeature.VolumeUpDown) volumeUpDown.clone();
                        DeviceFeature.UpDownValue value = vol.getValue();
                        if (action.equals(ACTION_ONGOING_CONTROLLER_VOL_UP)) {
                            value.setUp();
                        } else {
                            value.setDown();
                        }
                        smartTvDelegate.control(deviceId, vol, new ThingsResultCallback() {
                            @Override
                            public void onThingsResult(boolean isSuccess, int errorCode) {
                                Log.d(logTag, "Volume Down Control result: " + isSuccess + ", reason: " + errorCode);
                            }
                        });
                    } catch (CloneNotSupportedException e) {
                        Log.e(logTag, "CloneNotSupportedException");
                    }
                }
            } else if (action.equals(ACTION_ONGOING_CONTROLLER_UPDATE)) {
                try {
                    // The controller-enabled flag comes from the database, so it is read off the
                    // main thread. The notification is then updated on the main thread in
                    // onPostExecute.
                    new ControllerEnableTask().execute(tvDevice, deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns a stable notification id per device, kept in preferences under the device id. 0
     * means none has been stored yet, so a new id is made the first time and reused after that.
     * The same id is the request code for every PendingIntent of that device.
     */
    public int getOnGoingNotifiactionId(String deviceId){
        PreferenceUtils preference = new PreferenceUtils(context);
        int notifiactionId = preference.getData(deviceId, 0);
        if(notifiactionId==0){
            // Milliseconds modulo Integer.MAX_VALUE gives a value in 0..2147483646 that fits an
            // int. For example, 1_500_000_000_000 % 2_147_483_647 = 1_100_000_000 + ... reduced
            // into range. An exact multiple of MAX_VALUE gives 0, which would be treated as "no
            // id" on the next lookup.
            notifiactionId = (int) (new Date().getTime()%Integer.MAX_VALUE);
            preference.putData(deviceId, notifiactionId);
        }
        return notifiactionId;
    }

    public void updateNotification(String deviceId, boolean isPowerOn, boolean isPowerEnable) {
        int notifiactionId = getOnGoingNotifiactionId(deviceId);
        String deviceName = smartTvDelegate.getDevice(deviceId).getNickName();

        Bundle bundle = new Bundle();
        // These extras are extra keys for the system UI, which it reads to rank the notification.
        // They are passed through unchanged.
        bundle.putBoolean(ONGOING_NOTI_RANK_TOP, true);
        bundle.putBoolean(ONGOING_NOTI_SYSTEM_APP, true);

        Intent powerOnIntent = new Intent(context, OnGoingTVControllerReceiver.class);
        powerOnIntent.setAction(ACTION_ONGOING_CONTROLLER_POWER);
        powerOnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        powerOnIntent.putExtra("device_id", deviceId);
        // All five broadcast PendingIntents share one request code. They stay distinct because
        // their actions differ, and Intent matching compares the action. FLAG_UPDATE_CURRENT
        // refreshes the device_id extra on reuse.
        PendingIntent powerPendingIntent = PendingIntent.getBroadcast(context, notifiactionId, powerOnIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent chUpIntent = new Intent(context, OnGoingTVControllerReceiver.class);
        chUpIntent.setAction(ACTION_ONGOING_CONTROLLER_CH_UP);
        chUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chUpIntent.putExtra("device_id", deviceId);
        PendingIntent chUpPendingIntent = PendingIntent.getBroadcast(context, notifiactionId, chUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent chDownIntent = new Intent(context, OnGoingTVControllerReceiver.class);
        chDownIntent.setAction(ACTION_ONGOING_CONTROLLER_CH_DOWN);
        chDownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        chDownIntent.putExtra("device_id", deviceId);
        PendingIntent chDownPendingIntent = PendingIntent.getBroadcast(context, notifiactionId, chDownIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent volUpIntent = new Intent(context, OnGoingTVControllerReceiver.class);
        volUpIntent.setAction(ACTION_ONGOING_CONTROLLER_VOL_UP);
        volUpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        volUpIntent.putExtra("device_id", deviceId);
        PendingIntent volUpPendingIntent = PendingIntent.getBroadcast(context, notifiactionId, volUpIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent volDownIntent = new Intent(context, OnGoingTVControllerReceiver.class);
        volDownIntent.setAction(ACTION_ONGOING_CONTROLLER_VOL_DOWN);
        volDownIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        volDownIntent.putExtra("device_id", deviceId);
        PendingIntent volDownPendingIntent = PendingIntent.getBroadcast(context, notifiactionId, volDownIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String packageName = context.getPackageName();

        RemoteViews remoteViews = new RemoteViews(packageName, R.layout.notification_on_going_tv_controller);
        remoteViews.setImageViewResource(R.id.power_button, isPowerOn ? R.drawable.btn_power_on : R.drawable.btn_power_off);
        remoteViews.setOnClickPendingIntent(R.id.power_button, powerPendingIntent);
        // The power button stays usable while the TV is on, so it can be turned off. While the TV
        // is off, the button is enabled only if the TV reports that power-on is currently allowed.
        remoteViews.setBoolean(R.id.power_button, "setEnabled", isPowerOn || isPowerEnable);
        // The content description names the action the button will perform, which is the opposite
        // of the current power state.
        remoteViews.setContentDescription(R.id.power_button, isPowerOn ? context.getString(R.string.tv_power_button_status_off) : context.getString(R.string.tv_power_button_status_on));
        // Channel and volume get click intents only while the TV is on. In the off branch they are
        // disabled and no handlers are attached.
        if (isPowerOn) {
            remoteViews.setBoolean(R.id.channel_up_button, "setEnabled", true);
            remoteViews.setBoolean(R.id.channel_image, "setEnabled", true);
            remoteViews.setBoolean(R.id.channel_down_button, "setEnabled", true);

            remoteViews.setBoolean(R.id.volume_up_button, "setEnabled", true);
            remoteViews.setBoolean(R.id.volume_image, "setEnabled", true);
            remoteViews.setBoolean(R.id.volume_down_button, "setEnabled", true);
            remoteViews.setOnClickPendingIntent(R.id.channel_up_button, chUpPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.channel_down_button, chDownPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.volume_up_button, volUpPendingIntent);
            remoteViews.setOnClickPendingIntent(R.id.volume_down_button, volDownPendingIntent);
        } else {
            remoteViews.setBoolean(R.id.channel_up_button, "setEnabled", false);
            remoteViews.setBoolean(R.id.channel_image, "setEnabled", false);
            remoteViews.setBoolean(R.id.channel_down_button, "setEnabled", false);

            remoteViews.setBoolean(R.id.volume_up_button, "setEnabled", false);
            remoteViews.setBoolean(R.id.volume_image, "setEnabled", false);
            remoteViews.setBoolean(R.id.volume_down_button, "setEnabled", false);
        }
        remoteViews.setTextViewText(R.id.name_text, deviceName);
        remoteViews.setTextViewText(R.id.status_text, isPowerOn ? context.getResources().getString(R.string.tv_power_status_on) : context.getResources().getString(R.string.tv_power_status_off));

        Intent intent = new Intent().setClassName(context, MainActivity.class.getName())
                .setFlags(268697600);
        intent.setPackage(packageName + ".ui.tv");
        intent.putExtra("com.lge.iuc.extra.EXTRA_CONTROLLER_DEVICE_ID", deviceId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifiactionId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId).setContentIntent(pendingIntent)
                .setTicker(context.getString(R.string.stq_app_name))
                .setContentTitle(deviceName)
                .setCustomBigContentView(remoteViews)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans_small)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setGroup(groupKey)
                .setGroupSummary(true)
                .addExtras(bundle);

        // Silent updates clear sound and vibration on this builder. setOnlyAlertOnce also keeps
        // repeated updates to the same id from alerting again.
        if (silent) {
            mBuilder.setSound(null);
            mBuilder.setVibrate(null);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // singleDevice chooses between the per-device id in state 0 and the shared foreground id
        // in state 1. It is rewritten from the row count by several callbacks and background
        // tasks, so it reflects the most recent count taken.
        if (!singleDevice) {
            postNotification(notifiactionId, mBuilder.build(), 0);
        } else {
            postNotification(ONGOING_NOTI_ID, mBuilder.build(), 1);
        }
    }

    /**
     * Builds the generic foreground notification with no sound or vibration. It is rebuilt on
     * language change so its title follows the new locale.
     */
    public void buildForegroundNotification() {
        Intent intent = new Intent().setClassName(context, MainActivity.class.getName())
                .setFlags(268697600);
        intent.setPackage(context.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        foregroundBuilder = new NotificationCompat.Builder(context, channelId).setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans_small)
                .setContentTitle(context.getResources().getString(R.string.ongoing_foreground_text))
                .setSound(null)
                .setVibrate(null);
        foregroundNotification = foregroundBuilder.build();
    }

    /**
     * The id is looked up through preferences, so cancelling a device that never had one creates
     * and stores a new id.
     */
    public void cancelNotification(String deviceId) {
        Log.e(logTag, "cancelNotification deviceId " + deviceId);
        int notifiactionId = getOnGoingNotifiactionId(deviceId);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notifiactionId);
    }

    /**
     * Each type-3 registered device's notification is cancelled by its stored id, and then the
     * service leaves the foreground and stops.
     */
    public void cancelAllNotifications() {
        Log.e(logTag, "cancelAllNotification");
        List<Device> registeredDevices = smartTvDelegate.getRegisteredDevices();
        if (!registeredDevices.isEmpty()) {
            for (Device element : registeredDevices) {
                if (element.getDeviceType() == 3) {
                    cancelNotification(element.getDeviceId());
                }
            }
        }
        stopForeground(true);
        stopSelf();
    }

    /**
     * State 0 posts a per-device notification beside the generic foreground notification; state 1
     * makes the given notification itself the foreground one. The last state used is kept in
     * foregroundState so the next call can tell which shape is on screen.
     */
    private void postNotification(int id, Notification notificatin, int state){
        switch (state) {
            case 0:
                // Moving from single-device mode (the TV notification held as the foreground
                // notification) back to per-device ids cannot be done in place, so the whole set
                // is reloaded instead. The reload runs as a task, and this call is not posted by
                // itself.
                if (foregroundState == 1) {
                    refreshNotifications();
                } else {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(id, notificatin);
                    // After the per-device notification is posted, the service goes back to
                    // holding the generic foreground notification, so it stays in the foreground
                    // even when more than one TV notification is shown.
                    startForeground(ONGOING_NOTI_ID, foregroundNotification);
                }
                break;
            case 1:
                // With exactly one enabled TV, its controller notification is the foreground
                // notification under ONGOING_NOTI_ID, so only one entry appears in the shade.
                startForeground(id, notificatin);
                break;
        }
        // This is recorded after posting, including the state 0 branch that only triggers a
        // refresh. That refresh will then see state 0 and post directly.
        foregroundState = state;
    }

    /**
     * Enabled, connected TVs are redrawn, and all others are cancelled. If none is shown, there is
     * no reason to stay in the foreground, so the service stops.
     */
    private void updateForegroundStatus(List<TVNoti> tvnotis) {
        Log.d(logTag, "updateOnGoingTVControllerStatus");
        int notificationCount = 0;
        if (tvnotis != null) {
            // singleDevice counts every row, including disabled ones, so it can be true even when
            // the only row is not shown.
            singleDevice = (tvnotis.size() == 1) ? true : false;
        }
        if (tvnotis != null && !tvnotis.isEmpty()) {
            for (TVNoti tvNoti : tvnotis) {
                Device tvDevice = smartTvDelegate.getDevice(tvNoti.deviceId);
                Log.w(logTag, "noti.controllerEnable " + tvNoti.controllerEnable + ", tvDevice != null "
                        + ((tvDevice != null) ? ("true, tvDevice.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED " + (tvDevice.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED)) : "false"));
                if (tvNoti.controllerEnable && tvDevice != null && tvDevice.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED) {
                    boolean enable = false;
                    ThingsFeature.EnableFeature enableFeature = null;
                    ThingsFeature.Power power = null;
                    boolean isPowerOn = false;
                    for (DeviceFeature.Feature<?> feature : tvDevice.getFeatures()) {
                        if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                            power = (ThingsFeature.Power) feature.getThingsFeature();
                            isPowerOn = (power.getValue().getValue() == 1) ? true : false;
                        } else if (feature.getThingsFeature() instanceof ThingsFeature.EnableFeature) {
                            enableFeature = (ThingsFeature.EnableFeature) feature.getThingsFeature();
                        }
                    }
                    if (enableFeature != null && power != null) {
                        for (ThingsFeature.EnableValue value: enableFeature.getAvailableValues()){
                            if(value.getFeatureId().equals(power.getId())){
                                enable = value.isEnable();
                                break;
                            }
                        }
                    }

                    updateNotification(tvNoti.deviceId, isPowerOn, enable);
                    notificationCount++;
                } else {
                    cancelNotification(tvNoti.deviceId);
                }
            }
        }
        if (notificationCount == 0) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Arguments are the Device followed by the device id, in that order. The database read runs in
     * the background and the UI update on the main thread.
     */
    private class ControllerEnableTask extends AsyncTask<Object, Void, Boolean> {

        Device tvDevice;
        String deviceId;

        @Override
        protected Boolean doInBackground(Object... objects) {
            tvDevice = (Device) objects[0];
            deviceId = (String) objects[1];
            return tvNotiDao.getTVControllerEnableByDeviceId(deviceId);
        }

        @Override
        protected void onPostExecute(Boolean enabled) {

            // The Boolean is unboxed here. The device's connection state must be 1 for the
            // notification to be shown.
            if (enabled && tvDevice.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED) {
                boolean enable = false;
                ThingsFeature.EnableFeature enableFeature = null;
                ThingsFeature.Power power = null;
                boolean isPowerOn = false;
                for (DeviceFeature.Feature<?> feature : tvDevice.getFeatures()) {
                    if (feature.getThingsFeature() instanceof ThingsFeature.Power) {
                        Log.d(logTag, "Power feature");
                        power = (ThingsFeature.Power) feature.getThingsFeature();
                        isPowerOn = (power.getValue().getValue() == 1) ? true : false;
                    } else if (feature.getThingsFeature() instanceof ThingsFeature.EnableFeature) {
                        enableFeature = (ThingsFeature.EnableFeature) feature.getThingsFeature();
                    }
                }
                if (enableFeature != null && power != null) {
                    for (ThingsFeature.EnableValue value: enableFeature.getAvailableValues()){
                        if(value.getFeatureId().equals(power.getId())){
                            enable = value.isEnable();
                            break;
                        }
                    }
                }
                updateNotification(deviceId, isPowerOn, enable);
            } else {
                cancelNotification(deviceId);
            }
        }
    }

    /**
     * A load of every row and a redraw run as an AsyncTask. Exceptions thrown while starting it
     * are logged, not rethrown.
     */
    private void refreshNotifications() {
        try {
            new TvNotiLoadTask().execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The service keeps running while at least one TV is connected. In single-device mode, that
     * TV's per-device notification is cancelled and everything is reloaded, so it moves to the
     * foreground id.
     */
    private class ForegroundDeviceTask extends AsyncTask<Void, Void, List<Device>> {

        @Override
        protected List<Device> doInBackground(Void... voids) {
            return smartTvDelegate.getDevices();
        }

        @Override
        protected void onPostExecute(List<Device> tvDevices) {
            if(tvDevices != null && !tvDevices.isEmpty()) {
                Log.d(logTag, "foreground task, tvNoties size " + tvDevices.size());
                for (Device device : tvDevices) {
                    if (device.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED) {
                        if (singleDevice) {
                            cancelNotification(device.getDeviceId());
                            refreshNotifications();
                        }
                        // Only the first connected TV is checked before returning.
                        return;
                    }
                }
                stopForeground(true);
                stopSelf();
            } else {
                stopForeground(true);
                stopSelf();
            }
        }
    }

    private class TvNotiLoadTask extends AsyncTask<Void, Void, List<TVNoti>> {

        @Override
        protected List<TVNoti> doInBackground(Void... voids) {
            // The row count is taken in the background, so the flag is set before
            // updateForegroundStatus posts anything.
            List<TVNoti> tvNoties = tvNotiDao.getAll();
            singleDevice = (tvNoties.size() == 1) ? true : false;
            return tvNoties;
        }

        @Override
        protected void onPostExecute(List<TVNoti> tvNoties) {
            if (tvNoties != null) {
                updateForegroundStatus(tvNoties);
            } else {
                stopForeground(true);
                stopSelf();
            }
        }
    }
}
