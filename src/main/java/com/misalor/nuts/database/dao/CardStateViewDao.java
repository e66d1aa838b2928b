package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.CardStateView;

import java.util.List;

@Dao
public abstract class CardStateViewDao implements BaseDao<CardStateView> {
    @Query("SELECT * FROM card_state_view")
    public abstract List<CardStateView> getAll();

    /**
     * The LiveData runs the query again each time card_state_view changes.
     */
    @Query("SELECT * FROM card_state_view")
    public abstract LiveData<List<CardStateView>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM card_state_view")
    public abstract int counts();

    @Query("DELETE FROM card_state_view")
    public abstract void deleteAll();

    /**
     * Gives null while no row has this id.
     */
    @Query("SELECT * FROM card_state_view WHERE id == :id")
    public abstract LiveData<CardStateView> getCardStateLiveData(String id);

    /**
     * Room binds one argument per id. An empty list matches no row.
     */
    @Query("SELECT * FROM card_state_view WHERE id IN (:ids)")
    public abstract LiveData<List<CardStateView>> getCardStateLiveDataByIdList(List<String> ids);
}
