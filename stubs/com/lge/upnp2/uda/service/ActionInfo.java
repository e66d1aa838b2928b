package com.lge.upnp2.uda.service;

import java.util.ArrayList;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public class ActionInfo {
    private String actionName;
    private final ArrayList<IArgument> argumentList = new ArrayList<IArgument>();

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void addActnInfoArgument(String name, String value) {
        argumentList.add(new Argument(name, value));
    }

    public ArrayList<IArgument> getArgumentList() {
        return argumentList;
    }
}
