package com.misalor.nuts.ui.dashboard;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

/**
 * Animates a card container's height to the size its page asks for.
 */
public class CardAnimation {
    private static final long DURATION = 200;
    private final ViewGroup container;
    private ValueAnimator animator;

    public CardAnimation(ViewGroup container) {
        this.container = container;
    }

    public void setAnimation(int height) {
        // A running animation is cancelled so two animators never set the height at once. The new
        // one starts from the current, possibly mid-way, height.
        if (animator != null) {
            animator.cancel();
        }
        // This only prepares the animator; startAnimation runs it.
        animator = ValueAnimator.ofInt(container.getHeight(), height);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> {
            ViewGroup.LayoutParams params = container.getLayoutParams();
            // Params are null before the container is attached; those frames are skipped.
            if (params != null) {
                params.height = (int) a.getAnimatedValue();
                container.setLayoutParams(params);
            }
        });
    }

    public void startAnimation() {
        if (animator != null) {
            animator.start();
        }
    }
}
