package com.misalor.nuts.repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.dao.RoomInfoDao;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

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

    /**
     * Adds the room to its home at the backend; on success the room the backend returns is saved.
     * The callback tells whether it was, in a background thread.
     */
    public void createRoom(RoomInfo room, RepositoryResultCallback<Boolean> callback) {
        Gson gson = new Gson();
        NetworkModule.getInstance(context).communicateSolnolia2().postRoom(room.homeId, gson.toJsonTree(room).getAsJsonObject())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        String body;
                        try {
                            body = response.body() == null ? null : response.body().string();
                        } catch (IOException e) {
                            body = null;
                        }
                        JsonObject result = body == null ? null : ResponseParser.result(body);
                        RoomInfo saved = result == null ? null : gson.fromJson(result, RoomInfo.class);
                        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                            if (saved != null && !saved.roomId.isEmpty()) {
                                addRoomInfo(saved);
                            }
                            callback.onResult(saved != null && !saved.roomId.isEmpty());
                        });
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        android.os.AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> callback.onResult(false));
                    }
                });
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
