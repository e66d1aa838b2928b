package com.misalor.nuts.model.css;

import com.google.gson.annotations.SerializedName;

/**
 * The CSS server's answer to a posted or deleted entry: the entry ("result").
 */
public class QnaItem {
    @SerializedName("resultCode")
    public String resultCode;
    @SerializedName("result")
    public Items result;
}
