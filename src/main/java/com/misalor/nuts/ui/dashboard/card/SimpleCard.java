package com.misalor.nuts.ui.dashboard.card;

import android.content.Context;
import android.os.AsyncTask;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.misalor.nuts.R;
import com.misalor.nuts.database.entities.CardStateView;
import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.database.entities.DashboardViewType;
import com.misalor.nuts.repository.CardStateViewRepository;
import com.misalor.nuts.repository.ProductsRepository;
import com.misalor.nuts.ui.dashboard.BindingHolder;
import com.misalor.nuts.ui.dashboard.Card;
import com.misalor.nuts.ui.dashboard.ProductGridLayoutManager;
import com.misalor.nuts.utils.InjectorUtils;
import com.misalor.nuts.utils.JsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard device card that keeps a live card-state observer for its current DashboardView. One
 * group kind merges the states of two devices.
 */
public class SimpleCard extends Card {

    private final String KEPLER_DRYER_TYPE = "222";

    private final CardStateViewRepository cardStateViewRepository;
    private final LifecycleOwner lifecycleOwner;

    private SimpleCardViewModel simpleVM;

    private LiveData<CardStateView> cardObserve;
    private LiveData<List<CardStateView>> keplerObserve;

    public SimpleCard(Context context) {
        super(context);
        this.lifecycleOwner = (LifecycleOwner) context;
        cardStateViewRepository = InjectorUtils.getCardStateViewRepository(context);
    }

    @Override
    public void bindView(@NonNull ViewDataBinding binding, @NonNull DashboardView view) {
        // A recycled card drops the observer from its last view before observing the new one, so
        // stale states do not reach this view model.
        simpleVM.setIconAndAlias(view, getCardSize());

        if(cardObserve != null) {
            cardObserve.removeObservers(lifecycleOwner);
        }
        if(keplerObserve != null) {
            keplerObserve.removeObservers(lifecycleOwner);
        }
        if(view.kind.equals(DashboardViewType.GROUP.getKind())) {
            if (KEPLER_DRYER_TYPE.equals(view.type)) {
                if(keplerObserve != null) {
                    keplerObserve.removeObservers(lifecycleOwner);
                }
                // The group stores its device ids as a JSON string, and all of their states are
                // observed together.
                keplerObserve = cardStateViewRepository.getCardStateLiveDataByIdList(JsonHelper.fromString(view.devices));
                keplerObserve.observe(lifecycleOwner, (csv) -> onCardStatesLoaded(view, csv));
            } else {
                cardObserve = cardStateViewRepository.getCardStateLiveData(view.id);
                cardObserve.observe(lifecycleOwner, (csv) -> bindGroupCardState(view, csv));
            }
        } else {
            cardObserve = cardStateViewRepository.getCardStateLiveData(view.id);
            cardObserve.observe(lifecycleOwner, (csv) -> bindSingleCardState(view, csv));
        }
    }

    private void bindSingleCardState(DashboardView dashboardView, CardStateView csv) {
        simpleVM.setView(dashboardView, csv);
    }

    private void bindGroupCardState(DashboardView dashboardView, CardStateView csv) {
        simpleVM.setView(dashboardView, csv);
    }

    /**
     * Runs off the main thread, since it queries the products repository for each id.
     */
    private void buildGroupCardState(DashboardView view, List<CardStateView> csvList) {
        ArrayList<String> idList = JsonHelper.fromString(view.devices);
        ProductsRepository productsRepository = InjectorUtils.getProductsRepository(context);
        CardStateView pendingCsv = new CardStateView();

        String deviceType = null;

        if(idList != null && !idList.isEmpty()) {
            for(String id : idList) {
                // The last id in the list whose product type matches is taken as the device whose
                // state is kept.
                if(productsRepository.getProductData(id) != null
                        && KEPLER_DRYER_TYPE.equals(productsRepository.getProductData(id).type)) {
                    deviceType = id;
                }
            }
        }

        // With exactly two states, the first element of the other device's state array is added to
        // the end of the matching device's array. Any other count sends an empty CardStateView.
        if(csvList.size() == 2) {
            JsonArray firstCardState;
            JsonArray secCardState;

            if(deviceType != null && deviceType.equals(csvList.get(0).id)) {
                pendingCsv = csvList.get(0);
                firstCardState = JsonHelper.parseJsonArray(csvList.get(0).cardState);
                secCardState = JsonHelper.parseJsonArray(csvList.get(1).cardState);
            } else {
                pendingCsv = csvList.get(1);
                firstCardState = JsonHelper.parseJsonArray(csvList.get(1).cardState);
                secCardState = JsonHelper.parseJsonArray(csvList.get(0).cardState);
            }
            JsonElement powerStateJe = secCardState.get(0);
            firstCardState.add(powerStateJe);
            pendingCsv.cardState = firstCardState.getAsJsonArray().toString();
        }

        simpleVM.setView(view, pendingCsv);
    }

    private void onCardStatesLoaded(DashboardView view, List<CardStateView> csv) {
        // With no states, null is sent so the view model can show its empty state.
        if(csv == null || csv.size() == 0) {
            simpleVM.setView(view, null);
            return;
        }

        AsyncTask.execute(() -> buildGroupCardState(view, csv));
    }

    @NonNull
    @Override
    public BindingHolder createViewHolder(@NonNull ViewGroup parent, LifecycleOwner lifecycleOwner) {
        // Must be made before the super call, which may bind views that use simpleVM.
        simpleVM = new SimpleCardViewModel(context);

        BindingHolder holder = super.createViewHolder(parent, lifecycleOwner);
        holder.getBinding().setVariable(11, simpleVM);

        return holder;
    }

    @Override
    protected int getCardLayout() {
        // A span count of 2 chooses the 2x layout; any other span count uses the 3x one.
        boolean isVertical = ProductGridLayoutManager.getSpanCount(context) == 2;
        return isVertical ? R.layout.view_card_2x_default : R.layout.view_card_3x_default;
    }
}
