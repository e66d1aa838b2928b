package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

/**
 * A page of the dashboard header (type: welcome, notification, weather, amazon_drs ...), shown
 * while expiredTime is 0 (no end) or still ahead.
 */
@Entity(tableName = "notice")
public class Notice {
    /**
     * With autoGenerate, an id of 0 lets SQLite assign the id on insert, which is why the
     * constructor leaves it unset.
     */
    @PrimaryKey(autoGenerate = true)
    public long id;
    public String type;
    public String title;
    public String message;
    public String link;
    public long expiredTime;

    public Notice() {
    }

    @Ignore
    public Notice(String type, String title, String message, String link, long expiredTime) {
        this.type = type;
        this.title = title;
        this.message = message;
        this.link = link;
        this.expiredTime = expiredTime;
    }
}
