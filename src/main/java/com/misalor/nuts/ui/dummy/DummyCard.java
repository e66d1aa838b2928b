package com.misalor.nuts.ui.dummy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.ui.dashboard.Card;
import com.misalor.nuts.viewmodels.DummyCardViewModel;

public class DummyCard extends Card {

    private static final String TAG = "DummyCard";
    DummyCardViewModel viewData;

    public DummyCard(Context context) {
        super(context);

        // Context must be a FragmentActivity or this cast throws; the view model is keyed by
        // uniqueKey(), so cards sharing a key share one model.
        viewData = ViewModelProviders.of((FragmentActivity) context, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                // The factory always builds DummyCardViewModel, whatever class is requested.
                return (T) new DummyCardViewModel(context);
            }
        }).get(uniqueKey(), DummyCardViewModel.class);

        // Context must also be a LifecycleOwner; messages are only logged.
        viewData.getDummyMessage().observe((LifecycleOwner) context,
                str -> {
                    Log.d("ss", TAG + ": " + str);
                });

    }

    @Override
    public void bindView(@NonNull ViewDataBinding binding, @NonNull DashboardView product) {
        // Product is set before binding so the layout reads the current product.
        viewData.setProduct(product);
        // data-binding variable id for the card's view model
        binding.setVariable(78, viewData);
        // Bindings run now instead of waiting for the next frame.
        binding.executePendingBindings();

        viewData.setMessage("binding started - " + product.id);
    }

    @Override
    protected int getCardLayout() {
        return R.layout.dummy_card;
    }
}
