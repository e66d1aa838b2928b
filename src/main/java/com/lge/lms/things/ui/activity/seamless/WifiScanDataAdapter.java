package com.lge.lms.things.ui.activity.seamless;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.common.CLog;
import com.lge.lms.R;
import com.lge.lms.model.LmsModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Keeps scan entries in insertion order; mKeyList mirrors the map's keys so positions can be
 * looked up by index.
 */
class WifiScanDataAdapter extends BaseAdapter {
    private static final String TAG = WifiScanDataAdapter.class.getSimpleName();

    /**
     * Both collections must always hold the same keys, or getItem and getView will fail or return
     * null.
     */
    private LinkedHashMap<String, WifiScanData> mScanData;
    private ArrayList<String> mKeyList;

    WifiScanDataAdapter() {
        super();
        mScanData = new LinkedHashMap<>();
        mKeyList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mScanData.size();
    }

    @Override
    public WifiScanData getItem(int position) {
        return mScanData.get(mKeyList.get(position));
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
                view = layoutInflater.inflate(R.layout.change_wifi_list_item, parent, false);
                holder = new ViewHolder();
                holder.mTextView = view.findViewById(R.id.cwl_tv_text);
                holder.mLockView = view.findViewById(R.id.cwl_iv_lock);
                holder.mWifiView = view.findViewById(R.id.cwl_iv_wifi);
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

        WifiScanData wifiScanData = mScanData.get(mKeyList.get(position));
        if (wifiScanData == null) {
            CLog.e(TAG, "getView data is null position: " + position);
            return view;
        }

        // mWifiView is looked up in the holder but is never updated here.
        holder.mTextView.setText(wifiScanData.mId);

        // A security value of 0 is treated as an open network and hides the lock.
        if (wifiScanData.mSecurity == 0) {
            holder.mLockView.setVisibility(View.GONE);
        } else {
            holder.mLockView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    /**
     * The key list is touched only when the id was in the map, keeping the two in step.
     */
    void removeItem(String id) {
        WifiScanData removedWifiScanData = mScanData.remove(id);
        if (removedWifiScanData != null) {
            mKeyList.remove(id);
            notifyDataSetChanged();
        }
    }

    void removeItems() {
        mScanData.clear();
        mKeyList.clear();
        notifyDataSetChanged();
    }

    /**
     * A new id is added only with a non-null result; a null result for an unknown id changes
     * nothing.
     */
    void updateItem(String id, ScanResult result) {
        boolean isChanged = false;
        WifiScanData wifiScanData = mScanData.get(id);
        if (wifiScanData == null) {
            wifiScanData = new WifiScanData();
            if (result != null) {
                wifiScanData.mId = id;
                wifiScanData.mBssid = result.BSSID;
                wifiScanData.mSecurity = LmsModel.ApInfo.getSecurity(result);
                mScanData.put(id, wifiScanData);
                mKeyList.add(id);
                isChanged = true;
            }
        } else {
            if (result != null) {
                // A null BSSID never replaces a stored one.
                if (result.BSSID != null && !result.BSSID.equals(wifiScanData.mBssid)) {
                    wifiScanData.mBssid = result.BSSID;
                    isChanged = true;
                }
                int security = LmsModel.ApInfo.getSecurity(result);
                // -1 from getSecurity is ignored, so the stored security is not overwritten with
                // it.
                if (security != -1 && security != wifiScanData.mSecurity) {
                    wifiScanData.mSecurity = security;
                    isChanged = true;
                }
            }
            // The id already exists, so this put leaves the order and key list unchanged.
            mScanData.put(id, wifiScanData);
        }
        // The list is refreshed only when a field actually changed, which limits redraws during
        // repeated scans.
        if (isChanged) {
            notifyDataSetChanged();
        }
    }

    private class ViewHolder {
        TextView mTextView;
        ImageView mLockView;
        ImageView mWifiView;
    }
}
