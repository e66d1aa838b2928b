package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface MouseControl {
    void connectMouse(ResponseListener<Object> listener);
    void disconnectMouse();
    void click();
    void move(double dx, double dy);
    void scroll(double dx, double dy);
}
