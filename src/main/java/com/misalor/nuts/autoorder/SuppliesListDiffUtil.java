package com.misalor.nuts.autoorder;

import androidx.recyclerview.widget.DiffUtil;

import com.misalor.nuts.model.css.autoorder.Items;

import java.util.Collections;
import java.util.List;

/**
 * Matches rows by disposable type and compares their contents with Items.equals.
 */
public class SuppliesListDiffUtil extends DiffUtil.Callback {
    private final List<Items> mOldSuppliesList;
    private final List<Items> mNewSuppliesList;

    public SuppliesListDiffUtil(List<Items> oldSuppliesList, List<Items> newSuppliesList) {
        // These are read-only views, not copies, so the adapter must not change the old list until
        // the diff has been calculated.
        this.mOldSuppliesList = Collections.unmodifiableList(oldSuppliesList);
        this.mNewSuppliesList = Collections.unmodifiableList(newSuppliesList);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Items oldSuppliesItem = mOldSuppliesList.get(oldItemPosition);
        Items newSuppliesItem = mNewSuppliesList.get(newItemPosition);

        return oldSuppliesItem.equals(newSuppliesItem);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        Items oldItem = mOldSuppliesList.get(oldItemPosition);
        Items newItem = mNewSuppliesList.get(newItemPosition);

        // A null type on either side means the rows are never treated as the same item, so such a
        // row is removed and inserted rather than updated in place.
        if (oldItem.getDetails().getDisposableType() == null || newItem.getDetails().getDisposableType() == null) {
            return false;
        }

        return oldItem.getDetails().getDisposableType().equals(newItem.getDetails().getDisposableType());
    }

    @Override
    public int getNewListSize() {
        return mNewSuppliesList.size();
    }

    @Override
    public int getOldListSize() {
        return mOldSuppliesList.size();
    }
}
