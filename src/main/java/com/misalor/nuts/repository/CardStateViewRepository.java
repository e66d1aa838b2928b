package com.misalor.nuts.repository;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.misalor.nuts.database.dao.CardStateViewDao;
import com.misalor.nuts.database.entities.CardStateView;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.livedata.ArchToXLiveData;

import java.util.List;

/**
 * What each dashboard card shows of its product's state.
 */
public class CardStateViewRepository {
    private final CardStateViewDao cardStateViewDao;

    public CardStateViewRepository(Context context) {
        cardStateViewDao = InjectorUtils.getDatabase(context).cardStateViewDao();
    }

    public LiveData<CardStateView> getCardStateLiveData(String id) {
        // The DAO's LiveData is wrapped in ArchToXLiveData to be returned as androidx LiveData.
        return new ArchToXLiveData<>(cardStateViewDao.getCardStateLiveData(id));
    }

    public LiveData<List<CardStateView>> getCardStateLiveDataByIdList(List<String> ids) {
        return new ArchToXLiveData<>(cardStateViewDao.getCardStateLiveDataByIdList(ids));
    }

    /** Keeps a card's state; runs off the main thread. */
    public void update(CardStateView cardStateView) {
        // The DAO writes on the calling thread, which is why the caller must be off the main
        // thread.
        cardStateViewDao.insertOrReplace(cardStateView);
    }
}
