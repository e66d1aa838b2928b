package com.misalor.nuts.home;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Transformations;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.AppDatabase;
import com.misalor.nuts.database.entities.HomeInfo;
import com.misalor.nuts.database.entities.MemberInfo;
import com.misalor.nuts.database.entities.RoomInfo;
import com.misalor.nuts.database.entities.User;
import com.misalor.nuts.model.BackgroundList;
import com.misalor.nuts.network.INetworkModule;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.repository.HomeInfoRepository;
import com.misalor.nuts.repository.MemberInfoRepository;
import com.misalor.nuts.repository.ResponseParser;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Data of the home management screens: a home, its members and rooms, the wallpapers, and deleting
 * or leaving a home at the backend. Callbacks may come on a background thread.
 */
public class HomeViewModel extends AndroidViewModel {
    /**
     * The backend's result code for success.
     */
    private static final String OK = "0000";

    private final AppDatabase database;
    private final HomeInfoRepository homeInfoRepository;
    private final MemberInfoRepository memberInfoRepository;

    public HomeViewModel(@NonNull Application application) {
        super(application);
        database = InjectorUtils.getDatabase(application);
        homeInfoRepository = InjectorUtils.getHomeInfoRepository(application);
        memberInfoRepository = InjectorUtils.getMemberInfoRepository(application);
    }

    public LiveData<HomeInfo> getHomeInfoLiveData(String homeId) {
        return new ArchToXLiveData<>(database.homeInfoDao().getHomeInfoLiveData(homeId));
    }

    /** How many homes the user has. */
    public LiveData<Integer> getHomeItemCount() {
        // Counted again on each change of the home list.
        return Transformations.map(homeInfoRepository.getHomeInfoListLiveData(), List::size);
    }

    public LiveData<Integer> getMemberCountByHomeId(String homeId) {
        return Transformations.map(memberInfoRepository.getMemberInfoLiveDataByHomeId(homeId), List::size);
    }

    public LiveData<List<MemberInfo>> getMembers(String homeId) {
        return memberInfoRepository.getMemberInfoLiveDataByHomeId(homeId);
    }

    public LiveData<List<RoomInfo>> getRooms(String homeId) {
        return new ArchToXLiveData<>(database.roomInfoDao().getRoomInfoLiveDataByHomeId(homeId));
    }

    /** The signed-in user (in the calling thread, not the main one). */
    public User getUser() {
        return InjectorUtils.getUserRepository(getApplication()).getUser();
    }

    /** Reads the members of a home from the backend and keeps them in place of the saved ones. */
    public void inquiryMembers(String homeId) {
        api().getMembers(homeId).enqueue(new Answer() {
            @Override
            void onAnswer(String resultCode, JsonObject result) {
                // A failed or incomplete answer leaves the saved members as they are.
                if (!OK.equals(resultCode) || result == null || !result.has("members")) {
                    return;
                }
                // Parsed before the delete. The backend's list then replaces the home's saved
                // members whole; nothing is merged.
                MemberInfo[] members = new Gson().fromJson(result.get("members"), MemberInfo[].class);
                database.memberInfoDao().deleteByHomeId(homeId);
                for (MemberInfo member : members) {
                    // The home id comes from the request, whatever the answer carries, so the
                    // members are found again by this homeId.
                    member.homeId = homeId;
                    memberInfoRepository.addMemberInfo(member);
                }
            }
        });
    }

    /** Asks the backend for the wallpapers of a category (e.g. "room"). */
    public void inquiryBackgroundImg(String category, IBackgroundComplete callback) {
        api().getBackgroundList(category).enqueue(new Callback<BackgroundList>() {
            @Override
            public void onResponse(Call<BackgroundList> call, Response<BackgroundList> response) {
                // A body missing its result or item list counts as a failure, but the list is
                // still handed on.
                BackgroundList list = response.body();
                boolean success = list != null && OK.equals(list.getResultCode()) && list.getResult() != null
                        && list.getResult().getItem() != null;
                callback.backgroundComplete(success, new IBackgroundComplete.BackgroundResult(list));
            }

            @Override
            public void onFailure(Call<BackgroundList> call, Throwable t) {
                // No answer at all: the result holds null, so callers must check success before
                // reading it.
                callback.backgroundComplete(false, new IBackgroundComplete.BackgroundResult(null));
            }
        });
    }

    /** Deletes the home at the backend, then on the device. */
    public void deleteHome(Context context, HomeInfo homeInfo, IHomeComplete callback) {
        api().deleteHome(homeInfo.homeId).enqueue(new Answer() {
            @Override
            void onAnswer(String resultCode, JsonObject result) {
                // Only "0000" deletes on the device; any other code, or none, leaves the home in
                // place.
                boolean success = OK.equals(resultCode);
                if (success) {
                    removeHome(homeInfo.homeId);
                }
                // The home is handed back only on success; resultCode is null when no answer came.
                callback.homesComplete(success, new IHomeComplete.HomeInfoResult(resultCode, success ? homeInfo : null));
            }
        });
    }

    /** Takes the user (accountId: the user number) out of a shared home, then drops it on the device. */
    public void leaveHome(String homeId, String accountId, IMemberComplete callback) {
        api().deleteMember(homeId, accountId).enqueue(new Answer() {
            @Override
            void onAnswer(String resultCode, JsonObject result) {
                boolean success = OK.equals(resultCode);
                if (success) {
                    // Leaving drops the whole home from the device, just as deleting does.
                    removeHome(homeId);
                }
                callback.memberComplete(success, new IMemberComplete.MemberResult(resultCode));
            }
        });
    }

    /** Removes a home and its members from the device; another home becomes current if it was. */
    private void removeHome(String homeId) {
        database.homeInfoDao().deleteById(homeId);
        database.memberInfoDao().deleteByHomeId(homeId);
        // If the removed home was current, the first remaining one becomes current, or "" when
        // none is left.
        if (homeId.equals(homeInfoRepository.getCurrentHomeId())) {
            // Read after the delete, so the removed home cannot be picked.
            List<HomeInfo> homes = database.homeInfoDao().getHomeInfoList();
            homeInfoRepository.setCurrentHomeId(homes.isEmpty() ? "" : homes.get(0).homeId);
        }
    }

    private INetworkModule api() {
        return NetworkModule.getInstance(getApplication()).communicateSolnolia2();
    }

    /**
     * Reads the backend's answer {"resultCode", "result"} and hands it on in a background thread
     * (resultCode null when no answer came).
     */
    private abstract static class Answer implements Callback<ResponseBody> {
        abstract void onAnswer(String resultCode, JsonObject result);

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            String text;
            try {
                // The body can be read only once; a body that cannot be read is treated as no
                // answer.
                text = response.body() != null ? response.body().string() : null;
            } catch (IOException e) {
                text = null;
            }
            // Retrofit gives a null body for an HTTP error, so that also ends with resultCode
            // null.
            String code = text == null ? null : ResponseParser.resultCode(text);
            JsonObject body = text == null ? null : ResponseParser.result(text);
            // onAnswer writes to the database, so it runs on the thread pool instead of Retrofit's
            // callback thread (the main one on Android).
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> onAnswer(code, body));
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            // A failed call is handed on as if no answer came, on the same pool.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> onAnswer(null, null));
        }
    }
}
