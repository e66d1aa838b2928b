package com.misalor.nuts.dashboard.web;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;

/**
 * The Cordova plugin "Dashboard" (res/xml/config.xml, loaded with the web view): takes the screen's
 * bridge from the "setDashboardBridge" message and hands it the web app's state changes
 * ("notifyStateChange" with the state's name).
 */
public class DashboardPlugin extends CordovaPlugin {
    private CordovaWebInterface bridge;

    @Override
    public Object onMessage(String id, Object data) {
        if ("setDashboardBridge".equals(id)) {
            // Each later message with this id replaces the bridge. Messages with other ids leave
            // it as it is.
            bridge = (CordovaWebInterface) data;
        }
        return null;
    }

    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        if (!"notifyStateChange".equals(action)) {
            // Returning false tells Cordova the action is unknown, so the page's call ends in an
            // error.
            return false;
        }
        // If the first argument is missing, getString throws JSONException, and Cordova reports
        // that to the page as an error.
        bridge.notifyStateChange(args.getString(0));
        callbackContext.success();
        return true;
    }
}
