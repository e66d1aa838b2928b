package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/** The sales model chosen for a device. */
public class ModelInfoItems {
    /**
     * This class has only setters: the app builds it to send a device's chosen sales model.
     */
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("salesModelName")
    private String salesModelName;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSalesModelName(String salesModelName) {
        this.salesModelName = salesModelName;
    }
}
