package com.misalor.nuts.utils.applog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.misalor.nuts.utils.FirebaseUtils;

/**
 * App logs: an event of the kind with the screen it leads to.
 */
public final class AppLogUtils {
    private AppLogUtils() {
    }

    public static void postAppLog(Context context, AppLogType type, Intent intent) {
        Bundle params = new Bundle();
        // An intent without an explicit component, or no intent at all, sends the event with no
        // "target" parameter.
        if (intent != null && intent.getComponent() != null) {
            params.putString("target", intent.getComponent().getClassName());
        }
        FirebaseUtils.getInstance(context).logEvent(type.getName(), params);
    }
}
