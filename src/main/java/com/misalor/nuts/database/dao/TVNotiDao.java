package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.TVNoti;

import java.util.List;

@Dao
public abstract class TVNotiDao implements BaseDao<TVNoti> {
    @Query("SELECT * FROM tv_noti")
    public abstract List<TVNoti> getAll();

    @Query("SELECT COUNT(*) FROM tv_noti")
    public abstract Integer counts();

    @Query("SELECT * FROM tv_noti where id == :id")
    public abstract TVNoti getTVNotiById(long id);

    @Query("SELECT * FROM tv_noti where id == :id")
    public abstract LiveData<TVNoti> getTVNotiLiveDataById(long id);

    /**
     * Returns null when the device has no row.
     */
    @Query("SELECT * FROM tv_noti where device_id == :deviceId")
    public abstract TVNoti getTVNotiByDeviceId(String deviceId);

    @Query("UPDATE tv_noti SET reminder_noti = :value where device_id == :deviceId")
    public abstract void setReminderNotiChecked(String deviceId, boolean value);

    /**
     * Reads a primitive boolean, so a device with no row yields false instead of null.
     */
    @Query("SELECT reminder_noti FROM tv_noti where device_id == :deviceId")
    public abstract boolean getTVReminderNotiByDeviceId(String deviceId);

    /**
     * Applies to every device's row, not to a single device.
     */
    @Query("UPDATE tv_noti SET reminder_noti = :value")
    public abstract void setCheckedAll(boolean value);

    @Query("UPDATE tv_noti SET controller_enable = :value where device_id == :deviceId")
    public abstract void setTVControllerEnable(String deviceId, boolean value);

    /**
     * A missing row reads as false, the same result as a disabled controller.
     */
    @Query("SELECT controller_enable FROM tv_noti where device_id == :deviceId")
    public abstract boolean getTVControllerEnableByDeviceId(String deviceId);
}
