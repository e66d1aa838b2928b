package com.misalor.nuts.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.misalor.nuts.R;
import com.misalor.nuts.viewmodels.DummyCardViewModel;

/**
 * Binding of dummy_card (variable 78, the card's DummyCardViewModel): the product's name and the
 * model's message.
 */
public class DummyCardBinding extends ViewDataBinding {
    public final TextView dummyCardName;
    public final TextView dummyCardMessage;
    private DummyCardViewModel mViewData;
    private boolean mDirty = true;

    public DummyCardBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 1 observed field: slot 0, the message LiveData.
        super(bindingComponent, root, 1);
        dummyCardName = root.findViewById(R.id.dummy_card_name);
        dummyCardMessage = root.findViewById(R.id.dummy_card_message);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Per the class comment, 78 is the model variable. Any other id is declined with false.
        if (variableId != 78) {
            return false;
        }
        mViewData = (DummyCardViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // A message change marks the binding dirty. Returning true schedules a rebind.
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
        // With no model, nothing is bound and the texts keep their last values.
        if (mViewData == null) {
            return;
        }
        // Only the message is observed. It needs a lifecycle owner before updates arrive.
        updateLiveDataRegistration(0, mViewData.getDummyMessage());
        // The name is read only at bind time and is not observed, so a change to it shows only
        // after invalidateAll().
        dummyCardName.setText(mViewData.getName());
        // A null message makes the TextView show empty text.
        dummyCardMessage.setText(mViewData.getDummyMessage().getValue());
    }
}
