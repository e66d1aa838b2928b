package com.misalor.nuts.databinding;

import android.databinding.Bindable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.misalor.nuts.ui.tv.TVControlViewData;

/**
 * Binding for the tv_remote_control layout; the view fields are fixed at construction and the only
 * bound variable is the TVControlViewData held in mTvControlView.
 */
public abstract class TvRemoteControlBinding extends android.databinding.ViewDataBinding {
  @NonNull
  public final android.widget.LinearLayout remoteControl;
  @NonNull
  public final android.widget.RelativeLayout remoteControlUpper;
  @NonNull
  public final android.widget.RelativeLayout tvRemote;
  @NonNull
  public final android.widget.LinearLayout tvRemoteButtonEnd;
  @NonNull
  public final android.widget.LinearLayout tvRemoteButtonStart;
  @NonNull
  public final android.widget.ImageView tvRemoteChDown;
  @NonNull
  public final android.widget.ImageView tvRemoteChUp;
  @NonNull
  public final android.widget.ImageView tvRemoteEpg;
  @NonNull
  public final android.widget.ImageView tvRemoteHome;
  @NonNull
  public final android.widget.ImageView tvRemoteInput;
  @NonNull
  public final android.widget.ImageView tvRemoteMagiclink;
  @NonNull
  public final android.widget.ImageView tvRemoteMute;
  @NonNull
  public final android.widget.ImageView tvRemotePower;
  @NonNull
  public final android.widget.ImageView tvRemoteSetting;
  @NonNull
  public final android.widget.ImageView tvRemoteVolumeDown;
  @NonNull
  public final android.widget.ImageView tvRemoteVolumeUp;
  /**
   * Kept here so the getter works for every subclass; writes go through the abstract setter so the
   * subclass can register for change events and mark the bindings dirty.
   */
  @Bindable
  protected TVControlViewData mTvControlView;

  /**
   * Subclasses pass the views already looked up from the inflated layout; _localFieldCount is the
   * number of observable slots the base class tracks (1 in the shown subclass).
   */
  protected TvRemoteControlBinding(android.databinding.DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      android.widget.LinearLayout remoteControl,
      android.widget.RelativeLayout remoteControlUpper,
      android.widget.RelativeLayout tvRemote,
      android.widget.LinearLayout tvRemoteButtonEnd,
      android.widget.LinearLayout tvRemoteButtonStart,
      android.widget.ImageView tvRemoteChDown,
      android.widget.ImageView tvRemoteChUp,
      android.widget.ImageView tvRemoteEpg,
      android.widget.ImageView tvRemoteHome,
      android.widget.ImageView tvRemoteInput,
      android.widget.ImageView tvRemoteMagiclink,
      android.widget.ImageView tvRemoteMute,
      android.widget.ImageView tvRemotePower,
      android.widget.ImageView tvRemoteSetting,
      android.widget.ImageView tvRemoteVolumeDown,
      android.widget.ImageView tvRemoteVolumeUp) {
    super(_bindingComponent, _root, _localFieldCount);
    this.remoteControl = remoteControl;
    this.remoteControlUpper = remoteControlUpper;
    this.tvRemote = tvRemote;
    this.tvRemoteButtonEnd = tvRemoteButtonEnd;
    this.tvRemoteButtonStart = tvRemoteButtonStart;
    this.tvRemoteChDown = tvRemoteChDown;
    this.tvRemoteChUp = tvRemoteChUp;
    this.tvRemoteEpg = tvRemoteEpg;
    this.tvRemoteHome = tvRemoteHome;
    this.tvRemoteInput = tvRemoteInput;
    this.tvRemoteMagiclink = tvRemoteMagiclink;
    this.tvRemoteMute = tvRemoteMute;
    this.tvRemotePower = tvRemotePower;
    this.tvRemoteSetting = tvRemoteSetting;
    this.tvRemoteVolumeDown = tvRemoteVolumeDown;
    this.tvRemoteVolumeUp = tvRemoteVolumeUp;
  }
  /**
   * Implementations must store the value in mTvControlView and schedule a rebind; passing null
   * leaves every bound view at its default state.
   */
  public abstract void setTvControlView(@Nullable TVControlViewData TvControlView);
  @Nullable
  public TVControlViewData getTvControlView() {
    return mTvControlView;
  }
  /**
   * Uses the default binding component, so adapters from any custom DataBindingComponent are not
   * applied.
   */
  @NonNull
  public static TvRemoteControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * When attachToRoot is true the inflated layout is added to root; when false root only supplies
   * layout parameters.
   */
  @NonNull
  public static TvRemoteControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return android.databinding.DataBindingUtil.<TvRemoteControlBinding>inflate(inflater, com.misalor.nuts.R.layout.tv_remote_control, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static TvRemoteControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * Inflates with no parent and without attaching, so the caller must add the root view to a
   * hierarchy.
   */
  @NonNull
  public static TvRemoteControlBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return android.databinding.DataBindingUtil.<TvRemoteControlBinding>inflate(inflater, com.misalor.nuts.R.layout.tv_remote_control, null, false, bindingComponent);
  }
  public static TvRemoteControlBinding bind(@NonNull View view) {
    return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * The view must be the root of a tv_remote_control layout; the cast fails if a binding for
   * another layout is returned.
   */
  public static TvRemoteControlBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (TvRemoteControlBinding)bind(bindingComponent, view, com.misalor.nuts.R.layout.tv_remote_control);
  }
}
