package com.misalor.nuts.databinding;

import android.databinding.Bindable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misalor.nuts.ui.tv.TVNumberViewData;

/**
 * Binding for the numeric keypad layout; the only bound variable is the TVNumberViewData held in
 * mTvNumberView.
 */
public abstract class TvRemoteNumberBinding extends android.databinding.ViewDataBinding {
  @NonNull
  public final android.widget.Button number0;
  @NonNull
  public final android.widget.Button number1;
  @NonNull
  public final android.widget.Button number2;
  @NonNull
  public final android.widget.Button number3;
  @NonNull
  public final android.widget.Button number4;
  @NonNull
  public final android.widget.Button number5;
  @NonNull
  public final android.widget.Button number6;
  @NonNull
  public final android.widget.Button number7;
  @NonNull
  public final android.widget.Button number8;
  @NonNull
  public final android.widget.Button number9;
  @NonNull
  public final android.widget.ImageView numberList;
  @NonNull
  public final android.widget.ImageView numberRemote;
  @NonNull
  public final android.widget.LinearLayout remoteNumber;
  /**
   * Written only through the abstract setter, which registers for change events and marks the
   * bindings dirty.
   */
  @Bindable
  protected TVNumberViewData mTvNumberView;

  /**
   * Views are passed in already looked up; _localFieldCount is the number of observable slots (1
   * in the shown subclass).
   */
  protected TvRemoteNumberBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      android.widget.Button number0,
      android.widget.Button number1,
      android.widget.Button number2,
      android.widget.Button number3,
      android.widget.Button number4,
      android.widget.Button number5,
      android.widget.Button number6,
      android.widget.Button number7,
      android.widget.Button number8,
      android.widget.Button number9,
      android.widget.ImageView numberList,
      android.widget.ImageView numberRemote,
      android.widget.LinearLayout remoteNumber) {
    super(_bindingComponent, _root, _localFieldCount);
    this.number0 = number0;
    this.number1 = number1;
    this.number2 = number2;
    this.number3 = number3;
    this.number4 = number4;
    this.number5 = number5;
    this.number6 = number6;
    this.number7 = number7;
    this.number8 = number8;
    this.number9 = number9;
    this.numberList = numberList;
    this.numberRemote = numberRemote;
    this.remoteNumber = remoteNumber;
  }
  /**
   * Implementations store the value and schedule a rebind; null disables all the buttons.
   */
  public abstract void setTvNumberView(@Nullable TVNumberViewData TvNumberView);
  @Nullable
  public TVNumberViewData getTvNumberView() {
    return mTvNumberView;
  }
  @NonNull
  public static TvRemoteNumberBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static TvRemoteNumberBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return android.databinding.DataBindingUtil.<TvRemoteNumberBinding>inflate(inflater, com.misalor.nuts.R.layout.tv_remote_number, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static TvRemoteNumberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * Inflates without a parent, so the caller must attach the returned root view.
   */
  @NonNull
  public static TvRemoteNumberBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return android.databinding.DataBindingUtil.<TvRemoteNumberBinding>inflate(inflater, com.misalor.nuts.R.layout.tv_remote_number, null, false, bindingComponent);
  }
  public static TvRemoteNumberBinding bind(@NonNull View view) {
    return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * The view must be the root of a tv_remote_number layout, or the cast fails.
   */
  public static TvRemoteNumberBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (TvRemoteNumberBinding)bind(bindingComponent, view, com.misalor.nuts.R.layout.tv_remote_number);
  }
}
