package com.misalor.nuts.ui.webview;

import org.apache.cordova.CordovaActivity;

/**
 * The base of the app's screens that show the web app in Cordova's web view (appView).
 */
public class CordovaActivity2 extends CordovaActivity {
}
