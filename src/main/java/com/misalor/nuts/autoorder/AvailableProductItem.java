package com.misalor.nuts.autoorder;

/**
 * One row of the available-product list: a product type header (view type 0) or a product name
 * (view type 1).
 */
public class AvailableProductItem {
    /**
     * The two values stay distinct because each row is one or the other: a type header or a
     * product name.
     */
    public static final int VIEW_TYPE_TYPE = 0;
    public static final int VIEW_TYPE_NAME = 1;

    private final String name;
    private final int viewType;

    /**
     * viewType is VIEW_TYPE_TYPE or VIEW_TYPE_NAME; name holds the type label or the product name
     * to match.
     */
    public AvailableProductItem(String name, int viewType) {
        this.name = name;
        this.viewType = viewType;
    }

    public String name() {
        return name;
    }

    public int viewType() {
        return viewType;
    }
}
