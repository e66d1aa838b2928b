package com.misalor.nuts.ui.dashboard.service;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ServiceCardTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ServiceCardManageAdapter adapter;

    public ServiceCardTouchHelperCallback(ServiceCardManageAdapter adapter) {
        this.adapter = adapter;

    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView,
                                @NonNull RecyclerView.ViewHolder viewHolder) {

        // The view types are 0 for the header and 1 for a card.
        final boolean usage = ((ServiceCardManageAdapter.ServiceDefaultHolder)viewHolder).getHolderUsage();
        final boolean category = viewHolder.getItemViewType() == 0;
        // Only cards in the shown list can be dragged, and only up or down. Headers and hidden
        // cards cannot move.
        final int dragFlags = usage && !category ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        final int swipeFlags = 0;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Stops a card from being dropped onto the header. Hidden rows never reach this point,
        // because their drag flags are 0.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        } else {
            // Sends raw row positions. The adapter handles the one-row header shift itself.
            adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

    }
}
