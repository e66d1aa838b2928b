package com.lge.lms.common;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lge.lms.common.api.ApiClient;

/** Tells whether the lms service that an ApiClient binds to is there to bind. */
public class ApiAvailability {
    private static final ApiAvailability sInstance = new ApiAvailability();

    public static ApiAvailability getInstance() {
        return sInstance;
    }

    /** ConnectionResult.SUCCESS when the service is installed and enabled, else the reason. */
    public int isServicesAvailable(Context context) {
        // The component is explicit, so resolveService is null when this app does not declare the
        // service.
        Intent intent = new Intent().setComponent(new ComponentName(context, ApiClient.SERVICE_CLASS));
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return ConnectionResult.SERVICE_MISSING;
        }
        ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        int state = context.getPackageManager().getComponentEnabledSetting(component);
        // Disabled either at run time through PackageManager or in the manifest. Either one alone
        // gives SERVICE_DISABLED.
        if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED || !info.serviceInfo.enabled) {
            return ConnectionResult.SERVICE_DISABLED;
        }
        return ConnectionResult.SUCCESS;
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS: return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING: return "SERVICE_MISSING";
            case ConnectionResult.SERVICE_DISABLED: return "SERVICE_DISABLED";
            case ConnectionResult.BIND_FAILED: return "BIND_FAILED";
            // An unknown code is named with its number, e.g. "UNKNOWN_ERROR_CODE(7)".
            default: return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }
}
