package com.misalor.nuts.autoorder;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the activity's product list RecyclerView and releases it again in unbind; one instance
 * serves one activity.
 */
public class AvailableProductListActivity_ViewBinding implements Unbinder {
  private AvailableProductListActivity target;

  @UiThread
  public AvailableProductListActivity_ViewBinding(AvailableProductListActivity target) {
    // With no source view given, views are looked up from the window's decor view, so the content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AvailableProductListActivity_ViewBinding(AvailableProductListActivity target,
      View source) {
    this.target = target;

    target.availableProductListLayout = Utils.findRequiredViewAsType(source, R.id.available_product_list, "field 'availableProductListLayout'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AvailableProductListActivity target = this.target;
    // A second unbind call throws instead of silently clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.availableProductListLayout = null;
  }
}
