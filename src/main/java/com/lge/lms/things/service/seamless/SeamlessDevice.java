package com.lge.lms.things.service.seamless;

import com.connectsdk.device.ConnectableDevice;
import com.lge.lms.things.model.ThingsDevice;

/**
 * Holds the things model, connection object and TV session for one seamless device.
 */
public class SeamlessDevice {

    public static final String DATA_MAC_ADDRESS = "seamless_mac_address";

    public ThingsDevice thingsDevice;
    public ConnectableDevice connectableDevice;
    /**
     * Starts true so the first-use state is checked once before isFirstUse is used.
     */
    public boolean isNeedToCheckFirstUse = true;
    public boolean isFirstUse = false;
    public SeamlessTVSession seamlessTVSession;
}
