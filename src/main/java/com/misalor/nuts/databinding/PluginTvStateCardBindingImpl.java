package com.misalor.nuts.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class PluginTvStateCardBindingImpl extends PluginTvStateCardBinding  {

    /**
     * The layout includes no other layouts.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Views that have ids but no bound expressions, mapped to their slots in the bindings
        // array; slots 0 and 1 are the two tagged views.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.misalor.nuts.R.id.tv_card_ripple, 2);
        sViewsWithIds.put(com.misalor.nuts.R.id.tv_card_view_container, 3);
        sViewsWithIds.put(com.misalor.nuts.R.id.tv_status, 4);
        sViewsWithIds.put(com.misalor.nuts.R.id.input, 5);
        sViewsWithIds.put(com.misalor.nuts.R.id.input_status, 6);
    }

    public PluginTvStateCardBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 7 is the total slot count, 0 through 6; it must grow whenever a view is added to the
        // map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private PluginTvStateCardBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 0: nothing observable is bound, so onFieldChange never has to react.
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (com.misalor.nuts.ui.tv.TVDeviceCardView) bindings[0]
            , (android.widget.FrameLayout) bindings[1]
            , (com.balysv.materialripple.MaterialRippleLayout) bindings[2]
            , (android.widget.FrameLayout) bindings[3]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4]
            );
        // Clears the binding tags set at inflation so that these views are not taken for unbound
        // ones later.
        this.mainTvDeviceCardview.setTag(null);
        this.tvCardBody.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A single bit stands for "everything dirty", since the layout has no variables.
                mDirtyFlags = 0x1L;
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
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Takes the flags and clears them under the lock; no view is updated, because nothing is
        // bound.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
