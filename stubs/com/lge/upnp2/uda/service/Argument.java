package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class Argument implements IArgument {
    private final String name;
    private final String value;

    public Argument(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getArgumentName() {
        return name;
    }

    public String getArgumentValue() {
        return value;
    }
}
