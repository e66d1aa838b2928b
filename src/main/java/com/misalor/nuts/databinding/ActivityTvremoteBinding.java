package com.misalor.nuts.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import com.google.android.material.tabs.TabLayout;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.tv.TVRemoteViewData;

/**
 * Binding base for R.layout.activity_tvremote. Each final field is one view from that layout.
 * ActivityTvremoteBindingImpl supplies the views and the binding logic.
 */
public abstract class ActivityTvremoteBinding extends ViewDataBinding {
    /**
     * This is a proxy for a ViewStub. Its getBinding() stays null until the stub is inflated.
     */
    @NonNull
    public final ViewStubProxy colorButtonLayout;

    @NonNull
    public final FrameLayout naviCenter;

    @NonNull
    public final ImageView naviDown;

    @NonNull
    public final ImageView naviLeft;

    @NonNull
    public final ImageView naviOk;

    @NonNull
    public final ImageView naviRight;

    @NonNull
    public final ImageView naviUp;

    @NonNull
    public final Toolbar toolbar;

    @NonNull
    public final FrameLayout tvNavigator;

    @NonNull
    public final ImageView tvRemoteBack;

    @NonNull
    public final TextView tvRemoteDisconnected;

    @NonNull
    public final TabLayout tvRemoteIndicator;

    @NonNull
    public final ImageView tvRemoteNavigator;

    @NonNull
    public final LinearLayout tvRemotePad;

    @NonNull
    public final ViewPager tvRemotePager;

    @NonNull
    public final RelativeLayout tvRemotePanelSwitch;

    @NonNull
    public final ImageView tvRemotePanelSwitchHandle;

    @NonNull
    public final ImageView tvRemotePlayNext;

    @NonNull
    public final ImageView tvRemotePlayPause;

    @NonNull
    public final ImageView tvRemotePlayPrev;

    @NonNull
    public final RelativeLayout tvRemotePlaybar;

    @NonNull
    public final ImageView tvRemoteTouchpad;

    @NonNull
    public final View tvRemoteTouchpadDivider;

    @NonNull
    public final FrameLayout tvTouchpad;

    @NonNull
    public final LinearLayout tvTouchpadScroll;

    /**
     * The current view data, which may be null. Only setTvRemoteView changes it, so that a rebind
     * is scheduled.
     */
    @Bindable
    protected TVRemoteViewData mTvRemoteView;

    /**
     * The argument order must match the order in which ActivityTvremoteBindingImpl casts its
     * bindings array. A swap either fails the cast or wires the wrong view.
     */
    protected ActivityTvremoteBinding(DataBindingComponent bindingComponent, View root, int localFieldCount
            , ViewStubProxy colorButtonLayout, FrameLayout naviCenter, ImageView naviDown, ImageView naviLeft
            , ImageView naviOk, ImageView naviRight, ImageView naviUp, Toolbar toolbar, FrameLayout tvNavigator
            , ImageView tvRemoteBack, TextView tvRemoteDisconnected, TabLayout tvRemoteIndicator
            , ImageView tvRemoteNavigator, LinearLayout tvRemotePad, ViewPager tvRemotePager
            , RelativeLayout tvRemotePanelSwitch, ImageView tvRemotePanelSwitchHandle
            , ImageView tvRemotePlayNext, ImageView tvRemotePlayPause, ImageView tvRemotePlayPrev
            , RelativeLayout tvRemotePlaybar, ImageView tvRemoteTouchpad, View tvRemoteTouchpadDivider
            , FrameLayout tvTouchpad, LinearLayout tvTouchpadScroll) {
        super(bindingComponent, root, localFieldCount);
        this.colorButtonLayout = colorButtonLayout;
        this.naviCenter = naviCenter;
        this.naviDown = naviDown;
        this.naviLeft = naviLeft;
        this.naviOk = naviOk;
        this.naviRight = naviRight;
        this.naviUp = naviUp;
        this.toolbar = toolbar;
        this.tvNavigator = tvNavigator;
        this.tvRemoteBack = tvRemoteBack;
        this.tvRemoteDisconnected = tvRemoteDisconnected;
        this.tvRemoteIndicator = tvRemoteIndicator;
        this.tvRemoteNavigator = tvRemoteNavigator;
        this.tvRemotePad = tvRemotePad;
        this.tvRemotePager = tvRemotePager;
        this.tvRemotePanelSwitch = tvRemotePanelSwitch;
        this.tvRemotePanelSwitchHandle = tvRemotePanelSwitchHandle;
        this.tvRemotePlayNext = tvRemotePlayNext;
        this.tvRemotePlayPause = tvRemotePlayPause;
        this.tvRemotePlayPrev = tvRemotePlayPrev;
        this.tvRemotePlaybar = tvRemotePlaybar;
        this.tvRemoteTouchpad = tvRemoteTouchpad;
        this.tvRemoteTouchpadDivider = tvRemoteTouchpadDivider;
        this.tvTouchpad = tvTouchpad;
        this.tvTouchpadScroll = tvTouchpadScroll;
    }

    /**
     * The implementation registers for property changes on the new object and schedules a rebind.
     */
    public abstract void setTvRemoteView(@Nullable TVRemoteViewData tvRemoteView);

    @Nullable
    public TVRemoteViewData getTvRemoteView() {
        return mTvRemoteView;
    }

    /**
     * Uses the app-wide default DataBindingComponent.
     */
    @NonNull
    public static ActivityTvremoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTvremoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // The cast holds only because activity_tvremote is bound by this class. Passing any other
        // layout id would throw ClassCastException.
        return (ActivityTvremoteBinding) DataBindingUtil.inflate(inflater, R.layout.activity_tvremote, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static ActivityTvremoteBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static ActivityTvremoteBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // With no parent and attachToRoot false, the layout root's own layout params have nothing
        // to resolve against. The caller must attach the root view.
        return (ActivityTvremoteBinding) DataBindingUtil.inflate(inflater, R.layout.activity_tvremote, null, false, bindingComponent);
    }

    /**
     * The view must be the root of an inflated activity_tvremote layout.
     */
    public static ActivityTvremoteBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    public static ActivityTvremoteBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        return (ActivityTvremoteBinding)bind(bindingComponent, view, R.layout.activity_tvremote);
    }
}
