package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * Row holder for a product name, used for view type 1.
 */
public class AvailableProductListNameViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.available_product_name)
    public TextView availableProductName;

    public AvailableProductListNameViewHolder(@NonNull View itemView) {
        super(itemView);
        // Fills the bound TextView from this row's view at construction.
        ButterKnife.bind(this, itemView);
    }
}
