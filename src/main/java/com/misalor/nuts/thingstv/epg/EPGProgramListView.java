package com.misalor.nuts.thingstv.epg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroller for the program grid that tracks the last scroll direction. Fling is
 * disabled by an empty override.
 */
public class EPGProgramListView extends HorizontalScrollView {

    private static final String TAG = EPGProgramListView.class.getSimpleName();

    public enum DIRECTION {
        LEFT,
        RIGHT,
        LEFT_NONE,
        RIGHT_NONE
    };

    private DIRECTION scrollDirection;

    private int lastScrollX = -1;

    public interface OnHorizontalScrollListener {
        void onHorizontalScrollStatus(DIRECTION direction);
    }

    public EPGProgramListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DIRECTION getScrollStatus() {
        return scrollDirection;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Names describe content movement: an increasing scrollX is LEFT. No change keeps the
        // previous direction.
        if (this.getScrollX() - lastScrollX > 0) {
            scrollDirection = DIRECTION.LEFT;
        } else if (this.getScrollX() - lastScrollX < 0) {
            scrollDirection = DIRECTION.RIGHT;
        }

        // Reach to end
        if (this.getScrollX() + getWidth() + 5 >= this.computeHorizontalScrollRange()) {
            scrollDirection = DIRECTION.LEFT_NONE;
        } else if (this.getScrollX() == 0) {
            scrollDirection = DIRECTION.RIGHT_NONE;
        }

        lastScrollX = this.getScrollX();
    }

    /**
     * Empty on purpose so flings never start. Scrolling follows only direct drags and programmatic
     * scrolls.
     */
    @Override
    public void fling(int velocityY) {
    }
}
