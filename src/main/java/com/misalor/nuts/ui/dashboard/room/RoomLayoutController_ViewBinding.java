package com.misalor.nuts.ui.dashboard.room;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.misalor.nuts.R;

/**
 * Binds the tab layout and pager of a RoomLayoutController; both views must exist in the source or
 * binding throws.
 */
public class RoomLayoutController_ViewBinding implements Unbinder {
  private RoomLayoutController target;

  @UiThread
  public RoomLayoutController_ViewBinding(RoomLayoutController target, View source) {
    this.target = target;

    target.room_tab_Layout = Utils.findRequiredViewAsType(source, R.id.room_tab_layout, "field 'room_tab_Layout'", TabLayout.class);
    target.roomView = Utils.findRequiredViewAsType(source, R.id.room_view, "field 'roomView'", ViewPager2.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RoomLayoutController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first means a repeated unbind throws instead of running twice.
    this.target = null;

    target.room_tab_Layout = null;
    target.roomView = null;
  }
}
