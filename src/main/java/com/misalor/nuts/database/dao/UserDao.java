package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.User;

import java.util.List;

@Dao
public abstract class UserDao implements BaseDao<User> {
    @Query("SELECT * FROM user")
    public abstract List<User> getAll();

    @Query("SELECT * FROM user")
    public abstract LiveData<List<User>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM user")
    public abstract int counts();

    @Query("DELETE FROM user")
    public abstract void deleteAll();

    /**
     * Only one user row is expected; if there are several, LIMIT 1 picks any one. Null when the
     * table is empty.
     */
    @Query("SELECT * FROM user LIMIT 1")
    public abstract User getUser();

    @Query("SELECT * FROM user LIMIT 1")
    public abstract LiveData<User> getUserLiveData();
}
