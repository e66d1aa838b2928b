package com.misalor.nuts.registration;

import android.app.Activity;
import android.os.Handler;

/**
 * The network side of the web app's screen: made with the screen and the handler that takes the
 * web app's messages, it hands out the bridge given to the Cordova plugins.
 */
public class NNetwork {
    /**
     * One bridge exists per NNetwork, and getInterface returns the same object each time.
     */
    private final CordovaWebNetworkInterface networkInterface = new CordovaWebNetworkInterface();

    public NNetwork(Activity activity, Handler handler) {
    }

    public CordovaWebNetworkInterface getInterface() {
        return networkInterface;
    }
}
