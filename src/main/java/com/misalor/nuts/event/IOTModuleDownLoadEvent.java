package com.misalor.nuts.event;

/**
 * EventBus event: the web module of a product type (its type code name) was downloaded anew.
 */
public class IOTModuleDownLoadEvent {
    private final String updateModule;

    public IOTModuleDownLoadEvent(String updateModule) {
        this.updateModule = updateModule;
    }

    public String getUpdateModule() {
        return updateModule;
    }
}
