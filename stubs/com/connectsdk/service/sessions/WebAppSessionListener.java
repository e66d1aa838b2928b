package com.connectsdk.service.sessions;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface WebAppSessionListener {
    void onReceiveMessage(WebAppSession webAppSession, Object message);

    void onWebAppSessionDisconnect(WebAppSession webAppSession);
}
