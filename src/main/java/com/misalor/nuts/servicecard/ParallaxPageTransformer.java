package com.misalor.nuts.servicecard;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves chosen views of a page faster than the page while it scrolls in or out.
 */
public class ParallaxPageTransformer implements ViewPager.PageTransformer {

    /** A view of the page (by id) and how much faster it moves when entering and leaving. */
    public static class ParallaxTransformInformation {
        final int viewId;
        final float parallaxEnterEffect;
        final float parallaxExitEffect;

        /**
         * Each effect divides the page offset, so it must not be 0. Larger values move the view
         * less.
         */
        public ParallaxTransformInformation(int viewId, float parallaxEnterEffect, float parallaxExitEffect) {
            this.viewId = viewId;
            this.parallaxEnterEffect = parallaxEnterEffect;
            this.parallaxExitEffect = parallaxExitEffect;
        }
    }

    private final List<ParallaxTransformInformation> views = new ArrayList<>();

    public ParallaxPageTransformer addViewToParallax(ParallaxTransformInformation info) {
        views.add(info);
        return this;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        int width = page.getWidth();
        for (ParallaxTransformInformation info : views) {
            View view = page.findViewById(info.viewId);
            // Pages without this view are skipped.
            if (view == null) {
                continue;
            }
            // Between -1 and 0 the page is leaving; between 0 and 1 it is entering. With width
            // 1000, position 0.5 and effect 2, the offset is 250.
            if (position > -1 && position < 0) {
                view.setTranslationX(position * width / info.parallaxExitEffect);
            } else if (position > 0 && position < 1) {
                view.setTranslationX(position * width / info.parallaxEnterEffect);
            } else {
                // Pages at rest or off screen are reset, so a reused view keeps no old offset.
                view.setTranslationX(0);
            }
        }
    }
}
