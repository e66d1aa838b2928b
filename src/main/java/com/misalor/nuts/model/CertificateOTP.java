package com.misalor.nuts.model;

import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to an OTP request for sharing devices.
 */
public class CertificateOTP {
    /**
     * Gson leaves result null when the answer has no "result" key, so check resultCode first.
     */
    @SerializedName("resultCode")
    private String resultCode;
    @SerializedName("result")
    private CertificateOTPResult result;

    public String getResultCode() {
        return resultCode;
    }

    public CertificateOTPResult getResult() {
        return result;
    }
}
