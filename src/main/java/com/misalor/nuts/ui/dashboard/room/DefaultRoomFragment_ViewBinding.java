package com.misalor.nuts.ui.dashboard.room;

import android.view.View;

import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds product_list on top of the base bindings; unbind clears this class's field before the base
 * ones.
 */
public class DefaultRoomFragment_ViewBinding extends RoomFragment_ViewBinding {
  private DefaultRoomFragment target;

  @UiThread
  public DefaultRoomFragment_ViewBinding(DefaultRoomFragment target, View source) {
    super(target, source);

    this.target = target;

    target.mProductsView = Utils.findRequiredViewAsType(source, R.id.product_list, "field 'mProductsView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    DefaultRoomFragment target = this.target;
    // A second unbind is treated as an error rather than silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProductsView = null;

    super.unbind();
  }
}
