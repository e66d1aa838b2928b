package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * Integer is boxed so a missing "remaining" key reads as null rather than zero; callers must check
 * for null.
 */
public class ChangeRemainingDetails {
    @SerializedName("ordererMbrNo")
    public String ordererMbrNo;
    @SerializedName("remaining")
    public Integer remaining;

    public String getOrdererMbrNo() {
        return ordererMbrNo;
    }

    public void setOrdererMbrNo(String ordererMbrNo) {
        this.ordererMbrNo = ordererMbrNo;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public void setRemaining(Integer remaining) {
        this.remaining = remaining;
    }
}
