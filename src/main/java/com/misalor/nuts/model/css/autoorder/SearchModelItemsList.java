package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * The auto-order server's answer: resultCode and result.
 */
public class SearchModelItemsList {
    @SerializedName("resultCode")
    private String resultCode;
    /**
     * Null when the answer lacks "result"; check resultCode before reading the names.
     */
    @SerializedName("result")
    private SearchModelItemsListResult result;

    public String getResultCode() {
        return resultCode;
    }

    public SearchModelItemsListResult getResult() {
        return result;
    }
}
