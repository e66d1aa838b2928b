package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.Notice;

import java.util.List;

@Dao
public abstract class NoticeDao implements BaseDao<Notice> {
    @Query("SELECT * FROM notice")
    public abstract List<Notice> getAll();

    /** Notices without an end or whose end is after now, oldest first. */
    @Query("SELECT * FROM notice WHERE expiredTime = 0 OR expiredTime > :now ORDER BY id ASC")
    public abstract LiveData<List<Notice>> getNoticeList(long now);

    /**
     * Returns every notice of the type, expired ones included.
     */
    @Query("SELECT * FROM notice WHERE type == :type")
    public abstract List<Notice> getNotices(String type);

    /**
     * An expiredTime of 0 means no end. Setting a time already passed hides the type's notices
     * from getNoticeList.
     */
    @Query("UPDATE notice SET expiredTime = :expiredTime WHERE type == :type")
    public abstract void updateExpiredTime(String type, long expiredTime);

    /**
     * Removes every notice of the type.
     */
    @Query("DELETE FROM notice WHERE type == :type")
    public abstract void deleteByType(String type);

    @Query("DELETE FROM notice")
    public abstract void deleteAll();
}
