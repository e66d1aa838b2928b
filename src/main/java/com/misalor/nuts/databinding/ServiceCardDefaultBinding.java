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
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.ui.dashboard.card.ServiceCardViewModel;

/**
 * Binding of service_card_default (variable 11, the card's ServiceCardViewModel): the card's
 * background, title and message; a tap goes to the model.
 */
public class ServiceCardDefaultBinding extends ViewDataBinding {
    public final ImageView serviceCardBackground;
    public final TextView serviceCardTitle;
    public final TextView serviceCardMessage;
    private ServiceCardViewModel mVm;
    private boolean mDirty = true;

    public ServiceCardDefaultBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 1);
        serviceCardBackground = root.findViewById(R.id.service_card_background);
        serviceCardTitle = root.findViewById(R.id.service_card_title);
        serviceCardMessage = root.findViewById(R.id.service_card_message);
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        if (variableId != 11) {
            return false;
        }
        mVm = (ServiceCardViewModel) variable;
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
        updateLiveDataRegistration(0, mVm.getCard());
        getRoot().setOnClickListener(mVm::onClick);
        ServiceCardData data = mVm.getCard().getValue();
        if (data == null) {
            return;
        }
        serviceCardTitle.setText(data.getTitle());
        serviceCardMessage.setText(data.getMessage());
        if (!TextUtils.isEmpty(data.getBgImage())) {
            Glide.with(serviceCardBackground).load(data.getBgImage()).into(serviceCardBackground);
        } else {
            Glide.with(serviceCardBackground).clear(serviceCardBackground);
            if (data.getBgImageDrawable() != null) {
                serviceCardBackground.setImageDrawable(data.getBgImageDrawable());
            }
        }
    }
}
