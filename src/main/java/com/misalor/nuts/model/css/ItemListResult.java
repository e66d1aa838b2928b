package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of the user's questions; lastKey asks for the next page.
 */
public class ItemListResult {
    @SerializedName("items")
    public List<Items> items = new ArrayList<>();
    @SerializedName("lastKey")
    public String lastKey;
    /**
     * A missing key reads as 0, which looks the same as no unread entries.
     */
    @SerializedName("unreadCount")
    public int unreadCount;
}
