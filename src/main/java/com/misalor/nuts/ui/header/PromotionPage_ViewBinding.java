package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Attaches PromotionPage's click handler to the promotion card root and removes it on unbind.
 */
public class PromotionPage_ViewBinding implements Unbinder {
  private PromotionPage target;

  private View promotionCardView;

  @UiThread
  public PromotionPage_ViewBinding(final PromotionPage target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.promotion_card_view, "method 'onStartRegister'");
    promotionCardView = view;
    // The debouncing listener drops taps that come in too quickly after the first.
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
    PromotionPage target = this.target;
    // Unbinding twice is rejected with an exception.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the listener keeps the view from holding the page after unbind.
    promotionCardView.setOnClickListener(null);
    promotionCardView = null;
  }
}
