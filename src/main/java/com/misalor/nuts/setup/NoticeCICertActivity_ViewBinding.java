package com.misalor.nuts.setup;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.airbnb.lottie.LottieAnimationView;
import com.misalor.nuts.R;

public class NoticeCICertActivity_ViewBinding implements Unbinder {
  private NoticeCICertActivity target;

  @UiThread
  public NoticeCICertActivity_ViewBinding(NoticeCICertActivity target) {
    // Uses the window's decor view as the root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public NoticeCICertActivity_ViewBinding(NoticeCICertActivity target, View source) {
    this.target = target;

    // Each lookup throws if the view id is missing or has the wrong type, so the layout must
    // contain all four views.
    target.mStartCertBtn = Utils.findRequiredViewAsType(source, R.id.start_cert_btn, "field 'mStartCertBtn'", Button.class);
    target.mCorporateUser = Utils.findRequiredViewAsType(source, R.id.case_corporate_user, "field 'mCorporateUser'", TextView.class);
    target.mNoticeCertImg = Utils.findRequiredViewAsType(source, R.id.notice_cert_img, "field 'mNoticeCertImg'", LottieAnimationView.class);
    target.mCloseBtn = Utils.findRequiredViewAsType(source, R.id.close_btn, "field 'mCloseBtn'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NoticeCICertActivity target = this.target;
    // A second unbind throws, because target is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields releases the view references so the activity does not keep them after
    // unbinding.
    target.mStartCertBtn = null;
    target.mCorporateUser = null;
    target.mNoticeCertImg = null;
    target.mCloseBtn = null;
  }
}
