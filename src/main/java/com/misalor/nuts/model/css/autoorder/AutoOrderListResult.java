package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Supplies of a device. */
public class AutoOrderListResult {
    /**
     * There is no initializer, so a missing key leaves this null rather than empty.
     */
    @SerializedName("items")
    public List<Items> items;
}
