package com.lge.conv.thingstv.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lge.conv.thingstv.LLog;
import com.lge.conv.thingstv.constants.Constants;
import com.lge.conv.thingstv.database.TVDatabase;
import com.lge.conv.thingstv.database.dao.ReminderDao;
import com.lge.conv.thingstv.database.entities.DeviceType;
import com.lge.conv.thingstv.database.entities.NativeCommonData;
import com.lge.conv.thingstv.database.entities.TVReminder;
import com.lge.conv.thingstv.plugin.PluginReceiver;
import com.lge.conv.thingstv.utils.NativeCommonUtils;

public class ReminderBroadCastReceiver extends PluginReceiver {

    private static final String TAG = ReminderBroadCastReceiver.class.getSimpleName();

    @Override
    public void onReceiveIntent(Context context, Intent intent) {
        LLog.d(TAG, "onReceiveIntent = " + intent);
        if (intent != null) {
            // goAsync keeps the broadcast alive while the worker thread queries. finish() must run
            // on every path, or the pending result is never released.
            BroadcastReceiver.PendingResult result = goAsync();
            new Thread() {
                @Override
                public void run() {
                    ReminderDao dao = TVDatabase.getInstance(context).reminderDao();
                    // Looks up this device's stored TV record, keyed by device_id and the TV
                    // product type. The reminder_noti setting is read from its "json_data" column.
                    Cursor cursor = context.getContentResolver().query(Constants.getUri(context, 5), null, null, new String[] {intent.getStringExtra("device_id"), DeviceType.PRODUCT_TYPE_TV.getType()}, null);
                    boolean isReminderNoti = false;
                    if (cursor != null) {
                        try {
                            // A missing or empty cursor leaves isReminderNoti false, so the
                            // reminder is handled as if notifications were off.
                            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                                NativeCommonData nativeCommonData = NativeCommonUtils.fromJson(cursor.getString(cursor.getColumnIndex("json_data")));
                                isReminderNoti = nativeCommonData != null && nativeCommonData.isReminderNoti();
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                    if (isReminderNoti) {
                        Intent reminderIntent = new Intent(context, ReminderService.class);
                        reminderIntent.putExtra("device_id", intent.getStringExtra("device_id"));
                        reminderIntent.putExtra("detail_channel_id", intent.getStringExtra("detail_channel_id"));
                        reminderIntent.putExtra("detail_channel_no", intent.getStringExtra("detail_channel_no"));
                        reminderIntent.putExtra("detail_channel_type", intent.getStringExtra("detail_channel_type"));
                        reminderIntent.putExtra("program_id", intent.getStringExtra("program_id"));
                        reminderIntent.putExtra("program_title", intent.getStringExtra("program_title"));
                        reminderIntent.putExtra("reminder_on_time", intent.getBooleanExtra("reminder_on_time", false));

                        LLog.d(TAG, "detail_channel_no: " + intent.getStringExtra("detail_channel_no") + ", program_id: " + intent.getStringExtra("program_id"));

                        ReminderService.enqueueWork(context, reminderIntent);
                    } else if (intent.getBooleanExtra("reminder_on_time", false)){
                        // The delete runs on the AsyncTask pool and may finish after
                        // result.finish() has been called.
                        AsyncTask.execute(() -> {
                            TVReminder reminder = dao.getTVReminderByDeviceId(intent.getStringExtra("device_id"), intent.getStringExtra("program_id"));
                            if (reminder != null) {
                                dao.delete(reminder);
                            }
                        });
                    }
                    result.finish();
                }
            }.start();
        }
    }
}
