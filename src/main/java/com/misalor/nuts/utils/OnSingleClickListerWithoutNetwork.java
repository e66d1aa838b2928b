package com.misalor.nuts.utils;

import android.view.View;

/**
 * A click listener that takes one click and drops the ones that follow within a second
 * (TimeUtils.checkLastTouchTime); it needs no network.
 */
public abstract class OnSingleClickListerWithoutNetwork implements View.OnClickListener {
    public abstract void performClick(View v);

    /**
     * Final, so a subclass cannot skip the touch filter; subclasses put their work in
     * performClick.
     */
    @Override
    public final void onClick(View v) {
        if (TimeUtils.checkLastTouchTime()) {
            performClick(v);
        }
    }
}
