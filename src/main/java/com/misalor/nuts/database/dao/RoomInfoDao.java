package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.RoomInfo;

import java.util.List;

@Dao
public abstract class RoomInfoDao implements BaseDao<RoomInfo> {
    @Query("SELECT * FROM room_info")
    public abstract List<RoomInfo> getAll();

    @Query("SELECT * FROM room_info")
    public abstract LiveData<List<RoomInfo>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM room_info")
    public abstract int counts();

    @Query("DELETE FROM room_info")
    public abstract void deleteAll();

    /**
     * Rooms come sorted by roomOrder, smallest first; rooms with equal order have no set order.
     */
    @Query("SELECT * FROM room_info WHERE homeId == :homeId ORDER BY roomOrder ASC")
    public abstract List<RoomInfo> getRoomInfoByHomeId(String homeId);

    @Query("SELECT * FROM room_info WHERE homeId == :homeId ORDER BY roomOrder ASC")
    public abstract LiveData<List<RoomInfo>> getRoomInfoLiveDataByHomeId(String homeId);

    /**
     * Null when no room has this id.
     */
    @Query("SELECT * FROM room_info WHERE roomId == :roomId")
    public abstract RoomInfo getRoomInfo(String roomId);

    /**
     * Counts only the rooms of one home, unlike counts().
     */
    @Query("SELECT COUNT(*) FROM room_info WHERE homeId == :homeId")
    public abstract int countsByHomeId(String homeId);
}
