package com.misalor.nuts.ui.register;

/**
 * Told about the product search: a finished filtering, and the product picked.
 */
public interface ISearchProductTextListener {
    /**
     * resultCount includes the header row, which every search keeps.
     */
    void searchCompleted(String searchText, int resultCount);

    void selectProduct(SearchProductItem searchProductItem);
}
