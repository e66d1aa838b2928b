package com.misalor.nuts.ui.dashboard;

import androidx.recyclerview.widget.DiffUtil;

import com.misalor.nuts.database.entities.Product;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * DiffUtil callback for product lists: the same product has the same id; its contents are the
 * fields that a list row shows. A null old list counts as empty.
 */
public class ProductsDiffUtil extends DiffUtil.Callback {
    private final List<Product> oldList;
    private final List<Product> newList;

    public ProductsDiffUtil(List<Product> oldList, List<Product> newList) {
        // A null old list becomes empty, so a first load reports every product as inserted.
        this.oldList = oldList == null ? Collections.emptyList() : oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        // Identity is the productId alone; null ids match each other.
        return Objects.equals(oldList.get(oldItemPosition).productId, newList.get(newItemPosition).productId);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        Product o = oldList.get(oldItemPosition);
        Product n = newList.get(newItemPosition);
        // Only alias, type, icon and room count. A change in any other field leaves the row as it
        // is.
        return Objects.equals(o.alias, n.alias) && Objects.equals(o.type, n.type)
                && Objects.equals(o.iconUrl, n.iconUrl) && Objects.equals(o.roomId, n.roomId);
    }
}
