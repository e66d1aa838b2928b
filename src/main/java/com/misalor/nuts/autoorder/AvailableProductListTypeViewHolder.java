package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * Row holder for a product type header, used for view type 0.
 */
public class AvailableProductListTypeViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.available_product_type)
    public TextView availableProductType;


    public AvailableProductListTypeViewHolder(@NonNull View itemView) {
        super(itemView);
        // Fills the bound TextView from this row's view at construction.
        ButterKnife.bind(this, itemView);
    }
}
