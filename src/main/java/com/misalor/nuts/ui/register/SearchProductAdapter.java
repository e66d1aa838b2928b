package com.misalor.nuts.ui.register;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The model types that match the search text (by title, ignoring case). The entry with an empty
 * title is the list's header and is kept by every search.
 */
public class SearchProductAdapter extends RecyclerView.Adapter<SearchProductAdapter.ViewHolder> implements Filterable {
    private final ISearchProductTextListener listener;
    private final List<SearchProductItem> allItems = new ArrayList<>();
    private List<SearchProductItem> shownItems = new ArrayList<>();

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.search_product_item_title);
        }
    }

    public SearchProductAdapter(Context context, ISearchProductTextListener listener) {
        this.listener = listener;
    }

    public void setSearchProductItemList(List<SearchProductItem> items) {
        allItems.clear();
        allItems.addAll(items);
        // shownItems is a separate copy, so a filter can replace it without touching allItems.
        shownItems = new ArrayList<>(allItems);
        notifyDataSetChanged();
    }

    private static boolean isHeader(SearchProductItem item) {
        // A header has a null or empty title. Because the filter tests this first, it never
        // lowercases a null title.
        return TextUtils.isEmpty(item.getProduct().getTitle());
    }

    @Override
    public int getItemCount() {
        return shownItems.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.search_product_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SearchProductItem item = shownItems.get(position);
        if (isHeader(item)) {
            holder.title.setText(R.string.CP_UX30_SEARCH_PRODUCT_RESULT);
            // The click listener is cleared because the holder may last have shown a product.
            // Tapping the header does nothing.
            holder.itemView.setOnClickListener(null);
            return;
        }
        holder.title.setText(item.getProduct().getTitle());
        holder.itemView.setOnClickListener(v -> listener.selectProduct(item));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Null or blank text becomes "", which every title contains, so the full list
                // shows. Both the query and the titles are lowercased in the default locale, so
                // they compare alike.
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                List<SearchProductItem> matches = new ArrayList<>();
                for (SearchProductItem item : allItems) {
                    // The header passes every search, so with a header present the count is never
                    // below 1.
                    if (isHeader(item) || item.getProduct().getTitle().toLowerCase(Locale.getDefault()).contains(query)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering runs on a worker thread. The result is swapped in here on the
                // main thread, before the notify.
                shownItems = (List<SearchProductItem>) results.values;
                notifyDataSetChanged();
                // The constraint is passed untrimmed, as typed, and the count includes the header.
                listener.searchCompleted(constraint == null ? null : constraint.toString(), results.count);
            }
        };
    }
}
