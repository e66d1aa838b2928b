package com.misalor.nuts.thingstv.epg;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.dao.ReminderDao;
import com.misalor.nuts.database.entities.TVReminder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminder list deletes the reminders checked in edit mode and keeps the others. */
@RunWith(RobolectricTestRunner.class)
public class ManageReminderListTest {

    @Test
    public void deletesTheCheckedReminders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ReminderDao reminders = AppDatabase.getInstance(app).reminderDao();
        long start = System.currentTimeMillis() + 3600 * 1000L;
        for (String id : new String[] {"news", "film"}) {
            ProgramReminderTest.onWorker(() -> reminders.insert(new TVReminder("tv-1", id, id, "0", "", start,
                    start + 1800 * 1000L, "1-1", "7", "News", "DTV", 1, 0, 0)));
        }

        ManageReminderList screen = Robolectric.buildActivity(ManageReminderList.class,
                new Intent(app, ManageReminderList.class).putExtra("device_id", "tv-1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findList(screen.getWindow().getDecorView());
        assertEquals(2, list.getAdapter().getCount());

        screen.setMode(true);
        shadowOf(Looper.getMainLooper()).idle();
        TVReminder first = (TVReminder) list.getAdapter().getItem(0);
        View row = list.getAdapter().getView(0, null, list);
        list.getOnItemClickListener().onItemClick(list, row, 0, 0);
        ProgramReminderTest.waitFor("the row is checked",
                () -> {
                    try {
                        return ProgramReminderTest.onWorker(() -> reminders.getTVReminderByDeviceId("tv-1", first.programId)).deleteCheck == 1;
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                });
        Button delete = screen.findViewById(R.id.delete_button);
        assertTrue(delete.isEnabled());

        delete.performClick();
        ProgramReminderTest.waitFor("the checked reminder is gone", () -> {
            try {
                return ProgramReminderTest.onWorker(() -> reminders.getReminderListByDeviceId("tv-1")).size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        List<TVReminder> left = ProgramReminderTest.onWorker(() -> reminders.getReminderListByDeviceId("tv-1"));
        assertTrue(!first.programId.equals(left.get(0).programId));
        ProgramReminderTest.waitFor("the deletion is reported", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.delete_reminder_success), ShadowToast.getTextOfLatestToast());
    }

    private static ListView findList(View root) {
        if (root instanceof ListView) {
            return (ListView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
