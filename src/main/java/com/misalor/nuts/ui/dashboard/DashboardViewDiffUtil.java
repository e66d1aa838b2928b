package com.misalor.nuts.ui.dashboard;

import androidx.recyclerview.widget.DiffUtil;

import com.misalor.nuts.database.entities.DashboardView;

import java.util.List;
import java.util.Objects;

/**
 * DiffUtil callback for dashboard cards: the same card has the same id; its contents are the
 * fields that the card shows.
 */
public class DashboardViewDiffUtil extends DiffUtil.Callback {
    private final List<DashboardView> oldList;
    private final List<DashboardView> newList;

    /**
     * Both lists are indexed directly by position, so neither may change while DiffUtil runs.
     */
    public DashboardViewDiffUtil(List<DashboardView> oldList, List<DashboardView> newList) {
        this.oldList = oldList;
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
        // Objects.equals makes two null ids count as the same card.
        return Objects.equals(oldList.get(oldItemPosition).id, newList.get(newItemPosition).id);
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        DashboardView o = oldList.get(oldItemPosition);
        DashboardView n = newList.get(newItemPosition);
        // Only these fields count. A change in any other field is not rebound. devices is compared
        // with its own equals, element by element for lists.
        return Objects.equals(o.type, n.type) && Objects.equals(o.alias, n.alias)
                && Objects.equals(o.name, n.name) && Objects.equals(o.iconUrl, n.iconUrl)
                && Objects.equals(o.roomId, n.roomId) && Objects.equals(o.devices, n.devices)
                && o.controllableYn == n.controllableYn && o.displayableYn == n.displayableYn;
    }
}
