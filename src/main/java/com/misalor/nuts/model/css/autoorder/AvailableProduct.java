package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A product type and its sales model names that auto-order serves. */
public class AvailableProduct {
    @SerializedName("type")
    public String type;
    /**
     * Null when the key is missing; check it before looping over it.
     */
    @SerializedName("nameList")
    public List<String> nameList;
}
