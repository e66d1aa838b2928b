package com.misalor.nuts.ui.settings.productmanage;

import com.misalor.nuts.database.entities.Product;

/**
 * Told which product row was tapped.
 */
public interface OnItemClickListener {
    /**
     * Called from a row's click listener on the main thread, with the product that row shows.
     */
    void callback(Product product);
}
