package com.lge.lms.things.ui.activity.openwith;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lge.common.CLog;
import com.lge.lms.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Backs a list of apps that can open content, one row per OpenWithItem, drawn from the
 * open_with_item layout.
 */
public class OpenWithAdapter extends BaseAdapter {

    private static final String TAG = "OpenWithAdapter";

    private ArrayList<OpenWithItem> mOpenWithItems;

    private class ViewHolder {
        ImageView mImageView;
        TextView mTextView;
    }

    OpenWithAdapter() {
        mOpenWithItems = new ArrayList<>();
    }

    OpenWithAdapter(List<OpenWithItem> info) {
        // Copies the given list so later changes to the caller's list never reach the adapter; a
        // null list throws here.
        mOpenWithItems = new ArrayList<>(info);
    }

    @Override
    public int getCount() {
        return mOpenWithItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mOpenWithItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only until updateData replaces the
        // list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // Rows are recycled: a fresh row gets a ViewHolder stored as its tag, and a recycled row
        // reuses that tag so the child lookups run once per row.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.open_with_item, parent, false);
                holder = new ViewHolder();
                holder.mImageView = convertView.findViewById(R.id.opi_tv_app_icon);
                holder.mTextView = convertView.findViewById(R.id.opi_tv_app_name);
                convertView.setTag(holder);
            }
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Reached when no inflater was available; the row is returned unbound, possibly null.
        if (holder == null) {
            CLog.w(TAG,"getView holder is null");
            return convertView;
        }

        OpenWithItem info = mOpenWithItems.get(position);
        // A null entry leaves a recycled row showing whatever it last displayed.
        if (info == null) {
            CLog.e(TAG,"getView data is null position: " + position);
            return convertView;
        }

        // A missing icon falls back to the platform default app icon, so a recycled row never
        // keeps an old icon.
        if (info.getIcon() == null) {
            holder.mImageView.setImageDrawable(ContextCompat.getDrawable(
                    parent.getContext(), android.R.drawable.sym_def_app_icon));
        } else {
            holder.mImageView.setImageDrawable(info.getIcon());
        }

        // The same text goes to the content description so accessibility reads what is shown; an
        // empty or null name shows the platform "untitled" string.
        if (TextUtils.isEmpty(info.getAppName())) {
            String title = parent.getContext().getString(android.R.string.untitled);
            holder.mTextView.setText(title);
            holder.mTextView.setContentDescription(title);
        } else {
            holder.mTextView.setText(info.getAppName());
            holder.mTextView.setContentDescription(info.getAppName());
        }

        return convertView;
    }

    /**
     * A null or empty list is ignored and the current rows stay, so this can never clear the list.
     */
    void updateData(List<OpenWithItem> items) {
        if (items == null || items.isEmpty()) {
            CLog.w(TAG, "updateData item is empty");
            return;
        }

        mOpenWithItems.clear();
        mOpenWithItems.addAll(items);
        notifyDataSetChanged();
    }
}
