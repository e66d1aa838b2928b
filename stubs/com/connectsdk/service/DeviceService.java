package com.connectsdk.service;

import com.connectsdk.service.config.ServiceConfig;
import com.connectsdk.service.config.ServiceDescription;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public abstract class DeviceService {
    public enum PairingType { FIRST_SCREEN, PIN_CODE }

    public abstract ServiceConfig getServiceConfig();

    public abstract ServiceDescription getServiceDescription();
}
