package com.connectsdk.service.command;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class ServiceCommand<T> {
    final String mTarget;

    public ServiceCommand(String target) {
        mTarget = target;
    }

    public String getTarget() {
        return mTarget;
    }
}
