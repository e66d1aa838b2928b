package com.misalor.nuts.ui.dashboard;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ListUpdateCallback;

/**
 * Forwards list-diff results to ServiceCardAdapter as item-range notifications, except for moves
 * the adapter flagged as user-initiated.
 */
public class ServiceCardAdapterListUpdateCallback implements ListUpdateCallback {
    @NonNull
    private final ServiceCardAdapter mAdapter;

    public ServiceCardAdapterListUpdateCallback(@NonNull ServiceCardAdapter adapter) {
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
        // A move started by the user only needs the new order persisted
        if (mAdapter.isServiceMoved) {
            mAdapter.saveServiceOrder();
            mAdapter.isServiceMoved = false;
            return;
        }
        mAdapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onRemoved(int position, int count) {
        mAdapter.notifyItemRangeRemoved(position, count);
    }
}
