package com.misalor.nuts.thingstv.smarttv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;

public class ReminderBroadCastReceiver extends BroadcastReceiver {
	private static final String TAG = ReminderBroadCastReceiver.class.getSimpleName();

	/**
	 * Called when the BroadcastReceiver is receiving an Intent broadcast.
	 *
	 * @param context : The Context in which the receiver is running.
	 * @param intent : The Intent being received.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (null != intent) {
			// goAsync keeps the broadcast alive while the database is read off the main thread.
			final BroadcastReceiver.PendingResult pendingResult = goAsync();

			new Thread() {
				@Override
				public void run() {

					final ReminderDao reminderDao = AppDatabase.getInstance(context).reminderDao();

					// Only starts ReminderService when reminder notifications are on for this
					// device; otherwise no notice is shown.
					if(AppDatabase.getInstance(context).tvNotiDao().getTVReminderNotiByDeviceId(intent.getStringExtra("device_id"))){
						Intent serviceIntent = new Intent(context, ReminderService.class);
						serviceIntent.putExtra("device_id", intent.getStringExtra("device_id"));
						serviceIntent.putExtra("detail_channel_id", intent.getStringExtra("detail_channel_id"));
						serviceIntent.putExtra("detail_channel_no", intent.getStringExtra("detail_channel_no"));
						serviceIntent.putExtra("detail_channel_type", intent.getStringExtra("detail_channel_type"));
						serviceIntent.putExtra("program_id", intent.getStringExtra("program_id"));
						serviceIntent.putExtra("program_title", intent.getStringExtra("program_title"));
						serviceIntent.putExtra("reminder_on_time", intent.getBooleanExtra("reminder_on_time", false));
						Log.d(TAG, "device_id: " + intent.getStringExtra("device_id") + ", detail_channel_no: " + intent.getStringExtra("detail_channel_no") + ", program_id: " + intent.getStringExtra("program_id"));
						context.startService(serviceIntent);
					}
					else{
						// When notifications are off and the reminder time has come, the stored
						// reminder is deleted so it does not stay behind.
						if(intent.getBooleanExtra("reminder_on_time", false)){
							// The delete runs on another task, so it may finish after
							// pendingResult.finish().
							AsyncTask.execute(() -> {
								TVReminder reminder = reminderDao.getTVReminderByDeviceId(intent.getStringExtra("device_id"), intent.getStringExtra("program_id"));
								if (reminder != null)
									reminderDao.delete(reminder);
							});
						}
					}
					// Called on both branches, which ends the broadcast.
					pendingResult.finish();
				}
			}.start();
		}
	}
}
