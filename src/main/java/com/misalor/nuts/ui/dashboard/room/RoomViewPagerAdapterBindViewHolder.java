package com.misalor.nuts.ui.dashboard.room;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder that keeps the data binding created with its view, so the adapter can rebind items
 * without looking it up again.
 */
class RoomViewPagerAdapterBindViewHolder extends RecyclerView.ViewHolder {
    private final ViewDataBinding binding;

    public RoomViewPagerAdapterBindViewHolder(@NonNull View itemView, ViewDataBinding binding) {
        super(itemView);
        this.binding = binding;
    }

    public ViewDataBinding getBinding() {
        return binding;
    }
}
