package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * A new entry under a question ("question" for a follow-up).
 */
public class ChangeItemRequest {
    /**
     * Default Gson leaves null fields out, so an unset type is not sent at all.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("content")
    private String content;

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
