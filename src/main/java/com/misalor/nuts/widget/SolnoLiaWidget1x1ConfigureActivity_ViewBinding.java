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
 * Binds the annotated view fields of the configure activity to their views by id, and clears them
 * again on unbind.
 */
public class SolnoLiaWidget1x1ConfigureActivity_ViewBinding implements Unbinder {
    private SolnoLiaWidget1x1ConfigureActivity target;

    @UiThread
    public SolnoLiaWidget1x1ConfigureActivity_ViewBinding(SolnoLiaWidget1x1ConfigureActivity target) {
        // Uses the window decor view as the root, so setContentView must already have run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SolnoLiaWidget1x1ConfigureActivity_ViewBinding(SolnoLiaWidget1x1ConfigureActivity target, View source) {
        this.target = target;

        // Each lookup throws when the id is missing from the layout or the view has another type;
        // the string names the field in that error.
        target.mToolbar = Utils.findRequiredViewAsType(source, R.id.home_add_toolbar, "field 'mToolbar'", Toolbar.class);
        target.mHomeTitleTextView = Utils.findRequiredViewAsType(source, R.id.home_title, "field 'mHomeTitleTextView'", TextView.class);
        target.mHomeNameLayout = Utils.findRequiredViewAsType(source, R.id.home_name_layout, "field 'mHomeNameLayout'", ConstraintLayout.class);
        target.mHomeNameTextView = Utils.findRequiredViewAsType(source, R.id.home_name, "field 'mHomeNameTextView'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.product_recyclerview, "field 'recyclerView'", RecyclerView.class);
        target.mEmptyTextView = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'mEmptyTextView'", TextView.class);
        target.mWidgetContentNestedscrollview = Utils.findRequiredViewAsType(source, R.id.widget_content_nestedscrollview, "field 'mWidgetContentNestedscrollview'", NestedScrollView.class);
        target.mLoginRequiredTextView = Utils.findRequiredViewAsType(source, R.id.login_required_text, "field 'mLoginRequiredTextView'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SolnoLiaWidget1x1ConfigureActivity target = this.target;
        // Unbinding twice is an error, not a no-op.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first so a second unbind call fails instead of running again.
        this.target = null;

        target.mToolbar = null;
        target.mHomeTitleTextView = null;
        target.mHomeNameLayout = null;
        target.mHomeNameTextView = null;
        target.recyclerView = null;
        target.mEmptyTextView = null;
        target.mWidgetContentNestedscrollview = null;
        target.mLoginRequiredTextView = null;
    }
}
