package com.misalor.nuts.ui.dashboard;

import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Drag handling shared by the product grid and the optional service list. Drags are never allowed
 * between the two, and swipe is disabled.
 */
public class ProductTouchHelperCallback extends ItemTouchHelper.Callback {

    private static final String TAG = "ProductTouchHelperCallback";

    private final ProductTouchHelperAdapter mProductTouchHelperAdapter;
    private final ProductTouchHelperAdapter mServiceTouchHelperAdapter;
    private final boolean isServiceSupported;
    private boolean isForcedClear = false;
    private boolean isLayoutAnimationFinished = false;

    public ProductTouchHelperCallback(ProductTouchHelperAdapter adapter,
                                      ProductTouchHelperAdapter serviceAdapter) {
        mProductTouchHelperAdapter = adapter;
        mServiceTouchHelperAdapter = serviceAdapter;
        isServiceSupported = (serviceAdapter != null);
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // ItemTouchHelper calls this to check the setting, and each call also disables the product
        // add card.
        mProductTouchHelperAdapter.onItemLongPressDragEnabled();
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder,
                         int direction) {
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
                          RecyclerView.ViewHolder target) {
        // A product dropped on a service card, or the reverse, ends the drag. It is then treated
        // as cancelled, so the adapter restores its snapshot.
        if (source instanceof BindingHolder) {
            if (target instanceof ServiceBindingHolder) {
                isForcedClear = true;
                // isForcedClear is set before clearView so that onItemMoved receives it as the
                // cancelled flag. clearView resets it afterwards.
                clearView(recyclerView, source);
                return false;
            }
            return mProductTouchHelperAdapter
                    .onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        } else if (isServiceSupported && source instanceof ServiceBindingHolder) {
            if (target instanceof BindingHolder) {
                isForcedClear = true;
                clearView(recyclerView, source);
                return false;
            }
            return mServiceTouchHelperAdapter
                    .onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        }
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView,
                                RecyclerView.ViewHolder viewHolder) {
        final int dragFlags;
        final int swipeFlags = 0;

        boolean isTouchEnable = false;
        // onItemTouchEnable also takes the adapter's snapshot and posts the dragging event. Those
        // happen even when the layout animation is still running and dragging is refused.
        if (viewHolder instanceof BindingHolder) {
            isTouchEnable = mProductTouchHelperAdapter
                    .onItemTouchEnable(viewHolder.getAdapterPosition());
        } else if (isServiceSupported && viewHolder instanceof ServiceBindingHolder) {
            isTouchEnable = mServiceTouchHelperAdapter
                    .onItemTouchEnable(viewHolder.getAdapterPosition());
        }
        boolean isItemSwipeEnabled = isTouchEnable && isLayoutAnimationFinished;
        dragFlags = isItemSwipeEnabled
                ? (ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT)
                : 0;

        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView,
                          @NonNull RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);

        if (viewHolder instanceof BindingHolder) {
            mProductTouchHelperAdapter.onItemMoved(isForcedClear);
        } else if (isServiceSupported && viewHolder instanceof ServiceBindingHolder) {
            // A service drag still re-enables the add card on the product adapter, because
            // isLongPressDragEnabled disabled it.
            mProductTouchHelperAdapter.onItemLongPressDragFinished();
            mServiceTouchHelperAdapter.onItemMoved(isForcedClear);
        }
        isForcedClear = false;
    }

    public void updateLayoutAnimationState(boolean animationFinished) {
        isLayoutAnimationFinished = animationFinished;
    }

    @Override
    public void onMoved(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, int fromPos,
                        @NonNull RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // These clamp the drawn offset so the dragged card stays inside the RecyclerView's bounds.
        // For example, a card at top 10 dragged with dY -30 is held at dY -10.
        float top = viewHolder.itemView.getTop() + dY;
        float bottom = viewHolder.itemView.getHeight() + top;
        float left = viewHolder.itemView.getLeft() + dX;
        float right = viewHolder.itemView.getWidth() + left;

        if (top < 0) {
            dY = 0 - viewHolder.itemView.getTop();
        } else if (bottom > recyclerView.getHeight()) {
            dY = recyclerView.getHeight() - viewHolder.itemView.getHeight() - viewHolder.itemView.getTop();
        }

        if (left < 0) {
            dX = 0 - viewHolder.itemView.getLeft();
        } else if (right > recyclerView.getWidth()) {
            dX = recyclerView.getWidth() - viewHolder.itemView.getWidth() - viewHolder.itemView.getLeft();
        }

        // Passing false for isCurrentlyActive means the elevation used for an active drag is not
        // applied.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, false);
    }

}
