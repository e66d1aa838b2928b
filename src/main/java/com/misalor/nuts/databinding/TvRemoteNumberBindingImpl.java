package com.misalor.nuts.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.misalor.nuts.ui.tv.TVNumberViewData;

/**
 * Binding for the tv_remote_number layout; every view has a binding tag, so no id-only views are
 * needed.
 */
public class TvRemoteNumberBindingImpl extends TvRemoteNumberBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // A null map is allowed because every view is found through its binding tag.
        sViewsWithIds = null;
    }

    public TvRemoteNumberBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array size 13 must be greater than the highest index used (12, numberRemote).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private TvRemoteNumberBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Index 11 holds number0, indices 1–9 hold digits 1–9, 10 is the list icon, 12 is the
        // remote icon and 0 is the root layout.
        super(bindingComponent, root, 1
            , (android.widget.Button) bindings[11]
            , (android.widget.Button) bindings[1]
            , (android.widget.Button) bindings[2]
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , (android.widget.Button) bindings[5]
            , (android.widget.Button) bindings[6]
            , (android.widget.Button) bindings[7]
            , (android.widget.Button) bindings[8]
            , (android.widget.Button) bindings[9]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.LinearLayout) bindings[0]
            );
        this.number0.setTag(null);
        this.number1.setTag(null);
        this.number2.setTag(null);
        this.number3.setTag(null);
        this.number4.setTag(null);
        this.number5.setTag(null);
        this.number6.setTag(null);
        this.number7.setTag(null);
        this.number8.setTag(null);
        this.number9.setTag(null);
        this.numberList.setTag(null);
        this.numberRemote.setTag(null);
        this.remoteNumber.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is flag 2, which is inside the 0x7 mask, so a full rebind is run.
                mDirtyFlags = 0x4L;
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
        // 5 is the generated id of the tvNumberView variable; other ids return false.
        if (5 == variableId) {
            setTvNumberView((TVNumberViewData) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setTvNumberView(@Nullable TVNumberViewData TvNumberView) {
        // Moves the change listener to the new object, so updates from the old one are ignored.
        updateRegistration(0, TvNumberView);
        this.mTvNumberView = TvNumberView;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(5);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTvNumberView((TVNumberViewData) object, fieldId);
        }
        return false;
    }
    private boolean onChangeTvNumberView(TVNumberViewData TvNumberView, int fieldId) {
        // Id 0 marks all properties as changed; id 7 is buttonEnable; other ids are ignored.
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
        return false;
    }

    @Override
    protected void executeBindings() {
        // Copy-then-clear under the lock keeps changes made during the pass for the next one.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        boolean tvNumberViewButtonEnable = false;
        com.misalor.nuts.ui.tv.TVNumberViewData tvNumberView = mTvNumberView;

        // All three flags lead to the same work, so one mask gates both the read and the write.
        if ((dirtyFlags & 0x7L) != 0) {


                // A null view-data object leaves every button disabled.
                if (tvNumberView != null) {
                    // read tvNumberView.buttonEnable
                    tvNumberViewButtonEnable = tvNumberView.getButtonEnable();
                }
        }
        if ((dirtyFlags & 0x7L) != 0) {

            this.number0.setEnabled(tvNumberViewButtonEnable);
            this.number1.setEnabled(tvNumberViewButtonEnable);
            this.number2.setEnabled(tvNumberViewButtonEnable);
            this.number3.setEnabled(tvNumberViewButtonEnable);
            this.number4.setEnabled(tvNumberViewButtonEnable);
            this.number5.setEnabled(tvNumberViewButtonEnable);
            this.number6.setEnabled(tvNumberViewButtonEnable);
            this.number7.setEnabled(tvNumberViewButtonEnable);
            this.number8.setEnabled(tvNumberViewButtonEnable);
            this.number9.setEnabled(tvNumberViewButtonEnable);
            this.numberList.setEnabled(tvNumberViewButtonEnable);
            this.numberRemote.setEnabled(tvNumberViewButtonEnable);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): tvNumberView
        flag 1 (0x2L): tvNumberView.buttonEnable
        flag 2 (0x4L): null
    flag mapping end*/
}
