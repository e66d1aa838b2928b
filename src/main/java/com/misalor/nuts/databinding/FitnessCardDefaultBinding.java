package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel;

/**
 * Binding for fitness_card_default, holding the card views and the FitnessCardViewModel shown in
 * them.
 */
public abstract class FitnessCardDefaultBinding extends ViewDataBinding {
  @NonNull
  public final TextView fitnessCardData;

  @NonNull
  public final ImageView fitnessCardImage;

  @NonNull
  public final TextView fitnessCardText;

  @NonNull
  public final CardView fitnessCardView;

  @NonNull
  public final LinearLayout serviceCardImageLayout;

  /**
   * Read by the generated Impl when bindings run; set only through setCardData so change tracking
   * stays registered.
   */
  @Bindable
  protected FitnessCardViewModel mCardData;

  protected FitnessCardDefaultBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView fitnessCardData, ImageView fitnessCardImage, TextView fitnessCardText,
      CardView fitnessCardView, LinearLayout serviceCardImageLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.fitnessCardData = fitnessCardData;
    this.fitnessCardImage = fitnessCardImage;
    this.fitnessCardText = fitnessCardText;
    this.fitnessCardView = fitnessCardView;
    this.serviceCardImageLayout = serviceCardImageLayout;
  }

  public static FitnessCardDefaultBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static FitnessCardDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Implemented in the Impl, which also registers for change callbacks from the model.
   */
  public abstract void setCardData(@Nullable FitnessCardViewModel cardData);

  /**
   * May be null when no model has been set yet.
   */
  @Nullable
  public FitnessCardViewModel getCardData() {
    return mCardData;
  }

  @Deprecated
  public static FitnessCardDefaultBinding bind(@NonNull View view, @Nullable Object component) {
    return (FitnessCardDefaultBinding)bind(component, view, R.layout.fitness_card_default);
  }

  @Deprecated
  @NonNull
  public static FitnessCardDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (FitnessCardDefaultBinding)inflateInternal(inflater, R.layout.fitness_card_default, root, attachToRoot, component);
  }

  /**
   * Inflates with no parent and without attaching.
   */
  @NonNull
  public static FitnessCardDefaultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FitnessCardDefaultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (FitnessCardDefaultBinding)inflateInternal(inflater, R.layout.fitness_card_default, null, false, component);
  }
}
