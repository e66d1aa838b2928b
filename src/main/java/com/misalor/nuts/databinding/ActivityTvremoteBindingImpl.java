package com.misalor.nuts.databinding;

import android.databinding.ViewDataBinding;
import android.databinding.ViewStubProxy;
import android.databinding.adapters.ImageViewBindingAdapter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.misalor.nuts.R;

public class ActivityTvremoteBindingImpl extends ActivityTvremoteBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views reached only by their id are stored in slots 17 to 26. Slots 0 to 16 are views
        // found through their binding tags, which the constructor clears with setTag(null).
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 17);
        sViewsWithIds.put(R.id.tv_remote_pager, 18);
        sViewsWithIds.put(R.id.tv_remote_indicator, 19);
        sViewsWithIds.put(R.id.tv_remote_pad, 20);
        sViewsWithIds.put(R.id.tv_remote_panel_switch_handle, 21);
        sViewsWithIds.put(R.id.tv_navigator, 22);
        sViewsWithIds.put(R.id.navi_center, 23);
        sViewsWithIds.put(R.id.tv_remote_touchpad_divider, 24);
        sViewsWithIds.put(R.id.tv_remote_playbar, 25);
        sViewsWithIds.put(R.id.color_button_layout, 26);
    }
    // views
    @NonNull
    private final LinearLayout mControlLayout;
    @NonNull
    private final LinearLayout mNavigationLayout;

    public ActivityTvremoteBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 27 is the size of the bindings array, covering slots 0 to 26.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 27, sIncludes, sViewsWithIds));
    }
    private ActivityTvremoteBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // A localFieldCount of 1 means one observed object, tvRemoteView, at local field 0.
        super(bindingComponent, root, 1
            , new ViewStubProxy((ViewStub) bindings[26])
            , (android.widget.FrameLayout) bindings[23]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[9]
            , (androidx.appcompat.widget.Toolbar) bindings[17]
            , (android.widget.FrameLayout) bindings[22]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (com.google.android.material.tabs.TabLayout) bindings[19]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.LinearLayout) bindings[20]
            , (androidx.viewpager.widget.ViewPager) bindings[18]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.ImageView) bindings[21]
            , (android.widget.ImageView) bindings[16]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageView) bindings[14]
            , (android.widget.RelativeLayout) bindings[25]
            , (android.widget.ImageView) bindings[5]
            , (android.view.View) bindings[24]
            , (android.widget.FrameLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[8]
            );
        // Ties the stub's later-inflated binding to this one so it is executed from
        // executeBindings.
        this.colorButtonLayout.setContainingBinding(this);
        this.mControlLayout = (android.widget.LinearLayout) bindings[0];
        this.mControlLayout.setTag(null);
        this.mNavigationLayout = (android.widget.LinearLayout) bindings[2];
        this.mNavigationLayout.setTag(null);
        this.naviDown.setTag(null);
        this.naviLeft.setTag(null);
        this.naviOk.setTag(null);
        this.naviRight.setTag(null);
        this.naviUp.setTag(null);
        this.tvRemoteBack.setTag(null);
        this.tvRemoteDisconnected.setTag(null);
        this.tvRemoteNavigator.setTag(null);
        this.tvRemotePanelSwitch.setTag(null);
        this.tvRemotePlayNext.setTag(null);
        this.tvRemotePlayPause.setTag(null);
        this.tvRemotePlayPrev.setTag(null);
        this.tvRemoteTouchpad.setTag(null);
        this.tvTouchpad.setTag(null);
        this.tvTouchpadScroll.setTag(null);
        setRootTag(root);
        // Schedules the first binding pass with the invalidate-all flag.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x10 is included in every mask tested in executeBindings, so every view gets
                // set.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 1 is tvRemoteView. Any other id returns false and leaves everything unchanged.
        if (1 == variableId) {
            setTvRemoteView((com.misalor.nuts.ui.tv.TVRemoteViewData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTvRemoteView(@Nullable com.misalor.nuts.ui.tv.TVRemoteViewData TvRemoteView) {
        // Moves the property-change listener from the previous object to this one. Passing null
        // just stops listening.
        updateRegistration(0, TvRemoteView);
        this.mTvRemoteView = TvRemoteView;
        synchronized(this) {
            // Bit 0x1 is part of every mask, so replacing the object refreshes all views.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTvRemoteView((com.misalor.nuts.ui.tv.TVRemoteViewData) object, fieldId);
        }
        return false;
    }
    // maps the changed property id of the view data to its dirty flag
    private boolean onChangeTvRemoteView(com.misalor.nuts.ui.tv.TVRemoteViewData TvRemoteView, int fieldId) {
        // fieldId 0 means every property changed, so it sets the same flag as replacing the
        // object.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 7) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 4) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 13) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        // Changes to any other property do not affect this layout.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes the flags and clears them under one lock. A change arriving mid-pass sets new bits
        // and causes another pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.misalor.nuts.ui.tv.TVRemoteViewData tvRemoteView = mTvRemoteView;
        Drawable tvRemoteViewNavigatorDrawable = null;
        Drawable tvRemoteViewPadDrawable = null;
        boolean tvRemoteViewDisconnected = false;
        boolean tvRemoteViewButtonEnable = false;
        boolean hideControls = false;
        int navigationLayoutVisibility = 0;
        int disconnectedVisibility = 0;

        // 0x1f covers all five flags: 0x1, 0x2, 0x4, 0x8 and 0x10.
        if ((dirtyFlags & 0x1fL) != 0) {
                // 0x19 is 0x10, 0x8 and 0x1. Only a navigator-drawable change, a new object or
                // invalidate-all reloads this drawable.
                if (((dirtyFlags & 0x19L) != 0)) {
                        if (tvRemoteView != null) {
                            tvRemoteViewNavigatorDrawable = tvRemoteView.getNavigatorDrawable();
                        }
                }
                // 0x15 is 0x10, 0x4 and 0x1, the pad-drawable inputs.
                if (((dirtyFlags & 0x15L) != 0)) {
                        if (tvRemoteView != null) {
                            tvRemoteViewPadDrawable = tvRemoteView.getPadDrawable();
                        }
                }
                // 0x13 is 0x10, 0x2 and 0x1, the disconnected and buttonEnable inputs.
                if (((dirtyFlags & 0x13L) != 0)) {
                        // With null view data the defaults stay in place: disconnected false and
                        // buttonEnable false. That hides the controls and shows the disconnected
                        // text.
                        if (tvRemoteView != null) {
                            tvRemoteViewDisconnected = tvRemoteView.disconnected;
                            tvRemoteViewButtonEnable = tvRemoteView.getButtonEnable();
                        }
                    if((dirtyFlags & 0x13L) != 0) {
                        if(tvRemoteViewDisconnected) {
                                dirtyFlags |= 0x100L;
                        }
                        else {
                                dirtyFlags |= 0x80L;
                        }
                    }
                }
        }
        if ((dirtyFlags & 0x13L) != 0) {
            // controls are hidden while disconnected or while the buttons are disabled
            hideControls = tvRemoteViewDisconnected ? true : !tvRemoteViewButtonEnable;
            if(hideControls) {
                    dirtyFlags |= 0x40L|0x400L;
            }
            else {
                    dirtyFlags |= 0x20L|0x200L;
            }
            // The navigation layout and the disconnected text always take opposite visibilities.
            navigationLayoutVisibility = hideControls ? View.GONE : View.VISIBLE;
            disconnectedVisibility = hideControls ? View.VISIBLE : View.GONE;
        }

        if ((dirtyFlags & 0x13L) != 0) {
            // Every button's enabled state follows buttonEnable alone, even when the controls are
            // already hidden.
            this.mNavigationLayout.setVisibility(navigationLayoutVisibility);
            this.naviDown.setEnabled(tvRemoteViewButtonEnable);
            this.naviLeft.setEnabled(tvRemoteViewButtonEnable);
            this.naviOk.setEnabled(tvRemoteViewButtonEnable);
            this.naviRight.setEnabled(tvRemoteViewButtonEnable);
            this.naviUp.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemoteBack.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemoteDisconnected.setVisibility(disconnectedVisibility);
            this.tvRemoteNavigator.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemotePanelSwitch.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemotePlayNext.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemotePlayPause.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemotePlayPrev.setEnabled(tvRemoteViewButtonEnable);
            this.tvRemoteTouchpad.setEnabled(tvRemoteViewButtonEnable);
            this.tvTouchpad.setEnabled(tvRemoteViewButtonEnable);
            this.tvTouchpadScroll.setEnabled(tvRemoteViewButtonEnable);
        }
        if ((dirtyFlags & 0x19L) != 0) {
            // A null drawable clears the image.
            ImageViewBindingAdapter.setImageDrawable(this.tvRemoteNavigator, tvRemoteViewNavigatorDrawable);
        }
        if ((dirtyFlags & 0x15L) != 0) {
            ImageViewBindingAdapter.setImageDrawable(this.tvRemoteTouchpad, tvRemoteViewPadDrawable);
        }

        // The stub's binding is executed only after the stub has been inflated.
        if (colorButtonLayout.getBinding() != null) {
            executeBindingsOn(colorButtonLayout.getBinding());
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): tvRemoteView
        flag 1 (0x2L): tvRemoteView property 7 (disconnected / buttonEnable)
        flag 2 (0x4L): tvRemoteView property 4 (padDrawable)
        flag 3 (0x8L): tvRemoteView property 13 (navigatorDrawable)
        flag 4 (0x10L): invalidate all
    flag mapping end*/
}
