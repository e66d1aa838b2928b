package com.misalor.nuts.ui.dashboard.room;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Fills the view fields of a RoomFragment from its layout and clears them on unbind; a second
 * unbind throws.
 */
public class RoomFragment_ViewBinding implements Unbinder {
  private RoomFragment target;

  @UiThread
  public RoomFragment_ViewBinding(RoomFragment target, View source) {
    this.target = target;

    target.mProductsView = Utils.findRequiredViewAsType(source, R.id.product_list, "field 'mProductsView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first makes any later unbind fail fast instead of nulling fields twice.
    this.target = null;

    target.mProductsView = null;
  }
}
