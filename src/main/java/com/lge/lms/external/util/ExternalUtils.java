package com.lge.lms.external.util;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Process;
import android.os.UserHandle;
import android.view.Display;

import com.lge.common.CBuild;
import com.lge.common.CLog;
import com.lge.common.CUtil;

/**
 * Checks of the process and the platform that the lms layer runs on.
 */
public class ExternalUtils {
    public static final String TAG = ExternalUtils.class.getSimpleName();

    private ExternalUtils() {
    }

    /**
     * True when the app runs with the system uid, as the preloaded service does. A null context
     * gives false.
     */
    public static boolean isSystemUid(Context context) {
        if (context == null) {
            return false;
        }

        // Only the app's own uid counts; apps that share the system uid have Process.SYSTEM_UID
        // (1000).
        return context.getApplicationInfo().uid == Process.SYSTEM_UID;
    }

    /**
     * A system-uid process sends to every user; any other process can only reach its own user.
     */
    public static void sendBroadcastAll(Context context, Intent intent) {
        if (context == null || intent == null) {
            CLog.w(TAG, "sendBroadcastAll null parameter");
            return;
        }

        try {
            // Sending to UserHandle.ALL needs a permission that system-uid apps hold. A failed
            // send is logged, not thrown.
            if (isSystemUid(context)) {
                context.sendBroadcastAsUser(intent, UserHandle.ALL);
            } else {
                context.sendBroadcast(intent);
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }
    }

    /**
     * The screen is mirrored while a presentation display (a wireless display or a cast screen)
     * is attached.
     */
    public static boolean isMirroring(Context context) {
        if (context == null) {
            return false;
        }

        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            if (displayManager == null) {
                return false;
            }

            for (Display display : displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
                // The built-in screen is the default display, so any other presentation display
                // counts. An exception gives false.
                if (display.getDisplayId() != Display.DEFAULT_DISPLAY) {
                    return true;
                }
            }
        } catch (Exception e) {
            CLog.exception(TAG, e);
        }

        return false;
    }

    /**
     * LG's LECCP system service exists only in LG's framework.
     */
    public static boolean hasLeccpApi(Context context) {
        // An LG build without the class also gives false.
        return context != null && CBuild.isLGE() && CUtil.isClass("com.lge.systemservice.core.LeccpManager");
    }
}
