package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misalor.nuts.R;

/**
 * A row view whose taps are forwarded to the listener, along with the adapter position.
 */
public class SuppliesListViewHolder extends RecyclerView.ViewHolder {
    private ISuppliesLIstItemSelectedInterface mListener;

    @BindView(R.id.supplies_view) public LinearLayout suppliesView;
    @BindView(R.id.supplies_name) public TextView suppliesName;
    @BindView(R.id.description_text_1) public TextView descriptionText1;
    @BindView(R.id.description_text_2) public TextView descriptionText2;
    public final View mView;

    public interface ISuppliesLIstItemSelectedInterface{
        void onItemSelected(View view, int position);
    }

    public SuppliesListViewHolder(View view, ISuppliesLIstItemSelectedInterface listener){
        super(view);
        mView = view;
        mListener = listener;
        ButterKnife.bind(this, view);
        // Binding must come before this line, because suppliesView is null until ButterKnife has
        // bound it.
        suppliesView.setOnClickListener(v -> onSuppliesViewClicked(v));
    }

    private void onSuppliesViewClicked(View v) {
        if (mListener != null) {
            // Can pass NO_POSITION (-1) if the tap lands while the row is being removed.
            mListener.onItemSelected(v, getBindingAdapterPosition());
        }
    }
}
