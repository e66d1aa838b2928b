package com.misalor.nuts.thingstv.epg;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.connectsdk.standin.StandInTv;
import com.lge.lms.things.LmsServiceRule;
import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;
import com.misalor.nuts.thingstv.smarttv.RegisteredTv;
import com.misalor.nuts.thingstv.smarttv.ReminderService;
import com.misalor.nuts.thingstv.smarttv.SmartTvServiceDelegate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A reminder set on a programme's page of a registered TV arms its alarms; the alarm hands the programme to
 * ReminderService, which shows the notice on its heads-up channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramReminderTest {
    /**
     * The rule binds the app to a TV service and lets tests wait on it; RegisteredTv uses it to
     * sign in and pair.
     */
    @Rule
    public final LmsServiceRule lms = new LmsServiceRule();
    private final StandInTv tv = new StandInTv("tv-1", "Living room TV", "12345678");
    private static final long MINUTE = 60 * 1000L;

    /**
     * Runs the work on a fresh single-thread executor and blocks until it ends, so database calls
     * stay off the test's main thread. A failure comes back wrapped in an ExecutionException.
     */
    static <T> T onWorker(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Polls up to 100 times, idling the paused main looper each round so posted callbacks run,
     * then sleeping 20 ms (about 2 s in all). The final check makes a timeout fail with the
     * message `what`.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Returns the first posted notification whose text equals `text`, or null. String.valueOf
     * turns a missing text into "null", so such a notice does not match.
     */
    private static Notification notice(NotificationManager notices, String text) {
        for (Notification notice : shadowOf(notices).getAllNotifications()) {
            if (text.equals(String.valueOf(notice.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                return notice;
            }
        }
        return null;
    }

    /**
     * Returns the first recorded start of ReminderService, or null. A recorded start does not run
     * the service.
     */
    private static Intent reminderService(Application app) {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (ReminderService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @After
    public void unplug() {
        // Runs even when the test fails, so the TV does not carry over into the next test.
        tv.unplug();
    }

    @Test
    public void reminderArmsTwoAlarmsAndItsAlarmStartsTheReminderService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        tv.plugIn();
        String id = RegisteredTv.register(lms, tv.pinCode);
        ReminderDao reminders = AppDatabase.getInstance(app).reminderDao();
        // The lambda cannot throw checked exceptions, so a worker failure is rethrown as an
        // AssertionError.
        waitFor("the TV's notice settings are stored", () -> {
            try {
                return onWorker(() -> AppDatabase.getInstance(app).tvNotiDao().getTVNotiByDeviceId(id)) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // An hour ahead, so both alarms are still in the future: the on-time one at start and the
        // early one five minutes before.
        long start = System.currentTimeMillis() + 60 * MINUTE;
        Intent programme = new Intent(app, EPGProgramDetailActivity.class)
                .putExtra("device_id", id).putExtra("program_id", "prog-7")
                .putExtra("detail_title", "Evening news").putExtra("detail_start_time", start)
                .putExtra("detail_end_time", start + 30 * MINUTE).putExtra("detail_channel_id", "1-1")
                .putExtra("detail_channel_no", "7").putExtra("detail_channel_name", "News")
                .putExtra("detail_channel_type", "DTV");
        EPGProgramDetailActivity page = Robolectric.buildActivity(EPGProgramDetailActivity.class, programme).setup().get();
        Button button = page.findViewById(R.id.tv_program_reminder_button);
        // The button stays disabled until the page has looked up whether this programme has a
        // reminder.
        waitFor("the page knows there is no reminder", button::isEnabled);
        assertEquals(page.getString(R.string.tv_reminder_set), button.getText().toString());

        button.performClick();
        waitFor("the reminder is stored", () -> button.isEnabled()
                && page.getString(R.string.tv_reminder_cancel).equals(button.getText().toString()));
        TVReminder stored = onWorker(() -> reminders.getTVReminderByDeviceId(id, "prog-7"));
        assertNotNull(stored);
        // The request code is derived from the row id, stepping by two: id 1 gives 1002 and id 2
        // gives 1004.
        assertEquals(1000 + 2 * stored.id, stored.requestCode);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of the scheduled alarms is not assumed; the on-time alarm is picked by its
        // trigger time.
        ShadowAlarmManager.ScheduledAlarm onTime = scheduled.get(0).triggerAtTime == start ? scheduled.get(0) : scheduled.get(1);
        ShadowAlarmManager.ScheduledAlarm early = scheduled.get(0) == onTime ? scheduled.get(1) : scheduled.get(0);
        assertEquals(start - 5 * MINUTE, early.triggerAtTime);

        // the alarm goes off: the receiver hands the programme to the reminder service
        app.sendBroadcast(shadowOf(onTime.operation).getSavedIntent());
        waitFor("the reminder service is started", () -> reminderService(app) != null);
        Intent service = reminderService(app);
        assertEquals("prog-7", service.getStringExtra("program_id"));
        assertEquals("1-1", service.getStringExtra("detail_channel_id"));
        // The default is false, so a missing extra fails this check.
        assertTrue(service.getBooleanExtra("reminder_on_time", false));

        // the service shows the notice, with its "go to channel" action, on a heads-up channel
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The service is driven by hand below, after the device reports connection state 1.
        LmsServiceRule.waitFor("the TV is connected", () -> SmartTvServiceDelegate.getInstance(app).getDevice(id).getConnectionState() == 1);
        Robolectric.buildService(ReminderService.class, service).create().startCommand(0, 1);
        // The expected text comes from the same format resource, filled with the programme title.
        String text = app.getString(R.string.reminder_description_on_time, "Evening news");
        LmsServiceRule.waitFor("the notice", () -> notice(notices, text) != null);
        Notification notice = notice(notices, text);
        // A heads-up notice needs a channel of high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notices.getNotificationChannel(notice.getChannelId()).getImportance());
        assertEquals(app.getString(R.string.reminder_go_channel), notice.actions[0].title.toString());

        // removing the reminder drops its row and both alarms
        button.performClick();
        waitFor("the reminder is removed", () -> button.isEnabled()
                && page.getString(R.string.tv_reminder_set).equals(button.getText().toString()));
        assertEquals(null, onWorker(() -> reminders.getTVReminderByDeviceId(id, "prog-7")));
        // Zero means cancelling dropped both the on-time alarm and the early alarm.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
