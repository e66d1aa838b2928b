package com.lge.upnp2.uda.service;

/* Part of the stand-in for the maker's UPnP library com.lge.upnp2.uda (not served): see ControlPoint and HostDevice. */
public interface IDeviceInfo {
    String getDeviceType();

    String getFriendlyName();

    /** The device's UDN, "uuid:...". */
    String getUniqueDeviceName();

    String getUniqueDeviceId();

    /** The URL of the device description. */
    String getAbsPath();

    /** The path of the device description on its host. */
    String getRelativeName();

    String getURLBase();

    String getServerName();

    /** Seconds the announcement stays valid (max-age). */
    long getDevExpTime();

    INetworkInfo getNetworkInfo();

    int getNumServices();

    IServiceInfo getService(int index);

    IServiceInfo[] getServices();

    boolean hasChildren();

    IDeviceInfo[] getChildren();
}
