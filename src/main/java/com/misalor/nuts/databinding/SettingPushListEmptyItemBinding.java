package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;

/**
 * Binding for setting_push_list_empty_item. It holds only the title view and declares no bindable
 * variables.
 */
public abstract class SettingPushListEmptyItemBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  /**
   * title is passed in already resolved from the inflated layout.
   */
  protected SettingPushListEmptyItemBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
  }

  @NonNull
  public static SettingPushListEmptyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Overloads without a component argument pass the default DataBindingComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SettingPushListEmptyItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingPushListEmptyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so no parent layout params are applied.
    return ViewDataBinding.<SettingPushListEmptyItemBinding>inflateInternal(inflater, R.layout.setting_push_list_empty_item, null, false, component);
  }

  @Deprecated
  @NonNull
  public static SettingPushListEmptyItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SettingPushListEmptyItemBinding>inflateInternal(inflater, R.layout.setting_push_list_empty_item, root, attachToRoot, component);
  }

  public static SettingPushListEmptyItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SettingPushListEmptyItemBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The view must be the root of an inflated setting_push_list_empty_item layout.
    return (SettingPushListEmptyItemBinding)bind(component, view, R.layout.setting_push_list_empty_item);
  }
}
