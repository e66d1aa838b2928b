package com.misalor.nuts.model;

import com.google.gson.JsonArray;
import com.google.gson.annotations.SerializedName;

/**
 * One-time passwords for shared devices (item: one per device, or otp alone) and the key they
 * are sealed with.
 */
public class CertificateOTPResult {
    /**
     * Kept as a raw JsonArray, so its entries are read by hand. It stays null when the answer
     * sends only otp.
     */
    @SerializedName("item")
    private JsonArray item;
    @SerializedName("otp")
    private String otp;
    @SerializedName("publicKey")
    private String publicKey;

    public JsonArray getItem() {
        return item;
    }

    public String getOtp() {
        return otp;
    }

    public String getPublicKey() {
        return publicKey;
    }
}
