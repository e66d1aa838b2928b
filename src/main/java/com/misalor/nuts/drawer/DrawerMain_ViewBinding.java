package com.misalor.nuts.drawer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Looks up the drawer layout, list and top area from the activity's views. A missing or wrongly
 * typed view throws here.
 */
public class DrawerMain_ViewBinding implements Unbinder {
    private DrawerMain target;

    @UiThread
    public DrawerMain_ViewBinding(DrawerMain target, View source) {
        this.target = target;

        target.mDrawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawer'", DrawerLayout.class);
        target.mDrawerList = Utils.findRequiredViewAsType(source, R.id.drawer_list, "field 'mDrawerList'", RecyclerView.class);
        target.mDrawerListTopLayout = Utils.findRequiredViewAsType(source, R.id.drawer_list_top, "field 'mDrawerListTopLayout'", LinearLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        DrawerMain target = this.target;
        // Clearing twice throws, so unbind may be called only once per binding.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mDrawer = null;
        target.mDrawerList = null;
        target.mDrawerListTopLayout = null;
    }
}
