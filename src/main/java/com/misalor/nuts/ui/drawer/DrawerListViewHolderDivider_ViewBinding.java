package com.misalor.nuts.ui.drawer;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the divider image field to R.id.divider_image. A missing view fails at bind time through
 * findRequiredViewAsType.
 */
public class DrawerListViewHolderDivider_ViewBinding implements Unbinder {
    private DrawerListViewHolderDivider target;

    @UiThread
    public DrawerListViewHolderDivider_ViewBinding(DrawerListViewHolderDivider target, View source) {
        this.target = target;

        target.imageView = Utils.findRequiredViewAsType(source, R.id.divider_image, "field 'imageView'", ImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DrawerListViewHolderDivider target = this.target;
        // A second unbind throws IllegalStateException instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imageView = null;
    }
}
