package com.misalor.nuts.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.misalor.nuts.ui.tv.TVDeviceCardView;

/**
 * Abstract binding for layout plugin_tv_state_card; the Impl subclass supplies the view lookup and
 * the rebinding.
 */
@SuppressWarnings("unchecked")
public abstract class PluginTvStateCardBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.RelativeLayout input;
    @NonNull
    public final android.widget.TextView inputStatus;
    @NonNull
    public final TVDeviceCardView mainTvDeviceCardview;
    @NonNull
    public final android.widget.FrameLayout tvCardBody;
    @NonNull
    public final com.balysv.materialripple.MaterialRippleLayout tvCardRipple;
    @NonNull
    public final android.widget.FrameLayout tvCardViewContainer;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout tvStatus;
    /**
     * Order of the view arguments is fixed: the Impl passes its bindings array elements in exactly
     * this order.
     */
    protected PluginTvStateCardBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , android.widget.RelativeLayout input
        , android.widget.TextView inputStatus
        , TVDeviceCardView mainTvDeviceCardview
        , android.widget.FrameLayout tvCardBody
        , com.balysv.materialripple.MaterialRippleLayout tvCardRipple
        , android.widget.FrameLayout tvCardViewContainer
        , androidx.constraintlayout.widget.ConstraintLayout tvStatus
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.input = input;
        this.inputStatus = inputStatus;
        this.mainTvDeviceCardview = mainTvDeviceCardview;
        this.tvCardBody = tvCardBody;
        this.tvCardRipple = tvCardRipple;
        this.tvCardViewContainer = tvCardViewContainer;
        this.tvStatus = tvStatus;
    }
    @NonNull
    public static PluginTvStateCardBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PluginTvStateCardBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable android.view.ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent component) {
        return (PluginTvStateCardBinding)DataBindingUtil.<PluginTvStateCardBinding>inflate(inflater, com.misalor.nuts.R.layout.plugin_tv_state_card, root, attachToRoot, component);
    }
    @Nullable
    public static PluginTvStateCardBinding inflate(@NonNull android.view.LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PluginTvStateCardBinding inflate(@NonNull android.view.LayoutInflater inflater, @Nullable DataBindingComponent component) {
        return (PluginTvStateCardBinding)DataBindingUtil.<PluginTvStateCardBinding>inflate(inflater, com.misalor.nuts.R.layout.plugin_tv_state_card, null, false, component);
    }
    /**
     * Binds to a view that has already been inflated from this layout; the layout id given to bind
     * has to match the view's root tag.
     */
    @NonNull
    public static PluginTvStateCardBinding bind(@NonNull android.view.View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static PluginTvStateCardBinding bind(@NonNull android.view.View view, @Nullable DataBindingComponent component) {
        return (PluginTvStateCardBinding)bind(component, view, com.misalor.nuts.R.layout.plugin_tv_state_card);
    }
}
