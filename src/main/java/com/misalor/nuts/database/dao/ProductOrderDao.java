package com.misalor.nuts.database.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import com.misalor.nuts.database.entities.ProductOrder;

import java.util.List;

/**
 * Reads and writes product display order. The column `order` must be quoted because ORDER is an
 * SQL keyword.
 */
@Dao
public abstract class ProductOrderDao implements BaseDao<ProductOrder> {

    //CRUD

    @Query("SELECT COUNT(*) FROM products_order")
    public abstract int counts();

    @Query("SELECT * FROM products_order ORDER BY `order` ASC")
    public abstract List<ProductOrder> getProductsOrderList();

    @Query("SELECT * FROM products_order WHERE id == :id")
    public abstract ProductOrder getProductOrder(String id);

    @Query("DELETE FROM products_order WHERE id == :id")
    public abstract void delete(String id);

    /**
     * Quoting with single quotes relies on SQLite treating an unknown string in this position as
     * an identifier.
     */
    @Query("UPDATE products_order set 'order' = :orderNumber WHERE id == :id")
    public abstract void updateProductOrderNumber(int orderNumber, String id);

    @Query("DELETE FROM products_order WHERE id == :id")
    public abstract void deleteByProductId(String id);

    @Query("DELETE FROM products_order WHERE id IN (:id)")
    public abstract void deleteByProductIds(List<String> id);

    @Query("DELETE FROM products_order")
    public abstract void deleteAll();

    /**
     * On an empty table MAX returns NULL, and that is read into a long primitive.
     */
    @Query("SELECT Max(`order`) FROM products_order")
    public abstract long getMaxOrderNumber();


    /**
     * The WHERE condition on dashboard_view discards unmatched rows, so this behaves like an inner
     * join. Only orders that have a dashboard_view row with the given serverType are returned.
     */
    @Query("SELECT * FROM products_order"
            + " LEFT JOIN dashboard_view ON dashboard_view.id = products_order.id"
            + " WHERE dashboard_view.serverType == :serverType"
            + " ORDER BY products_order.'order' ASC "
    )

    public abstract List<ProductOrder> getProductsOrderListByServerType(String serverType);
}
