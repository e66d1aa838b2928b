package com.misalor.nuts.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.viewmodels.AddProductCardViewModel;

/**
 * Binding of add_product_card (variable 78, the card's AddProductCardViewModel): the card is
 * enabled as its model says, and a tap goes to the model.
 */
public class AddProductCardBinding extends ViewDataBinding {
    private AddProductCardViewModel mViewData;
    private boolean mDirty = true;

    public AddProductCardBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 1 observed field: slot 0, the model's enable LiveData.
        super(bindingComponent, root, 1);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Per the class comment, 78 is the model variable. Any other id is declined with false so
        // other bindings can take it.
        if (variableId != 78) {
            return false;
        }
        mViewData = (AddProductCardViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Any change in the observed LiveData marks the binding dirty. Returning true makes data
        // binding schedule a rebind.
        mDirty = true;
        return true;
    }

    @Override
    public void invalidateAll() {
        mDirty = true;
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return mDirty;
    }

    @Override
    protected void executeBindings() {
        mDirty = false;
        // With no model, nothing is bound and the view keeps whatever state it last had.
        if (mViewData == null) {
            return;
        }
        // This moves slot 0 onto the current model's LiveData, dropping the previous one. Updates
        // only arrive once a lifecycle owner is set.
        updateLiveDataRegistration(0, mViewData.getEnable());
        View root = getRoot();
        // A null value counts as enabled; only an explicit false disables the card.
        root.setEnabled(!Boolean.FALSE.equals(mViewData.getEnable().getValue()));
        // A disabled card is drawn at 35% opacity.
        root.setAlpha(root.isEnabled() ? 1f : 0.35f);
        // The click listener captures the current model, so setting a new model rebinds it.
        root.setOnClickListener(mViewData::onClickAddProduct);
    }
}
