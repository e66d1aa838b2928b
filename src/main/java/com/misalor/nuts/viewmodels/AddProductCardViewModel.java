package com.misalor.nuts.viewmodels;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.misalor.nuts.database.entities.DashboardView;
import com.misalor.nuts.utils.FragmentIntentUtils;

/**
 * The "add product" card: enabled unless a card is being dragged; a tap opens the product search
 * that starts a registration.
 */
public class AddProductCardViewModel extends ViewModel {
    /** The screen that a tap opens, hosted by the dashboard. */
    public static final String REGISTER_SCREEN = "SearchProductActivity";

    private final Context context;
    private final MutableLiveData<Boolean> enable = new MutableLiveData<>(true);
    /**
     * Only handed back by getProduct; a tap does not use it.
     */
    private DashboardView product;

    public AddProductCardViewModel(Context context) {
        this.context = context;
    }

    public LiveData<Boolean> getEnable() {
        return enable;
    }

    public void setEnable(boolean enabled) {
        enable.setValue(enabled);
    }

    public void setProduct(DashboardView product) {
        this.product = product;
    }

    public DashboardView getProduct() {
        return product;
    }

    public void onClickAddProduct(View view) {
        // A null value counts as disabled too.
        if (Boolean.TRUE.equals(enable.getValue())) {
            context.startActivity(FragmentIntentUtils.getDashboardFragmentIntent(context, REGISTER_SCREEN));
        }
    }
}
