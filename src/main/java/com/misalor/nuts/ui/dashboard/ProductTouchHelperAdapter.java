package com.misalor.nuts.ui.dashboard;

/**
 * An adapter whose cards can be reordered by dragging (see ProductTouchHelperCallback).
 */
public interface ProductTouchHelperAdapter {
    void onItemLongPressDragEnabled();

    void onItemLongPressDragFinished();

    /** A drag moved the card; false refuses the move. */
    boolean onItemMove(int fromPosition, int toPosition);

    /** The card was dropped, or the drag was cancelled. */
    void onItemMoved(boolean cancelled);

    /** Whether the card at the position may be dragged. */
    boolean onItemTouchEnable(int position);
}
