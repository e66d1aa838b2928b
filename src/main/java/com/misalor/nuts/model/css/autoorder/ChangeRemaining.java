package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper whose JSON "details" object carries the orderer number and the remaining count.
 */
public class ChangeRemaining {

    @SerializedName("details")
    private ChangeRemainingDetails changeRemainingDetails;

    public ChangeRemainingDetails getChangeRemainingDetails() {
        return changeRemainingDetails;
    }

    public void setChangeRemainingDetails(ChangeRemainingDetails changeRemainingDetails) {
        this.changeRemainingDetails = changeRemainingDetails;
    }
}
