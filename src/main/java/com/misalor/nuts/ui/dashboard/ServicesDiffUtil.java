package com.misalor.nuts.ui.dashboard;

import androidx.recyclerview.widget.DiffUtil;

import com.misalor.nuts.servicecard.data.ServiceCardData;

import java.util.Collections;
import java.util.List;

/**
 * DiffUtil callback matching service cards by id and comparing their contents with equals.
 */
public class ServicesDiffUtil extends DiffUtil.Callback {
    private final List<ServiceCardData> mOldServiceList;
    private final List<ServiceCardData> mNewServiceList;

    public ServicesDiffUtil(List<ServiceCardData> oldServiceList, List<ServiceCardData> newServiceList) {
        // Read-only views guard against changes through this callback; later changes to the
        // caller's lists still show through during the diff.
        mOldServiceList = Collections.unmodifiableList(oldServiceList);
        mNewServiceList = Collections.unmodifiableList(newServiceList);
    }

    @Override
    public int getOldListSize() {
        return mOldServiceList.size();
    }

    @Override
    public int getNewListSize() {
        return mNewServiceList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        final ServiceCardData oldServiceCardData = mOldServiceList.get(oldItemPosition);
        final ServiceCardData newServiceCardData = mNewServiceList.get(newItemPosition);
        // Identity is the id alone, so a card whose other fields change is reported as changed,
        // not removed and reinserted.
        return (oldServiceCardData.getId() == newServiceCardData.getId());
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        // Relies on ServiceCardData.equals covering every shown field; with the default identity
        // equals, a rebuilt but identical card would count as changed.
        return mOldServiceList.get(oldItemPosition).equals(mNewServiceList.get(newItemPosition));
    }
}
