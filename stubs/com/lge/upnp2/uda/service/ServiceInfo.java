package com.lge.upnp2.uda.service;

import java.util.ArrayList;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class ServiceInfo implements IServiceInfo {
    final String serviceType;
    final String serviceId;
    final String scpdURL;
    final String controlURL;
    /** The device that offers the service; it knows where the service is reached. */
    final DeviceInfo device;
    final ArrayList<IStateVarInfo> stateVars = new ArrayList<IStateVarInfo>();

    ServiceInfo(DeviceInfo device, String serviceType, String serviceId, String scpdURL, String controlURL) {
        this.device = device;
        this.serviceType = serviceType;
        this.serviceId = serviceId;
        this.scpdURL = scpdURL;
        this.controlURL = controlURL;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getServiceId() {
        return serviceId;
    }

    public IStateVarInfo[] getStateVarInfoList() {
        return stateVars.toArray(new IStateVarInfo[0]);
    }

    public String getSCPDURL() {
        return scpdURL;
    }

    public String getControlURL() {
        return controlURL;
    }

    public DeviceInfo getDevice() {
        return device;
    }
}
