package com.misalor.nuts.registration;

/**
 * The web app's network bridge, handed to the Cordova plugins by the "setNetworkBridge" and
 * "setArchNetworkBridge" messages; made by NNetwork.
 */
public class CordovaWebNetworkInterface {
    /**
     * This is package-private, so only classes of this package, such as NNetwork, make one.
     */
    CordovaWebNetworkInterface() {
    }
}
