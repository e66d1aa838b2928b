package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Product types that auto-order serves. */
public class AvailableProductListResult {
    /**
     * There is no initializer, so a missing key leaves this null rather than empty.
     */
    @SerializedName("items")
    public List<AvailableProduct> items;
}
