package com.misalor.nuts.thingstv.epg;

import android.graphics.Rect;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

/**
 * Adds padding before the item at position 1 and after the last item, so the timeline can scroll
 * its first and last labels away from the edges.
 */
public class EPGTimeLinePaddingDecor extends RecyclerView.ItemDecoration {

    private final int padding;

    public EPGTimeLinePaddingDecor(int padding) {
        this.padding = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // Position 1 gets the left padding, not position 0. If the last position is also 1, only
        // the left padding applies.
        if (itemPosition == 1) {
            outRect.left = padding;
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            outRect.right = padding;
        }
    }
}
