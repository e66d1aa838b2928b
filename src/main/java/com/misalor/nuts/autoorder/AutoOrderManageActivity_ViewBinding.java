package com.misalor.nuts.autoorder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the manage screen's views by ID. A missing view fails at bind time rather than later.
 */
public class AutoOrderManageActivity_ViewBinding implements Unbinder {
  /**
   * Cleared by unbind; null means the bindings are already released.
   */
  private AutoOrderManageActivity target;

  /**
   * Must run on the main thread after the content view is set, since the views are looked up from
   * the decor view.
   */
  @UiThread
  public AutoOrderManageActivity_ViewBinding(AutoOrderManageActivity target) {
    // The window's decor view is the root searched for every ID below.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AutoOrderManageActivity_ViewBinding(final AutoOrderManageActivity target, View source) {
    this.target = target;

    // Each lookup throws, naming the field, when the ID is absent or the view has another type. A
    // field added here needs its ID in the layout and a matching clear in unbind.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_manage, "field 'mToolbar'", Toolbar.class);
    target.mManagerLayout = Utils.findRequiredViewAsType(source, R.id.auto_order_manage_layout, "field 'mManagerLayout'", ScrollView.class);
    target.descDetergentType = Utils.findRequiredViewAsType(source, R.id.description_detergent_type, "field 'descDetergentType'", LinearLayout.class);
    target.descFilterType = Utils.findRequiredViewAsType(source, R.id.description_filter_type, "field 'descFilterType'", LinearLayout.class);
    target.mSuppliesManageList = Utils.findRequiredViewAsType(source, R.id.supplies_manage_list, "field 'mSuppliesManageList'", LinearLayout.class);
    target.mSupplyName = Utils.findRequiredViewAsType(source, R.id.auto_order_supply_name, "field 'mSupplyName'", TextView.class);
    target.mInactiveGuide = Utils.findRequiredViewAsType(source, R.id.inactive_guide, "field 'mInactiveGuide'", TextView.class);
    target.mEmptyGuide = Utils.findRequiredViewAsType(source, R.id.auto_order_empty_guide, "field 'mEmptyGuide'", LinearLayout.class);
    target.mLoadedImage = Utils.findRequiredViewAsType(source, R.id.auto_order_loaded_image, "field 'mLoadedImage'", ImageView.class);
    target.mUsingAnotherUser = Utils.findRequiredViewAsType(source, R.id.using_another_user, "field 'mUsingAnotherUser'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress, "field 'mProgressBar'", ProgressBar.class);
    target.mFilterRemainLayout = Utils.findRequiredViewAsType(source, R.id.remain_layout_filter, "field 'mFilterRemainLayout'", LinearLayout.class);
    target.mFilterRemaining = Utils.findRequiredViewAsType(source, R.id.filter_remaining, "field 'mFilterRemaining'", TextView.class);
    target.mRemainLayout = Utils.findRequiredViewAsType(source, R.id.remain_layout, "field 'mRemainLayout'", LinearLayout.class);
    target.mTotalAmountCapacity = Utils.findRequiredViewAsType(source, R.id.total_amount_capacity, "field 'mTotalAmountCapacity'", TextView.class);
    target.mThreshold = Utils.findRequiredViewAsType(source, R.id.threshold, "field 'mThreshold'", TextView.class);
    target.mTotalAmountRemaining = Utils.findRequiredViewAsType(source, R.id.total_amount_remaining, "field 'mTotalAmountRemaining'", TextView.class);
    target.totalRemainingUnit = Utils.findRequiredViewAsType(source, R.id.total_amount_remaining_unit, "field 'totalRemainingUnit'", TextView.class);
    target.remainingUnit = Utils.findRequiredViewAsType(source, R.id.remaining_unit, "field 'remainingUnit'", TextView.class);
    target.mRemaining = Utils.findRequiredViewAsType(source, R.id.remaining, "field 'mRemaining'", TextView.class);
    target.mAutoOrderButton = Utils.findRequiredViewAsType(source, R.id.auto_order_btn, "field 'mAutoOrderButton'", RelativeLayout.class);
    target.mButtonText = Utils.findRequiredViewAsType(source, R.id.auto_order_btn_text, "field 'mButtonText'", TextView.class);
    target.mReorderImage = Utils.findRequiredViewAsType(source, R.id.reorder_image, "field 'mReorderImage'", LinearLayout.class);
    target.mInventoryImage = Utils.findRequiredViewAsType(source, R.id.inventory_image, "field 'mInventoryImage'", LinearLayout.class);
    target.reorderTimeView = Utils.findRequiredViewAsType(source, R.id.reorder_time_view, "field 'reorderTimeView'", LinearLayout.class);
    target.inventoryView = Utils.findRequiredViewAsType(source, R.id.inventory_view, "field 'inventoryView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AutoOrderManageActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is dropped before the fields are cleared, so a repeated call fails at the check
    // above.
    this.target = null;

    // Every bound field is nulled, so the activity keeps no references to its views after
    // unbinding.
    target.mToolbar = null;
    target.mManagerLayout = null;
    target.descDetergentType = null;
    target.descFilterType = null;
    target.mSuppliesManageList = null;
    target.mSupplyName = null;
    target.mInactiveGuide = null;
    target.mEmptyGuide = null;
    target.mLoadedImage = null;
    target.mUsingAnotherUser = null;
    target.mProgressBar = null;
    target.mFilterRemainLayout = null;
    target.mFilterRemaining = null;
    target.mRemainLayout = null;
    target.mTotalAmountCapacity = null;
    target.mThreshold = null;
    target.mTotalAmountRemaining = null;
    target.totalRemainingUnit = null;
    target.remainingUnit = null;
    target.mRemaining = null;
    target.mAutoOrderButton = null;
    target.mButtonText = null;
    target.mReorderImage = null;
    target.mInventoryImage = null;
    target.reorderTimeView = null;
    target.inventoryView = null;
  }
}
