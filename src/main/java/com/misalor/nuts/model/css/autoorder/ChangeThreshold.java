package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper whose JSON "details" object carries the orderer number and the threshold value.
 */
public class ChangeThreshold {

    @SerializedName("details")
    private ChangeThresholdDetails changeThresholdDetails;

    public ChangeThresholdDetails getChangeThresholdDetails() {
        return changeThresholdDetails;
    }

    public void setChangeThresholdDetails(ChangeThresholdDetails changeThresholdDetails) {
        this.changeThresholdDetails = changeThresholdDetails;
    }
}
