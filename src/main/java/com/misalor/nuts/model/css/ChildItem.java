package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * The CSS server's answer with the entries under a question.
 */
public class ChildItem {
    @SerializedName("resultCode")
    public String resultCode;
    /**
     * Null when the answer lacks "result"; check resultCode before reading it.
     */
    @SerializedName("result")
    public ChildItemResult result;

    public ChildItemResult getResult() {
        return result;
    }
}
