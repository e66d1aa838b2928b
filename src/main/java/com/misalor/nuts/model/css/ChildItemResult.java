package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the entries under a question (answers and follow-ups); lastKey asks for the next page.
 */
public class ChildItemResult {
    @SerializedName("parentItem")
    public Items parentItem;
    /**
     * Starts empty, but an explicit "items": null in the answer still sets it to null.
     */
    @SerializedName("items")
    public List<Items> items = new ArrayList<>();
    @SerializedName("lastKey")
    public String lastKey;
}
