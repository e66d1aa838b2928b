package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.ProductGroup;

import java.util.List;

@Dao
public abstract class ProductGroupDao implements BaseDao<ProductGroup> {
    @Query("SELECT * FROM product_group")
    public abstract List<ProductGroup> getAll();

    @Query("SELECT * FROM product_group")
    public abstract LiveData<List<ProductGroup>> getAllLiveData();

    @Query("SELECT COUNT(*) FROM product_group")
    public abstract int counts();

    @Query("DELETE FROM product_group")
    public abstract void deleteAll();

    /**
     * Room returns null when no row has this id; group_id is the primary key, so at most one row
     * matches.
     */
    @Query("SELECT * FROM product_group WHERE group_id == :groupId")
    public abstract ProductGroup getProductGroup(String groupId);
}
