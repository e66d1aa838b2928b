package com.misalor.nuts.drawer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Assigns every view field of the item holder from its row layout and nulls them all again on
 * unbind.
 */
public class DrawerListViewHolderItem_ViewBinding implements Unbinder {
    private DrawerListViewHolderItem target;

    @UiThread
    public DrawerListViewHolderItem_ViewBinding(DrawerListViewHolderItem target, View source) {
        this.target = target;

        target.mIcon = Utils.findRequiredViewAsType(source, R.id.drawer_list_icon, "field 'mIcon'", ImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.drawer_list_name, "field 'mTitle'", TextView.class);
        target.mDivider = Utils.findRequiredViewAsType(source, R.id.divider, "field 'mDivider'", ImageView.class);
        // mRipple is a plain View, so unlike the other fields no type check is made for it.
        target.mRipple = Utils.findRequiredView(source, R.id.ripple, "field 'mRipple'");
        target.mNewBadge = Utils.findRequiredViewAsType(source, R.id.drawer_list_new_badge, "field 'mNewBadge'", ImageView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        DrawerListViewHolderItem target = this.target;
        // Clearing twice throws, so the owner must call unbind at most once.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mIcon = null;
        target.mTitle = null;
        target.mDivider = null;
        target.mRipple = null;
        target.mNewBadge = null;
    }
}
