package com.misalor.nuts.ui.tv;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

public class TVCard_ViewBinding implements Unbinder {
  private TVCard target;

  @UiThread
  public TVCard_ViewBinding(TVCard target, View source) {
    this.target = target;

    // Each lookup throws if the layout lacks the view or it has a different type.
    target.mHeaderIcon = Utils.findRequiredViewAsType(source, R.id.card_header_icon, "field 'mHeaderIcon'", ImageView.class);
    target.mainTVDeviceCardView = Utils.findRequiredViewAsType(source, R.id.main_tv_device_cardview, "field 'mainTVDeviceCardView'", TVDeviceCardView.class);
    target.tvCardViewContainer = Utils.findRequiredViewAsType(source, R.id.tv_card_view_container, "field 'tvCardViewContainer'", FrameLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TVCard target = this.target;
    // A second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Once tvCardViewContainer is null, TVCard's receiver ignores updates.
    target.mHeaderIcon = null;
    target.mainTVDeviceCardView = null;
    target.tvCardViewContainer = null;
  }
}
