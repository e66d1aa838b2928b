package com.misalor.nuts.viewmodels;

import android.graphics.drawable.GradientDrawable;

/**
 * The colours of the dashboard's header page: its action bar colour and its background.
 */
public final class PageColor {
    private final int actionBarColor;
    private final GradientDrawable backgroundColor;

    /**
     * Only the builder creates instances. The drawable is stored as given, so changes to it show
     * wherever it is used.
     */
    private PageColor(int actionBarColor, GradientDrawable backgroundColor) {
        this.actionBarColor = actionBarColor;
        this.backgroundColor = backgroundColor;
    }

    public int actionBarColor() {
        return actionBarColor;
    }

    public GradientDrawable backgroundColor() {
        return backgroundColor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Unset fields stay 0, a transparent colour, and null.
         */
        private int actionBarColor;
        private GradientDrawable backgroundColor;

        public Builder actionBarColor(int actionBarColor) {
            this.actionBarColor = actionBarColor;
            return this;
        }

        public Builder backgroundColor(GradientDrawable backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public PageColor build() {
            return new PageColor(actionBarColor, backgroundColor);
        }
    }
}
