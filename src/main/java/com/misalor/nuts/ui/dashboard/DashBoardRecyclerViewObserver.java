package com.misalor.nuts.ui.dashboard;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the first card in sight when cards are inserted at the top of the dashboard's list.
 */
public class DashBoardRecyclerViewObserver extends RecyclerView.AdapterDataObserver {
    private final RecyclerView recyclerView;

    public DashBoardRecyclerViewObserver(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
        // Only insertions at the top scroll. Without this the list keeps the old first card
        // anchored, and the new card lands above the visible area.
        if (positionStart == 0) {
            recyclerView.scrollToPosition(0);
        }
    }
}
