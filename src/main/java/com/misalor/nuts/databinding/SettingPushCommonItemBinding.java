package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;

/**
 * Base binding for setting_push_common_item. It exposes the item body, switch, subtitle and title
 * views, plus five bindable values. Subclasses decide which setters trigger a rebind.
 */
public abstract class SettingPushCommonItemBinding extends ViewDataBinding {
  @NonNull
  public final ConstraintLayout itemBody;

  @NonNull
  public final Switch select;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  @Bindable
  protected Boolean mIsPushOn;

  @Bindable
  protected Boolean mIsSelectEnable;

  @Bindable
  protected Boolean mIsSubTitleEnable;

  @Bindable
  protected String mSubTitle;

  @Bindable
  protected String mTitle;

  /**
   * The views arrive already resolved from the inflated layout. _localFieldCount is the number of
   * observed slots the subclass uses.
   */
  protected SettingPushCommonItemBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout itemBody, Switch select, TextView subtitle, TextView title) {
    super(_bindingComponent, _root, _localFieldCount);
    this.itemBody = itemBody;
    this.select = select;
    this.subtitle = subtitle;
    this.title = title;
  }

  public abstract void setIsPushOn(@Nullable Boolean isPushOn);

  @Nullable
  public Boolean getIsPushOn() {
    return mIsPushOn;
  }

  public abstract void setIsSelectEnable(@Nullable Boolean isSelectEnable);

  @Nullable
  public Boolean getIsSelectEnable() {
    return mIsSelectEnable;
  }

  public abstract void setIsSubTitleEnable(@Nullable Boolean isSubTitleEnable);

  @Nullable
  public Boolean getIsSubTitleEnable() {
    return mIsSubTitleEnable;
  }

  public abstract void setSubTitle(@Nullable String subTitle);

  @Nullable
  public String getSubTitle() {
    return mSubTitle;
  }

  public abstract void setTitle(@Nullable String title);

  @Nullable
  public String getTitle() {
    return mTitle;
  }

  @NonNull
  public static SettingPushCommonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Overloads without a component argument pass the default DataBindingComponent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static SettingPushCommonItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static SettingPushCommonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and without attaching, so no parent layout params are applied.
    return ViewDataBinding.<SettingPushCommonItemBinding>inflateInternal(inflater, R.layout.setting_push_common_item, null, false, component);
  }

  @Deprecated
  @NonNull
  public static SettingPushCommonItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SettingPushCommonItemBinding>inflateInternal(inflater, R.layout.setting_push_common_item, root, attachToRoot, component);
  }

  public static SettingPushCommonItemBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static SettingPushCommonItemBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated setting_push_common_item layout.
    return (SettingPushCommonItemBinding)bind(component, view, R.layout.setting_push_common_item);
  }
}
