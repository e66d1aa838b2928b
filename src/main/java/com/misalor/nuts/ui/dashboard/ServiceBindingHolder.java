package com.misalor.nuts.ui.dashboard;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.misalor.nuts.ui.dashboard.card.ServiceCard;

/**
 * View holder for service cards. It is kept as a separate type so drags can't cross between
 * services and products.
 */
public class ServiceBindingHolder extends RecyclerView.ViewHolder {

    private final ViewDataBinding binding;
    private final ServiceCard card;

    /**
     * Create basic binding holder class.
     */
    public ServiceBindingHolder(final ServiceCard card, final ViewDataBinding vdb) {
        super(vdb.getRoot());
        this.card = card;
        this.binding = vdb;
    }

    public ViewDataBinding getBinding() {
        return binding;
    }

    public ServiceCard getCard() {
        return card;
    }
}
