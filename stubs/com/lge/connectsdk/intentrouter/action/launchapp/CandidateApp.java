/*
 * Stand-in for the TV maker's intent router library (com.lge.connectsdk.intentrouter, not served by any
 * registry): an installed app that can open a routed request, with the intent that launches it.
 */
package com.lge.connectsdk.intentrouter.action.launchapp;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CandidateApp {

    private final String label;
    private final String appPackage;
    private final Drawable icon;
    private final Intent launchIntent;

    public CandidateApp(String label, String appPackage, Drawable icon, Intent launchIntent) {
        this.label = label;
        this.appPackage = appPackage;
        this.icon = icon;
        this.launchIntent = launchIntent;
    }

    public String getLabel() {
        return label;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Intent getLaunchIntent() {
        return launchIntent;
    }
}
