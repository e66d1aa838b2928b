package com.connectsdk.service.config;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ServiceConfig {
    private final String mServiceUuid;

    public ServiceConfig(String serviceUuid) {
        mServiceUuid = serviceUuid;
    }

    public String getServiceUUID() {
        return mServiceUuid;
    }
}
