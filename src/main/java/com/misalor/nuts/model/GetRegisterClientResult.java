package com.misalor.nuts.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of a client registration response; with Expose, only these two fields map when the
 * builder excludes fields lacking the annotation.
 */
public class GetRegisterClientResult {
    @Expose
    @SerializedName("resultCode")
    private String resultCode;

    /**
     * The JSON key is "result", not "resultMessage"; renaming the key breaks parsing.
     */
    @Expose
    @SerializedName("result")
    private String resultMessage;

    /**
     * @return String corresponds to pre-defined result code
     */
    public String getResultCode() {
        return resultCode;
    }

    public String getResultMessage() {
        return resultMessage;
    }
}
