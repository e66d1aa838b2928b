package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class EError {
    private int errorCode;

    public EError(int errorCode) {
        this.errorCode = errorCode;
    }

    /** 0 when there is no error. */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
