package com.misalor.nuts.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class HomeManageFragment_ViewBinding implements Unbinder {
  private HomeManageFragment target;

  @UiThread
  public HomeManageFragment_ViewBinding(HomeManageFragment target, View source) {
    this.target = target;

    target.mHomeNameLayout = Utils.findRequiredViewAsType(source, R.id.home_name_layout, "field 'mHomeNameLayout'", ConstraintLayout.class);
    target.mHomeName = Utils.findRequiredViewAsType(source, R.id.home_set_name, "field 'mHomeName'", TextView.class);
    target.mHomeAddressLayout = Utils.findRequiredViewAsType(source, R.id.home_address_layout, "field 'mHomeAddressLayout'", ConstraintLayout.class);
    target.mHomeNoAddressLayout = Utils.findRequiredViewAsType(source, R.id.home_noaddress_layout, "field 'mHomeNoAddressLayout'", ConstraintLayout.class);
    target.mHomeAddress = Utils.findRequiredViewAsType(source, R.id.home_set_address, "field 'mHomeAddress'", TextView.class);
    target.mHomeBackgroundLayout = Utils.findRequiredViewAsType(source, R.id.home_background_layout, "field 'mHomeBackgroundLayout'", LinearLayout.class);
    target.bgImg = Utils.findRequiredViewAsType(source, R.id.bg_img, "field 'bgImg'", ImageView.class);
    target.mHomePeopleLayout = Utils.findRequiredViewAsType(source, R.id.home_people_layout, "field 'mHomePeopleLayout'", ConstraintLayout.class);
    target.mRoomManageLayout = Utils.findRequiredViewAsType(source, R.id.room_manage_layout, "field 'mRoomManageLayout'", ConstraintLayout.class);
    target.mHomeDeleteLayout = Utils.findRequiredViewAsType(source, R.id.home_delete_layout, "field 'mHomeDeleteLayout'", LinearLayout.class);
    target.mHomeDelete = Utils.findRequiredViewAsType(source, R.id.home_delete, "field 'mHomeDelete'", TextView.class);
    target.mBottomLayout = Utils.findRequiredViewAsType(source, R.id.bottom, "field 'mBottomLayout'", ConstraintLayout.class);
  }

  /**
   * This may be called only once. After unbind, the fragment's view fields are null, so view code
   * in the fragment must not run after it.
   */
  @Override
  @CallSuper
  public void unbind() {
    HomeManageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields are nulled, so a second call fails at the check
    // above.
    this.target = null;

    target.mHomeNameLayout = null;
    target.mHomeName = null;
    target.mHomeAddressLayout = null;
    target.mHomeNoAddressLayout = null;
    target.mHomeAddress = null;
    target.mHomeBackgroundLayout = null;
    target.bgImg = null;
    target.mHomePeopleLayout = null;
    target.mRoomManageLayout = null;
    target.mHomeDeleteLayout = null;
    target.mHomeDelete = null;
    target.mBottomLayout = null;
  }
}
