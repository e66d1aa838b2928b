package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;

/**
 * A sales model name in the search list; a tap reports its position to the listener.
 */
public class SalesModelSearchViewHolder extends RecyclerView.ViewHolder {
    final TextView salesModelName;

    public SalesModelSearchViewHolder(View itemView, ISalesModelSearchTextListener listener) {
        super(itemView);
        salesModelName = itemView.findViewById(R.id.sales_model_name);
        itemView.setOnClickListener(view -> {
            // The position is NO_POSITION while the list is being changed; such a tap is ignored,
            // not reported with an invalid index.
            int position = getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemSelected(view, position);
            }
        });
    }

    public interface ISalesModelSearchTextListener {
        void onItemSelected(View view, int position);

        /** Filtering for query has finished. */
        void searchCompleted(String query);
    }
}
