/*
 * Stand-in for VirtualAPK's com.didi.virtualapk.utils.RunUtil (not served by Maven Central).
 */
package com.didi.virtualapk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

public class RunUtil {
    /** True when the calling process is the app's main process (its name is the package name). */
    public static boolean isMainProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                if (info.pid == pid) {
                    return context.getPackageName().equals(info.processName);
                }
            }
        }
        return false;
    }
}
