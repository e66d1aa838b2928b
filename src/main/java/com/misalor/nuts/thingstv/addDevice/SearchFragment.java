package com.misalor.nuts.thingstv.addDevice;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.misalor.nuts.R;

/**
 * Search status screen. setSearchMainDesc switches between the searching and finished layouts.
 */
public class SearchFragment extends Fragment {

    @BindView(R.id.search_main_desc) LinearLayout mSearchMainDesc;
    @BindView(R.id.network_setting_button_bar) LinearLayout mNetworkSettingButtonBar;
    @BindView(R.id.search_guide_desc) RelativeLayout mSearchGuideDesc;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_device_search, container, false);
        // Fields are bound only when a view was inflated; otherwise they stay null.
        if (rootView != null)
            ButterKnife.bind(this, rootView);
        return rootView;
    }

    /**
     * Intent to the wifi setting screen(Android settings)
     */
    @OnClick(R.id.network_setting)
    public void runWifiSettings() {
        // A fragment that is not attached cannot start an activity, so clicks arriving after
        // detach are ignored.
        if(isAdded())
            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    /**
     * searching => mSearchMainDesc visible
     * search end => mNetworkSettingButtonBar, mSearchGuideDesc visible
     */
    public void setSearchMainDesc(boolean searching) {
        // Ignored while the fragment is not visible, and the requested state is not stored. The
        // cast below requires the host to be AddDeviceMainActivity.
        if(isVisible()) {
            if (searching) {
                mNetworkSettingButtonBar.setVisibility(View.GONE);
                mSearchGuideDesc.setVisibility(View.GONE);
                mSearchMainDesc.setVisibility(View.VISIBLE);
                if(getActivity() != null) {
                    ((AddDeviceMainActivity) getActivity()).mSubtitleLayout.setVisibility(View.VISIBLE);
                }
            } else {
                mNetworkSettingButtonBar.setVisibility(View.VISIBLE);
                mSearchGuideDesc.setVisibility(View.VISIBLE);
                mSearchMainDesc.setVisibility(View.GONE);
                if(getActivity() != null) {
                    ((AddDeviceMainActivity) getActivity()).mSubtitleLayout.setVisibility(View.GONE);
                }
            }
        }
    }
}
