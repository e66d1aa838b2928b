package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * Row for one auto-order device. A click on the product view reports the adapter position to the
 * listener.
 */
public class AutoOrderListViewHolder extends RecyclerView.ViewHolder {

    public final View mView;
    @BindView(R.id.order_items_view)
    public View productView;
    @BindView(R.id.product_name)
    public TextView productName;
    @BindView(R.id.supplies_list)
    public TextView suppliesList;


    private IAutoOrderListItemSelectedInterface mListener;

    public AutoOrderListViewHolder(View itemView, IAutoOrderListItemSelectedInterface listener) {
        super(itemView);
        mView = itemView;
        mListener = listener;
        ButterKnife.bind(this, itemView);
        productView.setOnClickListener(this::onProductViewClicked);
    }

    /**
     * The listener is optional. The position can be NO_POSITION while the row is being removed or
     * rebound.
     */
    private void onProductViewClicked(View view) {
        if (mListener != null) {
            mListener.onItemSelected(view, getBindingAdapterPosition());
        }
    }

    public interface IAutoOrderListItemSelectedInterface {
        void onItemSelected(View view, int position);
    }
}
