package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * The auto-order server's answer: resultCode and result.
 */
public class ServiceProfiles {
    @SerializedName("resultCode")
    private String resultCode;
    /**
     * Null when the answer lacks "result"; check resultCode before reading it.
     */
    @SerializedName("result")
    private ServiceProfilesResult result;

    public String getResultCode() {
        return resultCode;
    }

    public ServiceProfilesResult getResult() {
        return result;
    }
}
