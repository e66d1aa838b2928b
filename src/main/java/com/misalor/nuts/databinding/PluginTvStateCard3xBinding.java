package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.airbnb.lottie.LottieAnimationView;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.tv.TVCardViewModel;
import com.misalor.nuts.ui.tv.TVDeviceCardView;

/**
 * Binding for plugin_tv_state_card_3x, holding the header and card views and a TVCardViewModel.
 */
public abstract class PluginTvStateCard3xBinding extends ViewDataBinding {
  @NonNull
  public final ImageView cardHeaderIcon;

  @NonNull
  public final LottieAnimationView cardHeaderLottie;

  @NonNull
  public final ImageView cardHeaderNewbadge;

  @NonNull
  public final TVDeviceCardView mainTvDeviceCardview;

  @NonNull
  public final FrameLayout tvCardRipple;

  @NonNull
  public final FrameLayout tvCardViewContainer;

  /**
   * Read by the generated Impl when bindings run; change it through setTvcardData so views are
   * updated.
   */
  @Bindable
  protected TVCardViewModel mTvcardData;

  /**
   * Views come in already resolved from the layout; the order must match how the Impl reads its
   * bindings array.
   */
  protected PluginTvStateCard3xBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageView cardHeaderIcon, LottieAnimationView cardHeaderLottie, ImageView cardHeaderNewbadge,
      TVDeviceCardView mainTvDeviceCardview, FrameLayout tvCardRipple,
      FrameLayout tvCardViewContainer) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cardHeaderIcon = cardHeaderIcon;
    this.cardHeaderLottie = cardHeaderLottie;
    this.cardHeaderNewbadge = cardHeaderNewbadge;
    this.mainTvDeviceCardview = mainTvDeviceCardview;
    this.tvCardRipple = tvCardRipple;
    this.tvCardViewContainer = tvCardViewContainer;
  }

  public static PluginTvStateCard3xBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static PluginTvStateCard3xBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Implemented in the Impl; a null model is allowed.
   */
  public abstract void setTvcardData(@Nullable TVCardViewModel tvcardData);

  /**
   * May be null when no model has been set yet.
   */
  @Nullable
  public TVCardViewModel getTvcardData() {
    return mTvcardData;
  }

  /**
   * Fails if the view was not inflated from plugin_tv_state_card_3x, since the layout id is
   * checked while binding.
   */
  @Deprecated
  public static PluginTvStateCard3xBinding bind(@NonNull View view, @Nullable Object component) {
    return (PluginTvStateCard3xBinding)bind(component, view, R.layout.plugin_tv_state_card_3x);
  }

  @Deprecated
  @NonNull
  public static PluginTvStateCard3xBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (PluginTvStateCard3xBinding)inflateInternal(inflater, R.layout.plugin_tv_state_card_3x, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching, so layout params from the root are not applied
   * by a parent.
   */
  @NonNull
  public static PluginTvStateCard3xBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static PluginTvStateCard3xBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (PluginTvStateCard3xBinding)inflateInternal(inflater, R.layout.plugin_tv_state_card_3x, null, false, component);
  }
}
