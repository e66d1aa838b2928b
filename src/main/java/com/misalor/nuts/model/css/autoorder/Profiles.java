package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** A device's auto-order profile: which model it is and which supplies it uses. */
public class Profiles {
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("deviceType")
    private String deviceType;
    @SerializedName("nickName")
    private String nickName;
    @SerializedName("salesModelName")
    private String salesModelName;
    @SerializedName("solnoliaModelName")
    private String solnoliaModelName;
    /**
     * Starts empty so it can be looped over, but an explicit null in the answer still sets null.
     */
    @SerializedName("disposables")
    private List<Disposables> disposables = new ArrayList<>();

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSalesModelName() {
        return salesModelName;
    }

    public String getSolnoliaModelName() {
        return solnoliaModelName;
    }

    /**
     * Returns the live list, so changing it changes this profile.
     */
    public List<Disposables> getDisposables() {
        return disposables;
    }
}
