package com.misalor.nuts.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.misalor.nuts.R;

public class TvStateCardBindingImpl extends TvStateCardBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps views that carry an id but no binding expression to their slots in the bindings array,
     * 15 to 17, after the expression-bound views 0 to 14.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.tv_card_ripple, 15);
        sViewsWithIds.put(R.id.tv_sound_layout, 16);
        sViewsWithIds.put(R.id.guide, 17);
    }
    // views
    @NonNull
    private final androidx.cardview.widget.CardView mboundView0;
    @NonNull
    private final android.widget.FrameLayout mboundView10;
    @NonNull
    private final android.widget.ImageView mboundView12;
    @NonNull
    private final android.widget.FrameLayout mboundView6;
    @NonNull
    private final android.widget.ImageView mboundView8;

    public TvStateCardBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the total slot count, indices 0 through 17; changing the layout must keep this in
        // step with the largest index used.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private TvStateCardBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the local field count: one observable, the card view data, watched under local
        // field id 0.
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[17]
            , (android.widget.RelativeLayout) bindings[2]
            , (android.widget.TextView) bindings[3]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.TextView) bindings[14]
            , (android.widget.FrameLayout) bindings[1]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[15]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[5]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[16]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.ImageView) bindings[7]
            );
        // Tags are cleared after mapping so that these views are not mistaken for binding-tagged
        // views later.
        this.input.setTag(null);
        this.inputStatus.setTag(null);
        this.mboundView0 = (androidx.cardview.widget.CardView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView10 = (android.widget.FrameLayout) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView12 = (android.widget.ImageView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView6 = (android.widget.FrameLayout) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView8 = (android.widget.ImageView) bindings[8];
        this.mboundView8.setTag(null);
        this.remote.setTag(null);
        this.statusGuide.setTag(null);
        this.tvCardBody.setTag(null);
        this.tvChDown.setTag(null);
        this.tvChUp.setTag(null);
        this.tvSound.setTag(null);
        this.tvVolumeDown.setTag(null);
        this.tvVolumeUp.setTag(null);
        setRootTag(root);
        // Schedules a first full bind so that views show the initial state even before setCardView
        // is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 marks a full refresh; it is distinct from the card-view bit 0x1, but both
                // fall under the 0x3 mask used in executeBindings.
                mDirtyFlags = 0x2L;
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
        // 12 is the id this class gives the cardView variable, and setCardView sends the same id
        // to notifyPropertyChanged; any other id is refused with false.
        if (12 == variableId) {
            setCardView((com.misalor.nuts.ui.tv.TVCardViewData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCardView(@Nullable com.misalor.nuts.ui.tv.TVCardViewData CardView) {
        // Re-registers under local field 0 so that property changes on the new object reach
        // onFieldChange, and the old object is no longer watched.
        updateRegistration(0, CardView);
        this.mCardView = CardView;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(12);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeCardView((com.misalor.nuts.ui.tv.TVCardViewData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCardView(com.misalor.nuts.ui.tv.TVCardViewData CardView, int fieldId) {
        // fieldId 0 means the whole object changed; specific property ids return false and so
        // trigger no rebind here.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are read and cleared under the lock, so any change that arrives while views
            // are updating sets bits again and schedules another pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String cardViewStatusGuide = null;
        boolean cardViewEnableRemote = false;
        boolean cardViewShowInput = false;
        boolean cardViewShowRemote = false;
        java.lang.String cardViewInputStatus = null;
        int cardViewShowInputViewVISIBLEViewGONE = 0;
        android.graphics.drawable.Drawable cardViewMuteDrawable = null;
        int cardViewShowRemoteViewVISIBLEViewGONE = 0;
        com.misalor.nuts.ui.tv.TVCardViewData cardView = mCardView;
        java.lang.String cardViewMuteDescription = null;

        if ((dirtyFlags & 0x3L) != 0) {



                // With a null cardView every local keeps its default: null text, false flags, so
                // sections become GONE and controls disabled.
                if (cardView != null) {
                    // read cardView.statusGuide
                    cardViewStatusGuide = cardView.statusGuide;
                    // read cardView.enableRemote
                    cardViewEnableRemote = cardView.enableRemote;
                    // read cardView.showInput
                    cardViewShowInput = cardView.showInput;
                    // read cardView.showRemote
                    cardViewShowRemote = cardView.showRemote;
                    // read cardView.inputStatus
                    cardViewInputStatus = cardView.inputStatus;
                    // read cardView.muteDrawable
                    cardViewMuteDrawable = cardView.muteDrawable;
                    // read cardView.muteDescription
                    cardViewMuteDescription = cardView.muteDescription;
                }
            // These bits record which branch of the visibility ternary was taken; executeBindings
            // itself reads them no further.
            if((dirtyFlags & 0x3L) != 0) {
                if(cardViewShowInput) {
                        dirtyFlags |= 0x8L;
                }
                else {
                        dirtyFlags |= 0x4L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(cardViewShowRemote) {
                        dirtyFlags |= 0x20L;
                }
                else {
                        dirtyFlags |= 0x10L;
                }
            }


                // read cardView.showInput ? View.VISIBLE : View.GONE
                cardViewShowInputViewVISIBLEViewGONE = ((cardViewShowInput) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                // read cardView.showRemote ? View.VISIBLE : View.GONE
                cardViewShowRemoteViewVISIBLEViewGONE = ((cardViewShowRemote) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
        }

        if ((dirtyFlags & 0x3L) != 0) {

            // GONE rather than INVISIBLE, so a hidden section takes up no layout space.
            this.input.setVisibility(cardViewShowInputViewVISIBLEViewGONE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.inputStatus, cardViewInputStatus);
            this.mboundView10.setEnabled(cardViewEnableRemote);
            this.mboundView12.setEnabled(cardViewEnableRemote);
            this.mboundView6.setEnabled(cardViewEnableRemote);
            this.mboundView8.setEnabled(cardViewEnableRemote);
            this.remote.setVisibility(cardViewShowRemoteViewVISIBLEViewGONE);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.statusGuide, cardViewStatusGuide);
            this.tvChDown.setEnabled(cardViewEnableRemote);
            this.tvChUp.setEnabled(cardViewEnableRemote);
            this.tvSound.setEnabled(cardViewEnableRemote);
            android.databinding.adapters.ImageViewBindingAdapter.setImageDrawable(this.tvSound, cardViewMuteDrawable);
            this.tvVolumeDown.setEnabled(cardViewEnableRemote);
            this.tvVolumeUp.setEnabled(cardViewEnableRemote);
            // Content descriptions exist from API 4 on; the check keeps the call off older builds.
            if (getBuildSdkInt() >= 4) {
                this.tvSound.setContentDescription(cardViewMuteDescription);
            }
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cardView
        flag 1 (0x2L): null
        flag 2 (0x4L): cardView.showInput ? View.VISIBLE : View.GONE
        flag 3 (0x8L): cardView.showInput ? View.VISIBLE : View.GONE
        flag 4 (0x10L): cardView.showRemote ? View.VISIBLE : View.GONE
        flag 5 (0x20L): cardView.showRemote ? View.VISIBLE : View.GONE
    flag mapping end*/
}
