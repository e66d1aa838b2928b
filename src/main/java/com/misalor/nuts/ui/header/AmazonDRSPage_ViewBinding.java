package com.misalor.nuts.ui.header;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Wires AmazonDRSPage's description field and its root-view click handler, and clears both again
 * on unbind.
 */
public class AmazonDRSPage_ViewBinding implements Unbinder {
  private AmazonDRSPage target;

  private View amazonDrsView;

  @UiThread
  public AmazonDRSPage_ViewBinding(final AmazonDRSPage target, View source) {
    this.target = target;

    View view;
    // A required lookup, so a layout without this id or of another type fails here instead of
    // later in showDescription.
    target.mDesc = Utils.findRequiredViewAsType(source, R.id.amazon_drs_message, "field 'mDesc'", TextView.class);
    view = Utils.findRequiredView(source, R.id.amazon_drs_view, "method 'onGoAmazonDRS'");
    amazonDrsView = view;
    // The debouncing listener drops repeated taps that arrive close together, so the listener is
    // not fired twice by one double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGoAmazonDRS();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AmazonDRSPage target = this.target;
    // A second unbind is treated as a misuse and throws, because target is already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDesc = null;

    // The click listener is detached so the view no longer holds the page through the anonymous
    // class.
    amazonDrsView.setOnClickListener(null);
    amazonDrsView = null;
  }
}
