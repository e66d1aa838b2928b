package com.misalor.nuts.utils;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;

/**
 * View helpers.
 */
public final class UiUtils {
    private UiUtils() {
    }

    /** Draws the animation in software (some devices draw Lottie wrongly in hardware layers). */
    public static void setLottieSoftwareMode(LottieAnimationView view) {
        // Software drawing costs more CPU, so use it only on views that need it.
        view.setRenderMode(RenderMode.SOFTWARE);
    }
}
