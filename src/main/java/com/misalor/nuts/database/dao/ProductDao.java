package com.misalor.nuts.database.dao;

import android.arch.lifecycle.LiveData;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.Product;

import java.util.List;

/**
 * Every insert, update and delete on products, including those made through BaseDao, also writes
 * dashboard_view through the triggers that AppDatabase creates.
 */
@Dao
public abstract class ProductDao implements BaseDao<Product> {
    /**
     * Products in registration order, oldest first.
     */
    @Query("SELECT * FROM products ORDER BY regi_timestamp ASC")
    public abstract List<Product> getProductsList();

    @Query("SELECT * FROM products ORDER BY regi_timestamp ASC")
    public abstract LiveData<List<Product>> getProductLiveData();

    @Query("SELECT * FROM products WHERE home_id == :homeId ORDER BY regi_timestamp ASC")
    public abstract List<Product> getProductByHomeId(String homeId);

    @Query("SELECT * FROM products WHERE home_id == :homeId ORDER BY regi_timestamp ASC")
    public abstract LiveData<List<Product>> getProductLiveDataByHomeId(String homeId);

    /**
     * Gives null when no product has this id.
     */
    @Query("SELECT * FROM products WHERE product_id == :productId")
    public abstract Product getProductByProductId(String productId);

    @Query("SELECT * FROM products WHERE product_id == :productId")
    public abstract LiveData<Product> getProductLiveDataByProductId(String productId);

    /**
     * Matches the type exactly; compare the device-code search below, which matches part of the
     * code.
     */
    @Query("SELECT * FROM products WHERE product_type == :type")
    public abstract List<Product> getProductListByType(String type);

    /** Products of the type whose device code contains the given text. */
    @Query("SELECT * FROM products WHERE product_type == :type AND device_code LIKE '%' || :deviceCode || '%'")
    public abstract List<Product> getProductListByDeviceCodeAndProductType(String deviceCode, String type);

    /** The master among the given products; null when none of them is one. */
    @Query("SELECT * FROM products WHERE product_id IN (:productIds) AND masterYn = 1 LIMIT 1")
    public abstract Product getMasterProductByProductIds(List<String> productIds);

    @Query("SELECT COUNT(*) FROM products")
    public abstract int counts();

    @Query("SELECT COUNT(*) FROM products WHERE home_id == :homeId")
    public abstract int countsByHomeId(String homeId);

    /**
     * Fires product_card_delete, which removes the product's dashboard card too.
     */
    @Query("DELETE FROM products WHERE product_id == :productId")
    public abstract void deleteByProductId(String productId);

    /**
     * Each deleted row fires the delete trigger, so every product card goes as well. Cards of
     * other kinds stay.
     */
    @Query("DELETE FROM products")
    public abstract void deleteAll();
}
