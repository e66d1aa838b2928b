package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

/** Stand-in for the TV maker's Connect SDK (not served by any registry): only what the project calls. */
public interface ToastControl {
    void showToast(String message, ResponseListener<Object> listener);
    void showToast(String message, String iconData, String iconExtension, ResponseListener<Object> listener);
}
