package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Looks up the product name TextView inside a single row view.
 */
public class AvailableProductListNameViewHolder_ViewBinding implements Unbinder {
  private AvailableProductListNameViewHolder target;

  @UiThread
  public AvailableProductListNameViewHolder_ViewBinding(
      AvailableProductListNameViewHolder target, View source) {
    this.target = target;

    // Throws if the row layout lacks available_product_name or it is not a TextView.
    target.availableProductName = Utils.findRequiredViewAsType(source, R.id.available_product_name, "field 'availableProductName'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AvailableProductListNameViewHolder target = this.target;
    // A second unbind call throws instead of silently clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.availableProductName = null;
  }
}
