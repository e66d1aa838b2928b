package com.misalor.nuts.home;

import com.misalor.nuts.database.entities.Product;

import java.util.List;

/**
 * Products to move into the first home when the user's homes are set up.
 */
public interface IMigrationProductComplete {
    void complete(boolean success, MigrationProductResult result);

    class MigrationProductResult {
        /**
         * Stored as passed, not copied: a caller that changes the list later also changes this
         * result.
         */
        public final List<Product> products;

        public MigrationProductResult(List<Product> products) {
            this.products = products;
        }
    }
}
