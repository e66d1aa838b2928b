package com.misalor.nuts.ui.settings.appsettings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a divider only under the rows whose positions are border indices, that is where one
 * group of settings ends and the next begins.
 */
public class AppSettingsDividerItemDecoration extends DividerItemDecoration {
    /**
     * A copy of the indices; setBorderIndices replaces it, and null means no dividers.
     */
    private final List<Integer> borderIndices = new ArrayList<>();
    private final Drawable divider;

    public AppSettingsDividerItemDecoration(Context context, int orientation, List<Integer> borderIndices) {
        super(context, orientation);
        // This is the base class's default divider. It can be null, and then no space is reserved
        // and nothing is drawn.
        divider = getDrawable();
        setBorderIndices(borderIndices);
    }

    public void setBorderIndices(List<Integer> indices) {
        borderIndices.clear();
        if (indices != null) {
            borderIndices.addAll(indices);
        }
    }

    private boolean isBorder(View view, RecyclerView parent) {
        // A row being removed has position NO_POSITION (-1), so it matches no index.
        return borderIndices.contains(parent.getChildAdapterPosition(view));
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider != null && isBorder(view, parent)) {
            // Space only below a border row, the same gap that onDraw paints.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null) {
            return;
        }
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (isBorder(child, parent)) {
                // The divider fills the gap under the child: from its bottom to its bottom plus
                // the divider's height, inset by the list's side padding.
                int top = child.getBottom();
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + divider.getIntrinsicHeight());
                divider.draw(canvas);
            }
        }
    }
}
