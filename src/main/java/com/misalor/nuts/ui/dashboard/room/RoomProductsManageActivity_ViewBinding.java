package com.misalor.nuts.ui.dashboard.room;

import android.view.View;
import android.widget.Button;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class RoomProductsManageActivity_ViewBinding implements Unbinder {
  private RoomProductsManageActivity target;

  @UiThread
  public RoomProductsManageActivity_ViewBinding(RoomProductsManageActivity target) {
    // Binds against the decor view, so the content view must be set before this is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RoomProductsManageActivity_ViewBinding(RoomProductsManageActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field 'save_btn'", Button.class);
    target.cancel_btn = Utils.findRequiredViewAsType(source, R.id.edit_cancel_btn, "field 'cancel_btn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomProductsManageActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.save_btn = null;
    target.cancel_btn = null;
  }
}
