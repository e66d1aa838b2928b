package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public interface IStateVarInfo {
    String getStateVariableName();

    String getStateVariableValue();

    boolean getSendEvents();
}
