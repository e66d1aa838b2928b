package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.ProductState;
import com.misalor.nuts.database.entities.ProductStateAndProduct;

import java.util.List;

@Dao
public abstract class ProductStateDao implements BaseDao<ProductState> {
    @Query("DELETE FROM product_state")
    public abstract void deleteAll();

    /**
     * The LiveData holds null while no state row exists for this product id.
     */
    @Query("SELECT * FROM product_state where product_id == :productId")
    public abstract LiveData<ProductState> getLiveProductStateById(String productId);

    @Query("SELECT * FROM product_state where product_id == :productId")
    public abstract ProductState getProductStateById(String productId);

    /**
     * Ids without a state row are left out, so the result can be shorter than the list, and it is
     * not in the list's order.
     */
    @Query("SELECT * FROM product_state where product_id IN (:productIds)")
    public abstract List<ProductState> getProductStateListByIds(List<String> productIds);

    @Query("SELECT * FROM product_state where product_id IN (:productIds)")
    public abstract LiveData<List<ProductState>> getLiveProductStateListByIds(List<String> productIds);

    /**
     * The LEFT OUTER JOIN keeps a state row even when its product is gone; the product columns
     * then come back null. products.product_name is aliased so it stays apart from product_state's
     * own columns.
     */
    @Query("SELECT product_state.*, products.product_type, products.product_name as product_name_from_products, "
            + "products.module_name, products.networkType, products.product_alias FROM product_state LEFT OUTER JOIN "
            + "products ON product_state.product_id = products.product_id WHERE product_state.product_id IN (:productIds)")
    public abstract LiveData<List<ProductStateAndProduct>> getLiveProductStateAndProductListByIds(List<String> productIds);
}
