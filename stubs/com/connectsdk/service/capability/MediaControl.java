package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface MediaControl {
    void play(ResponseListener<Object> listener);
    void pause(ResponseListener<Object> listener);
    void rewind(ResponseListener<Object> listener);
    void fastForward(ResponseListener<Object> listener);
}
