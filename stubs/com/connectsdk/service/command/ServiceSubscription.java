package com.connectsdk.service.command;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface ServiceSubscription<T> {
    void unsubscribe();
}
