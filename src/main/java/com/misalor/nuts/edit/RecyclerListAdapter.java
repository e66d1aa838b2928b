package com.misalor.nuts.edit;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.edit.helper.ItemTouchHelperAdapter;
import com.misalor.nuts.edit.helper.OnStartDragListener;

import java.util.Collections;
import java.util.List;

/**
 * The product rows of the reorder screen: each row shows the product's name and a handle that
 * starts a drag; every move is reported to the OnListOrderChangeListener.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {

    /** Told after each move of a row. */
    public interface OnListOrderChangeListener {
        void onListOrderChange();
    }

    private final Context mContext;
    private final OnStartDragListener mDragStartListener;
    private final OnListOrderChangeListener mOrderChangeListener;
    private final List<DashboardView> mProducts;

    public RecyclerListAdapter(Context context, OnStartDragListener dragStartListener,
                               OnListOrderChangeListener orderChangeListener, List<DashboardView> products) {
        mContext = context;
        mDragStartListener = dragStartListener;
        mOrderChangeListener = orderChangeListener;
        // Copied, so moves reorder only this adapter's list and the caller's list keeps its order;
        // read the new order through getProductList.
        mProducts = new java.util.ArrayList<>(products);
    }

    /** The products in the order shown now. */
    public List<DashboardView> getProductList() {
        // This is the live list, not a copy: changing it without notifying the adapter puts the
        // rows and the data out of step.
        return mProducts;
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.edit_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        DashboardView product = mProducts.get(position);
        // An empty or null alias falls back to the product's name.
        holder.name.setText(TextUtils.isEmpty(product.alias) ? product.name : product.alias);
        // Set again on each bind. A press on the handle starts the drag at once, with no long
        // press; returning false leaves the touch unconsumed.
        holder.handle.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mDragStartListener.onStartDrag(holder);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps one step at a time so every row in between keeps its order: moving 0 to 3 on
        // [A,B,C,D] gives [B,C,D,A], not a plain swap's [D,B,C,A].
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mProducts, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mProducts, i, i - 1);
            }
        }
        // This runs once per step of a drag, so the listener hears every step, not just the drop.
        notifyItemMoved(fromPosition, toPosition);
        mOrderChangeListener.onListOrderChange();
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final ImageView handle;

        ItemViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.edit_item_name);
            handle = itemView.findViewById(R.id.edit_item_handle);
        }
    }
}
