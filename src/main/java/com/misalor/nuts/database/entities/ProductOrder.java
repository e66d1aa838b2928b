package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Display order of a product (or group) on the dashboard.
 */
@Entity(tableName = "products_order")
public class ProductOrder {
    @PrimaryKey
    @NonNull
    public String id = "";

    /**
     * "order" is an SQL keyword. Room quotes the SQL it generates, but hand-written queries must
     * quote this column too.
     */
    @ColumnInfo(name = "order")
    public int order;

    @ColumnInfo(name = "module_name")
    public String moduleName;

    public ProductOrder() {
    }

    @Ignore
    public ProductOrder(String id, int order, String moduleName) {
        this.id = id;
        this.order = order;
        this.moduleName = moduleName;
    }
}
