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
 * Butter Knife binder for the drawer's top view holder; binding fails at once if a required view
 * is missing or is of the wrong type.
 */
public class DrawerListViewHolderTop_ViewBinding implements Unbinder {
  private DrawerListViewHolderTop target;

  @UiThread
  public DrawerListViewHolderTop_ViewBinding(DrawerListViewHolderTop target, View source) {
    this.target = target;

    target.mAccountText = Utils.findRequiredViewAsType(source, R.id.drawer_list_account, "field 'mAccountText'", TextView.class);
    target.mLogoutButton = Utils.findRequiredViewAsType(source, R.id.drawer_list_logout, "field 'mLogoutButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DrawerListViewHolderTop target = this.target;
    // A second unbind call is an error, not a no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are nulled, so a failure part way through still leaves this binder
    // counted as unbound.
    this.target = null;

    target.mAccountText = null;
    target.mLogoutButton = null;
  }
}
