package com.misalor.nuts.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.misalor.nuts.database.dao.AnnouncementDao;
import com.misalor.nuts.database.entities.Announcement;
import com.misalor.nuts.model.announcement.AnnouncementItem;
import com.misalor.nuts.model.announcement.AnnouncementResult;
import com.misalor.nuts.network.NetworkModule;
import com.misalor.nuts.utils.InjectorUtils;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The backend's announcements: the latest one, how many came, and the last one the user has seen
 * (announcement table). Calls that return no LiveData must run off the main thread.
 */
public class AnnouncementRepository {
    private final Context context;
    private final AnnouncementDao announcementDao;
    /**
     * Both values are set from the network callback with postValue.
     */
    private final MutableLiveData<AnnouncementItem> item = new MutableLiveData<>();
    private final MutableLiveData<Integer> itemCount = new MutableLiveData<>();
    private final Gson gson = new Gson();

    public AnnouncementRepository(Context context) {
        this.context = context;
        announcementDao = InjectorUtils.getDatabase(context).announcementDao();
    }

    /** The latest announcement. */
    public LiveData<AnnouncementItem> getItem() {
        return item;
    }

    /** How many announcements the last list had. */
    public LiveData<Integer> getItemCount() {
        return itemCount;
    }

    /** Rows of seen announcements kept (0 or 1). */
    public int counts() {
        return announcementDao.counts();
    }

    /** The id of the last announcement the user has seen; null when none. */
    public String getAnnouncementId() {
        return announcementDao.getAnnouncementId();
    }

    /** Marks an announcement as seen. */
    public void insertOrIgnore(String announcementId) {
        // At most one row is kept. The first id is inserted, and every later id overwrites it.
        if (announcementDao.counts() == 0) {
            announcementDao.insertOrIgnore(new Announcement(announcementId));
        } else {
            announcementDao.updateAnnouncementId(announcementId);
        }
    }

    /** Asks the backend for a page of announcements; the first entry is the latest. */
    public void updateList(int page, boolean refresh) {
        NetworkModule.getInstance(context).communicateSolnolia2().getAnnouncementList(page).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A missing body or a null result leaves both values as they were.
                    JsonObject result = response.body() == null ? null : ResponseParser.result(response.body().string());
                    List<AnnouncementItem> items = result == null ? null
                            : gson.fromJson(result, AnnouncementResult.class).getItems();
                    // An empty list still posts a count of 0 and a null item, so observers clear
                    // the latest announcement.
                    if (items != null) {
                        // The count is that of the page just read, not of all announcements.
                        itemCount.postValue(items.size());
                        item.postValue(items.isEmpty() ? null : items.get(0));
                    }
                } catch (IOException e) {
                    // the list stays as it was
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // the list stays as it was
            }
        });
    }
}
