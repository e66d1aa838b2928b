package com.connectsdk.service.sessions;

import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> { }

    private final String mWebAppId;
    private final WebOSTVService mService;
    private WebAppSessionListener mListener;
    private boolean mClosed;

    public WebAppSession(String webAppId, WebOSTVService service) {
        mWebAppId = webAppId;
        mService = service;
    }

    public void setWebAppSessionListener(WebAppSessionListener listener) {
        mListener = listener;
    }

    public void sendMessage(Object message, ResponseListener<Object> listener) {
        if (!mClosed) mService.sendToApp(mWebAppId, message, listener);
    }

    public void close(ResponseListener<Object> listener) {
        mClosed = true;
        if (listener != null) listener.onSuccess(null);
    }
}
