package com.misalor.nuts.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.balysv.materialripple.MaterialRippleLayout;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.tv.TVCardViewData;

/**
 * Base binding for the tv_state_card layout; each public field is a view in that layout, and the
 * card state is read from the bindable TVCardViewData variable.
 */
public abstract class TvStateCardBinding extends ViewDataBinding {

    @NonNull
    public final LinearLayout guide;
    @NonNull
    public final RelativeLayout input;
    @NonNull
    public final TextView inputStatus;
    @NonNull
    public final RelativeLayout remote;
    @NonNull
    public final TextView statusGuide;
    @NonNull
    public final FrameLayout tvCardBody;
    @NonNull
    public final MaterialRippleLayout tvCardRipple;
    @NonNull
    public final ImageView tvChDown;
    @NonNull
    public final ImageView tvChUp;
    @NonNull
    public final ImageView tvSound;
    @NonNull
    public final MaterialRippleLayout tvSoundLayout;
    @NonNull
    public final ImageView tvVolumeDown;
    @NonNull
    public final ImageView tvVolumeUp;
    /**
     * Written only by the subclass's setCardView; null is allowed and makes the bound views fall
     * back to empty text, hidden sections and disabled controls.
     */
    @Bindable
    protected TVCardViewData mCardView;

    /**
     * The local field count passed here is the number of observables this binding watches; the
     * subclass passes 1, for the card view data.
     */
    protected TvStateCardBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount
        , LinearLayout guide
        , RelativeLayout input
        , TextView inputStatus
        , RelativeLayout remote
        , TextView statusGuide
        , FrameLayout tvCardBody
        , MaterialRippleLayout tvCardRipple
        , ImageView tvChDown
        , ImageView tvChUp
        , ImageView tvSound
        , MaterialRippleLayout tvSoundLayout
        , ImageView tvVolumeDown
        , ImageView tvVolumeUp
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.guide = guide;
        this.input = input;
        this.inputStatus = inputStatus;
        this.remote = remote;
        this.statusGuide = statusGuide;
        this.tvCardBody = tvCardBody;
        this.tvCardRipple = tvCardRipple;
        this.tvChDown = tvChDown;
        this.tvChUp = tvChUp;
        this.tvSound = tvSound;
        this.tvSoundLayout = tvSoundLayout;
        this.tvVolumeDown = tvVolumeDown;
        this.tvVolumeUp = tvVolumeUp;
    }

    @Nullable
    public TVCardViewData getCardView() {
        return mCardView;
    }

    /**
     * Implemented by the subclass, which registers the object for change callbacks and schedules a
     * rebind rather than updating views at once.
     */
    public abstract void setCardView(@Nullable TVCardViewData cardView);

    /**
     * Uses the default binding component; the overload taking a component lets callers supply
     * custom binding adapters.
     */
    @NonNull
    public static TvStateCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static TvStateCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // The cast relies on tv_state_card resolving to this binding class.
        return (TvStateCardBinding)DataBindingUtil.<TvStateCardBinding>inflate(inflater, R.layout.tv_state_card, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static TvStateCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static TvStateCardBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Never attaches to a parent, so the caller must add the returned root view itself.
        return (TvStateCardBinding)DataBindingUtil.<TvStateCardBinding>inflate(inflater, R.layout.tv_state_card, null, false, bindingComponent);
    }

    public static TvStateCardBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The view must be the root of an inflated tv_state_card layout, or the cast fails.
     */
    public static TvStateCardBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return (TvStateCardBinding)bind(bindingComponent, view, R.layout.tv_state_card);
    }
}
