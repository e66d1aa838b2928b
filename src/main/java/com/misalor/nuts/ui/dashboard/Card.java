package com.misalor.nuts.ui.dashboard;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.DashboardView;

/**
 * Base for dashboard cards: inflates a data-bound layout and sizes CardView roots as squares.
 */
public abstract class Card {
    private static final String TAG = "Card";
    protected final Context context;
    private int cardSize = 0;
    protected ActionListener actionListener;

    public Card(Context context) {
        this.context = context;
    }

    /** A card whose content asks its host for things (see {@link ActionListener}). */
    public Card(Context context, ActionListener actionListener) {
        this(context);
        this.actionListener = actionListener;
    }

    public void bindParentView(@NonNull ViewDataBinding binder, @NonNull DashboardView view) {
        bindView(binder, view);
    }

    @NonNull
    public BindingHolder createViewHolder(@NonNull final ViewGroup parent, LifecycleOwner lifecycleOwner) {
        final ViewDataBinding binder = getBinder(parent, LayoutInflater.from(parent.getContext()));
        binder.setLifecycleOwner(lifecycleOwner);

        ButterKnife.bind(this, binder.getRoot());

        setCardViewStyle(parent, binder);

        setCardViewSize(parent, binder);

        return new BindingHolder(this, binder);
    }

    public abstract void bindView(@NonNull ViewDataBinding binder, @NonNull DashboardView dashboardView);

    protected ViewDataBinding getBinder(@NonNull ViewGroup parent, LayoutInflater inflater) {
        // attachToRoot is false so the RecyclerView can attach the view itself.
        return DataBindingUtil.inflate(inflater, getCardLayout(), parent, false);
    }

    @LayoutRes
    protected abstract int getCardLayout();

    /**
     * Stays 0 until createViewHolder runs with a CardView root.
     */
    public int getCardSize() {
        return cardSize;
    }

    protected void setCardViewSize(final @NonNull ViewGroup parent, ViewDataBinding binder) {
        if (!(binder.getRoot() instanceof CardView)) {
            return;
        }

        CardView cardView = (CardView) binder.getRoot();
        Resources res = parent.getContext().getResources();
        int spanCount = ProductGridLayoutManager.getSpanCount(context);
        // Margin counts both ends, e.g. a 1080px screen, 16px margin, 3 spans gives (1080 - 32) /
        // 3 = 349px cards.
        int margin = 2 * res.getDimensionPixelSize(spanCount == 2
                ? R.dimen.dashboard_device_2x_list_end_margin
                : R.dimen.dashboard_device_3x_list_end_margin);
        int listWidth = res.getDisplayMetrics().widthPixels - margin;

        // square cards, one span of the list width each
        cardSize = listWidth / spanCount;
        cardView.setLayoutParams(new ViewGroup.LayoutParams(cardSize, cardSize));
    }

    public void setCardViewStyle(final @NonNull ViewGroup parent, ViewDataBinding binder) {
        if (!(binder.getRoot() instanceof CardView)) {
            return;
        }

        CardView cardView = (CardView) binder.getRoot();
        Resources res = parent.getContext().getResources();

        cardView.setCardElevation(res.getDimension(R.dimen.my_cardview_elevation));
        cardView.setRadius(0);
        cardView.setCardBackgroundColor(res.getColor(R.color.transparent));
        cardView.setPadding(0, 0, 0, 0);
    }

    protected String uniqueKey() {
        // Not unique within the same millisecond of elapsed realtime.
        return String.valueOf(SystemClock.elapsedRealtime());
    }
}
