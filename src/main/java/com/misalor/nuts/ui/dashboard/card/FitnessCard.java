package com.misalor.nuts.ui.dashboard.card;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.LifecycleOwner;

import butterknife.ButterKnife;

import com.misalor.nuts.R;
import com.misalor.nuts.servicecard.data.ServiceCardData;
import com.misalor.nuts.ui.dashboard.ServiceBindingHolder;

/**
 * Service card that shows today's step count from Google Fit in place of the generic service view
 * model.
 */
public class FitnessCard extends ServiceCard {

    public final static int GOOGLE_FIT_READY_TO_SUBSCRIBE = 0;
    public final static int GOOGLE_FIT_READY_TO_RESUME = 1;
    public final static int GOOGLE_FIT_READY_TO_CREATE_CARD = 2;
    public final static int GOOGLE_FIT_READY_TO_HIDE_CARD = 3;
    /**
     * Request code passed to GoogleSignIn.requestPermissions; the activity result for the
     * permission request arrives with this value.
     */
    public static final int GOOGLE_FIT_PERMISSIONS_REQUEST_CODE = -1;

    private final Context context;

    private FitnessCardViewModel fitnessVM;

    public FitnessCard(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void bindParentView(@NonNull ServiceCardData cardData) {
        bindView(cardData);
    }

    /**
     * cardData is ignored; the content comes only from Google Fit. createViewHolder must run
     * first, or fitnessVM is null here.
     */
    @Override
    public void bindView(@NonNull ServiceCardData cardData) {
        fitnessVM.setFitnessCardView();
    }

    @NonNull
    @Override
    public ServiceBindingHolder createViewHolder(@NonNull ViewGroup parent, LifecycleOwner lifecycleOwner) {
        ViewDataBinding binding = getBinder(parent, LayoutInflater.from(parent.getContext()));
        binding.setLifecycleOwner(lifecycleOwner);
        ButterKnife.bind(this, binding.getRoot());
        setCardViewStyle(parent, binding);
        setCardViewSize(parent, binding);

        // A new view model is made per view holder; it registers itself with the EventBus and
        // unregisters when the screen is destroyed.
        fitnessVM = new FitnessCardViewModel(context);
        lifecycleOwner.getLifecycle().addObserver(fitnessVM);

        ServiceBindingHolder bindingHolder = new ServiceBindingHolder(this, binding);
        // Id 11 must match the view model variable in the fitness layout.
        bindingHolder.getBinding().setVariable(11, fitnessVM);

        return bindingHolder;
    }

    @Override
    protected ViewDataBinding getBinder(@NonNull final ViewGroup root, LayoutInflater inflater) {
        return DataBindingUtil.inflate(inflater, getCardLayout(), root, false);
    }

    @Override
    protected int getCardLayout() {
        return R.layout.fitness_card_default;
    }
}
