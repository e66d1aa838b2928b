package com.lge.conv.thingstv.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lge.conv.thingstv.R;

/**
 * Generated binding with no variables and no observed fields. Binding only clears the dirty flag.
 */
public class TvCardRemoteview3xBindingImpl extends TvCardRemoteview3xBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Maps each view id to its slot in the bindings array. Slot 0 is the root, which has no
        // entry here.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.tv_card_layout_view, 1);
        sViewsWithIds.put(R.id.tv_card_header_icon, 2);
        sViewsWithIds.put(R.id.power_button, 3);
        sViewsWithIds.put(R.id.tv_card_default_state_layout, 4);
        sViewsWithIds.put(R.id.tv_nickname, 5);
        sViewsWithIds.put(R.id.tv_input_status, 6);
    }
    private long mDirtyFlags = 0xffffffffffffffffL;

    public TvCardRemoteview3xBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots are needed: the root plus the six id-mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private TvCardRemoteview3xBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The argument order must match the superclass constructor. Slot 0, the root, becomes
        // tvCardView.
        super(bindingComponent, root, 0
            , (ImageView) bindings[3]
            , (RelativeLayout) bindings[4]
            , (ImageView) bindings[2]
            , (RelativeLayout) bindings[1]
            , (FrameLayout) bindings[0]
            , (TextView) bindings[6]
            , (TextView) bindings[5]
            );
        this.tvCardView.setTag(null);
        setRootTag(root);
        // Marks the binding dirty so the first rebind runs executeBindings.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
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

    /**
     * There are no variables, yet every call returns true.
     */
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
        synchronized(this) {
            // No expressions to evaluate, so this only clears the pending state that
            // hasPendingBindings reports.
            mDirtyFlags = 0;
        }
    }

}
