package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds the root view of a WarrantyServicePage to its onStartRegister handler; unbind()
 * releases both the listener and the view.
 */
public class WarrantyServicePage_ViewBinding implements Unbinder {
  private WarrantyServicePage target;

  private View warrantyServiceView;

  @UiThread
  public WarrantyServicePage_ViewBinding(final WarrantyServicePage target, View source) {
    this.target = target;

    View view;
    warrantyServiceView = Utils.findRequiredView(source, R.id.warranty_service_view, "method 'onStartRegister'");
    view = warrantyServiceView;
    // DebouncingOnClickListener drops repeated taps, so a double tap starts registration once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onStartRegister();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A second unbind() fails loudly instead of being silently ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Clearing the listener drops the anonymous class's reference to target.
    warrantyServiceView.setOnClickListener(null);
    warrantyServiceView = null;
  }
}
