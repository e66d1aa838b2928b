package com.misalor.nuts.thingstv.smarttv;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** After a reboot the coming reminders get their alarms back and the past ones are dropped. */
@RunWith(RobolectricTestRunner.class)
public class BootCompletedBroadCastReceiverTest {
    private static final long MINUTE = 60 * 1000L;

    /**
     * Blocks until the DAO call finishes on a separate thread, so the inserts are stored before
     * the broadcast.
     */
    private static <T> T onWorker(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /**
     * Only the programme id, the start time and the request code vary; each programme ends 30
     * minutes after it starts.
     */
    private static TVReminder reminder(String programId, long start, int requestCode) {
        return new TVReminder("tv-1", programId, "Programme " + programId, "0", "", start, start + 30 * MINUTE,
                "1-1", "7", "News", "DTV", 1, 0, requestCode);
    }

    private static boolean controllerStarted(Application app) {
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (OnGoingTVControllerService.class.getName().equals(started.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void bootReArmsComingRemindersAndDropsPastOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReminderDao reminders = AppDatabase.getInstance(app).reminderDao();
        long now = System.currentTimeMillis();
        // Three minutes ahead is inside the five-minute lead. Its early alarm would fall two
        // minutes in the past, so none is expected.
        long soon = now + 3 * MINUTE;
        long later = now + 60 * MINUTE;
        // The request codes step by two, like codes derived from row ids.
        onWorker(() -> reminders.insert(reminder("soon", soon, 1000)));
        onWorker(() -> reminders.insert(reminder("later", later, 1002)));
        // An hour in the past: the boot receiver is expected to delete this row.
        onWorker(() -> reminders.insert(reminder("past", now - 60 * MINUTE, 1004)));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // the receiver ends by starting the TV controller again
        for (int i = 0; i < 100 && !controllerStarted(app); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // "soon" starts within five minutes: only its on-time alarm; "later" gets both
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            times.add(alarm.triggerAtTime);
        }
        assertTrue(controllerStarted(app));
        // One alarm for "soon" plus two for "later"; "past" gets none.
        assertEquals(3, times.size());
        assertTrue(times.contains(soon));
        assertTrue(times.contains(later - 5 * MINUTE));
        assertTrue(times.contains(later));

        List<TVReminder> left = onWorker(reminders::getAll);
        // Only the past reminder's row is deleted.
        assertEquals(2, left.size());
        for (TVReminder reminder : left) {
            assertTrue(!"past".equals(reminder.programId));
        }
    }
}
