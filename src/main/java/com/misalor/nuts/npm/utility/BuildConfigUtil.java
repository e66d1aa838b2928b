package com.misalor.nuts.npm.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class BuildConfigUtil {
    /** True for a debuggable build of the app. */
    public static boolean getDebug(Context context) {
        // This reads the installed app's flags, so it follows the manifest's debuggable setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
