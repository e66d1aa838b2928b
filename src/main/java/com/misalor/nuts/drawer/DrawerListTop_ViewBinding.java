package com.misalor.nuts.drawer;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the two header views by id. A missing view makes Utils.findRequiredViewAsType throw, so
 * both ids must exist in the layout.
 */
public class DrawerListTop_ViewBinding implements Unbinder {
  private DrawerListTop target;

  @UiThread
  public DrawerListTop_ViewBinding(DrawerListTop target, View source) {
    this.target = target;

    target.mAccountText = Utils.findRequiredViewAsType(source, R.id.drawer_list_account, "field 'mAccountText'", TextView.class);
    target.mLogoutButton = Utils.findRequiredViewAsType(source, R.id.drawer_list_logout, "field 'mLogoutButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DrawerListTop target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAccountText = null;
    target.mLogoutButton = null;
  }
}
