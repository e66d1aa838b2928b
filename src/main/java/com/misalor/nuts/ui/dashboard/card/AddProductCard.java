package com.misalor.nuts.ui.dashboard.card;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.ui.dashboard.Card;
import com.misalor.nuts.viewmodels.AddProductCardViewModel;

/**
 * Dashboard card that binds an AddProductCardViewModel to the add-product layout. The context must
 * be a FragmentActivity that is also a LifecycleOwner, or the casts in the constructor throw.
 */
public class AddProductCard extends Card {

    private static final String TAG = "AddProductCard";
    AddProductCardViewModel viewData;

    public AddProductCard(Context context) {
        super(context);
        // The view model is stored under uniqueKey(), so each card instance gets its own
        // AddProductCardViewModel from the activity's store instead of sharing one per class.
        viewData = ViewModelProviders.of((FragmentActivity) context, new ViewModelProvider.Factory() {
            @NonNull
            @Override
            public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
                return (T) new AddProductCardViewModel(context);
            }
        }).get(uniqueKey(), AddProductCardViewModel.class);

        // The observer only logs; it lives as long as the activity's lifecycle, not the card.
        viewData.getEnable().observe((LifecycleOwner) context, enabled -> {
            Log.d(TAG, "AddProductCard: " + enabled);

        });
    }

    @Override
    public void bindView(@NonNull ViewDataBinding binding, @NonNull DashboardView view) {
        viewData.setProduct(view);
        // Variable id 78 must match the generated binding id for this layout's view model
        // variable; a mismatched id leaves the layout unbound.
        binding.setVariable(78, viewData);
        binding.executePendingBindings();
        // Enable is set after the pending bindings run, so it is true by the end of every bind.
        viewData.setEnable(true);
    }

    public void setAddProductCardEnable(boolean enable){
        viewData.setEnable(enable);
    }

    @Override
    protected int getCardLayout() {
        return R.layout.add_product_card;
    }

    @Override
    public void setCardViewStyle(@NonNull ViewGroup parent, ViewDataBinding binding) {
        // Layouts whose root is not a CardView keep their own styling.
        if (!(binding.getRoot() instanceof CardView))
            return;
        CardView cardView = (CardView) binding.getRoot();

        Resources resources = parent.getContext().getResources();
        cardView.setCardElevation(resources.getDimension(R.dimen.my_cardview_elevation));
        cardView.setCardBackgroundColor(resources.getColor(R.color.transparent));
        cardView.setRadius(resources.getDimension(R.dimen.my_cardview_radius));
        cardView.setPadding(0, 0, 0, 0);
    }
}
