package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * The auto-order server's answer: resultCode and result.
 */
public class AutoOrderList {
    @SerializedName("resultCode")
    private String resultCode;
    /**
     * Null when the answer lacks "result"; check resultCode before reading the items.
     */
    @SerializedName("result")
    private AutoOrderListResult result;

    public String getResultCode() {
        return resultCode;
    }

    public AutoOrderListResult getResult() {
        return result;
    }
}
