package com.misalor.nuts.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;

/**
 * Flags: 0x1 background drawable, 0x2 walking text, 0x4 card data, 0x8 initial pass; the masks
 * below combine them, e.g. 0xd = 0x1|0x4|0x8.
 */
public class FitnessCardDefaultBindingImpl extends FitnessCardDefaultBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // Views with ids but no bound expressions; slots 0 to 2 hold the bound card view, data
        // text and frame.
        sViewsWithIds.put(R.id.service_card_image_layout, 3);
        sViewsWithIds.put(R.id.fitness_card_image, 4);
        sViewsWithIds.put(R.id.fitness_card_text, 5);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView1;
    private OnClickListenerImpl mCardDataOnClickAndroidViewViewOnClickListener;

    public FitnessCardDefaultBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: three bound views at 0 to 2 and three views with ids at 3 to 5.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private FitnessCardDefaultBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Three local fields are watched: background drawable (0), walking data (1) and the model
        // itself (2).
        super(bindingComponent, root, 3
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[5]
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.LinearLayout) bindings[3]
            );
        this.fitnessCardData.setTag(null);
        this.fitnessCardView.setTag(null);
        this.mboundView1 = (android.widget.FrameLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the initial flag 0x8, which every mask below includes, so the first
                // pass updates all views.
                mDirtyFlags = 0x8L;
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
        // Variable id 11 is the cardData variable; any other id is refused with false.
        if (11 == variableId) {
            setCardData((com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setCardData(@Nullable com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel cardData) {
        // Registers on the new model and drops the watch on the old one, so later changes in it
        // mark this binding dirty.
        updateRegistration(2, cardData);
        this.mCardData = cardData;
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        // Must use the same id 11 as setVariable so observers of cardData are told.
        notifyPropertyChanged(11);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeCardDataCardBackgroundDrawable((androidx.databinding.ObservableField<java.lang.Integer>) object, fieldId);
            case 1 :
                return onChangeCardDataWalkingData((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeCardData((com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel) object, fieldId);
        }
        return false;
    }
    private boolean onChangeCardDataCardBackgroundDrawable(androidx.databinding.ObservableField<java.lang.Integer> CardDataCardBackgroundDrawable, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangeCardDataWalkingData(androidx.databinding.ObservableField<java.lang.String> CardDataWalkingData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    /**
     * fieldId 0 means all properties changed; ids 9 and 80 target one observable each so only that
     * view rebinds.
     */
    private boolean onChangeCardData(com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel CardData, int fieldId) {
        switch (fieldId) {
            case 0: {
                synchronized(this) {
                        mDirtyFlags |= 0x4L;
                }
                return true;
            }
            // cardBackgroundDrawable changed
            case 9: {
                synchronized(this) {
                        mDirtyFlags |= 0x1L;
                }
                return true;
            }
            // walkingData changed
            case 80: {
                synchronized(this) {
                        mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void executeBindings() {
        // Flags are copied and cleared under the lock so changes that arrive during the pass
        // schedule another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String cardDataWalkingDataGet = null;
        // Stays 0 when the model or its field is null, so the background is then bound with 0.
        int cardDataCardBackgroundDrawableGet = 0;
        com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel cardData = mCardData;
        OnClickListenerImpl cardDataOnClickAndroidViewViewOnClickListener = null;
        androidx.databinding.ObservableField<java.lang.Integer> cardDataCardBackgroundDrawable = null;
        androidx.databinding.ObservableField<java.lang.String> cardDataWalkingData = null;

        if ((dirtyFlags & 0xfL) != 0) {

            if ((dirtyFlags & 0xdL) != 0) {
                if (cardData != null) {
                    // read cardData.cardBackgroundDrawable
                    cardDataCardBackgroundDrawable = cardData.cardBackgroundDrawable;
                }
                // Registering with null removes the old watch when the model or field is gone.
                updateRegistration(0, cardDataCardBackgroundDrawable);

                if (cardDataCardBackgroundDrawable != null) {
                    // read cardData.cardBackgroundDrawable.get()
                    cardDataCardBackgroundDrawableGet = safeUnbox(cardDataCardBackgroundDrawable.get());
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {
                if (cardData != null) {
                    // read cardData.walkingData
                    cardDataWalkingData = cardData.walkingData;
                }
                updateRegistration(1, cardDataWalkingData);

                if (cardDataWalkingData != null) {
                    // read cardData.walkingData.get()
                    cardDataWalkingDataGet = cardDataWalkingData.get();
                }
            }
        }
        // Listener changes only when the model is replaced or on the first pass, not when a field
        // value changes.
        if ((dirtyFlags & 0xcL) != 0) {

                if (cardData != null) {
                    // read (cardData)::onClick
                    cardDataOnClickAndroidViewViewOnClickListener = (((mCardDataOnClickAndroidViewViewOnClickListener == null) ? (mCardDataOnClickAndroidViewViewOnClickListener = new OnClickListenerImpl()) : mCardDataOnClickAndroidViewViewOnClickListener).setValue(cardData));
                }
        }
        if ((dirtyFlags & 0xeL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.fitnessCardData, cardDataWalkingDataGet);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            this.fitnessCardView.setOnClickListener(cardDataOnClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel.cardBackground(this.mboundView1, cardDataCardBackgroundDrawableGet);
        }
    }
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        private com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel value;
        public OnClickListenerImpl setValue(com.misalor.nuts.ui.dashboard.card.FitnessCardViewModel value) {
            this.value = value;
            // Returns null for a null value so the view gets no click listener rather than one
            // that would fail on click.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // value is never null here, since setValue hands this object out only for a non-null
            // model.
            this.value.onClick(view);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): cardData.cardBackgroundDrawable
        flag 1 (0x2L): cardData.walkingData
        flag 2 (0x4L): cardData
        flag 3 (0x8L): null
    flag mapping end*/
}
