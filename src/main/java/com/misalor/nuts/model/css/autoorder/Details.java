package com.misalor.nuts.model.css.autoorder;

import com.google.gson.annotations.SerializedName;

/**
 * The state of a device's supply. Numbers are boxed: a missing key reads as null.
 */
public class Details {
    @SerializedName("disposableType")
    private String disposableType;
    /**
     * Boxed so that null (key absent) can be told apart from false.
     */
    @SerializedName("active")
    private Boolean active;
    /**
     * Unboxing a null remaining, threshold or capacity throws NullPointerException. Check each for
     * null before doing arithmetic.
     */
    @SerializedName("remaining")
    private Integer remaining;
    @SerializedName("threshold")
    private Integer threshold;
    @SerializedName("capacity")
    private Integer capacity;
    @SerializedName("productImageUrl")
    private String productImageUrl;
    @SerializedName("productName")
    private String productName;
    @SerializedName("ordererMbrNo")
    private String ordererMbrNo;

    public String getDisposableType() {
        return disposableType;
    }

    /**
     * The setters fill a Details that is sent back when the supply is changed. Fields left null
     * are omitted by default Gson.
     */
    public void setDisposableType(String disposableType) {
        this.disposableType = disposableType;
    }

    public Boolean getActive() {
        return active;
    }

    public Integer getRemaining() {
        return remaining;
    }

    public void setRemaining(Integer remaining) {
        this.remaining = remaining;
    }

    public Integer getThreshold() {
        return threshold;
    }

    public void setThreshold(Integer threshold) {
        this.threshold = threshold;
    }

    public Integer getCapacity() {
        return capacity;
    }

    public String getProductImageUrl() {
        return productImageUrl;
    }

    public String getProductName() {
        return productName;
    }

    /** The member who orders the supply. */
    public String getOrdererMbrNo() {
        return ordererMbrNo;
    }

    public void setOrdererMbrNo(String ordererMbrNo) {
        this.ordererMbrNo = ordererMbrNo;
    }
}
