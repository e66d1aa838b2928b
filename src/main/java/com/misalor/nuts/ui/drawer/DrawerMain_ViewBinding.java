package com.misalor.nuts.ui.drawer;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Butter Knife binding for DrawerMain; every view looked up here is required, so a layout missing
 * any of these ids fails at construction.
 */
public class DrawerMain_ViewBinding implements Unbinder {
  private DrawerMain target;

  @UiThread
  public DrawerMain_ViewBinding(DrawerMain target, View source) {
    this.target = target;

    target.mDrawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'mDrawer'", DrawerLayout.class);
    target.mDrawerList = Utils.findRequiredViewAsType(source, R.id.drawer_list, "field 'mDrawerList'", RecyclerView.class);
    target.mDrawerListTopLayout = Utils.findRequiredViewAsType(source, R.id.drawer_list_top, "field 'mDrawerListTopLayout'", ConstraintLayout.class);
    target.mQuickModeLayout = Utils.findRequiredViewAsType(source, R.id.quickmode_layout, "field 'mQuickModeLayout'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DrawerMain target = this.target;
    // A second unbind is an error rather than a no-op, so callers must unbind exactly once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so the target is never held after unbind.
    this.target = null;

    target.mDrawer = null;
    target.mDrawerList = null;
    target.mDrawerListTopLayout = null;
    target.mQuickModeLayout = null;
  }
}
