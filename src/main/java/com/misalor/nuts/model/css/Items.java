package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a Q&A list: a question or an answer.
 */
public class Items {
    @SerializedName("id")
    public String id;
    @SerializedName("type")
    public String type;
    @SerializedName("title")
    public String title;
    @SerializedName("content")
    public String content;
    @SerializedName("createdAt")
    public String createdAt;
    /**
     * A primitive, so a missing key reads as false, the same as unread.
     */
    @SerializedName("read")
    public boolean read;

    public String getId() {
        return id;
    }
}
