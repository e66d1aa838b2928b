package com.misalor.nuts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.R;

/**
 * Binding for layout activity_widget_config_4x1; every view field is non-null because each comes
 * from a view in that layout that has an id.
 */
public abstract class ActivityWidgetConfig4x1Binding extends ViewDataBinding {
  @NonNull
  public final TextView alertText;

  @NonNull
  public final View homeAddToolbar;

  @NonNull
  public final TextView homeTitle;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView widget4x1ConfigHomeName;

  @NonNull
  public final ImageView widget4x1ConfigHomeNameArrow;

  @NonNull
  public final ConstraintLayout widget4x1ConfigHomeNameLayout;

  @NonNull
  public final LinearLayout widget4x1ConfigHomeTitle;

  @NonNull
  public final RecyclerView widget4x1ConfigProductRecyclerview;

  /**
   * The caller passes the views already resolved from the layout; the order of arguments must
   * match the order the Impl class reads them from its bindings array.
   */
  protected ActivityWidgetConfig4x1Binding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView alertText, View homeAddToolbar, TextView homeTitle, NestedScrollView scrollView,
      TextView widget4x1ConfigHomeName, ImageView widget4x1ConfigHomeNameArrow,
      ConstraintLayout widget4x1ConfigHomeNameLayout, LinearLayout widget4x1ConfigHomeTitle,
      RecyclerView widget4x1ConfigProductRecyclerview) {
    // The local field count is the number of observables this binding can watch; this layout has
    // no variables, so the Impl passes 0.
    super(_bindingComponent, _root, _localFieldCount);
    this.alertText = alertText;
    this.homeAddToolbar = homeAddToolbar;
    this.homeTitle = homeTitle;
    this.scrollView = scrollView;
    this.widget4x1ConfigHomeName = widget4x1ConfigHomeName;
    this.widget4x1ConfigHomeNameArrow = widget4x1ConfigHomeNameArrow;
    this.widget4x1ConfigHomeNameLayout = widget4x1ConfigHomeNameLayout;
    this.widget4x1ConfigHomeTitle = widget4x1ConfigHomeTitle;
    this.widget4x1ConfigProductRecyclerview = widget4x1ConfigProductRecyclerview;
  }

  /**
   * Binds an already inflated view using the default binding component.
   */
  public static ActivityWidgetConfig4x1Binding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Inflates the layout; when attachToRoot is true the result is also added to root.
   */
  @NonNull
  public static ActivityWidgetConfig4x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Fails if the view does not come from activity_widget_config_4x1, since the layout id is
   * checked while binding.
   */
  @Deprecated
  public static ActivityWidgetConfig4x1Binding bind(@NonNull View view,
      @Nullable Object component) {
    return (ActivityWidgetConfig4x1Binding)bind(component, view, R.layout.activity_widget_config_4x1);
  }

  @Deprecated
  @NonNull
  public static ActivityWidgetConfig4x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (ActivityWidgetConfig4x1Binding)inflateInternal(inflater, R.layout.activity_widget_config_4x1, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so layout params from the root tag of the layout are not applied by
   * a parent.
   */
  @NonNull
  public static ActivityWidgetConfig4x1Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityWidgetConfig4x1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return (ActivityWidgetConfig4x1Binding)inflateInternal(inflater, R.layout.activity_widget_config_4x1, null, false, component);
  }
}
