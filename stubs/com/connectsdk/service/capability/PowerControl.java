package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface PowerControl {
    void powerOff(ResponseListener<Object> listener);
    void powerOn(ResponseListener<Object> listener);
}
