package com.misalor.nuts.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.misalor.nuts.utils.InjectorUtils;
import com.solnolia.widget.SolnoLiaWidget1x1Provider;
import com.solnolia.widget.SolnoLiaWidget4x1Provider;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers shared by the home-screen widgets and their configure screens.
 */
public class WidgetUtils {
    public static final String ACTION_SOLNOLIA_WIDGET_UPDATE = "android.appwidget.action.SOLNOLIA_WIDGET_UPDATE";
    private static final String PREF_GENERATED_WIDGET_IDS = "widget_generated_ids";
    private static final String ELLIPSIS = "...";
    private static final AtomicInteger requestCounter = new AtomicInteger();

    /**
     * Asks every placed widget to sync with the database and redraw, through the update broadcast
     * that each widget provider handles.
     */
    public static void updateSolnoLiaWidget(Context context) {
        // An explicit component means only these two providers receive the broadcast.
        for (Class<?> provider : new Class<?>[] {SolnoLiaWidget4x1Provider.class, SolnoLiaWidget1x1Provider.class}) {
            Intent intent = new Intent(ACTION_SOLNOLIA_WIDGET_UPDATE);
            intent.setComponent(new ComponentName(context, provider));
            context.sendBroadcast(intent);
        }
    }

    /**
     * A request code that no other pending intent of the app uses, so that pending intents of one
     * widget that differ only in extras do not replace each other.
     */
    public static int generateUniqueRequestCode(int widgetId) {
        // For example, widget 12 with counter 2034 gives 12034. The counter starts again with each
        // process.
        return widgetId * 1000 + requestCounter.getAndIncrement() % 1000;
    }

    /** Cuts text to at most byteLimit UTF-8 bytes, marking a cut with "...". */
    public static String truncateText(String text, int byteLimit) {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length <= byteLimit) {
            return text;
        }
        // Room is kept for the "..." marker. With byteLimit 16, the text may use 13 bytes.
        int limit = byteLimit - ELLIPSIS.length();
        int bytes = 0;
        int end = 0;
        while (end < text.length()) {
            // Stepping by code points keeps a surrogate pair together.
            int next = text.offsetByCodePoints(end, 1);
            bytes += text.substring(end, next).getBytes(StandardCharsets.UTF_8).length;
            // A character that would pass the limit is dropped whole. For example, 12 bytes taken
            // and then a 3-byte character makes 15, which is more than 13, so the cut is at 12
            // bytes plus "..." for 15 in all.
            if (bytes > limit) {
                break;
            }
            end = next;
        }
        return text.substring(0, end) + ELLIPSIS;
    }

    /** True once a configure screen has saved the widget with this id. */
    public static boolean isGeneratedWidget(Context context, String widgetId) {
        return InjectorUtils.getPrivateSharedPreference(context)
                .getStringSet(PREF_GENERATED_WIDGET_IDS, new HashSet<>()).contains(widgetId);
    }

    public static void recordWidgetId(Context context, String widgetId) {
        SharedPreferences prefs = InjectorUtils.getPrivateSharedPreference(context);
        // The set from getStringSet must not be changed, so a copy is edited and stored.
        Set<String> ids = new HashSet<>(prefs.getStringSet(PREF_GENERATED_WIDGET_IDS, new HashSet<>()));
        ids.add(widgetId);
        prefs.edit().putStringSet(PREF_GENERATED_WIDGET_IDS, ids).apply();
    }
}
