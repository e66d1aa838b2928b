package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class StateVarInfo implements IStateVarInfo {
    private final String name;
    private final boolean sendEvents;
    private String value;

    public StateVarInfo(String name, boolean sendEvents) {
        this.name = name;
        this.sendEvents = sendEvents;
    }

    public String getStateVariableName() {
        return name;
    }

    public String getStateVariableValue() {
        return value;
    }

    public void setStateVariableValue(String value) {
        this.value = value;
    }

    public boolean getSendEvents() {
        return sendEvents;
    }
}
