package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.TVReminder;

import java.util.List;

@Dao
public abstract class ReminderDao implements BaseDao<TVReminder> {
    /**
     * Clears reminders for every device; use deleteAllByDeviceId to limit the deletion to one
     * device.
     */
    @Query("DELETE FROM tv_reminder")
    public abstract void deleteAll();

    @Query("DELETE FROM tv_reminder where deviceId == :deviceId")
    public abstract void deleteAllByDeviceId(String deviceId);

    /**
     * Runs synchronously; Room rejects such calls on the main thread unless that check has been
     * disabled.
     */
    @Query("SELECT * FROM tv_reminder where deviceId == :deviceId")
    public abstract List<TVReminder> getReminderListByDeviceId(String deviceId);

    /**
     * The LiveData variant runs its query off the main thread and re-emits whenever tv_reminder
     * changes.
     */
    @Query("SELECT * FROM tv_reminder where deviceId == :deviceId")
    public abstract LiveData<List<TVReminder>> getReminderListLivdData(String deviceId);

    @Query("SELECT * FROM tv_reminder")
    public abstract List<TVReminder> getAll();

    @Query("SELECT COUNT(*) FROM tv_reminder where deviceId == :deviceId")
    public abstract Integer counts(String deviceId);

    @Query("SELECT * FROM tv_reminder where id == :id")
    public abstract TVReminder getTVReminderById(long id);

    @Query("SELECT * FROM tv_reminder where id == :id")
    public abstract LiveData<TVReminder> getTVReminderLiveDataById(long id);

    /**
     * Returns null when nothing matches; if several rows match, only one of them is returned.
     */
    @Query("SELECT * FROM tv_reminder where deviceId == :deviceId AND program_id == :programId")
    public abstract TVReminder getTVReminderByDeviceId(String deviceId, String programId);

    /**
     * Moves a single program's reminder to another device by rewriting deviceId to the value
     * given.
     */
    @Query("UPDATE tv_reminder SET deviceId = :value where deviceId == :deviceId AND program_id == :programId")
    public abstract void setDeviceId(String deviceId, String programId, String value);

    /**
     * Matches on program id alone, across all devices, and returns only one row even when several
     * devices share the program.
     */
    @Query("SELECT * FROM tv_reminder where program_id == :programId")
    public abstract TVReminder getTVReminderByProgramId(String programId);

    /**
     * delete_check is stored as an int flag rather than a boolean.
     */
    @Query("UPDATE tv_reminder SET delete_check = :value where deviceId == :deviceId AND program_id == :programId")
    public abstract void setChecked(String deviceId, String programId, int value);

    @Query("UPDATE tv_reminder SET delete_check = :value where deviceId == :deviceId")
    public abstract void setCheckedAll(String deviceId, int value);

    @Query("UPDATE tv_reminder SET request_code = :value where deviceId == :deviceId AND program_id == :programId")
    public abstract void setRequestCode(String deviceId, String programId, int value);

}
