package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * One customer-service content (notice) with its parent entry.
 */
public class CssContentItemsItem {
    /**
     * This is the only field read from an item; Gson ignores the answer's other keys.
     */
    @SerializedName("parentItem")
    public Items parentItem;
}
