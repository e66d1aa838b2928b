package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;

/**
 * Binding for R.layout.activity_setting_push_list, exposing the list_start view and the
 * settinglist RecyclerView.
 */
public abstract class ActivitySettingPushListBinding extends ViewDataBinding {
  @NonNull
  public final View listStart;

  @NonNull
  public final RecyclerView settinglist;

  /**
   * Views are resolved by the generated Impl and passed in here; this class only holds them.
   */
  protected ActivitySettingPushListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, View listStart, RecyclerView settinglist) {
    super(_bindingComponent, _root, _localFieldCount);
    this.listStart = listStart;
    this.settinglist = settinglist;
  }

  /**
   * With attachToRoot true the inflated layout is added to root; otherwise root is used only for
   * layout params.
   */
  @NonNull
  public static ActivitySettingPushListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static ActivitySettingPushListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivitySettingPushListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and attachToRoot false, so the root's layout params are dropped and the
    // view is not attached.
    return ViewDataBinding.<ActivitySettingPushListBinding>inflateInternal(inflater, R.layout.activity_setting_push_list, null, false, component);
  }

  @NonNull
  @Deprecated
  public static ActivitySettingPushListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivitySettingPushListBinding>inflateInternal(inflater, R.layout.activity_setting_push_list, root, attachToRoot, component);
  }

  /**
   * The view must have been inflated from activity_setting_push_list, or the cast to this type
   * fails.
   */
  public static ActivitySettingPushListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivitySettingPushListBinding bind(@NonNull View view, @Nullable Object component) {
    return (ActivitySettingPushListBinding)bind(component, view, R.layout.activity_setting_push_list);
  }
}
