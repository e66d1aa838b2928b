package com.misalor.nuts.ui.drawer;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the title and icon views by id and clears them again on unbind.
 */
public class DrawerListViewHolderLocal_ViewBinding implements Unbinder {
    private DrawerListViewHolderLocal target;

    @UiThread
    public DrawerListViewHolderLocal_ViewBinding(DrawerListViewHolderLocal target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.menuTitle, "field 'title'", TextView.class);
        target.imageView = Utils.findRequiredViewAsType(source, R.id.menuIcon, "field 'imageView'", ImageView.class);
        // Optional lookup, so a layout without newBadge yields null instead of failing like the
        // two required lookups.
        target.newBadge = Utils.findOptionalViewAsType(source, R.id.newBadge, "field 'newBadge'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DrawerListViewHolderLocal target = this.target;
        // Unbinding twice is rejected; target is cleared first so a second call always hits this
        // check.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.title = null;
        target.imageView = null;
        target.newBadge = null;
    }
}
