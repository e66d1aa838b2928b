package com.misalor.nuts.thingstv.smarttv;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.utils.IntentUtils;

import java.util.List;

/**
 * BroadCast receiver to support restart alarm for live reminder after boot complete
 */
public class BootCompletedBroadCastReceiver extends BroadcastReceiver {
    private static final String logTag = BootCompletedBroadCastReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!IntentUtils.validateIntent(intent)) return;

        // Only BOOT_COMPLETED is handled; any other action that passes validation is ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Log.d(logTag, "Receive BOOT_COMPLETED intent for tv reminder");
            // The database read and alarm scheduling run off the main thread, which onReceive runs
            // on.
            new Thread() {
                @Override
                public void run() {
                    ReminderDao reminderDao = AppDatabase.getInstance(context).reminderDao();
                    List<TVReminder> reminderList = reminderDao.getAll();
                    if (reminderList != null && !reminderList.isEmpty()) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        long currentTS = System.currentTimeMillis();
                        for (int i = 0; i < reminderList.size(); i++) {
                            TVReminder item = reminderList.get(i);
                            // Reminders whose start time has already passed are deleted rather
                            // than rescheduled, so the table keeps only future reminders.
                            if (currentTS < item.startTime) {
                                Intent snoozeIntent = new Intent(context, ReminderBroadCastReceiver.class);
                                snoozeIntent.setAction("com.misalor.nuts.action.REMINDER_START");
                                snoozeIntent.putExtra("device_id", item.deviceId);
                                snoozeIntent.putExtra("detail_channel_id", item.channelId);
                                snoozeIntent.putExtra("detail_channel_no", item.channelNo);
                                snoozeIntent.putExtra("detail_channel_type", item.channelType);
                                snoozeIntent.putExtra("program_id", item.programId);
                                snoozeIntent.putExtra("program_title", item.programName);

                                // FLAG_CANCEL_CURRENT replaces any alarm intent left under the
                                // same request code, so a repeated boot broadcast leaves no
                                // duplicate.
                                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, item.requestCode, snoozeIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                                // The on-time intent takes requestCode + 1 so it never replaces
                                // the early intent; the next reminder's stored code must not
                                // collide with this neighbour.
                                snoozeIntent.putExtra("reminder_on_time", true);
                                final PendingIntent finalPendingIntent = PendingIntent.getBroadcast(context, item.requestCode + 1, snoozeIntent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                                if (am != null) {
                                    // From API 23 the exact alarms must also be allowed in Doze
                                    // idle, or they would be deferred past the show.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // The early alarm fires five minutes (300000 ms) before
                                        // start, and only if that moment is still ahead. With
                                        // start at 20:00 and now 19:58, only the on-time alarm is
                                        // set.
                                        if (currentTS < (item.startTime - 1000 * 60 * 5)) {
                                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.startTime - 1000 * 60 * 5, pendingIntent);
                                        }
                                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.startTime, finalPendingIntent);
                                    } else {
                                        if (currentTS < (item.startTime - 1000 * 60 * 5)) {
                                            am.setExact(AlarmManager.RTC_WAKEUP, item.startTime - 1000 * 60 * 5, pendingIntent);
                                        }
                                        am.setExact(AlarmManager.RTC_WAKEUP, item.startTime, finalPendingIntent);
                                    }
                                }
                            } else {
                                reminderDao.delete(item);
                            }
                        }
                    }

                    // The controller service is started whether or not any reminder was
                    // rescheduled.
                    if (!isServiceRunning(context)) {
                        Intent service = new Intent(context, OnGoingTVControllerService.class);
                        service.putExtra("action", "com.misalor.nuts.action.CHECK_FOREGROUND");
                        // From API 26 a background start must use startForegroundService, and the
                        // service must then call startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(service);
                        } else {
                            context.startService(service);
                        }
                    }
                }
            }.start();
        }
    }

    public boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, so the match does not depend on a list
        // limit.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.misalor.nuts.thingstv.smarttv.OnGoingTVControllerService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
