package com.misalor.nuts.autoorder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a flat list mixing type headers (view type 0) and product names (view type 1).
 */
public class AvailableProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<AvailableProductItem> mProductList = new ArrayList<>();


    @Override
    public int getItemCount() {
        return mProductList.size();
    }

    @Override
    public int getItemViewType(int position) {
        AvailableProductItem item = mProductList.get(position);
        return item.viewType();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AvailableProductItem item = mProductList.get(position);
        // Items with any view type other than 0 or 1 are left unbound.
        switch (item.viewType()) {
            // product type header
            case 0:
                ((AvailableProductListTypeViewHolder)holder).availableProductType.setText(
                        item.name());
                break;
            // product name
            case 1:
                ((AvailableProductListNameViewHolder)holder).availableProductName.setText(
                        item.name());
                break;
            default:
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                View productTypeView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.available_product_item_type, parent, false);
                return new AvailableProductListTypeViewHolder(productTypeView);
            case 1:
                View productNameView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.available_product_item_name, parent, false);
                return new AvailableProductListNameViewHolder(productNameView);
            // Any view type other than 0 or 1 returns null, which RecyclerView does not accept, so
            // items must only report 0 or 1.
            default:
                return null;
        }
    }

    /**
     * Copies the given list into the adapter, so later changes to the caller's list are not seen;
     * the list must not be null.
     */
    public void setList(List<AvailableProductItem> list) {
        mProductList.clear();
        mProductList.addAll(list);
        notifyDataSetChanged();
    }

}
