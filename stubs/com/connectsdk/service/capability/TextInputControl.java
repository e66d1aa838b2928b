package com.connectsdk.service.capability;

import com.connectsdk.core.TextInputStatusInfo;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface TextInputControl {
    interface TextInputStatusListener extends ResponseListener<TextInputStatusInfo> { }

    ServiceSubscription<TextInputStatusListener> subscribeTextInputStatus(TextInputStatusListener listener);
    void sendText(String text);
    void sendEnter();
    void sendDelete();
}
