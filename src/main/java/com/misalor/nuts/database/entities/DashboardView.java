package com.misalor.nuts.database.entities;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

/**
 * One card of the dashboard: a product or a group of products (kind), with where it is shown.
 * The repositories write a row whenever a product or a group is saved.
 */
@Entity(tableName = "dashboard_view")
public class DashboardView {
    @PrimaryKey
    @NonNull
    public String id = "";
    /**
     * New rows are product cards; only from(ProductGroup) makes a group card.
     */
    public String kind = DashboardViewType.PRODUCT.getKind();
    public String name;
    public String type;
    public String productType;
    public String alias;
    public String iconUrl;
    public String moduleName;
    public String devices;
    public String deviceCode;
    public String networkType;
    public String serverType;
    public String homeId;
    public String roomId;
    public long regiTimestamp;
    public int product_room_order;
    public boolean masterYn;
    public boolean groupableYn;
    /**
     * Same defaults as Product, so a card never given these flags converts to a controllable,
     * displayable product.
     */
    public boolean controllableYn = true;
    public boolean displayableYn = true;
    public boolean combinedProductYn;

    public DashboardView() {
    }

    /**
     * Room builds rows through the empty constructor. This one also sets type and productType to
     * the id.
     */
    @Ignore
    public DashboardView(@NonNull String id) {
        this.id = id;
        this.type = id;
        this.productType = id;
    }

    public String getId() {
        return id;
    }

    /** The card of a group. */
    public static DashboardView from(ProductGroup group) {
        // iconUrl, deviceCode, serverType, regiTimestamp and the flags keep their defaults; name
        // and alias both take the group's alias.
        DashboardView view = new DashboardView();
        view.id = group.groupId;
        view.kind = DashboardViewType.GROUP.getKind();
        view.name = group.alias;
        view.type = group.type;
        view.productType = group.type;
        view.alias = group.alias;
        view.moduleName = group.moduleName;
        view.devices = group.devices;
        view.networkType = group.networkType;
        view.homeId = group.homeId;
        view.roomId = group.roomId;
        return view;
    }

    /** The product this card shows (for a group, the fields the group has). */
    public Product toProduct() {
        // Only fields this card has are passed on, so apiVersion stays null. For a group card, the
        // group id becomes the product id.
        Product product = new Product(id, name, type, moduleName, iconUrl, alias, deviceCode, networkType, roomId,
                regiTimestamp, serverType);
        product.homeId = homeId;
        product.masterYn = masterYn;
        product.groupableYn = groupableYn;
        product.controllableYn = controllableYn;
        product.displayableYn = displayableYn;
        product.combinedProductYn = combinedProductYn;
        return product;
    }
}
