package com.misalor.nuts.thingstv.epg;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.database.entities.TVReminderType;
import com.misalor.nuts.thingstv.smarttv.ReminderBroadCastReceiver;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import java.util.Calendar;

/**
 * One programme of the guide (the "detail_*", "device_id" and "program_id" extras that
 * EPGProgramItem puts) with a button that sets or removes its reminder. A reminder is a row of the
 * reminder table and two alarms for ReminderBroadCastReceiver: five minutes before the start
 * (request code) and at the start (request code + 1, with "reminder_on_time").
 */
public class EPGProgramDetailActivity extends AppCompatActivity {
    /**
     * Five minutes, 300000 ms.
     */
    static final long EARLY_NOTICE = 5 * 60 * 1000L;

    private ReminderDao reminderDao;
    private Button reminderButton;
    private TVReminder reminder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        reminderDao = AppDatabase.getInstance(this).reminderDao();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(intent.getStringExtra("detail_title"));
        TextView when = new TextView(this);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(intent.getLongExtra("detail_start_time", 0));
        Calendar end = Calendar.getInstance();
        end.setTimeInMillis(intent.getLongExtra("detail_end_time", 0));
        when.setText(intent.getStringExtra("detail_channel_no") + " " + intent.getStringExtra("detail_channel_name") + "  "
                + EPGUtils.makeStringToTime(this, start) + " ~ " + EPGUtils.makeStringToTime(this, end));
        TextView description = new TextView(this);
        description.setText(intent.getStringExtra("detail_description"));
        reminderButton = new Button(this);
        reminderButton.setId(R.id.tv_program_reminder_button);
        // Kept off until the stored reminder has been read, so a tap cannot act on a state that is
        // not known yet.
        reminderButton.setEnabled(false);
        root.addView(title);
        root.addView(when);
        root.addView(description);
        root.addView(reminderButton);
        setContentView(root);

        reminderButton.setOnClickListener(v -> toggleReminder());
        AsyncTask.execute(() -> {
            TVReminder stored = reminderDao.getTVReminderByDeviceId(intent.getStringExtra("device_id"), intent.getStringExtra("program_id"));
            runOnUiThread(() -> showReminder(stored));
        });
    }

    private void showReminder(TVReminder stored) {
        reminder = stored;
        reminderButton.setText(stored != null ? R.string.tv_reminder_cancel : R.string.tv_reminder_set);
        // only a programme that has not started yet can be reminded of
        reminderButton.setEnabled(stored != null || getIntent().getLongExtra("detail_start_time", 0) > System.currentTimeMillis());
    }

    private void toggleReminder() {
        // Turned off while the database work runs, so a second tap cannot add or remove the
        // reminder twice. showReminder turns it back on.
        reminderButton.setEnabled(false);
        TVReminder current = reminder;
        AsyncTask.execute(() -> {
            TVReminder result = null;
            if (current != null) {
                SmartTvServiceDelegate.getInstance(this).removeAlarmManager(current);
                reminderDao.delete(current);
            } else {
                result = addReminder(this, reminderDao, getIntent());
            }
            TVReminder shown = result;
            // After a removal, result is null, which shows the "set" state.
            runOnUiThread(() -> showReminder(shown));
        });
    }

    /** Stores the programme's reminder and arms its two alarms. */
    static TVReminder addReminder(Context context, ReminderDao reminderDao, Intent detail) {
        // A missing episode is stored as "0" and a missing subtitle as "".
        String episode = detail.getStringExtra("detail_episode");
        String subtitle = detail.getStringExtra("detail_subtitle");
        TVReminder reminder = new TVReminder(detail.getStringExtra("device_id"), detail.getStringExtra("program_id"),
                detail.getStringExtra("detail_title"), episode != null ? episode : "0", subtitle != null ? subtitle : "",
                detail.getLongExtra("detail_start_time", 0), detail.getLongExtra("detail_end_time", 0),
                detail.getStringExtra("detail_channel_id"), detail.getStringExtra("detail_channel_no"),
                detail.getStringExtra("detail_channel_name"), detail.getStringExtra("detail_channel_type"),
                TVReminderType.NOTI_ONLY.getValue(), 0, 0);
        // The row is inserted first because the request codes are derived from its id.
        long id = reminderDao.insert(reminder);
        reminder.id = id;
        // two request codes per reminder, kept apart from every other reminder's
        reminder.requestCode = (int) (1000 + 2 * id);
        // The codes are saved on the row so it carries the codes its alarms were made with.
        reminderDao.setRequestCode(reminder.deviceId, reminder.programId, reminder.requestCode);

        Intent reminderStart = new Intent(context, ReminderBroadCastReceiver.class);
        reminderStart.setAction("com.misalor.nuts.action.REMINDER_START");
        reminderStart.putExtra("device_id", reminder.deviceId);
        reminderStart.putExtra("detail_channel_id", reminder.channelId);
        reminderStart.putExtra("detail_channel_no", reminder.channelNo);
        reminderStart.putExtra("detail_channel_type", reminder.channelType);
        reminderStart.putExtra("program_id", reminder.programId);
        reminderStart.putExtra("program_title", reminder.programName);
        // FLAG_CANCEL_CURRENT replaces any pending intent left with the same code. This one is
        // handed to the system before "reminder_on_time" is added below, so only the second alarm
        // carries that extra.
        PendingIntent early = PendingIntent.getBroadcast(context, reminder.requestCode, reminderStart,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        reminderStart.putExtra("reminder_on_time", true);
        PendingIntent onTime = PendingIntent.getBroadcast(context, reminder.requestCode + 1, reminderStart,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The early alarm is skipped when less than five minutes are left. The on-time alarm is
        // always set; a start time that has already passed fires at once.
        if (reminder.startTime - EARLY_NOTICE > System.currentTimeMillis()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startTime - EARLY_NOTICE, early);
        }
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, reminder.startTime, onTime);
        return reminder;
    }
}
