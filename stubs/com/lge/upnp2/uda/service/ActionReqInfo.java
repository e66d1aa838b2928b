package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class ActionReqInfo {
    private final ActionInfo actionInfo;
    private final IServiceInfo serviceInfo;
    private int soapErrorCode;
    private String errorString;

    public ActionReqInfo(ActionInfo actionInfo, IServiceInfo serviceInfo) {
        this.actionInfo = actionInfo;
        this.serviceInfo = serviceInfo;
    }

    /** The action with its arguments: the request's on a host device, the answer's on a control point. */
    public ActionInfo getActionInfo() {
        return actionInfo;
    }

    public IServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    /** 0 unless the action failed. */
    public int get_SoapErrorCode() {
        return soapErrorCode;
    }

    public void set_SoapErrorCode(int soapErrorCode) {
        this.soapErrorCode = soapErrorCode;
    }

    public String get_ErrorString() {
        return errorString;
    }

    public void set_ErrorString(String errorString) {
        this.errorString = errorString;
    }
}
