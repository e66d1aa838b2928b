package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * Integer is boxed so a missing "threshold" key reads as null rather than zero; callers must check
 * for null.
 */
public class ChangeThresholdDetails {
    @SerializedName("ordererMbrNo")
    public String ordererMbrNo;
    @SerializedName("threshold")
    public Integer threshold;

    public String getOrdererMbrNo() {
        return ordererMbrNo;
    }

    public void setOrdererMbrNo(String ordererMbrNo) {
        this.ordererMbrNo = ordererMbrNo;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }
}
