package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the row views by ID. Any missing view fails in the constructor.
 */
public class SuppliesListViewHolder_ViewBinding implements Unbinder {
  private SuppliesListViewHolder target;

  @UiThread
  public SuppliesListViewHolder_ViewBinding(SuppliesListViewHolder target, View source) {
    this.target = target;

    target.suppliesView = Utils.findRequiredViewAsType(source, R.id.supplies_view, "field 'suppliesView'", LinearLayout.class);
    target.suppliesName = Utils.findRequiredViewAsType(source, R.id.supplies_name, "field 'suppliesName'", TextView.class);
    target.descriptionText1 = Utils.findRequiredViewAsType(source, R.id.description_text_1, "field 'descriptionText1'", TextView.class);
    target.descriptionText2 = Utils.findRequiredViewAsType(source, R.id.description_text_2, "field 'descriptionText2'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SuppliesListViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a second unbind throws instead of nulling the fields again.
    this.target = null;

    target.suppliesView = null;
    target.suppliesName = null;
    target.descriptionText1 = null;
    target.descriptionText2 = null;
  }
}
