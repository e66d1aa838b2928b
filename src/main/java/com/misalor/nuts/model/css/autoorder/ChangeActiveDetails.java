package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * Boxed Boolean so an absent "active" key stays null instead of defaulting to false.
 */
public class ChangeActiveDetails {
    @SerializedName("ordererMbrNo")
    public String ordererMbrNo;
    @SerializedName("active")
    public Boolean active;

    public String getOrdererMbrNo() {
        return ordererMbrNo;
    }

    public void setOrdererMbrNo(String ordererMbrNo) {
        this.ordererMbrNo = ordererMbrNo;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
