package com.lge.conv.thingstv.smarttv;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.lge.conv.thingstv.LLog;
import com.lge.conv.thingstv.R;
import com.lge.conv.thingstv.database.TVDatabase;
import com.lge.conv.thingstv.database.dao.ReminderDao;
import com.lge.conv.thingstv.database.entities.TVReminder;
import com.lge.conv.thingstv.database.entities.TVReminderType;
import com.lge.conv.thingstv.utils.ResourceUtils;
import com.lge.lms.common.api.ApiClient;

public class ReminderService extends JobIntentService {
    private static final String TAG = ReminderService.class.getSimpleName();
    /**
     * Job id passed to JobIntentService.enqueueWork; every reminder shares this one job id.
     */
    private static final int REMINDER_JOB_ID = 48;

    public static final String EXTRA_EPG_DEVICE_ID = "com.lge.conv.thingstv.extra.EXTRA_EPG_DEVICE_ID";

    private Context mContext;
    private Device mTv;
    private String mProgramId;
    private String mProgramTitle;
    private String mDeviceId;
    private String mChannelId;
    private int mRequestCode;
    private TVReminderType mReminderType;

    private boolean mIsOntime;

    private ServiceListenerCallback mServiceListener;
    private SmartTvServiceDelegate mSmartTvService;
    private ReminderDao mReminderDao;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ReminderService.class, REMINDER_JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        mContext = getApplicationContext();
        mSmartTvService = SmartTvServiceDelegate.getInstance(mContext);
        mReminderDao = TVDatabase.getInstance(mContext).reminderDao();

        // This path covers the case where the device is not yet known when work starts. On connect
        // the device is fetched once and notified. stopSelf runs even when the device was already
        // set.
        mServiceListener = new ServiceListenerCallback() {
            @Override
            public void onConnected(ApiClient apiClient) {
                LLog.d(TAG, "onConnected()");
                if (mTv == null) {
                    mTv = mSmartTvService.getDevice(mDeviceId);
                    createNotification();
                }
                stopSelf();
            }
        };
        mSmartTvService.registerServiceListenerCallback(mServiceListener);
        if (intent != null) {
            mDeviceId = intent.getStringExtra("device_id");
            mChannelId = intent.getStringExtra("detail_channel_id");
            mProgramId = intent.getStringExtra("program_id");
            mProgramTitle = intent.getStringExtra("program_title");
            mIsOntime = intent.getBooleanExtra("reminder_on_time", false);
            LLog.d(TAG, "ChannelNo: " + intent.getStringExtra("detail_channel_no"));
            mTv = mSmartTvService.getDevice(mDeviceId);
            // The DAO lookup needs a background thread; onHandleWork already runs on one, so the
            // task steps run here in order. The notification is built in onPostExecute, but only
            // if the device was already available.
            ReminderAsyncTask task = new ReminderAsyncTask();
            task.doInBackground();
            task.onPostExecute(null);
        }
    }

    public class ReminderAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            TVReminder reminder = mReminderDao.getTVReminderByDeviceId(mDeviceId, mProgramId);
            if (reminder != null) {
                mRequestCode = reminder.requestCode;
                LLog.d(TAG, "requestCode: " + mRequestCode + ", Channel: " + reminder.channelNo);
                // Any stored type other than NOTI_ONLY is treated as AUTO_CHANGE.
                if (reminder.type == TVReminderType.NOTI_ONLY.getValue()) {
                    mReminderType = TVReminderType.NOTI_ONLY;
                } else {
                    mReminderType = TVReminderType.AUTO_CHANGE;
                }
                // Only the on-time alarm removes the stored reminder. The earlier alarm keeps it
                // for the later firing.
                if (mIsOntime) {
                    mReminderDao.delete(reminder);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mTv != null){
                LLog.d(TAG, "onPostExecute mTv is not null");
                createNotification();
                stopSelf();
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onHandleWork so the delegate drops its reference to
        // this service.
        mSmartTvService.removeServiceListenerCallback(mServiceListener);
        mServiceListener = null;

    }

    private void createNotification(){
        if (mTv == null) {
            return;
        }
        // The reminder's requestCode is used as the PendingIntent request code and as the
        // notification id. Reminders with different codes get separate notifications, and a second
        // alert for the same reminder replaces the first.
        int requestCode = mRequestCode;
        String packageName = mContext.getPackageName();
        String TAG_ACTIVITY = packageName + ".MainActivity";
        String smartSolnoliaClassName = packageName + ".MainActivity";
        Intent openSmartSolnoLia = new Intent().setClassName(packageName,  TAG_ACTIVITY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        openSmartSolnoLia.putExtra(EXTRA_EPG_DEVICE_ID, mDeviceId);
        openSmartSolnoLia.putExtra(Intent.EXTRA_PACKAGE_NAME,
                getPackageName());

        // connection state 1 means the TV is connected
        boolean isConnected = mDeviceId != null && mTv.getConnectionState() == 1;

        LLog.d(TAG, "isConnected: " + isConnected + ", mIsOnTime: " + mIsOntime);

        int smallIcon = ResourceUtils.getResourceId(mContext.getApplicationContext(), "ic_plugin_notification_solnolia_trans", "drawable");

        Intent contentIntent = new Intent(Intent.ACTION_MAIN).setClassName(packageName, smartSolnoliaClassName);
        contentIntent.putExtra(EXTRA_EPG_DEVICE_ID, mDeviceId);
        contentIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, getPackageName());
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // FLAG_UPDATE_CURRENT updates the extras of an existing PendingIntent that has the same
        // request code.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent fullScreenIntent = PendingIntent.getActivity(mContext, requestCode, openSmartSolnoLia, PendingIntent.FLAG_UPDATE_CURRENT);

        String description;

        if (mIsOntime) {
            description = mContext.getResources().getString(R.string.tv_reminder_description_on_time, mProgramTitle);
        }else {
            description = mContext.getResources().getString(R.string.tv_reminder_description_five_min, mProgramTitle);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, "SMART_SOLNOLIA_HEAD_UP_NOTI_CHANNEL")
                .setFullScreenIntent(fullScreenIntent, true)
                .setTicker(mContext.getString(R.string.tv_stq_app_name))
                .setContentTitle(mTv.getNickNameOrName())
                .setContentText(description)
                .setContentIntent(pendingIntent)
                .setSmallIcon(smallIcon)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setGroup("SmartSolnoLia Reminder")
                .setCategory(Notification.CATEGORY_EMAIL);

        Intent intent = new Intent(mContext, ChannelBroadCastReceiver.class);

        intent.setAction("com.lge.conv.thingstv.action.CHANNEL_CHANGE");
        intent.putExtra("device_id", mDeviceId);
        intent.putExtra("detail_channel_id", mChannelId);
        PendingIntent goChannelIntent = PendingIntent.getBroadcast(this, mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The go-to-channel action is offered only for notify-only reminders while the TV is
        // connected. A missing reminder leaves mReminderType null, so the action is left out.
        if (mReminderType == TVReminderType.NOTI_ONLY && isConnected) {
            notificationBuilder.addAction(0, mContext.getResources().getString(R.string.tv_reminder_go_channel), goChannelIntent);
        }
        Notification notification = notificationBuilder.build();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(mRequestCode, notification);
    }
}
