package com.lge.lms.things.ui.activity.openwith;

import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Holds one app choice; every field may be null, and the adapter substitutes defaults for a
 * missing icon or name.
 */
public class OpenWithItem {
    private String mAppName;
    private String mPkgName;
    private Drawable mIcon;
    private Intent mLaunchIntent;

    public OpenWithItem(final String appName, final String pkgName, final Drawable icon, final Intent launchIntent) {
        mAppName = appName;
        mPkgName = pkgName;
        mIcon = icon;
        mLaunchIntent = launchIntent;
    }

    public String getAppName() {
        return mAppName;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public Intent getLaunchIntent() {
        return mLaunchIntent;
    }

    public String getPkgName() {
        return mPkgName;
    }
}
