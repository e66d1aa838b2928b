package com.misalor.nuts.thingstv.magiclink;

import android.content.Context;
import android.support.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/***********************************************************************
/* CastInfoRecyclerView extends RecyclerView and used for
/* control scrolling event of cast information.
/***********************************************************************/
public class CastInfoRecyclerView extends RecyclerView {

    public CastInfoRecyclerView(Context context) {
        super(context);
    }

    public CastInfoRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CastInfoRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returning false here means this list never claims a gesture, so scrolls and taps pass on to
     * the parent row and outer list.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Touches are never consumed, so the inner list cannot be scrolled by the user and a tap falls
     * through to the row's click listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

}
