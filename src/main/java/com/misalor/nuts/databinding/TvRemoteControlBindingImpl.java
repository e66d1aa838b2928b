package com.misalor.nuts.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.misalor.nuts.R;
import com.misalor.nuts.ui.tv.TVControlViewData;

/**
 * Index map for bindings[]: 0–17 are views tagged for binding and 18–20 are id-only views taken
 * from sViewsWithIds; the array size 21 passed to mapBindings must cover the highest index.
 */
public class TvRemoteControlBindingImpl extends TvRemoteControlBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views with ids but no binding expressions are found by id and stored at the given
        // indices 18, 19 and 20.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.remote_control_upper, 18);
        sViewsWithIds.put(R.id.tv_remote, 19);
        sViewsWithIds.put(R.id.tv_remote_button_start, 20);
    }
    /**
     * Views with no id, reached only through binding tags; the number in each name is its index in
     * bindings[].
     */
    @NonNull
    private final android.widget.FrameLayout mboundView10;
    @NonNull
    private final android.widget.ImageView mboundView12;
    @NonNull
    private final android.widget.FrameLayout mboundView14;
    @NonNull
    private final android.widget.ImageView mboundView16;
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView7;

    public TvRemoteControlBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 21, sIncludes, sViewsWithIds));
    }
    private TvRemoteControlBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The value 1 is the count of observable slots; slot 0 is the TVControlViewData passed to
        // updateRegistration.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[0]
            , (android.widget.RelativeLayout) bindings[18]
            , (android.widget.RelativeLayout) bindings[19]
            , (android.widget.LinearLayout) bindings[6]
            , (android.widget.LinearLayout) bindings[20]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.ImageView) bindings[15]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[11]
            );
        // Clearing the binding tags returns setTag/getTag to the app once the views are mapped.
        this.mboundView10 = (android.widget.FrameLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView12 = (android.widget.ImageView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView14 = (android.widget.FrameLayout) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView16 = (android.widget.ImageView) bindings[16];
        this.mboundView16.setTag(null);
        this.mboundView7 = (com.balysv.materialripple.MaterialRippleLayout) bindings[7];
        this.mboundView7.setTag(null);
        this.remoteControl.setTag(null);
        this.tvRemoteButtonEnd.setTag(null);
        this.tvRemoteChDown.setTag(null);
        this.tvRemoteChUp.setTag(null);
        this.tvRemoteEpg.setTag(null);
        this.tvRemoteHome.setTag(null);
        this.tvRemoteInput.setTag(null);
        this.tvRemoteMagiclink.setTag(null);
        this.tvRemoteMute.setTag(null);
        this.tvRemotePower.setTag(null);
        this.tvRemoteSetting.setTag(null);
        this.tvRemoteVolumeDown.setTag(null);
        this.tvRemoteVolumeUp.setTag(null);
        // Must run before invalidateAll so the root view is tagged for later bind() lookups.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x200 is flag 9, which is in every mask tested in executeBindings, so the next
                // pass reapplies all bindings at once.
                mDirtyFlags = 0x200L;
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
        // 6 is the generated id of the tvControlView variable; any other id returns false so the
        // caller knows it was not set.
        if (6 == variableId) {
            setTvControlView((TVControlViewData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTvControlView(@Nullable TVControlViewData TvControlView) {
        // Moves the property-change listener from the old object to the new one, so changes to the
        // old one stop triggering rebinds.
        updateRegistration(0, TvControlView);
        this.mTvControlView = TvControlView;
        synchronized(this) {
            // Flag 0 (the whole object) is included in every mask, so replacing the object
            // refreshes every bound attribute.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTvControlView((TVControlViewData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTvControlView(TVControlViewData TvControlView, int fieldId) {
        // Each property id sets only the flag of its own attribute, so only the views that depend
        // on it are updated; id 0 means all properties changed.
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
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 15) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        // Unknown property ids return false, and no rebind is requested for them.
        return false;
    }

    @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a change that arrives during this
        // pass sets new flags and is applied on the next pass rather than lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        android.graphics.drawable.Drawable tvControlViewPowerDrawable = null;
        int tvControlViewEpgEnableViewVISIBLEViewGONE = 0;
        boolean tvControlViewPowerButtonEnable = false;
        com.misalor.nuts.ui.tv.TVControlViewData tvControlView = mTvControlView;
        int tvControlViewEndEnableViewVISIBLEViewGONE = 0;
        android.graphics.drawable.Drawable tvControlViewMuteDrawable = null;
        java.lang.String tvControlViewMuteDescription = null;
        boolean tvControlViewButtonEnable = false;
        int tvControlViewMagicLinkEnableViewVISIBLEViewGONE = 0;

        // 0x3ff covers flags 0–9; when nothing is dirty, the reads are skipped.
        if ((dirtyFlags & 0x3ffL) != 0) {


            // Each mask is 0x201 plus one property bit; for example, 0x203 = object (0x1) +
            // buttonEnable (0x2) + invalidateAll (0x200).
            if (((dirtyFlags & 0x203L) != 0)) {

                    if (tvControlView != null) {
                        // read tvControlView.buttonEnable
                        tvControlViewButtonEnable = tvControlView.getButtonEnable();
                    }
            }
            if (((dirtyFlags & 0x209L) != 0)) {

                    if (tvControlView != null) {
                        // read tvControlView.powerDrawable
                        tvControlViewPowerDrawable = tvControlView.getPowerDrawable();
                    }
            }
            if (((dirtyFlags & 0x205L) != 0)) {

                    if (tvControlView != null) {
                        // read tvControlView.powerButtonEnable
                        tvControlViewPowerButtonEnable = tvControlView.getPowerButtonEnable();
                    }
            }
            if (((dirtyFlags & 0x221L) != 0)) {

                    if (tvControlView != null) {
                        // read tvControlView.muteDrawable
                        tvControlViewMuteDrawable = tvControlView.getMuteDrawable();
                    }
            }
            if (((dirtyFlags & 0x211L) != 0)) {

                    if (tvControlView != null) {
                        // read tvControlView.muteDescription
                        tvControlViewMuteDescription = tvControlView.getMuteDescription();
                    }
            }


            // A null view-data object is treated as false, so the end group, magic link and EPG
            // are set to GONE, not INVISIBLE.
            if ((dirtyFlags & 0x241L) != 0) {

                    // read tvControlView.endEnable ? View.VISIBLE : View.GONE
                    tvControlViewEndEnableViewVISIBLEViewGONE = ((tvControlView != null ? tvControlView.getEndEnable() : false) ? android.view.View.VISIBLE : android.view.View.GONE);
            }
            if ((dirtyFlags & 0x301L) != 0) {

                    // read tvControlView.magicLinkEnable ? View.VISIBLE : View.GONE
                    tvControlViewMagicLinkEnableViewVISIBLEViewGONE = ((tvControlView != null ? tvControlView.getMagicLinkEnable() : false) ? android.view.View.VISIBLE : android.view.View.GONE);
            }
            if ((dirtyFlags & 0x281L) != 0) {

                    // read tvControlView.epgEnable ? View.VISIBLE : View.GONE
                    tvControlViewEpgEnableViewVISIBLEViewGONE = ((tvControlView != null ? tvControlView.getEpgEnable() : false) ? android.view.View.VISIBLE : android.view.View.GONE);
            }
        }
        // One flag enables the shared button set; power is enabled separately through
        // powerButtonEnable.
        if ((dirtyFlags & 0x203L) != 0) {

            this.mboundView10.setEnabled(tvControlViewButtonEnable);
            this.mboundView12.setEnabled(tvControlViewButtonEnable);
            this.mboundView14.setEnabled(tvControlViewButtonEnable);
            this.mboundView16.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteChDown.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteChUp.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteHome.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteInput.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteMagiclink.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteMute.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteSetting.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteVolumeDown.setEnabled(tvControlViewButtonEnable);
            this.tvRemoteVolumeUp.setEnabled(tvControlViewButtonEnable);
        }
        if ((dirtyFlags & 0x281L) != 0) {

            this.mboundView7.setVisibility(tvControlViewEpgEnableViewVISIBLEViewGONE);
            this.tvRemoteEpg.setVisibility(tvControlViewEpgEnableViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x241L) != 0) {

            this.tvRemoteButtonEnd.setVisibility(tvControlViewEndEnableViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x301L) != 0) {

            this.tvRemoteMagiclink.setVisibility(tvControlViewMagicLinkEnableViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x211L) != 0) {

            // Content description has been available since API 4, so this check is true on every
            // supported SDK.
            if (getBuildSdkInt() >= 4) {
                this.tvRemoteMute.setContentDescription(tvControlViewMuteDescription);
            }
        }
        if ((dirtyFlags & 0x221L) != 0) {

            // The adapter accepts a null drawable when the view data is null, which clears the
            // image.
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.tvRemoteMute, tvControlViewMuteDrawable);
        }
        if ((dirtyFlags & 0x205L) != 0) {

            this.tvRemotePower.setEnabled(tvControlViewPowerButtonEnable);
        }
        if ((dirtyFlags & 0x209L) != 0) {

            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.tvRemotePower, tvControlViewPowerDrawable);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): tvControlView
        flag 1 (0x2L): tvControlView.buttonEnable
        flag 2 (0x4L): tvControlView.powerButtonEnable
        flag 3 (0x8L): tvControlView.powerDrawable
        flag 4 (0x10L): tvControlView.muteDescription
        flag 5 (0x20L): tvControlView.muteDrawable
        flag 6 (0x40L): tvControlView.endEnable
        flag 7 (0x80L): tvControlView.epgEnable
        flag 8 (0x100L): tvControlView.magicLinkEnable
        flag 9 (0x200L): null
    flag mapping end*/
}
