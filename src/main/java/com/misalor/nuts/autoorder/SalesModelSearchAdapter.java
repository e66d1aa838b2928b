package com.misalor.nuts.autoorder;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.misalor.nuts.R;

/**
 * The sales model names that can be picked, filtered by the search text (case-insensitive
 * substring).
 */
public class SalesModelSearchAdapter extends RecyclerView.Adapter<SalesModelSearchViewHolder> implements Filterable {
    private final SalesModelSearchViewHolder.ISalesModelSearchTextListener listener;
    private final List<String> allNames = new ArrayList<>();
    /**
     * shownNames is always replaced, never changed in place. allNames keeps the full set, and the
     * filter swaps in a new list of matches.
     */
    private List<String> shownNames = new ArrayList<>();

    public SalesModelSearchAdapter(SalesModelSearchViewHolder.ISalesModelSearchTextListener listener) {
        this.listener = listener;
    }

    /** Shows names: added to the present ones when append is true, else in their place. */
    public void setList(List<String> names, boolean append) {
        if (!append) {
            allNames.clear();
        }
        allNames.addAll(names);
        // Any filter in effect is dropped: all names show again until the filter runs next.
        shownNames = new ArrayList<>(allNames);
        notifyDataSetChanged();
    }

    public void clearList() {
        allNames.clear();
        shownNames = new ArrayList<>();
        notifyDataSetChanged();
    }

    public String getSalesModelName(int position) {
        return shownNames.get(position);
    }

    @Override
    public int getItemCount() {
        return shownNames.size();
    }

    @NonNull
    @Override
    public SalesModelSearchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new SalesModelSearchViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sales_model_search_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(@NonNull SalesModelSearchViewHolder holder, int position) {
        holder.salesModelName.setText(shownNames.get(position));
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes the empty query, which every name contains, so all
                // names match. Upper-casing both sides with Locale.ROOT keeps matching independent
                // of the device language.
                String query = constraint == null ? "" : constraint.toString().toUpperCase(Locale.ROOT);
                List<String> matches = new ArrayList<>();
                for (String name : allNames) {
                    if (name.toUpperCase(Locale.ROOT).contains(query)) {
                        matches.add(name);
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
                // The listener is told only after the shown list has changed, so positions it gets
                // from then on index the filtered list.
                shownNames = (List<String>) results.values;
                notifyDataSetChanged();
                // The listener gets null when filtering ran without a query.
                listener.searchCompleted(constraint == null ? null : constraint.toString());
            }
        };
    }
}
