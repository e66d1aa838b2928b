package com.misalor.nuts.model.announcement;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model whose "items" array maps to the list; a missing key leaves it null, not empty.
 */
public class AnnouncementResult {
    @SerializedName("items")
    public List<AnnouncementItem> items;

    public List<AnnouncementItem> getItems() {
        return items;
    }

    public void setItems(List<AnnouncementItem> items) {
        this.items = items;
    }
}
