package com.misalor.nuts.ui.dashboard;

import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the creating Card with its binding so the adapter can route binding back to that card.
 */
public class BindingHolder extends RecyclerView.ViewHolder {
    private final Card card;
    private final ViewDataBinding binding;

    public BindingHolder(Card card, ViewDataBinding binding) {
        super(binding.getRoot());
        this.card = card;
        this.binding = binding;
    }

    public ViewDataBinding getBinding() {
        return binding;
    }

    public Card getCard() {
        return card;
    }
}
