package com.misalor.nuts.ui.dashboard;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListUpdateCallback;

/**
 * Forwards list-diff results to ProductAdapter; after a user's drag the move is already shown, and
 * the new order is saved instead.
 */
public class productAdapterListUpdateCallback implements ListUpdateCallback {
    @NonNull
    private final ProductAdapter mAdapter;

    public productAdapterListUpdateCallback(@NonNull ProductAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public void onChanged(int position, int count, Object payload) {
        mAdapter.notifyItemRangeChanged(position, count, payload);
    }

    @Override
    public void onInserted(int position, int count) {
        mAdapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        // A move that comes from the user's drag is already on screen, so notifying it would move
        // the row a second time. The new order is saved instead.
        if (mAdapter.isProductMoved) {
            if (!mAdapter.isNewOrderedSaved) {
                // The flag is set before saving, so the order is saved once and not again by later
                // diffs.
                mAdapter.isNewOrderedSaved = true;
                mAdapter.saveListOrder();
            }
            // Only the first move after a drag is skipped; any later move is notified as usual.
            mAdapter.isProductMoved = false;
            return;
        }
        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRemoved(int position, int count) {
        mAdapter.notifyItemRangeRemoved(position, count);
    }
}
