package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * Products grouped into one card; devices holds the product ids as a JSON array.
 */
@Entity(tableName = "product_group")
public class ProductGroup {
    /**
     * The group id also becomes the id of the group's DashboardView card.
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "group_id")
    public String groupId = "";

    /**
     * Same column name as Product's type, product_type, even though this field is only "type".
     */
    @ColumnInfo(name = "product_type")
    public String type;

    @ColumnInfo(name = "module_name")
    public String moduleName;

    public String networkType;

    public String alias;

    public String devices;

    public int cnt;

    @ColumnInfo(name = "home_id")
    public String homeId;

    @ColumnInfo(name = "room_id")
    public String roomId;
}
