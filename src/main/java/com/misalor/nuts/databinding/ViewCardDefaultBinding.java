package com.misalor.nuts.databinding;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.bumptech.glide.Glide;
import com.misalor.nuts.R;
import com.misalor.nuts.ui.dashboard.card.SimpleCardViewModel;

/**
 * Binding of view_card_2x_default and view_card_3x_default (variable 11, the card's
 * SimpleCardViewModel): the product's icon, name and state; a tap on the card goes to the model.
 */
public class ViewCardDefaultBinding extends ViewDataBinding {
    public final ImageView cardIcon;
    public final TextView cardAlias;
    public final TextView cardState;
    private SimpleCardViewModel mVm;
    private boolean mDirty = true;

    public ViewCardDefaultBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 3);
        cardIcon = root.findViewById(R.id.card_icon);
        cardAlias = root.findViewById(R.id.card_alias);
        cardState = root.findViewById(R.id.card_state);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != 11) {
            return false;
        }
        mVm = (SimpleCardViewModel) variable;
        invalidateAll();
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
        if (mVm == null) {
            return;
        }
        getRoot().setOnClickListener(mVm::onClick);
        updateLiveDataRegistration(0, mVm.getAlias());
        updateLiveDataRegistration(1, mVm.getIconUrl());
        updateLiveDataRegistration(2, mVm.getState());
        cardAlias.setText(mVm.getAlias().getValue());
        cardState.setText(mVm.getState().getValue());
        String icon = mVm.getIconUrl().getValue();
        if (TextUtils.isEmpty(icon)) {
            Glide.with(cardIcon).clear(cardIcon);
            cardIcon.setImageResource(R.drawable.card_default_icon);
        } else {
            Glide.with(cardIcon).load(icon).error(R.drawable.card_default_icon).into(cardIcon);
        }
    }
}
