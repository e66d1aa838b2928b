package com.misalor.nuts.ui.dashboard.card;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.ui.dashboard.ServiceBindingHolder;

/**
 * Base service card that inflates its layout, sizes it to the screen width and binds a
 * ServiceCardViewModel.
 */
public class ServiceCard {

    private final Context context;
    private ServiceCardViewModel serviceVM;
    /**
     * Width-to-height ratio of the card artwork.
     */
    private final float SERVICE_CARD_RESOURCE_RATIO = 3.564f;

    public ServiceCard(Context context) {
        this.context = context;
    }

    public void bindParentView(@NonNull ServiceCardData cardData) {
        bindView(cardData);
    }

    /**
     * Requires createViewHolder to have run first so serviceVM is set.
     */
    public void bindView(@NonNull ServiceCardData cardData) {
        serviceVM.setServiceCardView(cardData);
    }

    @NonNull
    public ServiceBindingHolder createViewHolder(@NonNull ViewGroup parent, LifecycleOwner lifecycleOwner) {
        ViewDataBinding binding = getBinder(parent, LayoutInflater.from(parent.getContext()));
        binding.setLifecycleOwner(lifecycleOwner);
        ButterKnife.bind(this, binding.getRoot());
        setCardViewStyle(parent, binding);
        setCardViewSize(parent, binding);

        serviceVM = new ServiceCardViewModel(context);

        ServiceBindingHolder bindingHolder = new ServiceBindingHolder(this, binding);
        // Id 11 must match the view model variable in the service layout.
        bindingHolder.getBinding().setVariable(11, serviceVM);

        return bindingHolder;
    }

    protected ViewDataBinding getBinder(@NonNull final ViewGroup root, LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, getCardLayout(), root, false);
    }

    protected int getCardLayout() {
        return R.layout.service_card_default;
    }

    protected void setCardViewSize(@NonNull ViewGroup parent, ViewDataBinding binding) {
        if (!(binding.getRoot() instanceof CardView))
            return;
        CardView cardView = (CardView) binding.getRoot();
        Resources resources = parent.getContext().getResources();
        // Screen width minus the start margin on both sides. With 1080 px and a 48 px margin:
        // width 984, height 984/3.564 = 276 plus the bottom margin.
        int width = resources.getDisplayMetrics().widthPixels
                - (resources.getDimensionPixelSize(R.dimen.dashboard_service_card_start_margin) * 2);
        width = width /1;
        int height = (int) (width/SERVICE_CARD_RESOURCE_RATIO);
        // Adds room for the bottom margin below the card.
        height += context.getResources().getDimensionPixelSize(R.dimen.dashboard_device_2x_list_bottom_margin);

        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        cardView.setLayoutParams(layoutParams);
    }

    public void setCardViewStyle(@NonNull ViewGroup parent, ViewDataBinding binding) {
        if (!(binding.getRoot() instanceof CardView))
            return;
        CardView cardView = (CardView) binding.getRoot();
        Resources resources = parent.getContext().getResources();
        cardView.setCardElevation(resources.getDimension(R.dimen.my_cardview_elevation));
        cardView.setRadius((resources.getDimension(R.dimen.dashboard_service_card_corner_round)));
        cardView.setCardBackgroundColor(resources.getColor(R.color.transparent));
        cardView.setPadding(0, 0, 0, 0);
    }
}
