package com.misalor.nuts.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

/**
 * The app's entry to Glide (the app adds no Glide module of its own).
 */
public final class GlideApp {
    private GlideApp() {
    }

    /**
     * Hands straight on to Glide.with; no options are added here.
     */
    public static RequestManager with(Context context) {
        return Glide.with(context);
    }
}
