package com.misalor.nuts.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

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

    /**
     * The image of an encrypted file. Decrypting hidden images is not written here, so this is
     * always null: "could not be decrypted", and the callers load the file as it is.
     */
    public static Bitmap getDecryptBitmap(Context context, File file) {
        return null;
    }
}
