package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/** A supply entry of a device, as read and as sent back when changed. */
public class Items {
    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private String type;
    @SerializedName("deviceId")
    private String deviceId;
    /**
     * A primitive, so a missing key reads as false, as if another member orders.
     */
    @SerializedName("actualUser")
    private boolean actualUser;
    /**
     * Null when the answer has no "details". setDetails replaces the object; it does not merge.
     */
    @SerializedName("details")
    private Details details;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * The setters build the entry that is sent back when a supply changes.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** The signed-in user is the one who orders for this device. */
    public boolean isActualUser() {
        return actualUser;
    }

    public void setActualUser(boolean actualUser) {
        this.actualUser = actualUser;
    }

    public Details getDetails() {
        return details;
    }

    public void setDetails(Details details) {
        this.details = details;
    }
}
