package com.misalor.nuts.viewmodels;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.misalor.nuts.database.entities.DashboardView;

/**
 * The card of a product that has no card of its own: it shows the product's name and a message.
 */
public class DummyCardViewModel extends ViewModel {
    private final Context context;
    /**
     * Holds no value until setMessage is called.
     */
    private final MutableLiveData<String> dummyMessage = new MutableLiveData<>();
    private DashboardView product;

    public DummyCardViewModel(Context context) {
        this.context = context;
    }

    public LiveData<String> getDummyMessage() {
        return dummyMessage;
    }

    public void setMessage(String message) {
        dummyMessage.setValue(message);
    }

    public void setProduct(DashboardView product) {
        this.product = product;
    }

    /** The name shown on the card: the product's alias, else its name. */
    public String getName() {
        // Before setProduct the name is empty, not null.
        if (product == null) {
            return "";
        }
        // An empty alias counts as none. The name itself may still be null.
        return product.alias != null && !product.alias.isEmpty() ? product.alias : product.name;
    }
}
