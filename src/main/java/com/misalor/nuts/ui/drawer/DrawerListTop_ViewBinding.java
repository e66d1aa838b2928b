package com.misalor.nuts.ui.drawer;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the home spinner field of DrawerListTop to its view by id. Unbinding clears the field, and
 * a second unbind throws.
 */
public class DrawerListTop_ViewBinding implements Unbinder {
    private DrawerListTop target;

    @UiThread
    public DrawerListTop_ViewBinding(DrawerListTop target, View source) {
        this.target = target;

        target.mHomeSpinner = Utils.findRequiredViewAsType(source, R.id.account_list, "field 'mHomeSpinner'", DrawerHomeSpinner.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        DrawerListTop target = this.target;
        // A second unbind is an error, not a silent no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mHomeSpinner = null;
    }
}
