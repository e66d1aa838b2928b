package com.misalor.nuts.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Binds one TVCardViewModel to the TV state card: header icon, header Lottie, new badge, ripple
 * click target and background container. Each bit of mDirtyFlags marks one source, as listed in
 * the flag mapping at the end. executeBindings only touches views whose sources are dirty.
 */
public class PluginTvStateCard3xBindingImpl extends PluginTvStateCard3xBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = null;
    }
    private OnClickListenerImpl clickListener;

    public PluginTvStateCard3xBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout maps 6 views to indexes 0..5. The casts in the private constructor depend on
        // that index order.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private PluginTvStateCard3xBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // There are 7 observed slots: the view model itself (0) and its six ObservableFields
        // (1..6). These are the slot numbers used by updateRegistration and onFieldChange.
        super(bindingComponent, root, 7
            , (android.widget.ImageView) bindings[3]
            , (com.airbnb.lottie.LottieAnimationView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (com.misalor.nuts.ui.tv.TVDeviceCardView) bindings[0]
            , (android.widget.FrameLayout) bindings[1]
            , (android.widget.FrameLayout) bindings[2]
            );
        // Clears the binding tags used to locate these views, once each view has been mapped.
        this.cardHeaderIcon.setTag(null);
        this.cardHeaderLottie.setTag(null);
        this.cardHeaderNewbadge.setTag(null);
        this.mainTvDeviceCardview.setTag(null);
        this.tvCardRipple.setTag(null);
        this.tvCardViewContainer.setTag(null);
        this.setRootTag(root);
        // Forces a full first bind. It overwrites the all-ones start value with 0x80.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only the invalidateAll bit 0x80 is set. Every mask tested in executeBindings
                // includes 0x80, so all views are rebound.
                mDirtyFlags = 0x80L;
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
        // 76 must equal the id passed to notifyPropertyChanged in setTvcardData. Any other id
        // returns false, which tells the caller the variable is not part of this layout.
        if (76 == variableId) {
            setTvcardData((com.misalor.nuts.ui.tv.TVCardViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTvcardData(@Nullable com.misalor.nuts.ui.tv.TVCardViewModel TvcardData) {
        // Observes the new model in slot 0, so its property changes reach onChangeTvcardData.
        updateRegistration(0, TvcardData);
        this.mTvcardData = TvcardData;
        synchronized(this) {
            // Bit 0x1 is in every mask in executeBindings. A new model therefore rebinds all six
            // properties and re-registers each of its ObservableFields.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(76);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Each case must match the slot used in updateRegistration, and each cast must match the
        // type registered there. Unknown slots return false, which means no rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeTvcardData((com.misalor.nuts.ui.tv.TVCardViewModel) object, fieldId);
            case 1 :
                return onChangeTvcardDataIconUrl((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeTvcardDataIsNewState((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeTvcardDataCardBackgroundDrawable((androidx.databinding.ObservableField<java.lang.Integer>) object, fieldId);
            case 4 :
                return onChangeTvcardDataLottieUrl((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 5 :
                return onChangeTvcardDataCardAnimState((androidx.databinding.ObservableField<java.lang.Integer>) object, fieldId);
            case 6 :
                return onChangeTvcardDataIsPowerOn((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    // Marks the dirty flag of the view model property whose field id changed
    private boolean onChangeTvcardData(com.misalor.nuts.ui.tv.TVCardViewModel TvcardData, int fieldId) {
        // Each field id sets the same bit as the matching ObservableField change. For example, 39
        // sets 0x2, the bit also set when iconUrl changes.
        if (fieldId == 9) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 51) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 39) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 50) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 57) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 0) {
                    // Field id 0 reports that everything changed. It sets 0x1, which rebinds every
                    // property.
                    synchronized(this) {
                        mDirtyFlags |= 0x1L;
                    }
                    return true;
                }
        return false;
    }
    private boolean onChangeTvcardDataIconUrl(androidx.databinding.ObservableField<java.lang.String> TvcardDataIconUrl, int fieldId) {
        // A single ObservableField reports its change as field id 0. Other ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTvcardDataIsNewState(androidx.databinding.ObservableField<java.lang.Boolean> TvcardDataIsNewState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTvcardDataCardBackgroundDrawable(androidx.databinding.ObservableField<java.lang.Integer> TvcardDataCardBackgroundDrawable, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTvcardDataLottieUrl(androidx.databinding.ObservableField<java.lang.String> TvcardDataLottieUrl, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTvcardDataCardAnimState(androidx.databinding.ObservableField<java.lang.Integer> TvcardDataCardAnimState, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeTvcardDataIsPowerOn(androidx.databinding.ObservableField<java.lang.Boolean> TvcardDataIsPowerOn, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Dirty bits are read and cleared under the lock. A change that arrives during binding
            // sets fresh bits and triggers another pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.misalor.nuts.ui.tv.TVCardViewModel tvcardData = mTvcardData;
        android.view.View.OnClickListener tvcardDataOnClickAndroidViewViewOnClickListener = null;
        boolean isNewStateGet = false;
        java.lang.String tvcardDataIconUrlGet = null;
        int tvcardDataIsPowerOnViewGONEViewVISIBLE = 0;
        int tvcardDataCardBackgroundDrawableGet = 0;
        java.lang.String tvcardDataLottieUrlGet = null;
        int tvcardDataCardAnimStateGet = 0;
        androidx.databinding.ObservableField<java.lang.Integer> tvcardDataCardBackgroundDrawable = null;
        int tvcardData_IsPowerOnViewVISIBLEViewGONE = 0;
        java.lang.Integer tvcardDataCardBackgroundDrawableGetTvCardViewModel = null;
        androidx.databinding.ObservableField<java.lang.Boolean> tvcardDataIsPowerOn = null;
        androidx.databinding.ObservableField<java.lang.Integer> tvcardDataCardAnimState = null;
        boolean tvcardDataIsPowerOnGet = false;
        androidx.databinding.ObservableField<java.lang.String> tvcardDataIconUrl = null;
        int tvcardData_IsNewStateViewVISIBLEViewGONE = 0;
        java.lang.Integer tvcardDataCardAnimStateGetTvCardViewModel = null;
        androidx.databinding.ObservableField<java.lang.Boolean> tvcardDataIsNewState = null;
        java.lang.Boolean tvcardDataIsNewStateGetTvCardViewModel = null;
        java.lang.Boolean tvcardDataIsPowerOnGetTvCardViewModel = null;
        androidx.databinding.ObservableField<java.lang.String> tvcardDataLottieUrl = null;

        // 0xff covers bits 0..7. The higher bits are only ever set on the local copy.
        if ((dirtyFlags & 0xffL) != 0) {


            if ((dirtyFlags & 0x83L) != 0) {

                    if (tvcardData != null) {
                        // read tvcardData.iconUrl
                        tvcardDataIconUrl = tvcardData.iconUrl;
                    }
                    // Registering on every pass moves the listener to whichever iconUrl field the
                    // current model holds. With a null model, null is registered and the icon
                    // receives a null URL.
                    updateRegistration(1, tvcardDataIconUrl);


                    if (tvcardDataIconUrl != null) {
                        // read tvcardData.iconUrl.get()
                        tvcardDataIconUrlGet = tvcardDataIconUrl.get();
                    }
            }
            if ((dirtyFlags & 0x81L) != 0) {
                // One OnClickListenerImpl is reused across passes, with setValue swapping in the
                // model. A null model leaves the ripple with a null listener.
                if (tvcardData != null) {
                    // read (!(tvcardData == null)) ? tvcardData::onClick : null
                    tvcardDataOnClickAndroidViewViewOnClickListener = ((clickListener == null) ? (clickListener = new OnClickListenerImpl()) : clickListener).setValue(tvcardData);
                }
            }
            if ((dirtyFlags & 0x85L) != 0) {

                    if (tvcardData != null) {
                        // read tvcardData.isNewState
                        tvcardDataIsNewState = tvcardData.isNewState;
                    }
                    updateRegistration(2, tvcardDataIsNewState);


                    // A missing field or a null value unboxes to false, so the badge is GONE.
                    if (tvcardDataIsNewState != null) {
                        // read tvcardData.isNewState.get()
                        tvcardDataIsNewStateGetTvCardViewModel = tvcardDataIsNewState.get();
                    }


                    // read safeUnbox(tvcardData.isNewState.get())
                    isNewStateGet = androidx.databinding.ViewDataBinding.safeUnbox(tvcardDataIsNewStateGetTvCardViewModel);
                if((dirtyFlags & 0x85L) != 0) {
                    if(isNewStateGet) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }


                    // read tvcardData.isNewState.get() ? VISIBLE : GONE
                    tvcardData_IsNewStateViewVISIBLEViewGONE = ((isNewStateGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            if ((dirtyFlags & 0x89L) != 0) {

                    if (tvcardData != null) {
                        // read tvcardData.cardBackgroundDrawable
                        tvcardDataCardBackgroundDrawable = tvcardData.cardBackgroundDrawable;
                    }
                    updateRegistration(3, tvcardDataCardBackgroundDrawable);


                    // A missing field or a null value unboxes to 0, and cardBg receives that 0.
                    if (tvcardDataCardBackgroundDrawable != null) {
                        // read tvcardData.cardBackgroundDrawable.get()
                        tvcardDataCardBackgroundDrawableGetTvCardViewModel = tvcardDataCardBackgroundDrawable.get();
                    }


                    // read safeUnbox(tvcardData.cardBackgroundDrawable.get())
                    tvcardDataCardBackgroundDrawableGet = androidx.databinding.ViewDataBinding.safeUnbox(tvcardDataCardBackgroundDrawableGetTvCardViewModel);
            }
            if ((dirtyFlags & 0x91L) != 0) {

                    if (tvcardData != null) {
                        // read tvcardData.lottieUrl
                        tvcardDataLottieUrl = tvcardData.lottieUrl;
                    }
                    updateRegistration(4, tvcardDataLottieUrl);


                    if (tvcardDataLottieUrl != null) {
                        // read tvcardData.lottieUrl.get()
                        tvcardDataLottieUrlGet = tvcardDataLottieUrl.get();
                    }
            }
            if ((dirtyFlags & 0xa1L) != 0) {

                    if (tvcardData != null) {
                        // read tvcardData.cardAnimState
                        tvcardDataCardAnimState = tvcardData.cardAnimState;
                    }
                    updateRegistration(5, tvcardDataCardAnimState);


                    // A missing field or a null value unboxes to 0, and cardBgAnim receives that
                    // 0.
                    if (tvcardDataCardAnimState != null) {
                        // read tvcardData.cardAnimState.get()
                        tvcardDataCardAnimStateGetTvCardViewModel = tvcardDataCardAnimState.get();
                    }


                    // read safeUnbox(tvcardData.cardAnimState.get())
                    tvcardDataCardAnimStateGet = androidx.databinding.ViewDataBinding.safeUnbox(tvcardDataCardAnimStateGetTvCardViewModel);
            }
            if ((dirtyFlags & 0xc1L) != 0) {

                    if (tvcardData != null) {
                        // read tvcardData.isPowerOn
                        tvcardDataIsPowerOn = tvcardData.isPowerOn;
                    }
                    updateRegistration(6, tvcardDataIsPowerOn);


                    if (tvcardDataIsPowerOn != null) {
                        // read tvcardData.isPowerOn.get()
                        tvcardDataIsPowerOnGetTvCardViewModel = tvcardDataIsPowerOn.get();
                    }


                    // read safeUnbox(tvcardData.isPowerOn.get())
                    tvcardDataIsPowerOnGet = androidx.databinding.ViewDataBinding.safeUnbox(tvcardDataIsPowerOnGetTvCardViewModel);
                if((dirtyFlags & 0xc1L) != 0) {
                    if(tvcardDataIsPowerOnGet) {
                            dirtyFlags |= 0x200L;
                            dirtyFlags |= 0x800L;
                    }
                    else {
                            dirtyFlags |= 0x100L;
                            dirtyFlags |= 0x400L;
                    }
                }


                // The static icon and the Lottie view are exclusive. Power on shows the Lottie
                // view and hides the icon; power off does the reverse. A null power state counts
                // as off.
                if (tvcardDataIsPowerOnGet) {
                    tvcardDataIsPowerOnViewGONEViewVISIBLE = android.view.View.GONE;
                } else {
                    tvcardDataIsPowerOnViewGONEViewVISIBLE = android.view.View.VISIBLE;
                }
                // read safeUnbox(tvcardData.isPowerOn.get()) ? VISIBLE : GONE
                tvcardData_IsPowerOnViewVISIBLEViewGONE = ((tvcardDataIsPowerOnGet) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // Views change only after every value is computed. Each block repeats the mask of its
        // computation, so it never applies a default left over from the declarations.
        if ((dirtyFlags & 0xc1L) != 0) {

            this.cardHeaderIcon.setVisibility(tvcardDataIsPowerOnViewGONEViewVISIBLE);
            this.cardHeaderLottie.setVisibility(tvcardData_IsPowerOnViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x83L) != 0) {

            com.misalor.nuts.ui.tv.TVCardViewModel.iconUrlPath(this.cardHeaderIcon, tvcardDataIconUrlGet);
        }
        if ((dirtyFlags & 0x91L) != 0) {

            com.misalor.nuts.ui.tv.TVCardViewModel.lottieRes(this.cardHeaderLottie, tvcardDataLottieUrlGet);
        }
        if ((dirtyFlags & 0x85L) != 0) {

            this.cardHeaderNewbadge.setVisibility(tvcardData_IsNewStateViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x81L) != 0) {

            this.tvCardRipple.setOnClickListener(tvcardDataOnClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0xa1L) != 0) {

            com.misalor.nuts.ui.tv.TVCardViewModel.cardBgAnim(this.tvCardRipple, tvcardDataCardAnimStateGet);
        }
        if ((dirtyFlags & 0x89L) != 0) {

            com.misalor.nuts.ui.tv.TVCardViewModel.cardBg(this.tvCardViewContainer, tvcardDataCardBackgroundDrawableGet);
        }
    }
    /**
     * Forwards clicks to the held model's onClick. setValue returns null for a null model, so the
     * view gets no listener rather than one holding null.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.misalor.nuts.ui.tv.TVCardViewModel value;
        public OnClickListenerImpl setValue(com.misalor.nuts.ui.tv.TVCardViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onClick(view); 
        }
    }
    /**
     * This start value is replaced by 0x80 when the constructor calls invalidateAll, before any
     * binding.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): tvcardData
        flag 1 (0x2L): tvcardData.iconUrl
        flag 2 (0x4L): tvcardData.isNewState
        flag 3 (0x8L): tvcardData.cardBackgroundDrawable
        flag 4 (0x10L): tvcardData.lottieUrl
        flag 5 (0x20L): tvcardData.cardAnimState
        flag 6 (0x40L): tvcardData.isPowerOn
        flag 7 (0x80L): invalidateAll
    flag mapping end*/
}
