package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class Bool {
    private boolean value;

    public boolean getBoolValue() {
        return value;
    }

    public void setBoolValue(boolean value) {
        this.value = value;
    }
}
