package com.misalor.nuts.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * A registered product (appliance, sensor, TV ...) of a home.
 */
@Entity(tableName = "products")
public class Product {
    /**
     * Column product_id: ProductStateDao joins product_state to products on it, and a
     * DashboardView id becomes this id in toProduct().
     */
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "product_id")
    public String productId = "";

    @ColumnInfo(name = "product_name")
    public String name;

    @ColumnInfo(name = "product_type")
    public String type;

    @ColumnInfo(name = "module_name")
    public String moduleName;

    @ColumnInfo(name = "icon_url")
    public String iconUrl;

    @ColumnInfo(name = "product_alias")
    public String alias;

    @ColumnInfo(name = "device_code")
    public String deviceCode;

    /**
     * networkType and serverType keep camel-case column names, unlike the rest. Queries must spell
     * them this way, as ProductStateDao does with products.networkType.
     */
    @ColumnInfo(name = "networkType")
    public String networkType;

    @ColumnInfo(name = "room_id")
    public String roomId;

    @ColumnInfo(name = "regi_timestamp")
    public long regiTimestamp;

    @ColumnInfo(name = "serverType")
    public String serverType;

    @ColumnInfo(name = "home_id")
    public String homeId;

    /** Version of the product's protocol (T10, T20 ...). */
    @ColumnInfo(name = "api_version")
    public String apiVersion;

    /**
     * The flags have no ColumnInfo, so their column names are the field names.
     */
    public boolean masterYn;
    public boolean groupableYn;
    public boolean controllableYn = true;
    public boolean displayableYn = true;
    public boolean combinedProductYn;

    public Product() {
    }

    @Ignore
    public Product(String productId, String name, String type, String moduleName, String iconUrl, String alias) {
        // The short form stamps regiTimestamp with the current time in milliseconds. It sets
        // deviceCode, networkType, roomId and serverType to empty strings, not null.
        this(productId, name, type, moduleName, iconUrl, alias, "", "", "", System.currentTimeMillis(), "");
    }

    /**
     * homeId, apiVersion and the flags are not set here; callers set them afterwards, as
     * DashboardView.toProduct does.
     */
    @Ignore
    public Product(String productId, String name, String type, String moduleName, String iconUrl, String alias,
                   String deviceCode, String networkType, String roomId, long regiTimestamp, String serverType) {
        this.productId = productId;
        this.name = name;
        this.type = type;
        this.moduleName = moduleName;
        this.iconUrl = iconUrl;
        this.alias = alias;
        this.deviceCode = deviceCode;
        this.networkType = networkType;
        this.roomId = roomId;
        this.regiTimestamp = regiTimestamp;
        this.serverType = serverType;
    }

    @Override
    public String toString() {
        return "Product{productId='" + productId + "', name='" + name + "', type='" + type + "', alias='" + alias
                + "', homeId='" + homeId + "', roomId='" + roomId + "'}";
    }
}
