package com.misalor.nuts.database.dao;

import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Update;

import java.util.List;

/**
 * Insert, delete and update of one entity type, each in single, varargs and List form.
 */
public interface BaseDao<T> {
    @Insert
    long insert(T object);

    @Insert
    long[] insert(T... object);

    @Insert
    long[] insert(List<T> list);

    /**
     * REPLACE removes the conflicting row and inserts the given one. The returned row id is that
     * of the new row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insertOrReplace(T object);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertOrReplace(T... object);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long[] insertOrReplace(List<T> list);

    /**
     * IGNORE keeps the existing row. -1 is returned for each object that was not inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insertOrIgnore(T object);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long[] insertOrIgnore(T... object);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long[] insertOrIgnore(List<T> list);

    /**
     * Delete and update match rows by primary key. The delete methods return the number of rows
     * removed.
     */
    @Delete
    int delete(T object);

    @Delete
    int delete(T... object);

    @Delete
    int delete(List<T> list);

    @Update
    void update(T object);

    @Update
    void update(T... object);

    @Update
    void update(List<T> list);
}
