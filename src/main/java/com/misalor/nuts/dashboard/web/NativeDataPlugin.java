package com.misalor.nuts.dashboard.web;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * The Cordova plugin "NativeData" (res/xml/config.xml, loaded with the web view): takes the screen's
 * bridge from the "setNativeDataBridge" message and keeps the values that the web app hands to the
 * app ("setData" with a name and a value, e.g. the picked position as "userLocation").
 */
public class NativeDataPlugin extends CordovaPlugin {
    private CordovaWebInterface bridge;

    @Override
    public Object onMessage(String id, Object data) {
        if ("setNativeDataBridge".equals(id)) {
            // Each later message with this id replaces the bridge. Messages with other ids leave
            // it as it is.
            bridge = (CordovaWebInterface) data;
        }
        return null;
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (!"setData".equals(action)) {
            // Returning false tells Cordova the action is unknown, so the page's call ends in an
            // error.
            return false;
        }
        // The name and the value must both be given. If either is missing, getString throws
        // JSONException before anything is kept.
        bridge.setNativeData(args.getString(0), args.getString(1));
        callbackContext.success();
        return true;
    }
}
