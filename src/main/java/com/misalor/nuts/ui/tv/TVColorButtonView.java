package com.misalor.nuts.ui.tv;

import android.content.Context;
import android.support.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Image view that refuses every touch: returning false from dispatch means it and its children
 * never consume events, so they fall through to views underneath.
 */
public class TVColorButtonView extends AppCompatImageView {
    public TVColorButtonView(Context context) {
        super(context);
    }

    public TVColorButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TVColorButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // do nothing;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // do nothing;
        return false;
    }
}
