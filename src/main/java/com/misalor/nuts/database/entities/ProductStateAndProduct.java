package com.misalor.nuts.database.entities;

/**
 * A product_state (or product_group_state) row joined with the columns of its product (or group).
 */
public class ProductStateAndProduct {
    /**
     * Not an entity: Room fills fields from result columns of the same name, and fields with no
     * matching column stay null.
     */
    public String productId;
    public String groupId;
    public String productName;
    public String displayFuncName;
    public String displayHtml;
    public String type;
    public String productNameFromProducts;
    public String moduleName;
    public String networkType;
    public String alias;
}
