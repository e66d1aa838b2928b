package com.misalor.nuts.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.misalor.nuts.database.dao.RoomInfoDao;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.List;

/**
 * The rooms of the homes and the room the dashboard shows. Calls that return no LiveData must run
 * off the main thread.
 */
public class RoomInfoRepository {
    private static final String CURRENT_ROOM_ID = "currentRoomId";

    private final Context context;
    private final RoomInfoDao roomInfoDao;
    private final SharedPreferences preferences;

    public RoomInfoRepository(Context context) {
        this.context = context;
        roomInfoDao = InjectorUtils.getDatabase(context).roomInfoDao();
        preferences = InjectorUtils.getPrivateSharedPreference(context);
    }

    public void addRoomInfo(RoomInfo... rooms) {
        roomInfoDao.insertOrReplace(rooms);
    }

    /** The rooms of the current home in their order; follows changes of the current home. */
    public LiveData<List<RoomInfo>> getRoomInfoByCurrentHome() {
        return Transformations.switchMap(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeIdLiveData(),
                homeId -> new ArchToXLiveData<>(roomInfoDao.getRoomInfoLiveDataByHomeId(homeId)));
    }

    public int getRoomCountByCurrentHome() {
        return roomInfoDao.countsByHomeId(InjectorUtils.getHomeInfoRepository(context).getCurrentHomeId());
    }

    public String getCurrentRoomId() {
        return preferences.getString(CURRENT_ROOM_ID, "");
    }

    public void setCurrentRoomId(String roomId) {
        preferences.edit().putString(CURRENT_ROOM_ID, roomId).apply();
    }
}
