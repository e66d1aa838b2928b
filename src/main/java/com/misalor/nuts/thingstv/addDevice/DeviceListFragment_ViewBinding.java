package com.misalor.nuts.thingstv.addDevice;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the fragment's mDeviceList to the required list view in source. unbind clears the field,
 * and a binding can be cleared only once.
 */
public class DeviceListFragment_ViewBinding implements Unbinder {
    private DeviceListFragment mFragment;

    @UiThread
    public DeviceListFragment_ViewBinding(DeviceListFragment fragment, View source) {
        mFragment = fragment;

        fragment.mDeviceList = Utils.findRequiredViewAsType(source, R.id.list, "field 'mDeviceList'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DeviceListFragment fragment = mFragment;
        // mFragment is nulled on the first unbind, so any later call throws here.
        if (fragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        mFragment = null;

        fragment.mDeviceList = null;
    }
}
