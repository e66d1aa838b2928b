package com.lge.conv.thingstv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lge.conv.thingstv.R;

/**
 * Binding for R.layout.tv_card_remoteview_3x. Each public field is a view from that layout that
 * has an id, and none declare variables.
 */
public abstract class TvCardRemoteview3xBinding extends ViewDataBinding {
  @NonNull
  public final ImageView powerButton;

  @NonNull
  public final RelativeLayout tvCardDefaultStateLayout;

  @NonNull
  public final ImageView tvCardHeaderIcon;

  @NonNull
  public final RelativeLayout tvCardLayoutView;

  @NonNull
  public final FrameLayout tvCardView;

  @NonNull
  public final TextView tvInputStatus;

  @NonNull
  public final TextView tvNickname;

  protected TvCardRemoteview3xBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView powerButton, RelativeLayout tvCardDefaultStateLayout, ImageView tvCardHeaderIcon,
      RelativeLayout tvCardLayoutView, FrameLayout tvCardView, TextView tvInputStatus,
      TextView tvNickname) {
    super(_bindingComponent, _root, _localFieldCount);
    this.powerButton = powerButton;
    this.tvCardDefaultStateLayout = tvCardDefaultStateLayout;
    this.tvCardHeaderIcon = tvCardHeaderIcon;
    this.tvCardLayoutView = tvCardLayoutView;
    this.tvCardView = tvCardView;
    this.tvInputStatus = tvInputStatus;
    this.tvNickname = tvNickname;
  }

  /**
   * Inflates with the default binding component. attachToRoot follows the usual LayoutInflater
   * meaning.
   */
  @NonNull
  public static TvCardRemoteview3xBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static TvCardRemoteview3xBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static TvCardRemoteview3xBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and creates the binding for it.
    return ViewDataBinding.<TvCardRemoteview3xBinding>inflateInternal(inflater, R.layout.tv_card_remoteview_3x, root, attachToRoot, component);
  }

  @Deprecated
  @NonNull
  public static TvCardRemoteview3xBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<TvCardRemoteview3xBinding>inflateInternal(inflater, R.layout.tv_card_remoteview_3x, null, false, component);
  }

  /**
   * Binds an already inflated view of this layout, using the default component.
   */
  public static TvCardRemoteview3xBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static TvCardRemoteview3xBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id is passed so the view can be checked against and bound as this layout.
    return (TvCardRemoteview3xBinding)bind(component, view, R.layout.tv_card_remoteview_3x);
  }
}
