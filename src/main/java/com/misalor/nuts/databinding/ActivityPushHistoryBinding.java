package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.history.PushHistoryViewModel;

/**
 * Binding for R.layout.activity_push_history; each final field is the view with the matching id in
 * that layout.
 */
public abstract class ActivityPushHistoryBinding extends ViewDataBinding {
  @NonNull
  public final TabItem allSl;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnDelete;

  @NonNull
  public final ConstraintLayout buttonBar;

  @NonNull
  public final AppCompatCheckBox deleteAllCheck;

  @NonNull
  public final TextView deleteAllCheckText;

  @NonNull
  public final TextView deleteCountText;

  @NonNull
  public final LinearLayout deleteView;

  @NonNull
  public final Toolbar myToolbar;

  @NonNull
  public final TextView noHistoryTextView;

  @NonNull
  public final ConstraintLayout pushContentBg;

  @NonNull
  public final RecyclerView recyclerGuide;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final TabLayout tabview;

  @NonNull
  public final AppCompatTextView titleText;

  @Bindable
  protected PushHistoryViewModel mViewModel;

  protected ActivityPushHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TabItem allSl, Button btnCancel, Button btnDelete, ConstraintLayout buttonBar,
      AppCompatCheckBox deleteAllCheck, TextView deleteAllCheckText, TextView deleteCountText,
      LinearLayout deleteView, Toolbar myToolbar, TextView noHistoryTextView,
      ConstraintLayout pushContentBg, RecyclerView recyclerGuide, RecyclerView recyclerView,
      SearchView searchView, TabLayout tabview, AppCompatTextView titleText) {
    super(_bindingComponent, _root, _localFieldCount);
    this.allSl = allSl;
    this.btnCancel = btnCancel;
    this.btnDelete = btnDelete;
    this.buttonBar = buttonBar;
    this.deleteAllCheck = deleteAllCheck;
    this.deleteAllCheckText = deleteAllCheckText;
    this.deleteCountText = deleteCountText;
    this.deleteView = deleteView;
    this.myToolbar = myToolbar;
    this.noHistoryTextView = noHistoryTextView;
    this.pushContentBg = pushContentBg;
    this.recyclerGuide = recyclerGuide;
    this.recyclerView = recyclerView;
    this.searchView = searchView;
    this.tabview = tabview;
    this.titleText = titleText;
  }

  /**
   * Implemented by ActivityPushHistoryBindingImpl, which only stores the value.
   */
  public abstract void setViewModel(@Nullable PushHistoryViewModel viewModel);

  @Nullable
  public PushHistoryViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * With attachToRoot true the inflated layout is added to root; otherwise root is used only for
   * layout params.
   */
  @NonNull
  public static ActivityPushHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable
      ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates with no parent, so layout params from the layout's root element are not applied.
   */
  @NonNull
  public static ActivityPushHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPushHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the view is never attached.
    return ViewDataBinding.<ActivityPushHistoryBinding>inflateInternal(inflater, R.layout.activity_push_history, null, false, component);
  }

  @NonNull
  @Deprecated
  public static ActivityPushHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable
      ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityPushHistoryBinding>inflateInternal(inflater, R.layout.activity_push_history, root, attachToRoot, component);
  }

  /**
   * Attaches to an already inflated view; that view must come from activity_push_history or the
   * cast to this type fails.
   */
  public static ActivityPushHistoryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityPushHistoryBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivityPushHistoryBinding)bind(component, view, R.layout.activity_push_history);
  }
}
