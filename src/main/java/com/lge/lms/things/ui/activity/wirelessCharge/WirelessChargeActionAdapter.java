package com.lge.lms.things.ui.activity.wirelessCharge;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lge.common.CLog;
import com.lge.lms.R;

import java.util.ArrayList;

/**
 * Lists wireless charge actions, showing each item's tag name.
 */
class WirelessChargeActionAdapter extends BaseAdapter {
    private static final String TAG = WirelessChargeActionAdapter.class.getSimpleName();

    private final ArrayList<WirelessChargeActionItem> mTagActionItems;

    WirelessChargeActionAdapter() {
        super();
        mTagActionItems = new ArrayList<>();
    }

    /**
     * Uses the given list as is, so changes to it appear in the adapter only after
     * notifyDataSetChanged.
     */
    WirelessChargeActionAdapter(ArrayList<WirelessChargeActionItem> chargeActionItems) {
        mTagActionItems = chargeActionItems;
    }

    @Override
    public int getCount() {
        return mTagActionItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mTagActionItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (layoutInflater != null) {
                view = layoutInflater.inflate(R.layout.nfctag_action_list_item, parent, false);
                holder = new ViewHolder();
                holder.mTextView = view.findViewById(R.id.nal_tv_item);
                view.setTag(holder);
            }
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Reached when no inflater is available or a recycled view carries no holder.
        if (holder == null) {
            CLog.w(TAG, "getView holder is null");
            return view;
        }

        WirelessChargeActionItem chargeActionItem = mTagActionItems.get(position);
        // The list may hold null entries; such rows are returned without updating their text.
        if (chargeActionItem == null) {
            CLog.e(TAG, "getView data is null position: " + position);
            return view;
        }

        holder.mTextView.setText(chargeActionItem.getTagName());

        return view;
    }

    private class ViewHolder {
        TextView mTextView;
    }
}
