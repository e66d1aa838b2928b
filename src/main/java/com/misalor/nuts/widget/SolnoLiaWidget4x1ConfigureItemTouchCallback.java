package com.misalor.nuts.widget;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lets the chosen products of the 4x1 widget setup be reordered by dragging their handle.
 */
public class SolnoLiaWidget4x1ConfigureItemTouchCallback extends ItemTouchHelper.Callback {
    private final SolnoLiaWidget4x1ConfigureAdapter selectedAdapter;

    public SolnoLiaWidget4x1ConfigureItemTouchCallback(SolnoLiaWidget4x1ConfigureAdapter selectedAdapter) {
        this.selectedAdapter = selectedAdapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Dragging starts only from a row's handle, through OnStartDragListener.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Only rows bound by the chosen adapter can move, and only up or down. All other rows get
        // no movement flags.
        boolean chosen = viewHolder.getBindingAdapter() == selectedAdapter;
        return makeMovementFlags(chosen ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // A drop over a row of another adapter is refused, so dragging never moves a product
        // between the lists.
        if (target.getBindingAdapter() != selectedAdapter) {
            return false;
        }
        selectedAdapter.onItemMove(source.getBindingAdapterPosition(), target.getBindingAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
