package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Room table tv_noti. The id is generated on insert, and nothing here makes deviceId unique, so
 * one device can have several rows.
 */
@Entity(tableName = "tv_noti")
public class TVNoti {

    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "device_id")
    public String deviceId;

    @ColumnInfo(name = "reminder_noti") // reminder on/off
    public boolean reminderNoti;

    @ColumnInfo(name = "controller_enable") // controller on/off
    public boolean controllerEnable;

    public TVNoti(String deviceId, boolean reminderNoti, boolean controllerEnable){
        this.deviceId = deviceId;
        this.reminderNoti = reminderNoti;
        this.controllerEnable = controllerEnable;
    }
}
