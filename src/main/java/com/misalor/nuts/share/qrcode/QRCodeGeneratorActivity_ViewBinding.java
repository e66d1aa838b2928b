package com.misalor.nuts.share.qrcode;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds views and click handlers of the activity layout to its fields. Keeps the two clickable
 * views so unbind can detach their listeners.
 */
public class QRCodeGeneratorActivity_ViewBinding implements Unbinder {
  private QRCodeGeneratorActivity target;

  private View viewRefresh;

  private View viewBackArrow;

  @UiThread
  public QRCodeGeneratorActivity_ViewBinding(QRCodeGeneratorActivity target) {
    // Uses the window's decor view as the root, so the ids are looked up across the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public QRCodeGeneratorActivity_ViewBinding(final QRCodeGeneratorActivity target, View source) {
    this.target = target;

    View view;
    target.textTimer = Utils.findRequiredViewAsType(source, R.id.timer, "field 'textTimer'", TextView.class);
    // One lookup serves both the field and its click handler. A missing view throws, and the
    // message names both users.
    view = Utils.findRequiredView(source, R.id.refresh, "field 'btnRefresh' and method 'onClickRefreshButton'");
    target.btnRefresh = Utils.castView(view, R.id.refresh, "field 'btnRefresh'", ImageButton.class);
    viewRefresh = view;
    // The debouncing listener drops repeat taps that arrive close together, so a fast double tap
    // refreshes once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRefreshButton();
      }
    });
    target.qrCodeImageView = Utils.findRequiredViewAsType(source, R.id.qrCodeImageView, "field 'qrCodeImageView'", ImageView.class);
    target.loadingProgress = Utils.findRequiredViewAsType(source, R.id.loading_progress, "field 'loadingProgress'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.backArrow, "field 'mBackArrow' and method 'onClickBackButton'");
    target.mBackArrow = Utils.castView(view, R.id.backArrow, "field 'mBackArrow'", ImageButton.class);
    viewBackArrow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBackButton();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    QRCodeGeneratorActivity target = this.target;
    // Unbinding twice is an error: the cleared target marks an already-released binding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textTimer = null;
    target.btnRefresh = null;
    target.qrCodeImageView = null;
    target.loadingProgress = null;
    target.mBackArrow = null;

    // Detaching the listeners drops the anonymous classes that still hold the target.
    viewRefresh.setOnClickListener(null);
    viewRefresh = null;
    viewBackArrow.setOnClickListener(null);
    viewBackArrow = null;
  }
}
