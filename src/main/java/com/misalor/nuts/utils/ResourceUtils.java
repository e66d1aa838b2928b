package com.misalor.nuts.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Resources looked up by name (for code that runs from the TV plug-in) or by id.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of the app's resource of that name and type ("drawable", "layout", "id" ...); 0 when there is none. */
    public static int getResourceId(Context context, String name, String type) {
        // Searches only this app's package. The name has no file extension, e.g. "ic_logo" with
        // type "drawable".
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Drawable getDrawable(Context context, int id) {
        // ContextCompat applies the context's theme on all API levels.
        return ContextCompat.getDrawable(context, id);
    }
}
