package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.ProductGroupState;
import com.misalor.nuts.database.entities.ProductStateAndProduct;

import java.util.List;

@Dao
public abstract class ProductGroupStateDao implements BaseDao<ProductGroupState> {
    /**
     * Returns null if no state row has this group id; the LiveData form emits null in that case.
     */
    @Query("SELECT * FROM product_group_state where group_id == :groupId")
    public abstract LiveData<ProductGroupState> getLiveProductGroupStateById(String groupId);

    @Query("SELECT * FROM product_group_state where group_id == :groupId")
    public abstract ProductGroupState getProductGroupStateById(String groupId);

    /**
     * An empty list expands to IN () and matches nothing, giving an empty list.
     */
    @Query("SELECT * FROM product_group_state where group_id IN (:groupId)")
    public abstract LiveData<List<ProductGroupState>> getLiveProductGroupStateListByIds(List<String> groupId);

    @Query("SELECT * FROM product_group_state where group_id IN (:groupId)")
    public abstract List<ProductGroupState> getProductGroupStateListByIds(List<String> groupId);

    /**
     * LEFT OUTER JOIN keeps states that have no matching product_group row, with the product
     * columns left null. A missing group therefore yields null type, module, networkType and alias
     * rather than a dropped state.
     */
    @Query("SELECT product_group_state.*, product_group.product_type, product_group.module_name, " +
            "product_group.networkType, product_group.alias FROM product_group_state LEFT OUTER " +
            "JOIN product_group ON product_group_state.group_id = product_group.group_id WHERE " +
            "product_group_state.group_id IN (:productIds)")
    public abstract LiveData<List<ProductStateAndProduct>> getLiveProductGroupStateAndProductListByIds(List<String> productIds);

    @Query("DELETE FROM product_group_state")
    public abstract void deleteAll();
}
