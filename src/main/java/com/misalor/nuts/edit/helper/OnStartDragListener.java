package com.misalor.nuts.edit.helper;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag of a row, for example when its handle is pressed.
 */
public interface OnStartDragListener {
    /**
     * RecyclerListAdapter calls this on the handle's touch-down, before any movement.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
