package com.connectsdk.service.config;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ServiceDescription {
    private final String mUuid;

    public ServiceDescription(String uuid) {
        mUuid = uuid;
    }

    public String getUUID() {
        return mUuid;
    }
}
