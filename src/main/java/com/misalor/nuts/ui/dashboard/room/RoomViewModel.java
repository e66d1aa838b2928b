package com.misalor.nuts.ui.dashboard.room;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.RoomInfoRepository;
import com.misalor.nuts.utils.InjectorUtils;

import java.util.List;

/**
 * Thin wrapper that passes calls through to the room and home repositories; it holds no state of
 * its own.
 */
public class RoomViewModel {
    private final RoomInfoRepository roomRepo;
    private final HomeInfoRepository homeRepo;

    public RoomViewModel(Context context) {
        roomRepo = InjectorUtils.getRoomInfoRepository(context);
        homeRepo = InjectorUtils.getHomeInfoRepository(context);
    }

    public LiveData<String> getCurrentHomeInfo() {
        return homeRepo.getCurrentHomeIdLiveData();
    }

    public LiveData<List<RoomInfo>> getRoomInfoByCurrentHome() {
        return roomRepo.getRoomInfoByCurrentHome();
    }

    /**
     * Sets the room that RoomProductsManageActivity reads through getCurrentRoomId when it loads.
     */
    public void setCurrentRoom(String id) {
        roomRepo.setCurrentRoomId(id);
    }
}
