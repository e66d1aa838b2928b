package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper whose JSON "details" object carries the orderer number and the active flag.
 */
public class ChangeActive {

    @SerializedName("details")
    private ChangeActiveDetails changeActiveDetails;

    public ChangeActiveDetails getChangeActiveDetails() {
        return changeActiveDetails;
    }

    public void setChangeActiveDetails(ChangeActiveDetails changeActiveDetails) {
        this.changeActiveDetails = changeActiveDetails;
    }
}
