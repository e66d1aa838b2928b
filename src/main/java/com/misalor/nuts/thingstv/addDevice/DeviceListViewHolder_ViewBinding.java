package com.misalor.nuts.thingstv.addDevice;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Assigns the holder's mTitle from the required title view; the lookup fails if that view is
 * missing or has another type.
 */
public class DeviceListViewHolder_ViewBinding implements Unbinder {
    private DeviceListViewHolder mViewHolder;

    @UiThread
    public DeviceListViewHolder_ViewBinding(DeviceListViewHolder viewHolder, View source) {
        mViewHolder = viewHolder;

        viewHolder.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DeviceListViewHolder viewHolder = mViewHolder;
        // mViewHolder is nulled on the first unbind, so a second call throws here.
        if (viewHolder == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        mViewHolder = null;

        viewHolder.mTitle = null;
    }
}
