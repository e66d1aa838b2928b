package com.misalor.nuts.thingstv.content;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.misalor.nuts.R;

/**
 * Binds and clears the two view fields of MobileContentsActivity by resource id.
 */
public class MobileContentsActivity_ViewBinding implements Unbinder {
  private MobileContentsActivity activity;

  @UiThread
  public MobileContentsActivity_ViewBinding(MobileContentsActivity activity) {
    // Without an explicit root, views are looked up from the window's decor view.
    this(activity, activity.getWindow().getDecorView());
  }

  @UiThread
  public MobileContentsActivity_ViewBinding(MobileContentsActivity activity, View source) {
    this.activity = activity;

    // Fails at bind time with the quoted field name if the view is missing or of another type.
    activity.mViewPager = Utils.findRequiredViewAsType(source, R.id.content_viewpager, "field 'mViewPager'", ViewPager.class);
    activity.mTabs = Utils.findRequiredViewAsType(source, R.id.content_tabs, "field 'mTabs'", TabLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MobileContentsActivity target = this.activity;
    // A second unbind is an error rather than a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.activity = null;

    target.mViewPager = null;
    target.mTabs = null;
  }
}
