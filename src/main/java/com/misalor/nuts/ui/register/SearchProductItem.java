package com.misalor.nuts.ui.register;

import com.misalor.nuts.database.entities.ModelTypeInfo;

/**
 * A row of the product search: one model type that can be registered.
 */
public class SearchProductItem {
    private final ModelTypeInfo product;

    public SearchProductItem(ModelTypeInfo product) {
        // The header row is the item whose product has an empty title.
        this.product = product;
    }

    public ModelTypeInfo getProduct() {
        return product;
    }
}
