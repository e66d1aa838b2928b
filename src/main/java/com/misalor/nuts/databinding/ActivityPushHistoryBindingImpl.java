package com.misalor.nuts.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.history.PushHistoryViewModel;

/**
 * Generated implementation; the layout has no binding expressions, so executeBindings only clears
 * the dirty flags.
 */
public class ActivityPushHistoryBindingImpl extends ActivityPushHistoryBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array; slot 0 is the root LinearLayout, so
        // the ids use 1 to 16.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.my_toolbar, 1);
        sViewsWithIds.put(R.id.titleText, 2);
        sViewsWithIds.put(R.id.searchView, 3);
        sViewsWithIds.put(R.id.deleteView, 4);
        sViewsWithIds.put(R.id.delete_all_check, 5);
        sViewsWithIds.put(R.id.delete_all_check_text, 6);
        sViewsWithIds.put(R.id.delete_count_text, 7);
        sViewsWithIds.put(R.id.push_content_bg, 8);
        sViewsWithIds.put(R.id.tabview, 9);
        sViewsWithIds.put(R.id.all_sl, 10);
        sViewsWithIds.put(R.id.recyclerGuide, 11);
        sViewsWithIds.put(R.id.no_history_text_view, 12);
        sViewsWithIds.put(R.id.recyclerView, 13);
        sViewsWithIds.put(R.id.button_bar, 14);
        sViewsWithIds.put(R.id.btnCancel, 15);
        sViewsWithIds.put(R.id.btnDelete, 16);
    }
    @NonNull
    private final LinearLayout mboundView0;

    public ActivityPushHistoryBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 17 = the root plus the 16 id'd views; it must match the largest slot index in
        // sViewsWithIds plus one.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private ActivityPushHistoryBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The local field count is 0 because no observable fields are bound, which is why
        // onFieldChange always returns false.
        super(bindingComponent, root, 0
            , (TabItem) bindings[10]
            , (Button) bindings[15]
            , (Button) bindings[16]
            , (ConstraintLayout) bindings[14]
            , (AppCompatCheckBox) bindings[5]
            , (TextView) bindings[6]
            , (TextView) bindings[7]
            , (LinearLayout) bindings[4]
            , (Toolbar) bindings[1]
            , (TextView) bindings[12]
            , (ConstraintLayout) bindings[8]
            , (RecyclerView) bindings[11]
            , (RecyclerView) bindings[13]
            , (SearchView) bindings[3]
            , (TabLayout) bindings[9]
            , (AppCompatTextView) bindings[2]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the root's tag before setRootTag stores this binding on it, so a later bind() on
        // the view finds the binding.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2L marks the all-invalid bit, one above the single bit taken by the viewModel
                // variable.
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
        // 77 is the generated id of the viewModel variable
        if (77 == variableId) {
            setViewModel((PushHistoryViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable PushHistoryViewModel ViewModel) {
        // Only the field is stored; no dirty bit or notifyPropertyChanged is raised, since nothing
        // in the layout reads the view model.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts all-ones so hasPendingBindings reports true until the first executeBindings runs,
     * even before the constructor calls invalidateAll.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
