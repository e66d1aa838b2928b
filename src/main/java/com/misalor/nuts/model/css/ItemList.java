package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * The CSS server's answer with a page of questions.
 */
public class ItemList {
    @SerializedName("resultCode")
    public String resultCode;
    /**
     * Null when the answer lacks "result"; check resultCode before reading it.
     */
    @SerializedName("result")
    public ItemListResult result;

    public ItemListResult getResult() {
        return result;
    }
}
