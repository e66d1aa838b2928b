package com.misalor.nuts;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  private View emptyGuideView;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Binds against the window's decor view, so every looked-up id must be somewhere in the
    // activity's layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has the wrong type, naming the
    // field in the message.
    target.mHeaderView = Utils.findRequiredViewAsType(source, R.id.collapsing_toolbar, "field 'mHeaderView'", CollapsingToolbarLayout.class);
    target.mProductsView = Utils.findRequiredViewAsType(source, R.id.recyclerview, "field 'mProductsView'", RecyclerView.class);
    target.mEmptyGuideLayout = Utils.findRequiredViewAsType(source, R.id.empty_guide_layout, "field 'mEmptyGuideLayout'", CoordinatorLayout.class);
    view = Utils.findRequiredView(source, R.id.empty_guide, "field 'mEmptyGuide' and method 'onStartRegisterList'");
    target.mEmptyGuide = Utils.castView(view, R.id.empty_guide, "field 'mEmptyGuide'", LinearLayout.class);
    // The raw view is kept so unbind can detach the click listener after the target fields are
    // cleared.
    emptyGuideView = view;
    // The debouncing listener drops rapid repeat clicks so a single tap starts registration only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartRegisterList();
      }
    });
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mDashBoardMainLayout = Utils.findRequiredViewAsType(source, R.id.coordinatorlayout, "field 'mDashBoardMainLayout'", CoordinatorLayout.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails fast instead of silently clearing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first so that any later unbind call hits the check above.
    this.target = null;

    target.mHeaderView = null;
    target.mProductsView = null;
    target.mEmptyGuideLayout = null;
    target.mEmptyGuide = null;
    target.mProgressBar = null;
    target.mDashBoardMainLayout = null;
    target.mAppBarLayout = null;

    // The listener closes over the activity, so it is removed here to stop the view keeping the
    // activity alive.
    emptyGuideView.setOnClickListener(null);
    emptyGuideView = null;
  }
}
