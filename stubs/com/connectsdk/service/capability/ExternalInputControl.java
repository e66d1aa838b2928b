package com.connectsdk.service.capability;

import com.connectsdk.core.ExternalInputInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;

import java.util.List;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface ExternalInputControl {
    interface ExternalInputListListener extends ResponseListener<List<ExternalInputInfo>> { }

    void getExternalInputList(ExternalInputListListener listener);
}
