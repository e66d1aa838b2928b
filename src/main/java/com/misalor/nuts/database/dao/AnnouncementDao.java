package com.misalor.nuts.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.Announcement;

@Dao
public abstract class AnnouncementDao implements BaseDao<Announcement> {
    /**
     * No WHERE clause, so every row in the table takes this id; callers treat the table as holding
     * at most one row.
     */
    @Query("UPDATE announcement SET announcement_id = :announcementId")
    public abstract void updateAnnouncementId(String announcementId);

    @Query("DELETE FROM announcement")
    public abstract void deleteAll();

    /**
     * Returns null when the table is empty.
     */
    @Query("SELECT announcement_id FROM announcement LIMIT 1")
    public abstract String getAnnouncementId();

    @Query("SELECT COUNT(*) FROM announcement")
    public abstract int counts();
}
