package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Room table with a single non-null text primary key, so inserting a second row with the same id
 * conflicts with the first.
 */
@Entity(tableName = "announcement")
public class Announcement {
    @PrimaryKey
    @ColumnInfo(name = "announcement_id")
    @NonNull
    public String announcementId;

    public Announcement(String announcementId) {
        this.announcementId = announcementId;
    }
}
