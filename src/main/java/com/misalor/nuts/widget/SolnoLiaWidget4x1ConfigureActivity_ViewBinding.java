package com.misalor.nuts.widget;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the activity's annotated view fields to views in its layout and clears them again on
 * unbind.
 */
public class SolnoLiaWidget4x1ConfigureActivity_ViewBinding implements Unbinder {
    private SolnoLiaWidget4x1ConfigureActivity target;

    @UiThread
    public SolnoLiaWidget4x1ConfigureActivity_ViewBinding(SolnoLiaWidget4x1ConfigureActivity target) {
        // With no view given, lookups search the whole window's decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SolnoLiaWidget4x1ConfigureActivity_ViewBinding(SolnoLiaWidget4x1ConfigureActivity target, View source) {
        this.target = target;

        // Each lookup fails if the view is missing or has another type. The quoted field name only
        // labels that failure.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.home_add_toolbar, "field 'mToolbar'", Toolbar.class);
        target.mHomeTitleTextView = Utils.findRequiredViewAsType(source, R.id.home_title, "field 'mHomeTitleTextView'", TextView.class);
        target.mHomeNameLayout = Utils.findRequiredViewAsType(source, R.id.widget_4x1_config_home_name_layout, "field 'mHomeNameLayout'", ConstraintLayout.class);
        target.mHomeNameTextView = Utils.findRequiredViewAsType(source, R.id.widget_4x1_config_home_name, "field 'mHomeNameTextView'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.widget_4x1_config_product_recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.nestedScrollView = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'nestedScrollView'", NestedScrollView.class);
        target.mAlertTextView = Utils.findRequiredViewAsType(source, R.id.alert_text, "field 'mAlertTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SolnoLiaWidget4x1ConfigureActivity target = this.target;
        // unbind may run once; a second call throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target is dropped first so the binding no longer holds the activity, then each bound
        // field is cleared.
        this.target = null;

        target.mToolbar = null;
        target.mHomeTitleTextView = null;
        target.mHomeNameLayout = null;
        target.mHomeNameTextView = null;
        target.recyclerView = null;
        target.nestedScrollView = null;
        target.mAlertTextView = null;
    }
}
