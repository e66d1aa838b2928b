package com.misalor.nuts.drawer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the category title into the holder. unbind clears it, and a second unbind throws, so each
 * binding is released once only.
 */
public class DrawerListViewHolderCategory_ViewBinding implements Unbinder {
    private DrawerListViewHolderCategory target;

    @UiThread
    public DrawerListViewHolderCategory_ViewBinding(DrawerListViewHolderCategory target, View source) {
        this.target = target;

        // Throws if the layout lacks drawer_list_category or that view is not a TextView.
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.drawer_list_category, "field 'mTitle'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        DrawerListViewHolderCategory target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mTitle = null;
    }
}
