package com.misalor.nuts.model.announcement;

import com.google.gson.annotations.SerializedName;

/**
 * One announcement of the backend's list.
 */
public class AnnouncementItem {
    /**
     * Unlike the other fields this one is public, so callers may read or set it directly.
     */
    @SerializedName("id")
    public String id;
    @SerializedName("title")
    private String title;
    @SerializedName("date")
    private String date;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }
}
