package com.misalor.nuts.servicecard;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager whose page-change animation runs for a fixed duration set through setDurationScroll,
 * whatever duration the pager itself asks for.
 */
public class PresentationViewPager extends ViewPager {
    public static final int DEFAULT_SCROLL_DURATION = 250;
    public static final int PRESENTATION_MODE_SCROLL_DURATION = 500;

    public PresentationViewPager(Context context) {
        super(context);
    }

    public PresentationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Swaps ViewPager's private mScroller field by reflection. If the field is missing or
     * inaccessible, the exception is printed and the default scroller stays in place.
     */
    public void setDurationScroll(int duration){
        try {
            Field mScroller;
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            OwnScroller scroller = new OwnScroller(getContext(), duration);

            mScroller.set(this, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class OwnScroller extends Scroller {
        private int scrollDuration = 1;
        OwnScroller(Context context, int duration) {
            super(context, new DecelerateInterpolator());
            scrollDuration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration the pager passes in is ignored, so every scroll, swipe or programmatic,
            // takes scrollDuration milliseconds.
            super.startScroll(startX, startY, dx, dy, scrollDuration);
        }

    }
}
