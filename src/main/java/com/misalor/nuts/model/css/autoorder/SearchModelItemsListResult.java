package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Sales model names found for a search. */
public class SearchModelItemsListResult {
    /**
     * There is no initializer, so a missing key leaves this null rather than empty.
     */
    @SerializedName("searchModelItems")
    private List<String> searchModelItems;

    public List<String> getSearchModelItems() {
        return searchModelItems;
    }
}
