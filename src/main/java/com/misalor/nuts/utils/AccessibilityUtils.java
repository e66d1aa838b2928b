package com.misalor.nuts.utils;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

/**
 * Messages for the screen reader.
 */
public final class AccessibilityUtils {
    private AccessibilityUtils() {
    }

    /** Sends the text as an event of the given type while a screen reader is on. */
    public static void sendAccessibilityEvent(Context context, int eventType, CharSequence text) {
        AccessibilityManager manager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // With no enabled accessibility manager, nothing is built or sent.
        // AccessibilityManager.sendAccessibilityEvent throws IllegalStateException while
        // accessibility is off.
        if (manager == null || !manager.isEnabled()) {
            return;
        }
        AccessibilityEvent event = AccessibilityEvent.obtain(eventType);
        event.getText().add(text);
        event.setPackageName(context.getPackageName());
        manager.sendAccessibilityEvent(event);
    }
}
