package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Looks up the product type TextView inside a single row view.
 */
public class AvailableProductListTypeViewHolder_ViewBinding implements Unbinder {
  private AvailableProductListTypeViewHolder target;

  @UiThread
  public AvailableProductListTypeViewHolder_ViewBinding(
      AvailableProductListTypeViewHolder target, View source) {
    this.target = target;

    // Throws if the row layout lacks available_product_type or it is not a TextView.
    target.availableProductType = Utils.findRequiredViewAsType(source, R.id.available_product_type, "field 'availableProductType'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AvailableProductListTypeViewHolder target = this.target;
    // A second unbind call throws instead of silently clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.availableProductType = null;
  }
}
