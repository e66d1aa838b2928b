package com.lge.lms.things.ui.activity.nfctag;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lge.common.CLog;
import com.lge.lms.R;

import java.util.ArrayList;

/**
 * List adapter for NFC tag actions. It marks exactly one row as checked: mCheckedPosition, which
 * starts at 0.
 */
class NfcTagActionAdapter extends BaseAdapter {

    private static final String TAG = NfcTagActionAdapter.class.getSimpleName();

    private final ArrayList<NfcTagActionItem> mTagActionItems;
    private int mCheckedPosition = 0;

    private class ViewHolder {
        ImageView mCheckedImage;
        ImageView mImageView;
        TextView mTextView;
    }

    NfcTagActionAdapter() {
        mTagActionItems = new ArrayList<>();
    }

    NfcTagActionAdapter(@NonNull ArrayList<NfcTagActionItem> nfcTagActionItems) {
        mTagActionItems = nfcTagActionItems;
        mCheckedPosition = 0;
    }

    NfcTagActionItem getCheckedItem() {
        // Throws if the list is empty or the checked position is out of range. setCheckedPosition
        // does not check its bounds.
        return mTagActionItems.get(mCheckedPosition);
    }

    @Override
    public int getCount() {
        return mTagActionItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mTagActionItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            LayoutInflater inflate = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The caller must still call notifyDataSetChanged() after changing the checked
            // position, or the change is not shown.
            if (inflate != null) {
                convertView = inflate.inflate(R.layout.nfctag_action_list_item, parent, false);
                holder = new ViewHolder();
                holder.mImageView = convertView.findViewById(R.id.nal_iv_itemimg);
                holder.mTextView = convertView.findViewById(R.id.nal_tv_item);

                holder.mCheckedImage = convertView.findViewById(R.id.nal_iv_checked);
                // This check repeats the one below, which also runs for recycled views, so it
                // changes nothing.
                if (position == mCheckedPosition) {
                    holder.mCheckedImage.setVisibility(View.VISIBLE);
                } else {
                    holder.mCheckedImage.setVisibility(View.INVISIBLE);
                }

                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The holder is null only when the inflater service is missing; convertView is then
        // returned as null.
        if (holder == null) {
            CLog.w(TAG, "getView holder is null");
            return convertView;
        }

        // position 에 해당하는 데이터
        NfcTagActionItem item = mTagActionItems.get(position);

        if (item == null) {
            CLog.e(TAG, "getView data is null position: " + position);
            return convertView;
        }

        holder.mImageView.setImageResource(item.getTagImage());
        holder.mTextView.setText(item.getTagName());

        // This must run for recycled rows too, or a reused view would still show the check mark of
        // the row it showed before.
        if (position == mCheckedPosition) {
            holder.mCheckedImage.setVisibility(View.VISIBLE);
        } else {
            holder.mCheckedImage.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    void setCheckedPosition(int checkedPosition) {
        mCheckedPosition = checkedPosition;
    }

    /**
     * The first item with a matching value becomes checked. If none match, the previous checked
     * position stays as it was.
     */
    void setCheckedTagValue(int tagValue) {
        for (int index = 0; index < mTagActionItems.size(); index++) {
            if (tagValue == mTagActionItems.get(index).getTagValue()) {
                mCheckedPosition = index;
                break;
            }
        }
    }
}
