package com.misalor.nuts.thingstv.addDevice;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the three layouts and routes clicks on network_setting to runWifiSettings. The view is
 * kept so that unbind can detach its listener.
 */
public class SearchFragment_ViewBinding implements Unbinder {
    private SearchFragment mFragment;

    private View mNetworkSettingView;

    @UiThread
    public SearchFragment_ViewBinding(final SearchFragment fragment, View source) {
        mFragment = fragment;

        fragment.mSearchMainDesc = Utils.findRequiredViewAsType(source, R.id.search_main_desc, "field 'mSearchMainDesc'", LinearLayout.class);
        fragment.mNetworkSettingButtonBar = Utils.findRequiredViewAsType(source, R.id.network_setting_button_bar, "field 'mNetworkSettingButtonBar'", LinearLayout.class);
        fragment.mSearchGuideDesc = Utils.findRequiredViewAsType(source, R.id.search_guide_desc, "field 'mSearchGuideDesc'", RelativeLayout.class);

        mNetworkSettingView = Utils.findRequiredView(source, R.id.network_setting, "method 'runWifiSettings'");
        // The debouncing listener drops a click that follows another too quickly, so the settings
        // screen is not launched twice.
        mNetworkSettingView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                fragment.runWifiSettings();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SearchFragment fragment = mFragment;
        // mFragment is nulled on the first unbind, so a second call throws here.
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        mFragment = null;

        fragment.mSearchMainDesc = null;
        fragment.mNetworkSettingButtonBar = null;
        fragment.mSearchGuideDesc = null;

        // Detaching the listener stops the view from holding the fragment through this binding.
        mNetworkSettingView.setOnClickListener(null);
        mNetworkSettingView = null;
    }
}
