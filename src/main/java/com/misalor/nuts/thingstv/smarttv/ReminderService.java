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
import android.os.IBinder;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.misalor.nuts.MainActivity;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.database.entities.TVReminderType;
import com.misalor.nuts.thingstv.utils.Utility;

/**
 * Started with the reminder's extras; looks up the stored TV reminder off the main thread, posts a
 * heads-up notification for it, then stops itself.
 */
public class ReminderService extends Service {

    private static final String TAG = ReminderService.class.getSimpleName();
    private static final String HEAD_UP_CHANNEL_ID = "SMART_SOLNOLIA_HEAD_UP_NOTI_CHANNEL";

    private Context context;

    private SmartTvServiceDelegate smartTvServiceDelegate;
    private ReminderDao reminderDao;
    private String deviceId;
    private String detailChannelId;
    private String programId;
    private String programTitle;
    private boolean reminderOnTime;
    private TVReminderType reminderType;
    private int requestCode;

    private Device device;

    @Override
    public void onCreate() {
        super.onCreate();

        // The locale-wrapped context is used for every string lookup, so notification text follows
        // the app's chosen language rather than the system one.
        context = Utility.getLocaleWrappedContext(getApplicationContext());
        smartTvServiceDelegate = SmartTvServiceDelegate.getInstance(context);
        reminderDao = AppDatabase.getInstance(context).reminderDao();
        // On API 26 and later a notification needs its channel: the heads-up channel that
        // showNotification posts to is created here, by the service that posts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(HEAD_UP_CHANNEL_ID,
                    context.getString(R.string.tv_setting_noti_reminder), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is possible on redelivery; then nothing is read and no task runs, so the
        // service is not stopped here.
        if(intent != null) {
            deviceId = intent.getStringExtra("device_id");
            detailChannelId = intent.getStringExtra("detail_channel_id");
            programId = intent.getStringExtra("program_id");
            programTitle = intent.getStringExtra("program_title");
            reminderOnTime = intent.getBooleanExtra("reminder_on_time", false);

            Log.d(TAG, "DeviceId: " + intent.getStringExtra("device_id") + ", ChannelNo: " + intent.getStringExtra("detail_channel_no"));

            // May be null for an unknown id; showNotification then returns without posting
            // anything.
            device = smartTvServiceDelegate.getDevice(deviceId);

            // Database access must stay off the main thread; the notification is built in
            // onPostExecute once requestCode and reminderType are set.
            new ReminderAsyncTask().execute();
        }

        // Not restarted if killed: a lost reminder is not retried by this service.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void showNotification() {
        if(device == null) {
            return;
        }

        // The stored reminder's request code doubles as the notification id and the PendingIntent
        // request code, so each reminder replaces only its own notification. If no reminder row
        // was found it keeps its previous value, 0 on a fresh instance.
        int id = requestCode;
        // Define Full Screen Intent
        String packageName = context.getPackageName();
        Intent intent = new Intent().setClassName(context, MainActivity.class.getName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        intent.setPackage(packageName+".thingstv.epg");

        intent.putExtra("com.lge.iuc.extra.EXTRA_EPG_DEVICE_ID", deviceId);

        // FLAG_UPDATE_CURRENT with the same request code refreshes the extras of an earlier
        // PendingIntent instead of creating a second one.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Define Full View Intent
        boolean isConnected = deviceId != null && device.getConnectionState() == DeviceInfo.Device.CONNECTION_STATE_CONNECTED;

        Log.d(TAG, "isConnected: " + isConnected + ", mIsOnTime: " + reminderOnTime);

        Intent detailIntent = new Intent()
                .setClassName(context, MainActivity.class.getName());
        detailIntent.setPackage(packageName+".thingstv.epg");
        detailIntent.putExtra("com.lge.iuc.extra.EXTRA_EPG_DEVICE_ID", deviceId);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        PendingIntent fullViewIntent = PendingIntent.getActivity(this, id, detailIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The on-time text is used when the reminder fires at the start time; otherwise the
        // five-minute-ahead text is shown.
        String description = (reminderOnTime) ? context.getResources().getString(R.string.reminder_description_on_time, programTitle) :
                context.getResources().getString(R.string.reminder_description_five_min, programTitle);

        // Posted to the heads-up channel that onCreate creates.
        NotificationCompat.Builder builderForShowing = new NotificationCompat.Builder(context, HEAD_UP_CHANNEL_ID)
                .setFullScreenIntent(fullScreenIntent, true)
                .setTicker(context.getString(R.string.stq_app_name))
                .setContentTitle(device.getNickNameOrName())
                .setContentText(description)
                .setContentIntent(fullViewIntent)
                .setSmallIcon(R.drawable.tv_ic_notification_solnolia_trans_small)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setGroup("SmartSolnoLia Reminder")
                .setCategory(NotificationCompat.CATEGORY_EMAIL);

        Intent channelChangeIntent = new Intent(context, ChannelBroadCastReceiver.class);
        channelChangeIntent.setAction("com.misalor.nuts.action.CHANNEL_CHANGE");
        channelChangeIntent.putExtra("device_id", deviceId);
        channelChangeIntent.putExtra("detail_channel_id", detailChannelId);

        // Shares requestCode with the activity intents; PendingIntents of different kinds do not
        // collide because they target different components.
        PendingIntent channelChangePendingIntent = PendingIntent.getBroadcast(this, requestCode, channelChangeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The "go to channel" button is offered only for notify-only reminders on a connected TV;
        // reminderType is null when no reminder row exists, so the button is left out.
        if(reminderType == TVReminderType.NOTI_ONLY && isConnected) {
            builderForShowing.addAction(0, context.getResources().getString(R.string.reminder_go_channel), channelChangePendingIntent);
        }

        Notification notification = builderForShowing.build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification);
    }


    /**
     * Runs the lookup on a background thread and hands back to the main thread; it writes service
     * fields read later in showNotification.
     */
    public class ReminderAsyncTask extends AsyncTask<Void, Void, Void> {
        private final String taskDeviceId = deviceId;
        private final String taskDetailChannelId = detailChannelId;
        private final String taskProgramId = programId;
        private final String taskProgramTitle = programTitle;
        private final boolean taskReminderOnTime = reminderOnTime;
        private final Device taskDevice = device;
        private int taskRequestCode = requestCode;
        private TVReminderType taskReminderType = reminderType;

        @Override
        protected Void doInBackground(Void... voids) {
            TVReminder tvReminder = reminderDao.getTVReminderByDeviceId(taskDeviceId, taskProgramId);
            if(tvReminder != null) {
                taskRequestCode = tvReminder.requestCode;
                Log.d(TAG, "requestCode: " + taskRequestCode + ", Channel: " + tvReminder.channelNo);
                // Any stored type other than the NOTI_ONLY value is treated as AUTO_CHANGE.
                if(tvReminder.type == TVReminderType.NOTI_ONLY.getValue()) {
                    taskReminderType = TVReminderType.NOTI_ONLY;
                } else {
                    taskReminderType = TVReminderType.AUTO_CHANGE;
                }

                // Only the on-time firing removes the row; the earlier five-minute firing keeps it
                // so the on-time firing can still find it.
                if(taskReminderOnTime) {
                    reminderDao.delete(tvReminder);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            deviceId = taskDeviceId;
            detailChannelId = taskDetailChannelId;
            programId = taskProgramId;
            programTitle = taskProgramTitle;
            reminderOnTime = taskReminderOnTime;
            device = taskDevice;
            requestCode = taskRequestCode;
            reminderType = taskReminderType;
            showNotification();
            Log.d(TAG, "remnderType: " + reminderType+ "isOnTime: " + reminderOnTime);
            // Stops the service whether or not a notification was shown.
            stopSelf();
        }
    }
}
