package com.misalor.nuts.utils;

import android.content.Context;

/**
 * Image sizes.
 */
public final class ImageUtil {
    private ImageUtil() {
    }

    /** Pixels of a length in dp on this screen. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
