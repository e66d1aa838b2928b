package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * The auto-order server's answer: resultCode and result.
 */
public class AvailableProductList {
    @SerializedName("resultCode")
    private String resultCode;
    /**
     * Null when the answer lacks "result"; check resultCode before reading it.
     */
    @SerializedName("result")
    private AvailableProductListResult result;

    public String getResultCode() {
        return resultCode;
    }

    public AvailableProductListResult getResult() {
        return result;
    }
}
