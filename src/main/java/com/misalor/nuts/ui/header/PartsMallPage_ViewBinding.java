package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Attaches PartsMallPage's click handler to the root view and removes it again on unbind.
 */
public class PartsMallPage_ViewBinding implements Unbinder {
  private PartsMallPage target;

  private View partsMallView;

  @UiThread
  public PartsMallPage_ViewBinding(final PartsMallPage target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.parts_mall_view, "method 'onStartRegister'");
    partsMallView = view;
    // Debounced, so a fast double tap reaches onStartRegister only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartRegister();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PartsMallPage target = this.target;
    // A second unbind throws because target was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Detaching the listener drops the view's hold on the page.
    partsMallView.setOnClickListener(null);
    partsMallView = null;
  }
}
