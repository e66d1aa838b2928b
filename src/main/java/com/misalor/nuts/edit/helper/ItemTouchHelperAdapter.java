package com.misalor.nuts.edit.helper;

/**
 * A list adapter whose rows a SimpleItemTouchHelperCallback can move.
 */
public interface ItemTouchHelperAdapter {
    /** A row was dragged from one position to another; false refuses the move. */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called for a swiped row, but SimpleItemTouchHelperCallback turns swiping off.
     */
    void onItemDismiss(int position);
}
