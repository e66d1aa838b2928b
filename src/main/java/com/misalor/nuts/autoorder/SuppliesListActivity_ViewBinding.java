package com.misalor.nuts.autoorder;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the toolbar and list views by ID. A missing view fails at bind time rather than later.
 */
public class SuppliesListActivity_ViewBinding implements Unbinder {
  private SuppliesListActivity target;

  @UiThread
  public SuppliesListActivity_ViewBinding(SuppliesListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SuppliesListActivity_ViewBinding(SuppliesListActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.suppliesListLayout = Utils.findRequiredViewAsType(source, R.id.supplies_list_layout, "field 'suppliesListLayout'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuppliesListActivity target = this.target;
    // Unbinding twice is an error, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.suppliesListLayout = null;
  }
}
